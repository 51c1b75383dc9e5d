/*
 * Recounts pocketed white and black pieces from the renderer's presence flags, then refreshes the
 * activity's score panel.
 */
package com.evvabex.carrom3d;

class ScoreUpadater implements Runnable{

	GameEngine engine;

	public ScoreUpadater(GameEngine engine) {
		this.engine = engine;
	}

	@Override
	public void run() {
		try {
			engine.pocketedWhites = 0;
			// Slots 2–10 are whites and 11–19 are blacks, and a zero flag counts as pocketed.
			for (int j = 2; j < 11; j++) {
				if (engine.renderer.presents[j] == 0)
					engine.pocketedWhites++;
			}
			engine.pocketedBlacks = 0;
			for (int j = 11; j < 20; j++) {
				if (engine.renderer.presents[j] == 0) {
					engine.pocketedBlacks++;
				}
			}
			engine.activity.updateScorePanel();
		} catch (Exception ex) {
			// errors are ignored
		}
	}
}
