package com.evvabex.carrom3d;

// SKELETON: to be written (issue "CPU opponents").
class AutoPlayer implements CarromPlayer {
	AutoPlayer(GameEngine engine, int playerId, int playerType) {
	}

	public void strategize() {
	}

	public void reset() {
	}
}
