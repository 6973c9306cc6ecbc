/*
 * Turns status bit sets into listener notifications and into toasts shown at most once every 15 s
 * per code. The constructor builds one toast for each of 2, 4, 32768 and 16384, with texts from
 * the message source. onRequestStatus notifies listeners for 2, 16 and 4. onResponseStatus shows
 * toasts for 2 and 4 and for one of 16384 or 32768, and notifies listeners for 16. JsonRestClient
 * calls onRequestStatus with the raw status, then onResponseStatus with the callback's chosen key.
 */
package com.cyridor.web;

import android.content.Context;
import android.widget.Toast;

import com.cyridor.devicetracker.datatypes.StatusFlags;

import java.util.ArrayList;
import java.util.HashMap;

public class StatusNotifier implements HttpErrorListener {
	public static interface StatusListener {
		public void onStatusChanged(int code);
		public void onStatusCleared();
	}
	
	public static interface MessageSource {
		public static enum MessageKey {
			nologin,
			nopermission,
			networkerror
		};
		
		public String getMessage(MessageKey key);
	}
	
	Context context;
	
	HashMap<Integer,ThrottledToast> toasts = new HashMap();
	
	private class ThrottledToast {
		Toast toast = null;
		long lastShown = 0;
		
		public ThrottledToast(Toast toast) {
			this.toast = toast;
		}
		
		public void showIfDue(long now) {
	    	// For example, a toast shown at 0 is skipped at 10000 and at exactly 15000, and shown
	    	// again at 15001. With lastShown starting at 0, the first call always shows it.
	    	if (now  - lastShown > 15000) {
	    		toast.show();
	    		lastShown = now;
	    	}
		}
	}
	
	ArrayList<StatusListener> listeners = new ArrayList();
	
	public StatusNotifier(Context context,MessageSource src) {
		this.context = context;
		
		toasts.put(2, new ThrottledToast(Toast.makeText(context, src.getMessage(MessageSource.MessageKey.nologin), Toast.LENGTH_SHORT)));
		toasts.put(4, new ThrottledToast(Toast.makeText(context, src.getMessage(MessageSource.MessageKey.nopermission), Toast.LENGTH_SHORT)));
    	toasts.put(32768, new ThrottledToast(Toast.makeText(context, src.getMessage(MessageSource.MessageKey.networkerror), Toast.LENGTH_SHORT)));
    	// JSON Error...
    	toasts.put(16384, new ThrottledToast(Toast.makeText(context, "malformed reply", Toast.LENGTH_SHORT)));
	}
	
	private void notifyListeners(int code) {
		for (StatusListener sl : listeners)
			sl.onStatusChanged(code);
	}
	
	private void showToast(int code) {
		ThrottledToast t = toasts.get(code);
		if (t != null)
			t.showIfDue(System.currentTimeMillis());
	}
	
	public void onResponseStatus(int code) {
		// Only the low 16 bits count, so 0x18000 is treated as 0x8000.
		code &= 0xFFFF;
		
        if (StatusFlags.hasFlag(code, 2))
        	showToast(2);

        if (StatusFlags.hasFlag(code, 16))
			notifyListeners(16);

        if (StatusFlags.hasFlag(code, 4))
        	showToast(4);
        
        // A malformed reply takes precedence, and 16384|32768 shows only the malformed-reply
        // toast.
        if (StatusFlags.hasFlag(code, 16384))
        	showToast(16384);
        else if (StatusFlags.hasFlag(code, 32768))
        	showToast(32768);
	}
	
	public void onRequestStatus(int code) {
		code &= 0xFFFF;
		
		if (StatusFlags.hasFlag(code, 2))
			notifyListeners(2);
		
		if (StatusFlags.hasFlag(code, 16))
			notifyListeners(16);
		
		if (StatusFlags.hasFlag(code, 4))
			notifyListeners(4);
	}
	
	public void addListener(StatusListener listener) {
		// Adding a listener twice has no effect.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}
	
	public void removeListener(StatusListener listener) {
		listeners.remove(listener);
	}
}
