package com.galriren.mz.pay.beans;

/**
 * A notice kept on the phone: title, content, time (yyyyMMdd...), read flag ("1" = read) and id.
 */
public class MessageBean {
	private String title;
	private String content;
	private String flag;
	private String time;
	private String id2;

	public MessageBean(String id2, String title, String content, String time, String flag) {
		this.id2 = id2;
		this.title = title;
		this.content = content;
		this.time = time;
		this.flag = flag;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getFlag() {
		return flag;
	}

	public String getTime() {
		return time;
	}

	public String getId2() {
		return id2;
	}
}
