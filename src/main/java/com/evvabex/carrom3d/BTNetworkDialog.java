package com.evvabex.carrom3d;

// SKELETON: to be written (issue "Bluetooth").
class BTNetworkDialog {
	BTNetworkDialog(GameSelectorActivity activity, GameConfig gameConfig, int turn) {
	}

	void show() {
	}

	void close() {
	}
}
