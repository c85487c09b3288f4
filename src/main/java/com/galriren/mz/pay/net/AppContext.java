package com.galriren.mz.pay.net;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

/**
 * The application: holds the logged-in user (a null or "" mobile number means logged out) and the
 * device's last known location, which login, register and the signature upload send.
 */
public class AppContext extends Application {
	private String userMobileNumber;
	private String custName;
	private String pinKey;
	private String userID;
	private String versionName;
	private String latitude = "";
	private String longitude = "";
	private String province = "";
	private String city = "";
	private String district = "";
	private String address = "";

	@Override
	public void onCreate() {
		super.onCreate();
		loadLocation();
	}

	/** Takes the last known location, if the system has one and lets the app read it. */
	private void loadLocation() {
		try {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location location = null;
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (location == null || l.getTime() > location.getTime())) {
					location = l;
				}
			}
			if (location == null) {
				return;
			}
			latitude = String.valueOf(location.getLatitude());
			longitude = String.valueOf(location.getLongitude());
			List<Address> found = new Geocoder(this).getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			if (found != null && !found.isEmpty()) {
				Address a = found.get(0);
				province = a.getAdminArea() == null ? "" : a.getAdminArea();
				city = a.getLocality() == null ? "" : a.getLocality();
				district = a.getSubLocality() == null ? "" : a.getSubLocality();
				address = a.getAddressLine(0) == null ? "" : a.getAddressLine(0);
			}
		} catch (Exception e) {
			// No permission, no provider or no geocoder: the location stays unknown ("").
		}
	}

	public String getUserMobileNumber() {
		return userMobileNumber;
	}

	public void setUserMobileNumber(String userMobileNumber) {
		this.userMobileNumber = userMobileNumber;
	}

	public String getCustName() {
		return custName;
	}

	public void setCustName(String custName) {
		this.custName = custName;
	}

	public String getPinKey() {
		return pinKey;
	}

	public void setPinKey(String pinKey) {
		this.pinKey = pinKey;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getAddress() {
		return address;
	}
}
