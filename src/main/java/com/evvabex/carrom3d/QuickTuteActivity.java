/*
 * Runs the tutorial in a short quick-tips mode on top of TuteActivity, using engine step 3 as the
 * mode marker. On resume it relabels the buttons and starts the engine at step 3. While step is 3,
 * Prev replays and Next restores the full-tutorial labels and hands control to the inherited next
 * handler.
 */
package com.evvabex.carrom3d;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class QuickTuteActivity extends TuteActivity {

	Button nextButton, prevButton, replayButton, skipButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.secondaryOnResume();
		adjustView();
		// Without ES 2 there is no engine to start; the graphics error is shown instead.
		if (tuteEngine == null) return;
		tuteEngine.step = 3;
		tuteEngine.start();
	}

	void adjustView() {

		replayButton = (Button) findViewById(R.id.button_restart);
		prevButton = (Button) findViewById(R.id.button_prev);
		nextButton = (Button) findViewById(R.id.button_next);
		skipButton = (Button) findViewById(R.id.button_skip);

		moreText.setVisibility(View.INVISIBLE);
		replayButton.setVisibility(View.INVISIBLE);
		prevButton.setText("Replay");
		titleText.setText("Quick Tips for Beginners");
		skipButton.setText("Skip...");
		nextButton.setText("Full Tutorial");
	}

	@Override
	public void onClickPrev(View view) {
		// Step 3 means the quick-tips view is still showing, so the button labelled Replay replays
		// instead of going back.
		if (tuteEngine.step == 3) {
			super.onClickReplay(view);
		} else {
			super.onClickPrev(view);
		}
	}

	@Override
	public void onClickNext(View view) {
		if (tuteEngine.step == 3) {
			revertView();
		} else {
			super.onClickNext(view);
		}
	}

	void revertView() {

		moreText.setVisibility(View.VISIBLE);
		replayButton.setVisibility(View.VISIBLE);
		prevButton.setText("< Previous");
		skipButton.setText("Quit");
		nextButton.setText("Next >");
		// Moves the step off the quick-tips marker 3 before the inherited next handler runs.
		tuteEngine.step = -1;
		showAlert = false;

		super.onClickNext(null);
	}

}
