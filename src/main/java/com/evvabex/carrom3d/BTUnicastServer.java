/*
 * Listens on a background thread for invitation messages over Bluetooth. Each accepted connection
 * yields one String, which is handed to listener together with the sending device, and the
 * connection is then closed. closeMe() from another thread ends the loop by setting done and
 * closing the server socket.
 */
package com.evvabex.carrom3d;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.UUID;

/**
 * The Bluetooth twin of UnicastServer: accepts one RFCOMM connection per message on the invitation
 * service, reads a single String and passes it to the listener with the device that sent it.
 */
class BTUnicastServer extends Thread {
	// The invitation service. It is not the game service of GameActivity, so an invitation and a
	// game connection never reach each other's socket.
	static final String SERVICE_NAME = "carromthreedinvite";
	static final String SERVICE_UUID = "5B0E3A6C-2F71-4D8E-9C43-8A61D2F7B019";

	UnicastListener listener;
	BluetoothServerSocket serverSocket;
	/**
	 * Written by closeMe on another thread and read by the loop, hence volatile.
	 */
	volatile boolean done;

	BTUnicastServer(UnicastListener listener) {
		this.listener = listener;
		done = false;

		// The service is registered only while Bluetooth is on. Otherwise serverSocket stays null
		// and run() returns at once; GameSelectorActivity starts a new server once Bluetooth is
		// turned on.
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// With no adapter or with Bluetooth off, no service is registered.
			if (adapter != null && adapter.isEnabled()) {
				serverSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME,
						UUID.fromString(SERVICE_UUID));
			}
		} catch (Exception e) {
		}
	}

	public void run() {
		if (serverSocket == null)
			return;

		while (!done) {
			BluetoothSocket connection;
			try {
				// accept blocks until a device connects or the socket is closed.
				connection = serverSocket.accept();
			} catch (IOException e) {
				// closeMe closed the socket, or Bluetooth went off and took the service with it.
				break;
			}
			try {
				// With no listener, the connection is accepted and closed unread.
				if (listener != null) {
					// Strings are serialized without a class descriptor, so refusing every class
					// and proxy still lets plain text through.
					ObjectInputStream in = new ObjectInputStream(connection.getInputStream()) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							throw new InvalidClassException(desc.getName(), "Only text messages are accepted");
						}
						@Override
						protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
							throw new InvalidClassException("Proxy", "Only text messages are accepted");
						}
					};

					// Anything that is not a String fails in resolveClass or at the cast. The
					// exception is swallowed, the connection is closed and the loop waits for the
					// next one.
					String message = (String) in.readObject();

					// The sender's device is the reply address for Bluetooth messages.
					listener.listen(message, connection.getRemoteDevice());
					in.close();
				}
			} catch (Exception e) {
			}
			try {
				// Each connection serves a single message.
				connection.close();
			} catch (Exception e) {
			}
		}
		try {
			// Reached after closeMe or an accept failure; closing frees the service record.
			serverSocket.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Closing the server socket makes a blocked accept throw, which ends the loop and frees the
	 * service for the next server.
	 */
	void closeMe() {
		done = true;
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (Exception e) {
		}
	}
}
