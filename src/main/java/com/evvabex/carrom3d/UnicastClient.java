package com.evvabex.carrom3d;

import java.io.ObjectOutputStream;
import java.net.Socket;

class UnicastClient {
	int port;
	String ip;
	
	UnicastClient(String ip,int port){
		this.ip=ip;
		this.port=port;
	}
	
	/**
	 * Each message opens a new connection. Returns true immediately, before the send completes,
	 * and failures are never reported.
	 */
	boolean sendMessage(final String msg){
		new Thread(){ //send on a background thread
			public void run(){	
				// Each send keeps its own socket and stream, so two sends at once do not close
				// each other's connection.
				Socket clientSocket=null;
				ObjectOutputStream out=null;
				try{
					clientSocket=new Socket(ip,port);
					
					// Flushing the stream header early keeps the receiving ObjectInputStream
					// constructor from blocking.
					out=new ObjectOutputStream(clientSocket.getOutputStream());
					out.flush();
									
					out.writeObject(msg);
					out.flush();
				}catch(Exception e){
				}
				try{
					out.close();
					clientSocket.close();
				}catch(Exception e){
				}
			}
		}.start();
		return true;
	}

	
}
