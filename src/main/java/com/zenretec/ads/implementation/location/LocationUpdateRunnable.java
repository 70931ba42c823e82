package com.zenretec.ads.implementation.location;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.format.Time;

import com.zenretec.ads.statistics.PAAdStatisticsManager;

/**
 * Requests location updates and serves the latest fix. It falls back to the last known location,
 * then to the fix stored in shared preferences, and drops any fix older than
 * locationUpdateInterval.
 */
public class LocationUpdateRunnable implements Runnable, LocationListener {

	private LocationManager locationManager;
	private final String kPAAdFallbackLocationLatitude = "fallback_latitude";
	private final String kPAAdFallbackLocationLongitude = "fallback_longitude";
	private final String kPAAdFallbackLocationTimestamp = "fallback_timestamp";
	/**
	 * 0 metres, so updates are driven only by the time interval.
	 */
	private final int kPAAdLocationDistanceInterval = 0; // In meters
	private Activity activity;

	private long locationUpdateInterval = 0; // In milliseconds
	private Location location = null;

	public LocationUpdateRunnable(Activity activity, long locationExpiryInterval) {
		this.activity = activity;
		locationManager = null; // Created lazily in initLocationManager
		location = null;

		locationUpdateInterval = locationExpiryInterval;
	}

	public void run() {
		startLocationUpdates();

	}

	public void updateActivity(Activity activity) {
		this.activity = activity;
	}

	private void startLocationUpdates() {
		initLocationManager();

		Criteria criteria = new Criteria();
		try {
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		} catch (IllegalArgumentException e) {
			// Ignore
		}
		// With enabledOnly = true this may return null when no provider is enabled; the call below
		// then throws and is ignored.
		String provider = locationManager.getBestProvider(criteria, true);

		try {
			// Use the location manager instance to register for updates
			locationManager.requestLocationUpdates(provider, locationUpdateInterval, kPAAdLocationDistanceInterval, this);
		} catch (Exception e) {
			// Ignore
		}
	}

	private void initLocationManager() {
		if (activity != null && locationManager == null) {
			locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		}

	}

	public void setLocationUpdateInterval(long updateInterval) {
		// Restart updates when the interval changes
		if (locationUpdateInterval != updateInterval) {
			locationUpdateInterval = updateInterval;
			stopUpdating();
			// stopUpdating discards the manager, and run() creates a new one through
			// initLocationManager.
			run();
		}

	}

	public void stopUpdating() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager = null;
		}
	}

	// Get the best available location for location
	public Location getLocation() {
		// When activity is null and no manager exists yet, locationManager stays null and the
		// lookup below throws NullPointerException.
		initLocationManager();
		
		Criteria criteria = new Criteria();
		try {
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		} catch (IllegalArgumentException e) {
			// Ignore
		}

		// If no location is known yet, take the last known one from the
		// location manager. If there is none, use the fallback saved in
		// shared preferences. A location older than the update interval is
		// discarded and null is returned.
		if (location == null) {
			String provider = locationManager.getBestProvider(criteria, true);
			try {
				location = locationManager.getLastKnownLocation(provider);
			} catch (Exception e) {
				// This exception is thrown when location permissions are not granted
				location = null;
			}
		}

		if (location != null) {
			updateLocationStatus();
		} else {
			getSavedLocationDetails();
		}

		// Check for validity
		if (location != null) {
			boolean isLocationValid = isLocationValid();
			if (!isLocationValid) {
				location = null;
			}
		}

		return location;
	}

	private void updateLocationStatus() {
		// Set location state text and color

		Time time = new Time();
		// The fix time is converted to RFC 3339 text for the statistics display.
		time.set(location.getTime());

		PAAdStatisticsManager statsManager = PAAdStatisticsManager.getSingletonStatisticsManager();
		statsManager.setTextInLocationState(time.format3339(false), Color.WHITE);
	}

	private void saveLocationDetails() {
		if (activity != null && location != null) {
			// -1000 is the sentinel for "no coordinate" used by getSavedLocationDetails, so it is
			// never persisted.
			if (location.getLatitude() == -1000 || location.getLongitude() == -1000) {
				return;
			}

			SharedPreferences prefs = activity.getSharedPreferences("ZenreTecAds", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();

			prefsEditor.putFloat(kPAAdFallbackLocationLatitude, (float) location.getLatitude());
			prefsEditor.putFloat(kPAAdFallbackLocationLongitude, (float) location.getLongitude());
			prefsEditor.putLong(kPAAdFallbackLocationTimestamp, location.getTime());

			// Commit changes
			prefsEditor.commit();
		}
	}

	private void getSavedLocationDetails() {
		if (activity != null) {
			SharedPreferences prefs = activity.getSharedPreferences("ZenreTecAds", Context.MODE_PRIVATE);

			location = null;
			double latitude = -1000, longitude = -1000;
			long timestamp = -1000;

			boolean allInfoPresent = false;
			if (prefs.contains(kPAAdFallbackLocationLatitude) && prefs.contains(kPAAdFallbackLocationLongitude) && prefs.contains(kPAAdFallbackLocationTimestamp)) {
				allInfoPresent = true;
			}

			if (allInfoPresent) {
				// If the saved values have different types, reading them
				// throws; the location is then treated as invalid
				timestamp = prefs.getLong(kPAAdFallbackLocationTimestamp, -1000);
				try {
					latitude = prefs.getFloat(kPAAdFallbackLocationLatitude, -1000);
					longitude = prefs.getFloat(kPAAdFallbackLocationLongitude, -1000);
				} catch (ClassCastException e) {
					latitude = -1000;
					timestamp = 1000;
				}
			}

			// Accepts the stored fix only if both coordinates differ from -1000 and the timestamp
			// is not 1000, the value set on a type mismatch.
			if (latitude != -1000 && longitude != -1000 && timestamp != 1000) {
				// The provider name is only a label; the real source of the saved fix is not
				// stored.
				location = new Location(LocationManager.GPS_PROVIDER);

				location.setLatitude(latitude);
				location.setLongitude(longitude);
				location.setTime(timestamp);

				updateLocationStatus();
			} else {
				// Set location state text and color
				location = null;
				PAAdStatisticsManager statsManager = PAAdStatisticsManager.getSingletonStatisticsManager();
				statsManager.setTextInLocationState("Invalid Location", Color.RED);
			}
		} else {
			location = null;
		}
	}

	public boolean isLocationValid() {
		boolean hasValidTimestamp = false;

		if (location != null) {
			long saveTime = location.getTime();
			long currentTime = System.currentTimeMillis(); // For now assume its in milliseconds
			long diff = currentTime - saveTime;
			// A fix exactly locationUpdateInterval old is invalid; with an interval of 0 every fix
			// is invalid.
			if (diff < locationUpdateInterval) {
				hasValidTimestamp = true;
			}
		}

		return hasValidTimestamp;
	}

	public void onLocationChanged(Location location) {
		this.location = null;

		if (location != null) {
			this.location = location;
			updateLocationStatus();
			// Every new fix is persisted, so it can serve as the fallback on a later run.
			saveLocationDetails();
		}

	}

	public void onProviderDisabled(String provider) {

	}

	public void onProviderEnabled(String provider) {

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
}
