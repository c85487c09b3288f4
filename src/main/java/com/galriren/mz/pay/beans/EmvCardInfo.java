/*
 * Groups the strings of one card read (reader number, card number, validity, chip data, track, key
 * and password values) in a single Serializable object. It is filled either by the 12-argument
 * constructor or field by field through the no-argument constructor and setters; pinkey, tratyp
 * and holderName can only be set through setters. No field is checked or converted, so any value,
 * including null, is stored exactly as given.
 */
package com.galriren.mz.pay.beans;

import java.io.Serializable;

public class EmvCardInfo implements Serializable {

	//刷卡器编号
	private String trmmodno;
	//卡号
	private String cardNo;
	private String finalData;
	//支付密码
	private String payPwd;
	//批次号
	private String encBatch;
	private String encTrackRandom;
	private String pinRandom;
	//读卡器类型
	private String mediaType;
	//有效期
	private String period;
	//芯片二磁道等效数据
	private String DCdata;
	//序列号
	private String ICnumber;
	/**
	 * track, pinkey and tratyp carry no format check, and nothing here ties track to cardNo, so
	 * the two can disagree if set separately.
	 */
	private String track;
	private String pinkey;
	private String tratyp;
	private String holderName;
	
	/**
	 * Leaves every field null, for callers that set values one at a time.
	 */
	public EmvCardInfo(){}
	
	/**
	 * Several adjacent parameters are Strings, so swapping two arguments (say period and DCdata)
	 * still compiles and stores them in the wrong fields. pinkey, tratyp and holderName stay null
	 * after this constructor.
	 */
	public EmvCardInfo(String trmmodno, String cardNo, String finalData,
			String payPwd, String encBatch, String encTrackRandom,
			String pinRandom, String mediaType, String period, String DCdata,
			String ICnumber, String track) {
		super();
		this.trmmodno = trmmodno;
		this.cardNo = cardNo;
		this.finalData = finalData;
		this.payPwd = payPwd;
		this.encBatch = encBatch;
		this.encTrackRandom = encTrackRandom;
		this.pinRandom = pinRandom;
		this.mediaType = mediaType;
		this.period = period;
		this.DCdata = DCdata;
		this.ICnumber = ICnumber;
		this.track = track;
	}
	
	public String getHolderName() {
		return holderName;
	}

	public void setHolderName(String holderName) {
		this.holderName = holderName;
	}
	

	public String getTrack() {
		return track;
	}

	public void setTrack(String track) {
		this.track = track;
	}

	public String getEncTrackRandom() {
		return encTrackRandom;
	}

	public void setEncTrackRandom(String encTrackRandom) {
		this.encTrackRandom = encTrackRandom;
	}

	public String getPinRandom() {
		return pinRandom;
	}

	public void setPinRandom(String pinRandom) {
		this.pinRandom = pinRandom;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}
	

	public String getTrmmodno() {
		return trmmodno;
	}
	public void setTrmmodno(String trmmodno) {
		this.trmmodno = trmmodno;
	}
	public String getCardNo() {
		return cardNo;
	}
	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}
	public String getFinalData() {
		return finalData;
	}
	public void setFinalData(String finalData) {
		this.finalData = finalData;
	}
	public String getPayPwd() {
		return payPwd;
	}
	public void setPayPwd(String payPwd) {
		this.payPwd = payPwd;
	}
	public String getEncBatch() {
		return encBatch;
	}
	public void setEncBatch(String encBatch) {
		this.encBatch = encBatch;
	}
	public String getPeriod() {
		return period;
	}
	public void setPeriod(String period) {
		this.period = period;
	}
	public String getDCdata() {
		return DCdata;
	}
	/**
	 * The parameter dCdata differs in case from the field DCdata, so the plain assignment reaches
	 * the field without this.; setICnumber below works the same way.
	 */
	public void setDCdata(String dCdata) {
		DCdata = dCdata;
	}
	public String getICnumber() {
		return ICnumber;
	}
	public void setICnumber(String iCnumber) {
		ICnumber = iCnumber;
	}
	

	public String getTratyp() {
		return tratyp;
	}

	public void setTratyp(String tratyp) {
		this.tratyp = tratyp;
	}

	public String getPinkey() {
		return pinkey;
	}

	public void setPinkey(String pinkey) {
		this.pinkey = pinkey;
	}

	@Override
	public String toString() {
		// Lists every field except holderName, in declaration order. A null field prints as the
		// text null. pinkey and tratyp follow a comma with no space, so splitting the output on ",
		// " would not separate them from their neighbours.
		return "EmvCardInfo [trmmodno=" + trmmodno + ", cardNo=" + cardNo
				+ ", finalData=" + finalData + ", payPwd=" + payPwd
				+ ", encBatch=" + encBatch + ", encTrackRandom="
				+ encTrackRandom + ", pinRandom=" + pinRandom + ", mediaType="
				+ mediaType + ", period=" + period + ", DCdata=" + DCdata
				+ ", ICnumber=" + ICnumber + ", track=" + track + ",pinkey="
				+ pinkey+ ",tratyp="+ tratyp + "]";
	}
	
	

}
