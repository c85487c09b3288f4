/* Stand-in for the Landi mPOS reader SDK (com.landicorp.robert.comm.api): a reader to open, found by a search or on the audio jack. */
package com.landicorp.robert.comm.api;

public class DeviceInfo {

	private String name;
	private String identifier;
	private CommunicationManagerBase.DeviceCommunicationChannel channel;

	public DeviceInfo() {
	}

	public DeviceInfo(String name, String identifier) {
		this.name = name;
		this.identifier = identifier;
		this.channel = CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH;
	}

	public void setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel channel) {
		this.channel = channel;
	}

	public CommunicationManagerBase.DeviceCommunicationChannel getDevChannel() {
		return channel;
	}

	public String getName() {
		return name;
	}
}
