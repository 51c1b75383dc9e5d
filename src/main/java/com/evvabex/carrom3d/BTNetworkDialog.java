/*
 * Lets the user invite a bonded Bluetooth device. The constructor inflates the layout into an
 * AlertDialog, and show() displays it, binds the views and fills the list from the adapter's
 * bonded devices. Tapping a row stores it in selectedDevice. Invite writes the device address and
 * a fresh token into gameConfig, puts the activity in its waiting state and sends a type 2 message
 * through BTUnicastClient before switching to the waiting dialog. Cancel undoes the network seat
 * instead.
 */
package com.evvabex.carrom3d;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The Bluetooth twin of NetworkDialog: lists the paired devices, and sends the invitation to the
 * one picked. Devices are paired in Android's settings; this dialog does not search for them.
 */
class BTNetworkDialog {

	GameSelectorActivity activity = null;
	GameConfig gameConfig = null;

	/**
	 * Backs listAdapter directly, so the rows and the click index refer to the same list.
	 */
	List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	ArrayAdapter<BluetoothDevice> listAdapter = null;
	/**
	 * Null until a row is tapped; Invite refuses to send while it is null.
	 */
	BluetoothDevice selectedDevice = null;
	int turn;

	View customView;
	AlertDialog dialog;
	ListView deviceList;
	TextView emptyList;
	TextView topMessage;
	Button inviteButton;

	/**
	 * turn picks the name sent: 0 sends player 1's name, 1 sends player 0's, any other value sends
	 * "Network Player".
	 */
	BTNetworkDialog(GameSelectorActivity activity, GameConfig gameConfig, int turn) {
		this.activity = activity;
		this.turn = turn;
		this.gameConfig = gameConfig;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The views inside customView are looked up only in show(), after the dialog is shown.
		customView = activity.getLayoutInflater().inflate(R.layout.dialog_bt_network, null);
		builder.setView(customView);
		dialog = builder.create();
	}

	void close() {
		// Any exception from dismiss is ignored, so close() never throws.
		try {
			dialog.dismiss();
		}
		catch( Exception e ) {
		}
	}

	void show() {
		dialog.show();
		activity.applyDialogButtonTheme(dialog);

		deviceList = (ListView) customView.findViewById(R.id.filled_list);
		emptyList = (TextView) customView.findViewById(R.id.empty_list);
		topMessage = (TextView) customView.findViewById(R.id.top_message);
		inviteButton = (Button) customView.findViewById(R.id.button_invite);
		Button buttonCancel = (Button) customView.findViewById(R.id.button_cancel);

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel puts the network seat back to a local player.
				dialog.dismiss();
				activity.resetNetworkPlayers();
				activity.loadSpinners(); // to fill all spinners
			}
		});

		// Only paired devices are offered. With none, the empty text asks the user to pair the
		// devices in Android's settings first.
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> paired = adapter.getBondedDevices();
		// A null bonded set leaves the list empty, which brings up the empty text.
		if (paired != null)
			devices.addAll(paired);
		// Exactly one of the list and the empty text is visible.
		if (devices.size() > 0) {
			deviceList.setVisibility(View.VISIBLE);
			emptyList.setVisibility(View.INVISIBLE);
		} else {
			deviceList.setVisibility(View.INVISIBLE);
			emptyList.setVisibility(View.VISIBLE);
		}

		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.loadSpinners(); // to fill all spinners

				final BluetoothDevice device = selectedDevice;
				if (device == null) {
					Toast.makeText(activity, "Select a paired device to invite.", Toast.LENGTH_SHORT).show();
					return;
				}
				// For Bluetooth games the remote address is kept in remoteIp.
				String remoteAddress = device.getAddress();
				gameConfig.remoteIp = remoteAddress;

				String player = "Network Player";
				if(turn == 0)
					player = gameConfig.getPlayerName(1);
				else if(turn == 1)
					player = gameConfig.getPlayerName(0);

				// Waiting state is set before sending, because the listener drops "3", "4" and "5"
				// replies unless it is true.
				activity.networkWaitingOppositionTurn = turn;
				activity.networkWaitingState = true;
				BTUnicastClient client = new BTUnicastClient(remoteAddress, activity);
				// The message is comma-separated, so a comma in the model name would shift every
				// later field.
				String embed = Build.MODEL.replaceAll(",", "-");
				Random rand = new SecureRandom();
				// n may be any int, negative included, so the part after the bar may carry a minus
				// sign.
				int n = rand.nextInt();
				// version plus random token, echoed back by the remote side on acceptance
				String token = NetworkUtils.NETWORK_APP_VERSION + "|" + n;
				gameConfig.networkToken = token;
				// Type 2 fields are address, player, turn, model and token, as over Wi-Fi. The
				// receiver answers the device the invitation came from, not the address sent.
				String replay = "2," + adapter.getAddress() + "," + player + "," + turn + "," + embed + "," + token;
				// sendMessage returns at once and delivery runs on its own thread, so the dialog
				// switches to waiting before the invitation has arrived.
				client.sendMessage(replay);
				dialog.dismiss();
				// The waiting dialog gets the device's name and address; the third argument is
				// null here.
				activity.showWaitingForDialog(device.getName(), remoteAddress, null);
			}
		});

		listAdapter = new ArrayAdapter<BluetoothDevice>(activity, R.layout.row_bt_network, devices) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				// A recycled row view is reused, and a new one is inflated only when none is
				// given.
				if (v == null) {
					v = activity.getLayoutInflater().inflate(R.layout.row_bt_network, null);
				}
				BluetoothDevice device = devices.get(position);
				((TextView) v.findViewById(R.id.row_player_name)).setText(device.getName());
				((TextView) v.findViewById(R.id.row_player_ip)).setText(device.getAddress());
				return v;
			}
		};
		deviceList.setAdapter(listAdapter);
		// Picking a row only records it; nothing is sent until Invite.
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				// The rows do not stay highlighted, so the message on top names the choice.
				selectedDevice = devices.get(index);
				topMessage.setText("Invite " + selectedDevice.getName() + " ("
						+ selectedDevice.getAddress() + ")");
			}
		});
	}

}
