package com.cyridor.dispatch.track;

import com.cyridor.common.data.workshift.TraceData;
import com.cyridor.devicetracker.datatypes.MicroLatLng;
import com.cyridor.geo.GeoMath;

import encoding.PolylineEncoder;

/**
 * Collects a route as polyline-encoded coordinate deltas and a parallel stream of unsigned time
 * deltas, one entry per accepted point.
 */
public class RouteTracker 
{
	public static final double DISTANCE_THRESHOLD = 50; // meters
	public static final int MIN_INTERVAL = 5;
	
	private StringBuffer points;
	private StringBuffer timeDeltas;
	
	private MicroLatLng lastPoint;
	int lastTime;

	public RouteTracker()
	{
		reset();
	}
	
	public void addPoint(MicroLatLng point, int time)
	{
		double distance = GeoMath.haversineDistanceScaled(point, lastPoint);
		int timeDelta = time - lastTime;
		// A point is kept only if it is more than 50 m and more than 5 time units past the last
		// kept one; rejected points do not move the reference, so small steps can add up.
		if(distance > DISTANCE_THRESHOLD && timeDelta > MIN_INTERVAL)
		{
			// coordinate deltas are stored at a tenth of the point resolution
			int dlon = (point.lon - lastPoint.lon) / 10;
			int dlat = (point.lat - lastPoint.lat) / 10;
			PolylineEncoder.encodeSigned(dlon, points);
			PolylineEncoder.encodeSigned(dlat, points);
			PolylineEncoder.encodeUnsigned(timeDelta, timeDeltas);
			// Deltas are relative to the point they decode to, so it must only advance when a delta
			// was actually written, and only by that delta.
			lastPoint = new MicroLatLng(lastPoint.lon + dlon * 10, lastPoint.lat + dlat * 10);
			lastTime = time;
		}
	}
	
	public TraceData.RouteSegment toRouteSegment()
	{
		TraceData.RouteSegment segment = new TraceData.RouteSegment();
		segment.pts = points.toString();
		segment.tdlt = timeDeltas.toString();
		return segment;
	}
	
	public void reset()
	{
		points = new StringBuffer();
		timeDeltas = new StringBuffer();
		// After a reset the first delta is taken from (0,0), so the first encoded point is
		// effectively absolute.
		lastPoint = new MicroLatLng(0, 0);
		lastTime = 0;
	}
}
