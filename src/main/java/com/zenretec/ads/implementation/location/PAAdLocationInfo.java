/*
 * Turns a location object from an ad response into string fields, and judges freshness from an RFC
 * 3339 timestamp string. Each field is read in its own try block, so a missing or wrongly typed
 * key nulls only that field. isInfoValid compares the timestamp's age with the expiry given to the
 * constructor.
 */
package com.zenretec.ads.implementation.location;

import com.zenretec.ads.utilities.PAUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PAAdLocationInfo {
	// User info from ad has:
	public String city;
	public String country; // US,IN,UK... etc.
	public String latitude;
	public String longitude;
	public String region;
	public String postal;
	public String timestamp;
	public long expiry; // expressed in milliseconds

	private final String kParamCity = "city";
	private final String kParamCountry = "country";
	private final String kParamLatitude = "latitude";
	private final String kParamLongitude = "longitude";
	private final String kParamRegion = "region";
	private final String kParamPostal = "postal";

	public PAAdLocationInfo(JSONObject jsonInfo, String aTimestamp, long locationExpiryInterval) {
		try {
			city = jsonInfo.getString(kParamCity);
			// A value whose text is "null" is stored as null, the same as a missing key.
			if (city.equals("null"))
				city = null;
		} catch (JSONException e) {
			city = null;
		}

		try {
			country = jsonInfo.getString(kParamCountry);
			if (country.equals("null"))
				country = null;
		} catch (JSONException e) {
			country = null;
		}

		try {
			// Coordinates are read as numbers and stored as text, so 12.5 becomes "12.5". A
			// non-numeric value throws and leaves the field null.
			double _latitude = jsonInfo.getDouble(kParamLatitude);
			latitude = "" + _latitude;
			if (latitude.equals("null"))
				latitude = null;
		} catch (JSONException e) {
			latitude = null;
		}

		try {
			double _longitude = jsonInfo.getDouble(kParamLongitude);
			longitude = "" + _longitude;
			if (longitude.equals("null"))
				longitude = null;
		} catch (JSONException e) {
			longitude = null;
		}

		try {
			region = jsonInfo.getString(kParamRegion);
			if (region.equals("null"))
				region = null;
		} catch (JSONException e) {
			region = null;
		}

		try {
			postal = jsonInfo.getString(kParamPostal);
			if (postal.equals("null"))
				postal = null;
		} catch (JSONException e) {
			postal = null;
		}

		// aTimestamp must not be null, or this call throws NullPointerException.
		if (aTimestamp.equals("null")) {
			timestamp = null;
		} else {
			timestamp = aTimestamp;
		}

		expiry = locationExpiryInterval;
	}

	public boolean isInfoValid() {
		Date saveDate = PAUtil.dateForTimestampInRFC3339Format(timestamp);
		if (saveDate != null) {
			long saveTime = saveDate.getTime();
			long currentTime = System.currentTimeMillis(); // For now assume
															// its in
															// milliseconds
			long diff = currentTime - saveTime;
			// Example: with expiry 600000 and a timestamp five minutes old, diff is 300000, so the
			// info is valid. A future timestamp gives a negative diff and also counts as valid,
			// and when no date is parsed the result is false.
			if (diff < expiry) {
				return true;
			}
		}

		return false;
	}
}
