package com.landicorp.com.bluetooth;

import java.util.List;

/** A message of the downloader: the command is the frame type. */
public class CommData extends CommMessage {

	public CommData(byte command, List<Byte> data) {
		super(command, data);
	}

	public byte getCommand() {
		return getType();
	}

	public int getFrameNum() {
		return frameNumber;
	}

	public void setFrameNum(int frameNum) {
		setFrameNumber(frameNum);
	}
}
