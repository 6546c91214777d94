/*
 * Started service that writes the device position into shared preferences through SPUtils.
 * onStartCommand first saves the last known fix from the first provider in PROVIDERS that has one,
 * then subscribes to each enabled provider. Every later fix overwrites the same two keys, and
 * onDestroy unsubscribes. Binding is not supported, since onBind returns null.
 */
package com.brivezo.meirongbang.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.brivezo.meirongbang.untils.SPUtils;

/**
 * 定位服务：保存设备位置，纬度存 "location_service"，经度存 "locationAction"，用于计算距离。
 */
public class LocationService extends Service implements LocationListener {

	/**
	 * Order matters: GPS is asked for a last known fix before the network provider.
	 */
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER };

	private LocationManager lm;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location last = null;
		for (String provider : PROVIDERS) {
			// Once a provider has returned a fix, no more are asked, so a GPS fix is kept even if
			// the network one is newer.
			if (last == null) {
				last = lm.getLastKnownLocation(provider);
			}
		}
		if (last != null) {
			saveLocation(last);
		}
		for (String provider : PROVIDERS) {
			if (lm.isProviderEnabled(provider)) {
				// Requests a minimum of 60000 ms and 100 m between updates, with callbacks
				// delivered on the main looper; disabled providers are not subscribed.
				lm.requestLocationUpdates(provider, 60 * 1000, 100, this, Looper.getMainLooper());
			}
		}
		// START_STICKY lets the system restart the service after it is killed and call
		// onStartCommand again, possibly with a null intent.
		return START_STICKY;
	}

	private void saveLocation(Location location) {
		SPUtils.saveString(this, "location_service", String.valueOf(location.getLatitude()));
		// Both values are stored as decimal strings, for example "31.23", and readers must parse
		// them back.
		SPUtils.saveString(this, "locationAction", String.valueOf(location.getLongitude()));
	}

	@Override
	public void onLocationChanged(Location location) {
		saveLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onDestroy() {
		// lm is null if the service is destroyed before onStartCommand has run.
		if (lm != null) {
			lm.removeUpdates(this);
		}
		super.onDestroy();
	}
}
