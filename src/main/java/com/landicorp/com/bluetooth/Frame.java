package com.landicorp.com.bluetooth;

import java.util.List;

/**
 * One link frame: STX | type | number hi | number lo | length hi | length lo | data | LRC | ETX (or ETB).
 * toBytes writes the stored fields as they are (the LRC is not recomputed), after the sync bytes if any.
 */
public class Frame {
	private byte stx;
	private byte type;
	private int frameNumber;
	private short length;
	private List<Byte> data;
	private byte lrc;
	private byte etx;
	private List<Byte> syncBytes;

	public Frame() {
	}

	public void setStx(byte stx) {
		this.stx = stx;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public int getFrameNumber() {
		return frameNumber;
	}

	public void setFrameNumber(int frameNumber) {
		this.frameNumber = frameNumber;
	}

	public short getLength() {
		return length;
	}

	public void setLength(short length) {
		this.length = length;
	}

	public List<Byte> getData() {
		return data;
	}

	public void setData(List<Byte> data) {
		this.data = data;
	}

	public byte getLrc() {
		return lrc;
	}

	public void setLrc(byte lrc) {
		this.lrc = lrc;
	}

	public void setEtx(byte etx) {
		this.etx = etx;
	}

	public void setSyncBytes(List<Byte> syncBytes) {
		this.syncBytes = syncBytes;
	}

	public byte[] toBytes() {
		int sync = syncBytes == null ? 0 : syncBytes.size();
		int len = length & 0xFFFF;
		byte[] out = new byte[sync + len + 8];
		int i = 0;
		for (; i < sync; i++) {
			out[i] = syncBytes.get(i);
		}
		out[i++] = stx;
		out[i++] = type;
		out[i++] = (byte) (frameNumber >> 8);
		out[i++] = (byte) frameNumber;
		out[i++] = (byte) (len >> 8);
		out[i++] = (byte) len;
		for (int j = 0; j < len; j++) {
			out[i++] = data.get(j);
		}
		out[i++] = lrc;
		out[i] = etx;
		return out;
	}
}
