/*
 * Wraps one server request in a waiting dialog and routes its reply map by RSPCOD. onPreExecute
 * shows the dialog from newDialog, the subclass's doInBackground fetches the map, and
 * onPostExecute closes the dialog and then calls onOk, checkLogin or a toast. A subclass may
 * override newDialog, noReply, refused and toast, and onOk can use rows and showMsg.
 */
package com.galriren.mz.pay;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 一次请求的等待框与应答分派，供几个界面共用：请求由子类的 doInBackground 发出；无应答提示"网络异常"，
 * 000000 交给 onOk，099990 转 checkLogin，其余提示 RSPMSG。activitys.ProgressTask 换上那边界面的
 * 等待框和提示。
 */
public abstract class ReplyTask<P> extends AsyncTask<P, Integer, Map<String, Object>> {

	protected final BaseActivity activity;
	protected Dialog dialog;

	protected ReplyTask(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is created on the UI thread before doInBackground starts, so an overriding
		// newDialog applies for the whole request.
		dialog = newDialog();
		dialog.show();
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Map<String, Object> result) {
		// The dialog is closed before dispatch, so onOk can open another screen or dialog without
		// the spinner left on top.
		dialog.cancel();
		if (result == null) {
			toast(noReply());
		} else if ("000000".equals(result.get("RSPCOD"))) {
			onOk(result);
		} else if ("099990".equals(result.get("RSPCOD"))) {
			activity.checkLogin();
		} else {
			toast(refused(result));
		}
		super.onPostExecute(result);
	}

	protected Dialog newDialog() {
		return new ShowDialog(activity);
	}

	/** 没有应答时的提示 */
	protected String noReply() {
		return "网络异常";
	}

	/** 应答被拒时的提示 */
	protected String refused(Map<String, Object> result) {
		return result.get("RSPMSG").toString();
	}

	protected void toast(String text) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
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
			// The reply's own list is returned, not a copy. A lone Map becomes a one-row list, and
			// anything else, null included, gives an empty list.
			rows = (List<Map<String, Object>>) grp;
		} else if (grp instanceof Map) {
			rows.add((Map<String, Object>) grp);
		}
		return rows;
	}
}
