package com.cyridor.web;

import java.util.HashMap;

/**
 * Traffic counts per request method: requests sent, responses received, requests failed, and the
 * bytes sent and received.
 */
public class ResponseCache {

	public static class Entry {
		public int sent, received, failed;
		public long bytesSent, bytesReceived;
	}

	private final HashMap<String,Entry> entries = new HashMap<String,Entry>();

	/**
	 * Creates the entry on first use. Call it only while holding this object's lock.
	 */
	private Entry entry(String method) {
		Entry e = entries.get(method);
		if (e == null)
			entries.put(method, e = new Entry());
		return e;
	}

	public synchronized void requestSent(String method, long bytes) {
		Entry e = entry(method);
		e.sent++;
		// Negative sizes, such as an unknown length of -1, add nothing.
		e.bytesSent += Math.max(bytes, 0);
	}

	public synchronized void responseReceived(String method, long bytes) {
		Entry e = entry(method);
		e.received++;
		e.bytesReceived += Math.max(bytes, 0);
	}

	public synchronized void requestFailed(String method, long bytes) {
		Entry e = entry(method);
		e.failed++;
		// The reply bytes of a failed request count as received.
		e.bytesReceived += Math.max(bytes, 0);
	}

	/**
	 * A copy of the counts of one method, zero for a method never seen.
	 */
	public synchronized Entry get(String method) {
		// Copied under the lock, so the counts belong together and later traffic leaves them
		// unchanged.
		Entry e = entries.get(method), copy = new Entry();
		if (e != null) {
			copy.sent = e.sent; copy.received = e.received; copy.failed = e.failed;
			copy.bytesSent = e.bytesSent; copy.bytesReceived = e.bytesReceived;
		}
		return copy;
	}
}
