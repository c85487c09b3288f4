/*
 * Shows the installed version name and the update note passed in by the caller, and the update
 * button opens the download link passed in with it.
 */
package com.galriren.mz.pay;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 版本信息：当前版本号、服务器给的版本说明（extra APPEXPLAIN），更新按钮打开 extra APKURL。
 */
public class VersionInfoActivity extends BaseActivity implements View.OnClickListener {

	private String apkUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version_info);
		((TextView) findViewById(R.id.title)).setText("版本信息");
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.update).setOnClickListener(this);
		String versionName = "";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the lookup fails, versionName stays empty and the label reads just V.
			versionName = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.tv_version_info_no)).setText("V" + versionName);
		// 两个 extra 在 AboutActivity 的版本查询返回前都为 null
		String explain = getIntent().getStringExtra("APPEXPLAIN");
		apkUrl = getIntent().getStringExtra("APKURL");
		// Each full stop gets a line break after it, so 修复问题。优化界面。 shows as two lines.
		if (explain != null) {
			((TextView) findViewById(R.id.about_text)).setText(explain.replace("。", "。\n"));
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			finish();
		} else if (id == R.id.update) {
			if (apkUrl == null || "".equals(apkUrl)) {
				Toast.makeText(this, "暂无新版本", Toast.LENGTH_SHORT).show();
			} else {
				// ACTION_VIEW hands the link to the system to open in an app that handles it. The
				// empty check above keeps a blank URL from being parsed.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
			}
		}
	}
}
