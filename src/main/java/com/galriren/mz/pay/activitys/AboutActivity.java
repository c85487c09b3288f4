/*
 * Shows the About screen with the installed version name, an update marker, and rows for notices,
 * sharing, feedback and version details. onCreate wires every row to this activity's onClick and
 * then starts VersionCheck. VersionCheck sends the app name and the current version code, then
 * fills in the version text, the update marker and the appExplain and apkUrl fields. Those two
 * fields are set only after a successful check, and the version row forwards them to
 * VersionInfoActivity, so tapping it earlier passes nulls.
 */
package com.galriren.mz.pay.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.galriren.mz.pay.AboutMessageActivity;
import com.galriren.mz.pay.BaseActivity;
import com.galriren.mz.pay.R;
import com.galriren.mz.pay.VersionInfoActivity;
import com.galriren.mz.pay.net.NetCommunicate;
import com.galriren.mz.pay.utils.StringUtils;
import com.galriren.mz.pay.utils.URLUtil;

import java.util.HashMap;
import java.util.Map;

public class AboutActivity extends BaseActivity implements OnClickListener
{

	private TextView tvVersionName;
	private TextView isUpdate;
	private String appExplain;
	private String apkUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_we);

		findViewById(R.id.back).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText("关于我们");

		findViewById(R.id.tongzhi).setOnClickListener(this);
		findViewById(R.id.fenxiang).setOnClickListener(this);
		findViewById(R.id.fankui).setOnClickListener(this);
		findViewById(R.id.version).setOnClickListener(this);
		tvVersionName = (TextView) findViewById(R.id.version_code);
		isUpdate = (TextView) findViewById(R.id.version_info);
		initData();
	}

	private void initData()
	{
		String appName = getResources().getString(R.string.app_name);
		VersionCheck task = new VersionCheck();
		// getVersion() from BaseActivity is turned into a string because every AsyncTask param
		// here is a string. It is sent as OLDVERCODE.
		task.execute(appName, getVersion() + "");
	}

	class VersionCheck extends AsyncTask<String, Integer, Map<String, Object>>
	{
		ProgressDialog pd;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The dialog is shown on the main thread before the request starts. It is cancelled
			// first thing in onPostExecute for every result, including null.
			pd = new ProgressDialog(AboutActivity.this);
			pd.setMessage("请稍后");
			pd.show();
			
		}

		@Override
		protected Map<String, Object> doInBackground(String... params)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("APPNAME", params[0]);
			map.put("OLDVERCODE", params[1]);
			return NetCommunicate.getData(URLUtil.getURL(AboutActivity.this, "800190"), map);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result)
		{

			pd.cancel();
			if (result != null)
			{
				if ("000000".equals(result.get("RSPCOD")))
				{
					tvVersionName.setText(StringUtils.object2String(result
							.get("OLDVERNAME")));
					// The marker shows whenever the server's VERCODE differs from the local code,
					// not only when it is higher. A VERCODE that is not an integer makes parseInt
					// throw NumberFormatException.
					if (Integer.parseInt(StringUtils.object2String(result
							.get("VERCODE"))) != getVersion())
					{
						isUpdate.setVisibility(View.VISIBLE);
					}
					appExplain = StringUtils.object2String(result
							.get("APPEXPLAIN"));
					apkUrl = StringUtils.object2String(result.get("APKURL"));
				} else
				{
					Toast.makeText(AboutActivity.this,
							result.get("RSPMSG").toString(), Toast.LENGTH_SHORT)
							.show();
				}

			} else
			{
				Toast.makeText(AboutActivity.this, "网络信号差，请稍后再试",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.back)
		{
			finish();
		} else if (id == R.id.tongzhi)
		{
			Intent i = new Intent(AboutActivity.this,
					AboutMessageActivity.class);
			startActivity(i);
		} else if (id == R.id.fenxiang)
		{
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
			String appName = getResources().getString(R.string.app_name);
			intent.putExtra(Intent.EXTRA_TEXT, "嗨，我正在使用" + appName
					+ "客户端，你也来一起玩哈！");
			// Shares plain text through a system chooser whose title is this activity's title.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, getTitle()));
		} else if (id == R.id.fankui)
		{
			Intent intent = new Intent(AboutActivity.this,
					FeedBackActivity.class);
			startActivity(intent);
		} else if (id == R.id.version)
		{
			Intent intent = new Intent(AboutActivity.this,
					VersionInfoActivity.class);
			intent.putExtra("APPEXPLAIN", appExplain);
			intent.putExtra("APKURL", apkUrl);
			startActivity(intent);
		}
	}

}
