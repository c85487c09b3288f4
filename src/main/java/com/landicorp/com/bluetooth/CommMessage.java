/*
 * Holds a message's type, its data list, a frame number and an end-frame flag; the list is kept as
 * passed, not copied, so the caller still shares it.
 */
package com.landicorp.com.bluetooth;

import java.util.List;

/** A message carried by one or more frames: its type byte and data. */
public class CommMessage {
	private byte type;
	private List<Byte> data;
	/**
	 * Protected so CommData can read it directly in getFrameNum.
	 */
	protected int frameNumber;
	private boolean endFrame;

	public CommMessage(byte type, List<Byte> data) {
		this.type = type;
		this.data = data;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public List<Byte> getData() {
		return data;
	}

	public void setData(List<Byte> data) {
		this.data = data;
	}

	public void setFrameNumber(int frameNumber) {
		this.frameNumber = frameNumber;
	}

	public void setEndFrame(boolean endFrame) {
		this.endFrame = endFrame;
	}
}
