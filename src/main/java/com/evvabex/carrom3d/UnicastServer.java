/*
 * Listens on TCP port gameConfig.startingPort + PORT_DIFF and reads one serialized String per
 * accepted connection, passing it to the listener. Connections are handled one at a time on this
 * thread. closeMe ends the loop by closing the server socket, which breaks the blocking accept.
 */
package com.evvabex.carrom3d;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.ServerSocket;
import java.net.Socket;

class UnicastServer extends Thread{
	int port;
	UnicastListener listener;
	ServerSocket providerSocket;
	boolean done;
	boolean byMessage;

	/**
	 * Offset added to the configured starting port to get the listening port.
	 */
	static final int PORT_DIFF = 1;
	
	public UnicastServer(int port,UnicastListener listener,boolean byMessage,GameConfig gameConfig){
		this.listener=listener;
		this.byMessage=byMessage;
		
		done=false;
		
		try {
			providerSocket = new ServerSocket(gameConfig.startingPort+PORT_DIFF);
		} catch (Exception e) {
			// Nothing listens: run ends at once, and the caller finds providerSocket null.
			done=true;
		}
	}
	
	
	public void run(){
		if(this.byMessage)
			listenByMessage();		
	}
	
	
	void listenByMessage(){
		while(!done){
			Socket connection = null;
			try{
				connection = providerSocket.accept();
				
				if(this.listener!=null){
				
					// Rejects every class and proxy descriptor. A String is written without a
					// class descriptor, so it can still be read; any other object fails and goes
					// to the catch.
					ObjectInputStream in = new ObjectInputStream(connection.getInputStream()){
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							throw new InvalidClassException(desc.getName(), "Only text messages are accepted");
						}
						@Override
						protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
							throw new InvalidClassException("Proxy", "Only text messages are accepted");
						}
					};
					
					
					// A stream holding anything other than a String throws here or in the cast.
					// Either way the catch closes the connection.
					String message = (String) in.readObject();
					
					this.listener.listen(message,null);
					in.close();
				}
				connection.close();
			}catch(Exception e){
				// A bad or cut-off message still frees its connection.
				try{
					if(connection!=null) connection.close();
				}catch(Exception e1){}
			}
		}
		try{
			providerSocket.close();
		}catch(Exception e){
		}
	}
	
	/**
	 * Closing the socket makes a blocked accept throw, so the loop sees done and exits.
	 */
	void closeMe(){
		done=true;
		try{
			providerSocket.close();
		}catch(Exception e1){}
	}	
}
