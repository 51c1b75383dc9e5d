package com.evvabex.carrom3d;

import android.app.Activity;

// SKELETON: to be written (issue "Bluetooth").
class BTUnicastClient {
	BTUnicastClient(String address, Activity activity) {
	}

	void sendMessage(String msg) {
	}
}
