/*
 * Starts its own named thread at construction, which blocks on the socket and copies each datagram
 * into an array of exact size. It hands that array, with the sender's address, to the current
 * listener on the receiving thread itself. Datagrams that arrive before setListener, or while the
 * listener is null, are dropped.
 */
package com.cyridor.web;

import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UdpReceiver implements Runnable {
	public interface PacketListener {
		public void onPacket(Datagram data);
	}
	
	public class Datagram {
		public InetAddress address;
		public byte[] data;
		
		public Datagram(InetAddress address,byte[] data) {
			this.address = address;
			this.data = data;
		}
	}
	
	/**
	 * Volatile, so a listener set from another thread is seen by the receiving thread.
	 */
	volatile PacketListener listener;
	
	final ArrayList<Datagram> packets = new ArrayList();
	
	private Thread thread;
	private DatagramSocket socket;

	Handler handler = new Handler();
	
	public UdpReceiver(String name,DatagramSocket socket) {
        this.socket = socket;
        
        thread = new Thread(this, name);
        thread.start();
	}
	
	public void setListener(PacketListener listener) {
		this.listener = listener;
	}
	
	public void run() {
        // Datagrams longer than 512 bytes are cut to 512.
        byte[] data = new byte[512];
        DatagramPacket packet = new DatagramPacket(data, data.length);
        PacketListener l;
        
        while (true) {
            try {
        		// receive shrinks the packet length to the last datagram's size. Without this
        		// reset a short datagram would cap every later one.
        		packet.setLength(data.length);
        		socket.receive(packet);
        		
        		// The copy is needed because the receive buffer is reused for the next datagram.
        		byte[] datacopy = new byte[packet.getLength()];
        		System.arraycopy(packet.getData(), 0, datacopy, 0, packet.getLength());
        		if ((l = listener) != null)
        			l.onPacket(new Datagram(packet.getAddress(),datacopy));
        		
		    } catch (IOException ex) {
		        // A closed socket ends this thread; any other IOException is logged and the loop
		        // keeps receiving.
		        if (socket.isClosed())
		            return;
		        Logger.getLogger(UdpReceiver.class.getName()).log(Level.SEVERE, null, ex);
		    }
        }
        
	}
	

}
