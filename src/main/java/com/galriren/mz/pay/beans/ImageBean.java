package com.galriren.mz.pay.beans;

/**
 * A loan picture to upload: its request code, picture id and name, and the picture as text.
 */
public class ImageBean {
	private int id;
	private String key;
	private String name;
	private String picStr;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPicStr() {
		return picStr;
	}

	public void setPicStr(String picStr) {
		this.picStr = picStr;
	}
}
