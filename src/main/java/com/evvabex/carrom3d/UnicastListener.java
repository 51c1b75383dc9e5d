/*
 * One abstract callback through which either server hands every message it reads to the same
 * handler; implementations must accept a null device for Wi-Fi messages.
 */
package com.evvabex.carrom3d;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the messages that UnicastServer (Wi-Fi, remoteDevice null) and BTUnicastServer
 * (Bluetooth, the sending device) read.
 */
abstract class UnicastListener {
	abstract void listen(String msg, BluetoothDevice remoteDevice);
}
