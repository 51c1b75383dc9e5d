/*
 * Shows the dialog for choosing a network opponent and sending an invitation. show registers this
 * dialog with the unicast server's NetworkMgtListener, so peers that answer the announcements are
 * added to networkLines. It also restarts the MulticastServer that broadcasts the local IP. Invite
 * sends a "2" message with a fresh token and puts the activity into its waiting state; cancel
 * undoes the player choice and detaches the dialog from the listener. show expects
 * activity.unicastServer to be set.
 */
package com.evvabex.carrom3d;

import android.app.AlertDialog;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NetworkDialog {
	
	GameSelectorActivity activity = null; 
	GameConfig gameConfig = null; 
	
	List<NetworkEntry> networkLines = new ArrayList<NetworkEntry>();
	NetworkAdapter listAdapter = null;
	/**
	 * The side the local player takes. It picks the player name that is sent and is itself sent in
	 * the invitation.
	 */
	int turn;
	
	View customView;  
	AlertDialog dialog;
	ListView networkList;
	TextView emptyList;
	Button inviteButton; 
	EditText editIP; 

	public NetworkDialog(GameSelectorActivity activity,  GameConfig gameConfig,  int turn) {
		this.activity = activity;
		this.turn = turn;
		this.gameConfig = gameConfig;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		customView = activity.getLayoutInflater().inflate(R.layout.dialog_network, null);
		builder.setView(customView); 
		// The dialog is only created here. Its views are looked up and wired in show.
		dialog = builder.create();
	}

	/**
	 * Any exception from dismiss is ignored.
	 */
	public void close() {
		try {
			dialog.dismiss();
		}
		catch( Exception e ) {
		}
	}
	
	public void show() {
		dialog.show();
		activity.applyDialogButtonTheme(dialog);
		
		networkList = (ListView) customView.findViewById(R.id.filled_list);
		emptyList = (TextView) customView.findViewById(R.id.empty_list);
		inviteButton = (Button) customView.findViewById(R.id.button_invite);
		editIP = (EditText) customView.findViewById(R.id.edit_ip);
		Button buttonCancel = (Button) customView.findViewById(R.id.button_cancel);

		// Cancel stops the announcer and sets the listener's dialog to null, so later discovery
		// replies are no longer added to this list.
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				activity.resetNetworkPlayers();
				activity.loadSpinners(); // to fill all spinners
				if(activity.multicastServer != null) activity.multicastServer.done = true;
				if(activity.unicastServer != null) {
					((NetworkMgtListener)activity.unicastServer.listener).dialog = null;
				}
			}
		});

		TextView ipView = (TextView) customView.findViewById(R.id.ip_textview);  
		String ip = NetworkUtils.getLocalIpAddress();
		ipView.setText(ip);
		
		((NetworkMgtListener)activity.unicastServer.listener).dialog = this;
		// Any earlier announcer is told to stop before a new one starts. It sees the flag after
		// its current 2-second sleep.
		if(activity.multicastServer != null) activity.multicastServer.done = true;
		activity.multicastServer = new MulticastServer(ip, gameConfig);
		activity.multicastServer.start();
		
		// The list stays hidden behind the empty message until the listener adds the first peer
		// and swaps their visibility.
		networkList.setVisibility(View.INVISIBLE);
		emptyList.setVisibility(View.VISIBLE);
		
		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.loadSpinners(); // to fill all spinners
				if(activity.multicastServer != null) activity.multicastServer.done = true;
				
				String remoteIp = editIP.getText().toString();
				remoteIp = remoteIp.trim();
				if("".equals(remoteIp) || "0.0.0.0".equals(remoteIp)) {
					Toast.makeText(activity, "Select or entery valid IP to invite.", Toast.LENGTH_SHORT).show();
					return;
				}
				gameConfig.remoteIp = remoteIp;
				
				String player = "Network Player";
				// Turn 0 sends the name at index 1 and turn 1 sends the name at index 0; any other
				// turn keeps "Network Player".
				if(turn == 0)
					player = gameConfig.getPlayerName(1);
				else if(turn == 1)
					player = gameConfig.getPlayerName(0);
				
				// The waiting state is set before the message goes out, so a "3", "4" or "5" reply
				// handled by the listener is acted on.
				activity.networkWaitingOppositionTurn = turn;
				activity.networkWaitingState = true;
				UnicastClient client = new UnicastClient(remoteIp, gameConfig.startingPort+UnicastServer.PORT_DIFF);
				// Commas in the model name become dashes because the receiver splits the message
				// on commas.
				String embed = Build.MODEL.replaceAll(",", "-");
				Random rand = new SecureRandom();
				int n = rand.nextInt();
				// version plus random token, echoed back by the remote side on acceptance
				String token = NetworkUtils.NETWORK_APP_VERSION+"|"+n;
				gameConfig.networkToken = token;
				// Message layout: "2,localIp,playerName,turn,model,token", which
				// NetworkMgtListener reads as fields 1 to 5.
				String replay = "2,"+ip+","+player+","+turn+","+embed+","+token;
				client.sendMessage(replay);
				dialog.dismiss();
				String remotePlayer = "network player";
				String device = null;
				// The name and device shown while waiting come from the discovered peer with this
				// IP. For an address typed by hand that no peer matches, they stay "network
				// player" and null.
				for(int i=0; i<networkLines.size(); i++) {
					NetworkEntry entry = networkLines.get(i);
					if(remoteIp.equals(entry.ip)) {
						remotePlayer = entry.name;
						device = entry.device;
						break;
					}
				}
				activity.showWaitingForDialog(remotePlayer, remoteIp, device);
			}
		});
		
		// The adapter wraps networkLines itself, so entries the listener adds appear after it
		// calls notifyDataSetChanged.
		listAdapter = new NetworkAdapter(activity, R.layout.row_network, networkLines);
		networkList.setAdapter(listAdapter);
		networkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				NetworkEntry remote = networkLines.get(index);
				// Tapping a peer copies its IP into the field, and invite reads the address from
				// that field.
				editIP.setText(remote.ip);
			}
		});
	}
	
}
