package com.evvabex.carrom3d;

/**
 * A seat that plays by itself: the computer (AutoPlayer) or the remote side (NetworkPlayer).
 */
public interface CarromPlayer {
	/**
	 * Called every frame while it is this seat's turn and no shot is running.
	 */
	void strategize();

	/**
	 * Called after every turn.
	 */
	void reset();
}
