/*
 * Checks Throttle's pacing on the main looper's fake clock. Each run receives the next number, and
 * no new run starts until release is called with that number. Consecutive runs stay at least the
 * 1000 ms interval apart.
 */
package com.cyridor.util;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ThrottleTest {

	@Test
	public void oneRunAtATimeAtMostOncePerInterval() {
		List<Integer> runs = new ArrayList<>();
		Throttle t = new Throttle(new Handler(Looper.getMainLooper()), 1000, runs::add);
		t.start(false);
		ShadowLooper.idleMainLooper(999, MILLISECONDS);
		assertEquals("[]", runs.toString());
		ShadowLooper.idleMainLooper(5000, MILLISECONDS);
		assertEquals("[1]", runs.toString()); // waits for release
		t.release(1);
		ShadowLooper.idleMainLooper();
		assertEquals("[1, 2]", runs.toString()); // the interval has passed already
		ShadowLooper.idleMainLooper(300, MILLISECONDS);
		t.release(2);
		// Released 300 ms after run 2, run 3 still waits for 1000 ms from run 2: 300 + 699 falls
		// one millisecond short, and the next millisecond fires it.
		ShadowLooper.idleMainLooper(699, MILLISECONDS);
		assertEquals("[1, 2]", runs.toString());
		ShadowLooper.idleMainLooper(1, MILLISECONDS);
		assertEquals("[1, 2, 3]", runs.toString());
		t.stop();
		t.start(true);
		ShadowLooper.idleMainLooper();
		t.release(3); // a reply from before the stop frees nothing
		// Numbering carries on past stop. With run 4 never released, only one run happens in these
		// 5000 ms.
		ShadowLooper.idleMainLooper(5000, MILLISECONDS);
		assertEquals("[1, 2, 3, 4]", runs.toString());
	}
}
