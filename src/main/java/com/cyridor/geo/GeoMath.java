/*
 * Geographic helpers for degree coordinates (GeoPoint) and scaled integer coordinates
 * (MicroLatLng, turned into degrees by multiplying with MicroLatLng.MICRO_UNIT). Ellipsoidal
 * distances come from the WGS84 model of the Gavaghan geodesy library: geodesicDistance,
 * computeDegreeSpans, and computeBounds, which builds on the spans. Haversine distances use a
 * sphere of radius 6371000 m. Travel time and adjusted distance share one curve that moves a
 * distance factor from 1.6 at 0 km to 1.15 at 50 km and beyond. Bearings use the initial-bearing
 * formula on both coordinate types.
 */
package com.cyridor.geo;

import com.cyridor.devicetracker.datatypes.GeoPoint;
import com.cyridor.devicetracker.datatypes.MicroLatLng;

public class GeoMath
{	
	/**
	 * Fills sw and ne with a box of the given width and height in meters centred on center; sw
	 * gets the lower latitude and longitude.
	 */
	public static void computeBounds(GeoPoint center, double distWidth, double distHeight, GeoPoint sw, GeoPoint ne){
		//Create degree delta
		double[] delta = new double[2];
		// delta[0] holds meters per degree of longitude and delta[1] meters per degree of latitude
		// at center; dividing by them turns the meter sizes into degree spans, and each side gets
		// half. With a width of 2000 m and 100000 m per degree of longitude, the span is 0.02
		// degrees, so sw.lon is center.lon - 0.01.
		computeDegreeSpans(center,delta);
		distWidth = distWidth / delta[0];
		distHeight = distHeight / delta[1];
		GeoPoint spanDistance = new GeoPoint(distWidth * 0.5,distHeight * 0.5);
		sw.lon = center.lon - spanDistance.lon;
		sw.lat = center.lat - spanDistance.lat;
		ne.lon = center.lon + spanDistance.lon;
		ne.lat = center.lat + spanDistance.lat;
	}
	
	/**
	 * p rises from 0 at 0 km to 1 at 50 km and stays there; the divisor goes from 20 to 75 as p
	 * grows. At 25 km: x = 0.5, p = 0.75, factor 1.2625, adjusted 31.5625, divisor 61.25, giving
	 * about 1855. At 50 km it gives 57.5 / 75 * 3600 = 2760, and 0 m gives 0.
	 */
	public static float travelTimeForDistance(float meters)
 	{
 		float kilometers = meters / 1000.0f;
 		float x = (kilometers / 50.0f);
 		if (x > 1.0f)
 			x = 1.0f;
 		if (x < 0.0f)
 			x = 0.0f;
 		float p = 2 * x - x * x;
 		// adjusted distance divided by a speed that rises with the distance, scaled by 3600
 		return ((1.0f - p) * 1.6f + p * 1.15f) * kilometers / (55.0f * p + 20.0f) * 3600.0f;
 	}
 
 	/**
 	 * At 25 km p is 0.75, so the result is 1.2625 * 25 * 1000 = 31562.5 m.
 	 */
 	public static float adjustDistance(float meters)
 	{
 		float kilometers = meters / 1000.0f;
 		float x = (kilometers / 50.0f);
 		if (x > 1.0f)
 			x = 1.0f;
 		if (x < 0.0f)
 			x = 0.0f;
 		// Same curve as travelTimeForDistance; 0 m gives 0 and any distance from 50 km up is scaled by
 		// 1.15.
 		float p = 2 * x - x * x;
 		float distance = ((1.0f - p) * 1.6f + p * 1.15f) * kilometers;
 		return distance * 1000.0f;
 	}
 	
 	public static float estimateTravelTime(GeoPoint src, GeoPoint dest)
 	{
 		// Uses the ellipsoidal distance, narrowed to float.
 		float dist = (float) geodesicDistance(src,dest);
 		return travelTimeForDistance(dist);
 	}
	
	public static double geodesicDistance(GeoPoint src, GeoPoint dest)
	{
		// GlobalPosition takes latitude first, then longitude, with altitude 0; the result is the
		// WGS84 ellipsoidal distance in meters.
		org.gavaghan.geodesy.GeodeticCalculator geoCalc = new org.gavaghan.geodesy.GeodeticCalculator();
		org.gavaghan.geodesy.GlobalPosition start = new org.gavaghan.geodesy.GlobalPosition(src.lat,src.lon,0.0); 
		org.gavaghan.geodesy.GlobalPosition target = new org.gavaghan.geodesy.GlobalPosition(dest.lat,dest.lon,0.0);
		org.gavaghan.geodesy.Ellipsoid ref = org.gavaghan.geodesy.Ellipsoid.WGS84;
		org.gavaghan.geodesy.GeodeticMeasurement res = geoCalc.calculateGeodeticMeasurement(ref, start, target );		
		return res.getEllipsoidalDistance();
	}
	
