/*
 * Delivers one text message to a paired device's invitation service. Each call opens a fresh
 * RFCOMM connection, writes a serialized String and closes it, all on a new thread so the caller
 * never waits on the connection.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.Toast;

import java.io.ObjectOutputStream;
import java.util.UUID;

/**
 * The Bluetooth twin of UnicastClient: each message opens a new RFCOMM connection to the
 * invitation service of the paired device with the given address.
 */
class BTUnicastClient {
	String address;
	Activity activity;

	BTUnicastClient(String address, Activity activity) {
		this.address = address;
		this.activity = activity;
	}

	/**
	 * Sends on a background thread. A failure is shown to the user as a toast.
	 */
	void sendMessage(final String msg) {
		new Thread() {
			public void run() {
				BluetoothSocket socket = null;
				ObjectOutputStream out = null;
				try {
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					// Looks the device up by its address; the service UUID is the same constant
					// that BTUnicastServer listens on.
					BluetoothDevice device = adapter.getRemoteDevice(address);
					socket = device.createRfcommSocketToServiceRecord(
							UUID.fromString(BTUnicastServer.SERVICE_UUID));
					// Discovery slows a connection down.
					adapter.cancelDiscovery();
					socket.connect();

					// Flushing the stream header early keeps the receiving ObjectInputStream
					// constructor from blocking.
					out = new ObjectOutputStream(socket.getOutputStream());
					out.flush();

					out.writeObject(msg);
					out.flush();
				} catch (Exception e) {
					// Toasts need the UI thread, so the failure message is posted there.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity, "Failed to reach the bluetooth device " + address
									+ ". Make sure it is paired, in range and has bluetooth turned on.",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
				// Runs after success or failure alike; errors while closing are ignored.
				try {
					if (out != null)
						out.close();
					if (socket != null)
						socket.close();
				} catch (Exception e) {
				}
			}
		}.start();
	}
}
