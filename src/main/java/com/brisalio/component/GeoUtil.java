/*
 * Holds an immutable coordinate type and a static debug position that, once set, replaces every
 * coordinate passed through debugCoordinate.
 */
package com.brisalio.component;

/**
 * Geographic coordinates and the fixed debug position a device may be given.
 */
public final class GeoUtil
{
	/**
	 * A fixed position taken from the active device's custom_gps_center; null when there is none.
	 */
	public static Coordinate DEBUG_LOCATION = null;

	/**
	 * No instances; only the static members are used.
	 */
	private GeoUtil()
	{
	}

	/**
	 * With a fixed debug position the user never moves: the real coordinate is replaced by it.
	 */
	public static Coordinate debugCoordinate(Coordinate real)
	{
		return DEBUG_LOCATION != null ? DEBUG_LOCATION : real;
	}

	/**
	 * Immutable: both values are final and set once.
	 */
	public static class Coordinate
	{
		public final double latitude;
		public final double longitude;

		public Coordinate(double latitude, double longitude)
		{
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}
}
