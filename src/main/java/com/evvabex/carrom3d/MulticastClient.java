package com.evvabex.carrom3d;

import android.os.Build;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Answers each announcement heard on the multicast group with a unicast "1" reply carrying the
 * local IP, player name and device model.
 */
class MulticastClient extends Thread {
	final static String GROUP_IP = MulticastServer.GROUP_IP;
	final static int GROUP_PORT_DIFF = 0;
	
	int startingPort;
	GameConfig gameConfig; 
	boolean done = false;

	public MulticastClient(GameConfig gameConfig) {
		this.done = false;
		this.gameConfig = gameConfig; 
		this.startingPort = gameConfig.startingPort;
	}
	
	@Override
	public void run() {
			MulticastSocket socket = null;
			InetAddress group = null;
			try {
				socket = new MulticastSocket(this.startingPort+GROUP_PORT_DIFF);
				group = InetAddress.getByName(GROUP_IP);
				// A unicast setting (such as 127.0.0.1) has no group to join; the socket then
				// just listens on the port.
				if(group.isMulticastAddress()) socket.joinGroup(group);
				// receive gives up each second, so a stop is seen with no packet arriving.
				socket.setSoTimeout(1000);
			} catch (IOException e) {
				// If socket setup fails the thread ends, and no discovery replies are ever sent.
				return;
			}
			// done is checked after each packet or receive timeout.
			while(!done) {
				try {
					 // 32 bytes matches the padded announcement size in MulticastServer; longer
					 // packets are truncated.
					 byte[] buf = new byte[32];
					 DatagramPacket receivePacket = new DatagramPacket(buf, buf.length);
					 socket.receive(receivePacket);
					 String message = new String(receivePacket.getData());
					 message = message.trim();
					 
					 if(message.startsWith(MulticastServer.PREFIX)) {
						String remoteIp = message.substring(MulticastServer.PREFIX.length());
						String ip = NetworkUtils.getLocalIpAddress();
						// ignore our own broadcast
						if(remoteIp.equals(ip)) continue;
						// Replies go to startingPort+1, the unicast port, not the multicast port.
						UnicastClient client = new UnicastClient(remoteIp, this.startingPort+UnicastServer.PORT_DIFF);
						String player = "Network Player";
						if(this.gameConfig.playerNames.size() > 0) player = this.gameConfig.playerNames.get(0);
						// Commas separate fields in the reply, so they are replaced in the model
						// name.
						String embed = Build.MODEL.replaceAll(",", "-");
						
						String replay = "1,"+ip+","+player+","+embed;
						client.sendMessage(replay);
					 }
		        	try {
						sleep(100);
					} catch (InterruptedException e) { }
				} catch (Exception e) { }
			}
			try {
				if(group.isMulticastAddress()) socket.leaveGroup(group);
				socket.close();
			} catch (Exception e) { }
	}
}
