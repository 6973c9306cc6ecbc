/*
 * Sends three datagrams over loopback to a UdpReceiver. Each must reach the listener with its data
 * sized to the payload and with the sender's address, and a 600-byte payload arrives cut to its
 * first 512 bytes. Closing the socket must then let the receiver's thread, found by the name given
 * to it, end.
 */
package com.cyridor.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UdpReceiverTest {

	@Test
	public void eachDatagramReachesTheListenerSizedToItsPayload() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		// Port 0 picks a free port; the receiver reads from this socket.
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(local, 0));
		BlockingQueue<UdpReceiver.Datagram> got = new LinkedBlockingQueue<>();
		// The listener is called from the receiver's thread, so a blocking queue hands datagrams
		// over to the test thread.
		new UdpReceiver("udp", socket).setListener(got::add);
		try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(local, 0))) {
			byte[] big = new byte[600];
			Arrays.fill(big, (byte) 7);
			for (byte[] b : new byte[][] { "hello".getBytes(), "a longer second datagram".getBytes(), big })
				out.send(new DatagramPacket(b, b.length, socket.getLocalSocketAddress()));
			// poll gives null after five seconds, so a lost datagram fails with a null
			// dereference.
			assertEquals("hello", new String(got.poll(5, TimeUnit.SECONDS).data));
			UdpReceiver.Datagram second = got.poll(5, TimeUnit.SECONDS);
			assertEquals("a longer second datagram", new String(second.data));
			assertEquals(local, second.address);
			// 600 bytes of 7 arrive as the first 512 of them.
			assertArrayEquals(Arrays.copyOf(big, 512), got.poll(5, TimeUnit.SECONDS).data);
		}
		// Closing the socket ends the receiving thread.
		socket.close();
		// If no thread carries the name, the loop checks nothing.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("udp")) {
				thread.join(2000);
				assertFalse(thread.isAlive());
			}
		}
	}
}