	public static void computeDegreeSpans(GeoPoint src,double[] retResult){
		org.gavaghan.geodesy.GeodeticCalculator geoCalc = new org.gavaghan.geodesy.GeodeticCalculator();
		org.gavaghan.geodesy.Ellipsoid ref = org.gavaghan.geodesy.Ellipsoid.WGS84;		
		// Each span is measured over one degree centred on src: north to south for latitude and
		// east to west for longitude. The east-west result goes to index 0 and the north-south
		// result to index 1.
		org.gavaghan.geodesy.GlobalPosition start1 = new org.gavaghan.geodesy.GlobalPosition(src.lat - 0.5,src.lon,0.0);
		org.gavaghan.geodesy.GlobalPosition target1 = new org.gavaghan.geodesy.GlobalPosition(src.lat + 0.5,src.lon,0.0);
		org.gavaghan.geodesy.GlobalPosition start2 = new org.gavaghan.geodesy.GlobalPosition(src.lat,src.lon - 0.5,0.0);
		org.gavaghan.geodesy.GlobalPosition target2 = new org.gavaghan.geodesy.GlobalPosition(src.lat,src.lon + 0.5,0.0);
		org.gavaghan.geodesy.GeodeticMeasurement res1 = geoCalc.calculateGeodeticMeasurement(ref, start1, target1 );
		org.gavaghan.geodesy.GeodeticMeasurement res2 = geoCalc.calculateGeodeticMeasurement(ref, start2, target2 );
		retResult[0] = res2.getEllipsoidalDistance();
		retResult[1] = res1.getEllipsoidalDistance();
	}
	
	public static double bearing(GeoPoint src, GeoPoint dest)
	{
		// Clockwise from north, in degrees within -180 to 180.
		double longitude_diff = Math.toRadians(dest.lon - src.lon);
		double latitude1 = Math.toRadians(src.lat); 
		double latitude2 = Math.toRadians(dest.lat);
		double y = Math.sin(longitude_diff) * Math.cos(latitude2);
		double x = Math.cos(latitude1) * Math.sin(latitude2) - Math.sin(latitude1) * Math.cos(latitude2) * Math.cos(longitude_diff);
		
		double bearing = Math.atan2(y,x);
		bearing = Math.toDegrees(bearing);
		return bearing;
	}
	
	/**
	 * Same formula as bearing, after scaling both points to degrees with MICRO_UNIT.
	 */
	public static double bearingOfPoints(MicroLatLng src, MicroLatLng dest)
	{
		double longitude_diff = Math.toRadians((dest.lon - src.lon) * MicroLatLng.MICRO_UNIT);
		double latitude1 = Math.toRadians(src.lat * MicroLatLng.MICRO_UNIT); 
		double latitude2 = Math.toRadians(dest.lat * MicroLatLng.MICRO_UNIT);
		double y = Math.sin(longitude_diff) * Math.cos(latitude2);
		double x = Math.cos(latitude1) * Math.sin(latitude2) - Math.sin(latitude1) * Math.cos(latitude2) * Math.cos(longitude_diff);
		
		double bearing = Math.atan2(y,x);
		bearing = Math.toDegrees(bearing);
		return bearing;
	}
	
	public static double haversineDistance(GeoPoint from, GeoPoint to)
	{
		double R = 6371000.0; // meters
		double dLat = Math.toRadians(to.lat - from.lat);
		// The sign of dLon has no effect, because only the square of its half-angle sine is used.
		double dLon = Math.toRadians(from.lon - to.lon);
		double lat1 = Math.toRadians(from.lat);
		double lat2 = Math.toRadians(to.lat);

		double sinHalfLat = Math.sin(dLat/2);
		double sinHalfLon = Math.sin(dLon/2);
		double haversine = sinHalfLat * sinHalfLat + sinHalfLon * sinHalfLon * Math.cos(lat1) * Math.cos(lat2);
		double centralAngle = 2.0 * Math.atan2(Math.sqrt(haversine), Math.sqrt(1-haversine));
		return R * centralAngle;
	}
	
	/**
	 * Same haversine computation as haversineDistance on scaled coordinates; RouteTracker.addPoint
	 * uses it to measure the distance from its last point.
	 */
	public static double haversineDistanceScaled(MicroLatLng from, MicroLatLng to)
	{
		double R = 6371000.0; // meters
		double dLat = Math.toRadians((to.lat - from.lat) * MicroLatLng.MICRO_UNIT);
		double dLon = Math.toRadians((from.lon - to.lon) * MicroLatLng.MICRO_UNIT);
		double lat1 = Math.toRadians(from.lat * MicroLatLng.MICRO_UNIT);
		double lat2 = Math.toRadians(to.lat * MicroLatLng.MICRO_UNIT);

		double sinHalfLat = Math.sin(dLat/2);
		double sinHalfLon = Math.sin(dLon/2);
		double haversine = sinHalfLat * sinHalfLat + sinHalfLon * sinHalfLon * Math.cos(lat1) * Math.cos(lat2);
		double centralAngle = 2.0 * Math.atan2(Math.sqrt(haversine), Math.sqrt(1-haversine));
		
		return R * centralAngle;
	}
}
