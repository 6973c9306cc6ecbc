/*
 * Feeds sets of status bits to StatusNotifier and checks which toasts it shows and which codes its
 * listeners hear. Toast texts come from the key names through the lambda given to the constructor.
 */
package com.cyridor.web;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatusNotifierTest {
	final List<Integer> heard = new ArrayList<>();

	StatusNotifier.StatusListener listener = new StatusNotifier.StatusListener() {
		public void onStatusChanged(int code) {
			heard.add(code);
		}

		public void onStatusCleared() {
		}
	};

	/**
	 * Returns the newest toast's text only when this call showed one, else an empty string. Idling
	 * the main looper lets a posted toast appear.
	 */
	String toasts(StatusNotifier n, int code) {
		int before = ShadowToast.shownToastCount();
		n.onResponseStatus(code);
		ShadowLooper.idleMainLooper();
		return ShadowToast.shownToastCount() == before ? "" : ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void statusBitsBecomeToastsAndListenerCalls() {
		StatusNotifier n = new StatusNotifier(RuntimeEnvironment.getApplication(), key -> key.name());
		n.addListener(listener);
		// The listener is registered twice, yet each code is heard once below, so a duplicate
		// registration does not double the calls.
		n.addListener(listener);
		assertEquals("nologin", toasts(n, 2));
		assertEquals("", toasts(n, 2)); // once in 15 s per code
		// With bit 16384 set, the toast reads malformed reply even though 32768 is set too, and
		// only 16 reaches the listener.
		assertEquals("malformed reply", toasts(n, 0x10000 | 32768 | 16384 | 16));
		assertEquals("nopermission", toasts(n, 4));
		assertEquals("networkerror", toasts(n, 32768 | 8 | 1));
		assertEquals("[16]", heard.toString());
		heard.clear();
		int shown = ShadowToast.shownToastCount();
		// Request statuses reach listeners as 2, 16 and 4, in that order, and never show a toast.
		n.onRequestStatus(0x10000 | 16384 | 16 | 4 | 2);
		assertEquals("[2, 16, 4]", heard.toString());
		assertEquals(shown, ShadowToast.shownToastCount());
	}
}
