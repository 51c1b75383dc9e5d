/*
 * Handles comma-separated messages delivered to the unicast server and acts on the first field.
 * "1" is a discovery reply, "2" an invitation, "3" an accept, "4" a reject and "5" a version
 * mismatch. It shares state with GameSelectorActivity: networkWaitingState and
 * gameConfig.networkToken decide whether an answer belongs to this side's invitation. View and
 * dialog work is posted through runOnUiThread. Any exception, such as a missing field or a turn
 * that is not a number, is caught, and the message is dropped.
 */
package com.evvabex.carrom3d;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

class NetworkMgtListener extends UnicastListener {
	
	GameSelectorActivity activity = null;
	/**
	 * Set by NetworkDialog.show and cleared by its cancel button. While it is null, discovery
	 * replies are dropped.
	 */
	NetworkDialog dialog;
	int startingPort;
	
	public NetworkMgtListener(GameSelectorActivity activity, GameConfig gameConfig) {
		this.activity = activity;
		this.startingPort = gameConfig.startingPort;
	}
	
	@Override
	void listen(final String msg, final BluetoothDevice remoteDevice) {
		GameConfig gameConfig = activity.gameConfig;
		try {

			String pieces[] = msg.split(","); 
			if(pieces == null || pieces.length == 0) return;
			// Layout from MulticastClient: "1,ip,playerName,model".
			if("1".equals(pieces[0])) { 
				final String remoteIp = pieces[1];

				// A local copy, so the Runnables use the dialog that was open when the message
				// came, even if the field is cleared later.
				final NetworkDialog dialog = this.dialog;
				if(dialog == null) return;
				boolean exists = false;
				// Peers are matched by IP. A repeated reply only refreshes the views and adds no
				// second entry.
				for(int i=0; i<dialog.networkLines.size(); i++) {
					NetworkEntry entry = dialog.networkLines.get(i);
					String ip = entry.ip;
					if(remoteIp.equals(ip)) {
						exists = true;
						break;
					}
				}
				if(exists) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							dialog.networkList.setVisibility(View.VISIBLE);
							dialog.emptyList.setVisibility(View.INVISIBLE);
							dialog.listAdapter.notifyDataSetChanged();
						}
					});
					return;
				}
				
				final String name = pieces[2];
				final String device = pieces[3];
				 
				NetworkEntry newEntry = new NetworkEntry();
				newEntry.name = name;
				newEntry.ip = remoteIp;
				newEntry.device = device;
				// The entry is added on the UI thread with the view updates, so the list's adapter
				// never changes between layouts without its notice.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						dialog.networkLines.add(newEntry);
						String ip = dialog.editIP.getText().toString();
						if(dialog.networkLines.size() > 0 && ("".equals(ip) || "0.0.0.0".equals(ip))) {
							dialog.editIP.setText(dialog.networkLines.get(0).ip);
						}
						dialog.networkList.setVisibility(View.VISIBLE);
						dialog.emptyList.setVisibility(View.INVISIBLE);
						dialog.listAdapter.notifyDataSetChanged();
					}
				});
			}
			else if("2".equals(pieces[0])) {
				final String tmpRemoteIp = pieces[1];
				final String name = pieces[2];
				final int turn = Integer.parseInt(pieces[3]);
				final String device = pieces[4];
				final String token = pieces[5];
				// The whole token is stored before the version check and is passed on to the
				// invitation dialog. While this side waits on its own invitation, its token is
				// kept, so the accept that answers it still matches.
				if(!activity.networkWaitingState) gameConfig.networkToken = token;
				boolean versionCompatible = false;
				// The token is split on an escaped pipe because split takes a regex. For "V|-42"
				// the first part is V, and the invitation is compatible only when that equals
				// NETWORK_APP_VERSION. A token with no pipe counts as incompatible.
				if(token.contains("|")) {
					String pieces2[] = token.split("\\|");
					if(pieces2.length > 0) {
						if(pieces2[0] != null && pieces2[0].equals(NetworkUtils.NETWORK_APP_VERSION))
							versionCompatible = true;
					}
				}
				// Over Bluetooth, the IP field in the message is replaced by the sending device's
				// address.
				final String remoteIp = gameConfig.useBluetooth ? remoteDevice.getAddress() : tmpRemoteIp;
				// An incompatible invitation is answered with "5" over the same transport, and no
				// dialog is shown.
				if(versionCompatible == false) {
						String replay = "5";
						if(gameConfig.useBluetooth) {
							BTUnicastClient client = new BTUnicastClient(remoteDevice.getAddress(), activity);
							client.sendMessage(replay);
						}
						else {
							UnicastClient client = new UnicastClient(remoteIp, startingPort+UnicastServer.PORT_DIFF);
							client.sendMessage(replay);
						}
				}
				else {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							activity.showInivitationDialog(name, remoteIp, turn, device, remoteDevice, token);
						}
					});
				}
			}
			else if("3".equals(pieces[0])) {
				// An accept counts only while this side is waiting and field 1 equals the token
				// stored when the invitation was sent. This side then becomes the host, stops the
				// waiting thread, stores "0" under DB_PIECES_KEY and starts GameActivity.
				if(activity.networkWaitingState == true) {
					String remoteToken = pieces[1];
					if(remoteToken != null && remoteToken.equals(activity.gameConfig.networkToken)) {
						activity.gameConfig.isNetwokHost = true;
						activity.gameConfig.isPlayingNetwok = true;
						activity.networkWaitingState = false;
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(activity, "Network player has accepted your invitation to play Carrom 3D.", Toast.LENGTH_SHORT).show();
							}
						});
						if(activity.waitingThread != null) activity.waitingThread.done = true;
						activity.dbAdapter.addValue(GameEngine.DB_PIECES_KEY, "0");
						 
						Intent i = new Intent(activity, GameActivity.class);
						activity.startActivity(i);
					}
				}
			}
			else if("4".equals(pieces[0])) {
				// A reject is acted on only while waiting. It stops the waiting thread, clears the
				// network player choice and refills the spinners on the UI thread.
				if(activity.networkWaitingState == true) {
					if(activity.waitingThread != null) activity.waitingThread.done = true;
					activity.resetNetworkPlayers();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							activity.loadSpinners(); // to fill all spinners
							Toast.makeText(activity, "Network player has rejected your invitation to play Carrom 3D.", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			else if("5".equals(pieces[0])) {
				// Handled like a reject, except that the version dialog is shown instead of a
				// toast.
				if(activity.networkWaitingState == true) {
					if(activity.waitingThread != null) activity.waitingThread.done = true;
					activity.resetNetworkPlayers();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							activity.loadSpinners(); // to fill all spinners
							activity.showVersionNotCompatibleDialog();
						}
					});
				}
			} 
		}
		catch(Exception e) {  }
	}
}
