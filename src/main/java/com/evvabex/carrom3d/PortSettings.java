/*
 * Shows a dialog for picking the starting network port and whether to play over Bluetooth, and
 * saves the choices into the shared GameConfig. The constructor builds the dialog and its Close
 * handler, which checks and saves the values. show() must be called each time to display it, load
 * the current GameConfig values into the widgets and wire the Reset button.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

class PortSettings {
	
	Activity activity;
	GameConfig gameConfig;
	AlertDialog dialog;
	View customView;

	public PortSettings(Activity activity, final GameConfig gameConfig) {
		this.activity = activity;
		this.gameConfig = gameConfig;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		customView = activity.getLayoutInflater()
				.inflate(R.layout.dialog_port_settings, null);
		builder.setView(customView);

		builder.setPositiveButton(R.string.close,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Starts at 0 so that an empty or non-numeric entry, which makes parseInt
						// throw, falls below 1025 and is rejected.
						int port = 0;
						try {
							EditText editPort;
							editPort = (EditText) customView.findViewById(R.id.editPort);
							String portNumberText = editPort.getText().toString();
							port = Integer.parseInt(portNumberText);
						} catch (Exception ex) {
						}
						// The accepted range is 1025 to 65533 inclusive, so 1024 and 65534 are
						// both rejected.
						boolean invalidLimit = port < 1025;
						invalidLimit |= port > 65533;
						if (!invalidLimit) {
							gameConfig.startingPort = port;
						} else {
							Toast.makeText(
									activity,
									"Port number should be between 1025 and 65533.",
									Toast.LENGTH_LONG).show();
							// Returning here also skips the Bluetooth choice, so neither setting
							// changes when the port is invalid.
							return;
						}

						RadioButton radioButton2 = (RadioButton) customView
								.findViewById(R.id.radioButton2);
						if (radioButton2.isChecked()) {
							gameConfig.useBluetooth = true;
						} else {
							gameConfig.useBluetooth = false;
						}

					}
				});
		dialog = builder.create();
	}

	public void show() {
		dialog.show();
		// The button is looked up only after dialog.show() because getButton can return null
		// before the dialog is shown.
		Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (b != null) {
			b.setBackgroundResource(R.drawable.dialog_button);
		}
		final EditText editPort = (EditText) customView
				.findViewById(R.id.editPort);
		final RadioButton radioButton1 = (RadioButton) customView.findViewById(R.id.radioButton1);
		final RadioButton radioButton2 = (RadioButton) customView.findViewById(R.id.radioButton2);
		
		// BT adapter
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on a device without Bluetooth, so the Bluetooth option is
		// disabled.
		if (mBluetoothAdapter == null) {
		    // Device does not support Bluetooth
			radioButton2.setEnabled(false);
			TextView textView3 = (TextView) customView.findViewById(R.id.textView3);
			textView3.setText("Your device doesn't have Bluetooth. Therefore bluetooth game play is not availble in your device.");
		}		
		
		// The widgets are refilled from GameConfig on every show, so edits that were never saved
		// do not carry over.
		editPort.setText("" + gameConfig.startingPort);
		radioButton1.setChecked(!gameConfig.useBluetooth);
		radioButton2.setChecked(gameConfig.useBluetooth);

		Button resetButton = (Button) customView
				.findViewById(R.id.button_reset);
		// Reset changes only the widgets; the defaults reach GameConfig only when Close is pressed
		// with a valid port.
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editPort.setText("" + NetworkUtils.DEFAULT_STARTING_PORT);
				radioButton1.setChecked(true);
				radioButton2.setChecked(false);
			}
		});
	}

}
