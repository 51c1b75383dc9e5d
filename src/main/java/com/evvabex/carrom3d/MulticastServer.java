package com.evvabex.carrom3d;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Announces PREFIX plus the message to the group every 2 seconds until done is set.
 */
class MulticastServer extends Thread {
	// The group is read from the system property carrom.multicast.group (default 225.4.5.6), so
	// a run on one machine can point the announcements at 127.0.0.1 instead.
	final static String GROUP_IP = System.getProperty("carrom.multicast.group", "225.4.5.6");
	final static int GROUP_PORT_DIFF = 0;
	
	final static String PREFIX = "Carrom3D#";
	
	String message;
	int startingPort;
	boolean done = false;

	public MulticastServer(String message, GameConfig gameConfig) {
		this.message = PREFIX+message;
		// pad to the fixed 32-byte packet size
		while(true) {
			int len = this.message.length();
			if(len < 32) 
				this.message = this.message+" ";
			else
				break;
		}
		this.startingPort = gameConfig.startingPort;
		this.done = false;
	}
	
	@Override
	public void run() {
		MulticastSocket socket = null;
		try {
			socket = new MulticastSocket();
		} catch (IOException e) {
			return;
		}
		while(!done) {
			try {
	            byte[] buf = this.message.getBytes();

	            InetAddress address = InetAddress.getByName(GROUP_IP);
	            DatagramPacket packet = new DatagramPacket(buf, buf.length, address, this.startingPort+GROUP_PORT_DIFF);
	            socket.send(packet);
				try {
					sleep(2000);
				} catch (InterruptedException e) { }
			} catch (IOException e) { }
		}
		
		socket.close();
	}
}
