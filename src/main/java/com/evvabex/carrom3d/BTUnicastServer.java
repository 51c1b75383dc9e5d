package com.evvabex.carrom3d;

// SKELETON: to be written (issue "Bluetooth").
class BTUnicastServer extends Thread {
	BTUnicastServer(UnicastListener listener) {
	}

	void closeMe() {
	}
}
