/*
 * Runs address lookups one at a time through a queue of at most ten tasks: reverse lookups from a
 * point, and forward lookups from a query with or without a bounding box. Each task does its
 * attempts on its own worker thread, then posts its result through a Handler to the
 * GeocodeCallback. The delivering Runnable then tells the queue to drop the task and start the
 * next one. The provider is built from the static providerClasses list at the static
 * providerIndex. Each failed attempt moves to the next class and builds a new provider, which
 * later tasks keep using.
 */
package com.cyridor.geo;

import android.content.Context;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.bugsense.trace.BugSenseHandler;
import com.cyridor.devicetracker.datatypes.GeoPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Geocoder
{
	/**
	 * onAddress answers reverse lookups and onAddresses answers forward lookups with the original
	 * query; the token is handed back as given.
	 */
	public interface GeocodeCallback{
		public void onAddress(Address address,GeoPoint point,Object token);
		public void onAddresses(List<Address> addresses,String request,Object token);
	}	
	
	private interface Task{
		public void start();
	}
	
	private class ReverseLookupTask implements Task{
		Address result;
		GeoPoint point;
		Object token;
		GeocodeCallback callback;
		Thread worker;
		/**
		 * Created when the task is constructed, so delivery runs on the Looper of the thread that
		 * created the task, and that thread needs a Looper.
		 */
		Handler handler = new Handler();
		Task task = this;
		TaskQueue queue;
		
		public ReverseLookupTask(GeoPoint point,GeocodeCallback callback,Object token,TaskQueue queue){
			this.point = point;
			this.callback = callback;
			this.token = token;
			this.queue = queue;
		}
		
		/**
		 * Latitudes must lie strictly between -89 and 89 and longitudes strictly between -180 and
		 * 180. An invalid point skips the lookup and is delivered with a null result, without
		 * retry.
		 */
		private boolean isValidPoint(GeoPoint point){
			if(point != null && point.lat > -89.0 && point.lon > -180.0 && point.lat < 89.0 && point.lon < 180.0)
				return true;
			return false;
		}
		
		@Override
		public void start() {
			worker = new Thread(){
				public void run(){
					// A null list, an IOException or a runtime exception counts as a failure; with
					// repeat_count at 3 this gives at most four attempts, each failure switching
					// provider and pausing 300 ms.
					boolean should_repeat = true;
					int repeat_count = 3;
					while(should_repeat){
						should_repeat = false;
						Exception failure = null;
						try {
							if(isValidPoint(point)){
								// An empty list leaves result null without a retry; only a null
								// list counts as a failure.
								List<Address> addresses = provider.findByLatLng(point.lat,point.lon,1);
								if(addresses != null){
									if(!addresses.isEmpty())
										result  = addresses.get(0);
								}else{
									should_repeat = true;
								}
							}
						} catch (IOException | RuntimeException e) {
							e.printStackTrace();
							failure = e;
							should_repeat = true;
						}
						// handleFailure also runs after the last failed attempt, so the provider
						// switches even when no retry follows.
						if(should_repeat){
							handleFailure(failure);
						}
						should_repeat = should_repeat && repeat_count-- > 0;
					}
					handler.post(deliver);
				}
			};
			worker.start();
		}
		
		final Runnable deliver = new Runnable(){
			public void run(){
				callback.onAddress(addressResolver.resolve(result),point,token);
				queue.complete(task);
			}
		};
	}
	
	/**
	 * Forward lookup that returns up to 6 addresses. The bounded search is used only when both
	 * corners are set, corner1 has latitude above -89 and longitude above -180, and corner2 has
	 * latitude below 89 and longitude below 180.
	 */
	private class BoundsLookupTask implements Task{
		String query;
		GeocodeCallback callback;
		Object token;
		List<Address> results;
		Thread worker;
		Handler handler = new Handler();
		Task task = this;
		TaskQueue queue;
		GeoPoint corner1,corner2;
		public BoundsLookupTask(String query,GeocodeCallback callback,Object token,TaskQueue queue){
			this.query = query;
			this.callback = callback;
			this.token = token;
			this.queue = queue;
		}
		
		private boolean hasBounds(){
			boolean has_bounds = corner1 != null && corner2 != null;
			if(has_bounds){
				has_bounds = corner1.lat > -89.0 && corner1.lon > -180.0 && corner2.lat < 89.0 && corner2.lon < 180.0;
			}
			return has_bounds;
		}
		
		@Override
		public void start() {
			worker = new Thread(){
				public void run(){
					boolean should_repeat = true;
					int repeat_count = 3;
					while(should_repeat){
						should_repeat = false;
						Exception failure = null;
						try {
							if(hasBounds()){
								results = provider.findInBounds(query,6,
										corner1.lat,corner1.lon,corner2.lat,corner2.lon);
							}else{
								results = provider.findByAddress(query,6);
							}
							if(results == null)
								should_repeat = true;
						} catch (IOException | RuntimeException e) {
							e.printStackTrace();
							failure = e;
							should_repeat = true;
						}
						if(should_repeat){
							handleFailure(failure);
						}
						should_repeat = should_repeat && repeat_count-- > 0;
					}
					// When every attempt fails, the callback gets an empty list rather than null.
					if(results == null)
						results = new ArrayList<Address>();
					handler.post(deliver);
				}
			};
			worker.start();
		}
		
		final Runnable deliver = new Runnable(){
			public void run() {
				callback.onAddresses(results, query, token);
				queue.complete(task);
			}
			
		};
	}
	
	/**
	 * The task at index 0 is the running one, and a task starts only when it becomes the head, so
	 * at most one lookup runs at a time.
	 */
	private class TaskQueue{
		static final int MAX_QUEUE_SIZE = 10;
		private List<Task> tasks = new ArrayList<Task>();
		
		public boolean enqueue(Task task){
			// Up to 10 tasks are held; a rejected task is never started and its callback never runs.
			if(tasks.contains(task) || tasks.size() >= MAX_QUEUE_SIZE)
				return false;
			tasks.add(task);
			if(tasks.size() == 1)
				tasks.get(0).start();
			return true;
		}
		
		public void complete(Task task){
			tasks.remove(task);
			if(tasks.size() > 0)
				tasks.get(0).start();
		}
	}
	
	private GeocodeProvider provider;
	private TaskQueue queue = new TaskQueue();
	static AddressResolver addressResolver = new AddressResolver();
	/**
	 * Static, so the current provider position and switchCount are shared by every Geocoder
	 * instance.
	 */
	static int providerIndex = 0;
	
	 public static Class<?>[] providerClasses = { PrimaryGeocodeProvider.class,
				SecondaryGeocodeProvider.class, AndroidGeocodeProvider.class,FallbackGeocodeProvider.class
		};
	Context context;
	static int switchCount = 0;
	ConnectivityManager connectivity;
	public Geocoder(Context ctx){
		context = ctx;
		connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		provider = createProvider();
	}
	
	/**
	 * Runs on the worker thread. It replaces the provider and reports on the 1st, 201st, 401st and
	 * later switches, because it checks switchCount % 200 == 1. The 300 ms pause ends early
	 * without error if the thread is interrupted.
	 */
	private void handleFailure(Exception e){
		provider = nextProvider(provider.getClass());
		if(++switchCount % 200 == 1){
		    BugSenseHandler.sendExceptionMessage("GeoCoder switches", Integer.toString(switchCount), e);
		}
		try {
			Thread.sleep(300);
		} catch (InterruptedException e1) {}
	}
	
	public static void setProviderClasses(Class<?>[] classes){
		providerClasses = classes;
	}
	
	private boolean isNetworkAvailable() {
	    boolean availability = true;
	    if(connectivity != null){
	    	NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
	    	availability = activeNetworkInfo != null && activeNetworkInfo.isConnected();
	    }
	    return availability;	    
	}
	
	/**
	 * Sets the index to the entry after the failing class, wrapping at the end: with four classes,
	 * a failure at index 3 gives index 0. If the class is not in the list, the index stays and
	 * createProvider builds the class at the current index again.
	 */
	private GeocodeProvider nextProvider(Class<?> failing){
		synchronized(providerClasses){
			for(int i = 0; i < providerClasses.length;++i){
				if(failing.equals(providerClasses[i])){
					providerIndex = (i+1) % providerClasses.length;
				}
			}
		}
		return createProvider();
	}
	
	public static void setAddressResolver(AddressResolver resolver){
		addressResolver = resolver;
	}
	
	public boolean reverseGeocode(GeoPoint point,GeocodeCallback callback,Object token){
		Task task = new ReverseLookupTask(point,callback,token,queue);
		return queue.enqueue(task);
	}
	
	public boolean geocodeBounds(String query,GeoPoint corner1,GeoPoint corner2,GeocodeCallback callback,Object token){
		BoundsLookupTask task = new BoundsLookupTask(query,callback,token,queue);
		task.corner1 = corner1;
		task.corner2 = corner2;
		
		return queue.enqueue(task);
	}
	
	public boolean geocode(String query,GeocodeCallback callback,Object token){
		Task task = new BoundsLookupTask(query,callback,token,queue);
		return queue.enqueue(task);
	}
	
	/**
	 * The modulo keeps the index in range after setProviderClasses installs a shorter list; a
	 * class other than the four known ones yields null.
	 */
	GeocodeProvider createProvider(){
		Class<?> cls = 	providerClasses[providerIndex % providerClasses.length];
		if(cls.equals(AndroidGeocodeProvider.class)){
			return new AndroidGeocodeProvider(context);
		}else if(cls.equals(PrimaryGeocodeProvider.class)){
			return new PrimaryGeocodeProvider();
		}else if(cls.equals(SecondaryGeocodeProvider.class)){
			return new SecondaryGeocodeProvider();
		}else if(cls.equals(FallbackGeocodeProvider.class)){
			return new FallbackGeocodeProvider();
		}else{
			return null;
		}
	}
}
