/*
 * Forwards platform location fixes to its delegate between onResume and onPause. onResume
 * registers this object with each provider the device has among GPS and network. It uses the main
 * looper, so onLocationChanged runs on the main thread. onPause removes every registration. Status
 * and provider callbacks are ignored.
 */
package com.brisalio.component;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.brisalio.util.TristanLogger;

/**
 * Platform location fixes (GPS and network providers) for as long as it is resumed.
 */
public class LocationUpdater implements LocationListener
{
	public interface Delegate
	{
		void onLocationUpdate(Location location);
	}

	private final LocationManager manager;
	private final Delegate delegate;

	public LocationUpdater(Context context, Delegate delegate)
	{
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.delegate = delegate;
	}

	/**
	 * Asks the providers the device has for a fix every intervalMillis. Without the location
	 * permission nothing is asked.
	 */
	public void onResume(int intervalMillis)
	{
		try
		{
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
			{
				// Providers the device lacks are skipped, since requesting updates from an unknown
				// provider throws.
				if (manager.getAllProviders().contains(provider))
				{
					// A minimum distance of 0 means updates are limited by time alone.
					manager.requestLocationUpdates(provider, intervalMillis, 0, this, Looper.getMainLooper());
				}
			}
		}
		catch (SecurityException e)
		{
			TristanLogger.warn(e, "No location permission");
			// Removes any registration made before the exception, so a permission failure leaves
			// no provider registered.
			manager.removeUpdates(this);
		}
	}

	public void onPause()
	{
		manager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location)
	{
		delegate.onLocationUpdate(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}
}
