package com.galriren.mz.pay;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 一次请求的等待框与应答分派，供几个界面共用：请求由子类的 doInBackground 发出；无应答提示"网络异常"，
 * 000000 交给 onOk，099990 转 checkLogin，其余提示 RSPMSG。
 */
public abstract class ReplyTask<P> extends AsyncTask<P, Integer, Map<String, Object>> {

	protected final BaseActivity activity;
	protected ShowDialog dialog;

	protected ReplyTask(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ShowDialog(activity);
		dialog.show();
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Map<String, Object> result) {
		dialog.cancel();
		if (result == null) {
			Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT).show();
		} else if ("000000".equals(result.get("RSPCOD"))) {
			onOk(result);
		} else if ("099990".equals(result.get("RSPCOD"))) {
			activity.checkLogin();
		} else {
			Toast.makeText(activity, result.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
		}
		super.onPostExecute(result);
	}

	/** 应答为 000000 时 */
	protected abstract void onOk(Map<String, Object> result);

	/** 在 ShowMsgActivity 显示应答，关闭本界面 */
	protected void showMsg(Map<String, Object> result) {
		Intent it = new Intent(activity, ShowMsgActivity.class);
		it.putExtra("code", result.get("RSPCOD").toString());
		it.putExtra("msg", result.get("RSPMSG").toString());
		activity.startActivity(it);
		activity.finish();
	}

	/** 应答 GRP 的各行：多行时 GRP 是 List，一行时是 Map */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> rows(Object grp) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (grp instanceof List) {
			rows = (List<Map<String, Object>>) grp;
		} else if (grp instanceof Map) {
			rows.add((Map<String, Object>) grp);
		}
		return rows;
	}
}
