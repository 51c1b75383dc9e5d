/*
 * Drives the start screen of a carrom game. It loads saved settings from a database into a
 * GameConfig, fills two spinners that choose the players for sides 0 and 1, and starts
 * GameActivity for a new, resumed or accepted network game. Spinner rows map to player ids: rows
 * below the number of named players are name indexes, and later rows are built-in players stored
 * as negative ids, with getSelectedId, getPlayerId and getPlayerType converting between them. Each
 * onResume reopens the database and starts either a Bluetooth server or a multicast client plus a
 * unicast server, all handed a listener built on this activity and the shared GameConfig; onPause
 * saves the config and stops them. Picking a network row opens a Wi-Fi or Bluetooth network
 * dialog, and invitations and waits are shown through dialogs whose answers go back as short text
 * messages.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class GameSelectorActivity extends Activity {

  /**
   * Settings and player choices shared with the network listener and dialogs; rebuilt from the
   * database on every onResume and saved back on onPause and whenever a non-network player is
   * picked.
   */
  GameConfig gameConfig;
  
  /**
   * Rows follow getSpinnerValues: every named player first, then the built-in players.
   */
  Spinner playerSpinner1, playerSpinner2;
  
  /**
   * Opened in onResume, then closed and set to null in onPause, so it can only be used while the
   * activity is resumed.
   */
  CarromDbAdapter dbAdapter;

  MulticastServer multicastServer;
  
  /**
   * Wi-Fi receivers: this client and the unicast server run only when useBluetooth is off, and the
   * Bluetooth server takes their place otherwise.
   */
  MulticastClient multicastClient;
  
  UnicastServer unicastServer;
  
  /**
   * Started in onResume and restarted in onActivityResult once Bluetooth has been switched on.
   */
  BTUnicastServer btunicastServer;
  
  /**
   * At most one of each network dialog is kept; a new one closes the previous one before it shows.
   */
  NetworkDialog networkDialog;
  
  BTNetworkDialog btnetworkDialog;
  
  /**
   * Held so that a newer invitation dismisses the older one instead of stacking dialogs.
   */
  AlertDialog invitationDialog;
  
  AlertDialog waitingDialog;
  
  /**
   * Thread behind waitingDialog; stopped by setting its done flag from Cancel, from a newer wait
   * or from onPause.
   */
  WaitingThread waitingThread;
  
  boolean networkWaitingState = false;
  
  /**
   * Side (0 or 1) waiting for a Bluetooth dialog while the system enable prompt is open, or -1
   * when no prompt is pending; onActivityResult reads it.
   */
  int btTurn;
  
  int networkWaitingOppositionTurn = 0;

  /**
   * Both mapping lists are only ever appended to. onResume and showInivitationDialog replace them
   * with empty lists before filling them again.
   */
  List<Integer> networkLessPlayerToPlayerId = new ArrayList<Integer>();
  
  List<Integer> networkedPlayerToPlayerId = new ArrayList<Integer>();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_game_selector);
    
    // Only the views are looked up here; the adapters, the config and the database are built in
    // onResume, because onPause closes the database on every pause.
    playerSpinner1 = (Spinner)findViewById(R.id.player1_spinner);
    playerSpinner2 = (Spinner)findViewById(R.id.player2_spinner);
    
    // app rating
    AppRater.app_launched(this);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    // bringing the last setup
    dbAdapter = new CarromDbAdapter(this);
    // A new adapter and config are made on each resume because onPause closes the adapter and
    // drops it.
    dbAdapter.open();
    
    gameConfig = new GameConfig(dbAdapter);
    gameConfig.loadConfigs();

    // Both mappings are rebuilt from the freshly loaded players before any dialog can read them.
    networkLessPlayerToPlayerId = new ArrayList<Integer>();
    getNetworklessSpinnerValues();
    networkedPlayerToPlayerId = new ArrayList<Integer>();
    getNetworkedSpinnerValues();
    
    // Show resume option
    showResumeAlert();
    
    // reset network-player configuration
    resetNetworkPlayers();
    
    // No network pending 
    gameConfig.isPlayingNetwok = false;
    
    // load spinner values
    loadValuesToSpinner();
    
    // Show new player add dialog incase if there are not players defined
    showAddNewPlayer();
    
    // The same listener object is handed to whichever server is started below.
    NetworkMgtListener listener = new NetworkMgtListener(this, gameConfig);
    
    // Bluetooth and Wi-Fi exclude each other: the flag in the loaded config decides which receiver
    // runs until the next pause.
    if (gameConfig.useBluetooth) {
      // start bluetooth communication
      btunicastServer = new BTUnicastServer(listener);
      btunicastServer.start();
    } else {
      // start the listener
      multicastClient = new MulticastClient(gameConfig);
      multicastClient.start();
      
      // start a server
      unicastServer = new UnicastServer(gameConfig.startingPort+UnicastServer.PORT_DIFF, listener, true, gameConfig);
      // The server listens on the configured starting port plus PORT_DIFF; the invitation replies
      // in showInivitationDialog send to the same sum on the other device.
      unicastServer.start();
      // A null providerSocket after start means the port could not be taken; the only reaction is
      // this warning, and the activity carries on.
      if(unicastServer.providerSocket == null) {
        Toast.makeText(this, "Port " + (gameConfig.startingPort+UnicastServer.PORT_DIFF) + " is in use, so no invitation " +
            "can reach this device. Choose another port in Settings.", Toast.LENGTH_LONG).show();
      }
    }
    
    // Dialog and wait state from before a pause is dropped; a btTurn of -1 means no Bluetooth
    // enable prompt is pending.
    networkDialog = null;
    invitationDialog = null;
    btTurn = -1;
    btnetworkDialog = null;
    networkWaitingState = false;
    waitingThread = null;
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // save resume-state to db
    gameConfig.saveConfigs();
    
    // The multicast loops are asked to stop through their done flags. The unicast and Bluetooth
    // servers are closed and dropped so that onResume starts new ones.
    if(multicastServer != null) {
      multicastServer.done = true;
    }

    if(multicastClient != null) {
      multicastClient.done = true;
    }

    if(unicastServer != null) {
      unicastServer.closeMe();
      unicastServer = null;
    }
    
    if(dbAdapter != null) {
      dbAdapter.close();
    }
    
    if(networkDialog != null) {
      networkDialog.close();
    }
    
    if(btunicastServer != null) {
      btunicastServer.closeMe();
      btunicastServer = null;
    }
    
    dbAdapter = null;
    
    // The waiting thread is flagged and forgotten, and waitingDialog is only forgotten, not
    // dismissed.
    if(waitingThread != null) {
      waitingThread.done = true;
      waitingThread = null;
    }
    
    waitingDialog = null;
    networkWaitingState = false;
  }
  
  public void onClickSettings(View view) {
    Intent i = new Intent(this, SettingsActivity.class);
    startActivity(i);
  }
  
  public void onClickScores(View v) {
    // open score board
    Scoreboard scoreboard = new Scoreboard(this, dbAdapter);
    scoreboard.show();
  }
  
  public void onClickSwapPlayers(View view) {
    // Sides holding a network player are never swapped. Otherwise only the stored ids are
    // exchanged, and loadSpinners moves both spinners to the matching rows.
    if ((gameConfig.getPlayerType(0) == GameEngine.NETWORK_PLAYER_TYPE) || (gameConfig.getPlayerType(1) == GameEngine.NETWORK_PLAYER_TYPE)) {
      Toast.makeText(this, "Swapping players are not allowed with network players.", Toast.LENGTH_SHORT).show();
    } else {
      int tmp = gameConfig.player[0];
      gameConfig.player[0] = gameConfig.player[1];
      gameConfig.player[1] = tmp;
      
      // load selector
      loadSpinners();
    }
  }
  
  /**
   * Moves both spinners to the rows for the stored ids without rebuilding the adapters; a changed
   * selection can fire the item listeners, which write the id back into the config.
   */
  void loadSpinners() {
    // load selector
    int selected = getSelectedId(gameConfig.player[0]);
    playerSpinner1.setSelection(selected);
    selected = getSelectedId(gameConfig.player[1]);
    playerSpinner2.setSelection(selected);
  }
  
  public void initFreshBoard() {
    // A gameId of -1 marks a new board, the same value showResumeAlert tests to decide whether
    // there is a board to resume.
    gameConfig.gameId = -1;
    gameConfig.frontPlayer = 0;
  }

  /**
   * Local play only. A network side that reaches this point has no connection, so the network
   * sides are reset instead of starting a game. Any exception, such as one from a null dbAdapter,
   * is swallowed and nothing starts.
   */
  public void onClickPlay(View view) {
    try {
      // check if there are no network players
      if ((gameConfig.getPlayerType(0) == GameEngine.NETWORK_PLAYER_TYPE) || (gameConfig.getPlayerType(1) == GameEngine.NETWORK_PLAYER_TYPE)) {
        // try releasing the network players
        showNoNetworkConf();
      } else {
        // Storing "0" under the pieces key resets the saved board before the fresh game starts;
        // the resume No button and an accepted invitation do the same.
        dbAdapter.addValue(GameEngine.DB_PIECES_KEY, "0");
        initFreshBoard();
        Intent i = new Intent(this, GameActivity.class);
        startActivity(i);
      }
    } catch(Exception e) {
    }
  }
  
  /**
   * Network sides are reset to built-in players and the spinners moved before the message shows,
   * so the screen already reflects the reset.
   */
  void showNoNetworkConf() {
    // try releasing the network players
    resetNetworkPlayers();
    loadSpinners();
    
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage("The network player is not connected. Reselect the " +
        "network player to setup the connection.");
    builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {}
    });
    
    AlertDialog dialog = builder.create();
    dialog.show();

    // The button exists only after show(), so styling happens afterwards; this does for the
    // positive button alone what applyDialogButtonTheme does for both.
    Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

    if (b != null) {
      b.setBackgroundResource(R.drawable.dialog_button);
    }
  }
  
  /**
   * Each spinner gets its own adapter over the same list. Selections are set from the stored ids
   * before the listeners are attached.
   */
  void loadValuesToSpinner() {
    List<String> values = getSpinnerValues();
    ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item, values);
    spinnerArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    playerSpinner1.setAdapter(spinnerArrayAdapter1);
    
    ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item, values);
    spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    playerSpinner2.setAdapter(spinnerArrayAdapter2);
    
    int selected = getSelectedId(gameConfig.player[0]);
    playerSpinner1.setSelection(selected);
    selected = getSelectedId(gameConfig.player[1]);
    playerSpinner2.setSelection(selected);
    
    playerSpinner1.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int row, long id) {
        // Picking a network row stores its id but does not save the config; prepareNetworkDialog
        // then begins the connection setup for side 0. Other rows are saved at once.
        if (getPlayerType(row) == GameEngine.NETWORK_PLAYER_TYPE) {
          gameConfig.player[0] = getPlayerId(row);
          prepareNetworkDialog(0);
        } else {
          gameConfig.player[0] = getPlayerId(row);
          gameConfig.saveConfigs();
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
    
    playerSpinner2.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int row, long id) {
        if (getPlayerType(row) == GameEngine.NETWORK_PLAYER_TYPE) {
          gameConfig.player[1] = getPlayerId(row);
          prepareNetworkDialog(1);
        } else {
          gameConfig.player[1] = getPlayerId(row);
          gameConfig.saveConfigs();
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
  }
  
  /**
   * Full list: every name, then basicPlayers up to but not including its last entry. Row r below
   * playerNames.size() is name index r, and a later row is basic index r - size, which
   * getPlayerType returns as the type.
   */
  private List<String> getSpinnerValues() {
    List<String> values = new ArrayList<String>();
    
    int i;
    for (i=0; i<gameConfig.playerNames.size(); i++) {
      values.add(gameConfig.playerNames.get(i));
    }
    
    for (i=0; i<gameConfig.basicPlayers.length-1; i++) {
      values.add(gameConfig.basicPlayers[i]);
    }

    return values;
  }
  
  /**
   * Returns network less spinner values. This also populates the
   * reverseplayer to view id array
   */
  private List<String> getNetworklessSpinnerValues() {
    // counter is the row each entry would have in the full list, so each mapping entry is that
    // full-list row. With names Ann (not network) and Bob (network), Ann maps to 0, and Bob is
    // skipped but still counted. The basic players then follow as 2, 3 and so on, stopping two
    // short of the end of basicPlayers, one entry shorter than the full list.
    List<String> values = new ArrayList<String>();
    int counter = 0;
    int i;
    
    for (i=0; i<gameConfig.playerNames.size(); i++) {
      if (gameConfig.playerTypes.get(i) != GameEngine.NETWORK_PLAYER_TYPE) {
        values.add(gameConfig.playerNames.get(i));
        networkLessPlayerToPlayerId.add(counter);
      }
      
      counter ++;
    }
    
    for (i=0; i<gameConfig.basicPlayers.length-2; i++) {
      values.add(gameConfig.basicPlayers[i]);
      networkLessPlayerToPlayerId.add(counter);
      
      counter ++;
    }

    return values;    
  }

  /**
   * Returns networked spinner values. This also populates 
   * reverse player to view id array
   */
  private List<String> getNetworkedSpinnerValues() {
    // Only network-type names are listed, then basicPlayers[4] alone, mapped to full row size + 4
    // because counter equals playerNames.size() after the loop. In the Ann and Bob example the
    // mapping is [1, 6], and getPlayerId(6) gives -5 while getPlayerType(6) gives 4.
    List<String> values = new ArrayList<String>();
    
    int i, playerType;
    int counter = 0;
    for (i=0; i<gameConfig.playerNames.size(); i++) {
      playerType = gameConfig.playerTypes.get(i);
      
      if (playerType == GameEngine.NETWORK_PLAYER_TYPE) {
        values.add(gameConfig.playerNames.get(i));
        networkedPlayerToPlayerId.add(counter);
      }
      
      counter ++;
    }
    

    // add network basic player "network"
    values.add(gameConfig.basicPlayers[4]);
    networkedPlayerToPlayerId.add(counter + 4);
    
    return values;    
  }
  
  /**
   * Shows the network-dialog)
   */
  void prepareNetworkDialog(final int turn) {
    int currentPlayerType = 0;
    
    // The type checked is the other side's, the side left to play on this device. Any type other
    // than 0 asks for a Yes or No confirmation first, while type 0 opens the network dialog
    // directly.
    if(turn == 0) {
      currentPlayerType = gameConfig.getPlayerType(1);
    } else if(turn == 1) {
      currentPlayerType = gameConfig.getPlayerType(0);
    }
    
    if(currentPlayerType != 0) {

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Player playing in this device is an automatic machine. Do you want to continue?");
      builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // After the dialog opens, loadSpinners moves both spinners back to the rows of the
          // stored ids.
          showNetworkDialog(turn);
          loadSpinners();
        }
      });

      final Activity activity = this;
      builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          try {
            Toast.makeText(activity, "Change the non-network player to the desired " +
                "player to play in this device.", Toast.LENGTH_SHORT).show();;
            
            // reset network players
            resetNetworkPlayers();
            loadSpinners();
          } catch(Exception e) {}
        }
      });
      AlertDialog dialog = builder.create();
      dialog.show();

      applyDialogButtonTheme(dialog);
    } else {
      showNetworkDialog(turn);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a successful Bluetooth enable prompt is handled; a refusal leaves btTurn as it is and
    // shows nothing.
    if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
      Toast.makeText(this, "Bluetooth is turned on. You can manually turn off " +
          "bluetooth from android settings After you finish using it.", Toast.LENGTH_SHORT).show();
      
      if(btnetworkDialog != null) {
        btnetworkDialog.close();
      }

      // showNetworkDialog stored btTurn when it had to ask for Bluetooth, so the dialog now opens
      // for that side.
      if(btTurn != -1) {        
        btnetworkDialog = new BTNetworkDialog(this, gameConfig, btTurn);
        btnetworkDialog.show();
      }
      
      // The Bluetooth server is closed and joined before a new one starts, so the old thread has
      // ended first unless join is interrupted. An interruption is ignored and the new server
      // starts anyway.
      if(gameConfig.useBluetooth && (btunicastServer != null)) {
        btunicastServer.closeMe();
        
        try {
          btunicastServer.join();
        } catch (InterruptedException e) {}
        NetworkMgtListener listener = new NetworkMgtListener(this, gameConfig);
        btunicastServer = new BTUnicastServer(listener);
        btunicastServer.start();
      }
    }
  }
  
  /**
   * Request code for the Bluetooth enable prompt, matched in onActivityResult.
   */
  final int REQUEST_ENABLE_BT = 100;
  final int REQUEST_ENABLE_DISCOVER_BT = 101;
  
  void showNetworkDialog(int turn) {
    // Wi-Fi is used unless useBluetooth is set and the device has an adapter. Without an adapter
    // the flag is cleared in the config and the Wi-Fi dialog shows instead.
    boolean showWifi = true;
    
    if(gameConfig.useBluetooth) {
      showWifi = false;
    }
    
    if(gameConfig.useBluetooth) {
      // check if bluetooth is available
      BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      
      if (mBluetoothAdapter == null) {
        // This device does not support Bluetooth
        // fallback to wif
        showWifi = true;
        gameConfig.useBluetooth = false;
      } else {
        // When Bluetooth is off, the dialog waits for onActivityResult, and the side is remembered
        // in btTurn until then.
        if (!mBluetoothAdapter.isEnabled()) {
          Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
          startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
          
          btTurn = turn;
        } else {
          if(btnetworkDialog != null) {
            btnetworkDialog.close();
          }

          btnetworkDialog = new BTNetworkDialog(this, gameConfig, turn);
          btnetworkDialog.show();
        }
      }
    }
    
    if(showWifi) {
      if(networkDialog != null) {
        networkDialog.close();
      }

      networkDialog = new NetworkDialog(this, gameConfig, turn);
      networkDialog.show();
    }
  }
  
  /**
   * Revert network players to default players
   */
  void resetNetworkPlayers() {
    // reset network-player configuration
    if(gameConfig.getPlayerType(0) == GameEngine.NETWORK_PLAYER_TYPE) {
      // Only sides holding a network player change. Side 0 falls back to the first named player,
      // or to id -1, the first built-in player, when no names exist. Side 1 falls back to id -2,
      // the second built-in player.
      if(gameConfig.playerNames.size() > 0) {
        gameConfig.player[0] = 0;
      } else {
        gameConfig.player[0] = -1;
      }
    }
    if(gameConfig.getPlayerType(1) == GameEngine.NETWORK_PLAYER_TYPE) {
      gameConfig.player[1] = -2;
    }
  }
  
  /**
   * Dialog buttons exist only after show(), so callers run this afterwards; any exception is
   * ignored and the default look stays.
   */
  void applyDialogButtonTheme(AlertDialog dialog) {
    try {
      Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
      if (b != null) {
        b.setBackgroundResource(R.drawable.dialog_button);
      }
      b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
      if (b != null) {
        b.setBackgroundResource(R.drawable.dialog_button);
      }
    } catch(Exception e) {}
  }
  
  /**
   * Returns selected spinner id for a player id
   */
  int getSelectedId(int player) {
    // Inverse of getPlayerId: a name index is its own row, and a negative id p maps to row size -
    // (p + 1). With two names, -1 gives row 2 and -5 gives row 6.
    int selected=0;
    if(player >= 0) {
      selected = player;
    } else if(player < 0) {
      selected = gameConfig.playerNames.size() - (player+1);
    }
    
    return selected;
  }
  
  /**
   * Get player Id for an selected id
   */
  int getPlayerId(int selected) {
    // Rows past the names become negative ids starting at -1. With two names, row 2 gives -1 and
    // row 3 gives -2, so these ids never clash with name indexes 0 and up.
    int player = selected;
    
    if(selected < gameConfig.playerNames.size()) {
      player = selected;
    } else {
      player = -(selected - gameConfig.playerNames.size() + 1);
    }
    
    return player;
  }

  /**
   * Get player type for an selected id.
   * @param selected spinner-selected id
   */
  int getPlayerType(int selected) {
    // For a built-in row the type is its index into basicPlayers, so that order has to match the
    // type numbers; named rows read their stored type.
    int playerType = 0;
    
    if(selected < gameConfig.playerNames.size()) {
      playerType = gameConfig.playerTypes.get(selected);
    } else {
      playerType = selected - gameConfig.playerNames.size();
    }
    
    return playerType;
  }
  
  /**
   * Runs only when no names exist. The new player gets type 0 and becomes side 0, and the spinners
   * are rebuilt so the name shows. A blank name only shows a toast; the dialog still closes, as
   * AlertDialog buttons do, and comes back on the next resume.
   */
  void showAddNewPlayer() {
    // add a default player name
    if(gameConfig.playerNames.size() <= 0) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // Get the layout inflater
      LayoutInflater inflater = getLayoutInflater();

      // Inflate the layout for the dialog
      // Pass null as the parent view because its going in the dialog layout
      final View customView = inflater.inflate(R.layout.dialog_new_player, null);
      builder.setView(customView);
      
      final Activity activity = this;
      builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          EditText nameText = (EditText)customView.findViewById(R.id.username);
          String name = nameText.getText().toString();
          name = name.trim();
          if("".equals(name)) {
            Toast.makeText(activity, "Name should be non-empty.", Toast.LENGTH_SHORT).show();
          } else {
            gameConfig.addPlayer(name, 0);
            gameConfig.player[0] = 0;
            gameConfig.saveConfigs();
            Toast.makeText(activity, name+" is added as a player.", Toast.LENGTH_SHORT).show();
            
            loadValuesToSpinner();
          }
        }
      });
      AlertDialog dialog = builder.create();
      dialog.show();

      applyDialogButtonTheme(dialog);
    }
  }
  
  void showResumeAlert() {
    // The stored players, game id and network flag are copied first, because onResume resets
    // network players and the network flag right after this call and gameId is set to -1 at the
    // end. Yes writes the copies back before starting GameActivity.
    final int player0 = gameConfig.player[0];
    final int player1 = gameConfig.player[1];
    final int gameId = gameConfig.gameId;
    final boolean isPlayingNetwork = gameConfig.isPlayingNetwok;

    // A game in progress gets a plain question. Otherwise a finished board, with a gameId other
    // than -1, shows its score table.
    if(gameConfig.gameInProgress || (gameId != -1)) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      if(gameConfig.gameInProgress) {
        builder.setMessage("Game is in progress. Do you want to resume it?");
      } else {
        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();

        // Inflate the layout for the dialog
        View customView = inflater.inflate(R.layout.dialog_game_results, null);
        builder.setView(customView);

        String msg = "Do you want to resume the last game board?";
        TextView textMessage = (TextView)customView.findViewById(R.id.textMessage);
        textMessage.setText(msg);
        TextView textResults = (TextView)customView.findViewById(R.id. textResults);
        TextView playera = (TextView)customView.findViewById(R.id.playera);
        TextView playerb = (TextView)customView.findViewById(R.id.playerb);
        TextView scorea = (TextView)customView.findViewById(R.id.scorea);
        TextView scoreb = (TextView)customView.findViewById(R.id.scoreb);

        if(gameConfig != null) {
          // The number of games on the board is the sum of both scores. With 2 and 1 the text
          // reads "(3 games)", and the side with 2 is shown first, marked "(leads)".
          int matches = gameConfig.score1 + gameConfig.score2;
          
          if(matches == 1) {
            textResults.setText("Results of the board: (1 game)");
          } else {          
            textResults.setText("Results of the board: (" + matches + " games)");
          }
          
          // The leader always takes the top row in bold and the other side sits below in italics;
          // a tie keeps side 0 on top, both in normal type.
          if(gameConfig.score1 > gameConfig.score2) {
            playera.setText(gameConfig.getPlayerName(0) + " (leads)");
            playerb.setText("" + gameConfig.getPlayerName(1));
            scorea.setText("" + gameConfig.score1);
            scoreb.setText("" + gameConfig.score2);
            
            playera.setTypeface(null, Typeface.BOLD);
            scorea.setTypeface(null, Typeface.BOLD);
            
            playerb.setTypeface(null, Typeface.ITALIC);
            scoreb.setTypeface(null, Typeface.ITALIC);
          } else if(gameConfig.score2 > gameConfig.score1) {
            playera.setText(gameConfig.getPlayerName(1) + " (leads)");
            playerb.setText("" + gameConfig.getPlayerName(0));
            scorea.setText("" + gameConfig.score2);
            scoreb.setText("" + gameConfig.score1);
            
            playera.setTypeface(null, Typeface.BOLD);
            scorea.setTypeface(null, Typeface.BOLD);
            
            playerb.setTypeface(null, Typeface.ITALIC);
            scoreb.setTypeface(null, Typeface.ITALIC);
          } else {
            playera.setText(gameConfig.getPlayerName(0) + " (ties)");
            playerb.setText(gameConfig.getPlayerName(1) + " (ties)");
            scorea.setText("" + gameConfig.score1);
            scoreb.setText("" + gameConfig.score2);
            
            playera.setTypeface(null, Typeface.NORMAL);
            scorea.setTypeface(null, Typeface.NORMAL);
            
            playerb.setTypeface(null, Typeface.NORMAL);
            scoreb.setTypeface(null, Typeface.NORMAL);
          }
        }
        
      }

      final Activity activity = this;
      builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          gameConfig.player[0] = player0;
          gameConfig.player[1] = player1;
          gameConfig.gameId = gameId;
          gameConfig.isPlayingNetwok = isPlayingNetwork;
          
          Intent i = new Intent(activity, GameActivity.class);
          startActivity(i);
        }
      });
      builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // empty the db values corresponds to game
          gameConfig.gameInProgress = false;
          gameConfig.gameId = -1;
          
          // No drops the game: the progress flag and id are cleared, and the saved pieces are
          // reset.
          dbAdapter.addValue(GameEngine.DB_PIECES_KEY, "0");
        }
      });
      AlertDialog dialog = builder.create();
      dialog.show();

      applyDialogButtonTheme(dialog);
    }
    
    // Runs whether or not a dialog was shown and before any answer, so only the Yes handler,
    // through its copy, brings the id back.
    gameConfig.gameId = -1;
  }

  /**
   * turn is the local side: 0 plays white, 1 black. The local spinner lists only non-network
   * players and the other only network players. Each row goes through its mapping list to a
   * full-list row, and getPlayerId turns that into the stored id. Accept replies "3," plus the
   * token and starts the game as client; Reject replies "4" and resets the network sides.
   */
  void showInivitationDialog(final String name, final String remoteIp, 
      final int turn, final String model, final BluetoothDevice remoteDevice,
      final String token) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Get the layout inflater
    LayoutInflater inflater = getLayoutInflater();

    // Inflate and set the layout for the dialog
    // Pass null as the parent view because its going in the dialog layout
    final View customView = inflater.inflate(R.layout.dialog_accept, null);
    builder.setView(customView);

    TextView textView = (TextView)customView.findViewById(R.id.text_message);
    TextView playerView = (TextView)customView.findViewById(R.id.playerx_label);
    Spinner spinner = (Spinner)customView.findViewById(R.id.playerx_spinner);

    TextView playerView2 = (TextView)customView.findViewById(R.id.playerx_label2);
    Spinner spinner2 = (Spinner)customView.findViewById(R.id.playerx_spinner2);
    
    // The mappings are built afresh for the lists shown here, since players may have changed
    // since onResume.
    networkLessPlayerToPlayerId = new ArrayList<Integer>();
    List<String> values = getNetworklessSpinnerValues();
    networkedPlayerToPlayerId = new ArrayList<Integer>();
    List<String> values2 = getNetworkedSpinnerValues();
    
    // For turn 1 the lists swap, so the second spinner, side 1, holds the local choices.
    if(turn == 1) {
      List<String> tmp = values;
      values = values2;
      values2 = tmp;
    }

    ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item, values);
    spinnerArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(spinnerArrayAdapter1);

    ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item, values2);
    spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner2.setAdapter(spinnerArrayAdapter2);

    spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int row, long id) {
        try {
          if(turn == 0) {
            // Row to full-list row to id. A row outside the mapping throws, and the caught
            // exception leaves the id unchanged.
            gameConfig.player[0] = getPlayerId(networkLessPlayerToPlayerId.get(row));
          } else {
            gameConfig.player[0] = getPlayerId(networkedPlayerToPlayerId.get(row));
          }
        } catch(Exception e) {}
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });

    spinner2.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int row, long id) {
        try {
          if(turn == 1) {
            gameConfig.player[1] = getPlayerId(networkLessPlayerToPlayerId.get(row));
          } else {
            gameConfig.player[1] = getPlayerId(networkedPlayerToPlayerId.get(row));
          }
        } catch(Exception e) {}
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
    
    
    final String remoteLocation = getRemoteLocationString(remoteIp, model);
    
    // set text
    textView.setText(name + remoteLocation + " is inviting you to play Carrom 3D. You " +
        "will be playing for " + ((turn==0) ? "white" : "black") + ".");
    
    if(turn == 0) {
      playerView.setText("You");
      playerView2.setText("Network");
      
      // The full-list row is looked up in the network-less list, which leaves out network players.
      int selected = networkLessPlayerToPlayerId.indexOf(getSelectedId(gameConfig.player[0]));
      
      // A local side that currently holds a non-zero type starts on the first row instead.
      if(gameConfig.getPlayerType(0) != 0) {
        selected = 0;
      }
      
      spinner.setSelection(selected);
      spinner2.setSelection(0);
    } else if(turn == 1) {
      playerView2.setText("You");
      playerView.setText("Network");

      int selected = networkLessPlayerToPlayerId.indexOf(getSelectedId(gameConfig.player[1]));
      
      if(gameConfig.getPlayerType(1) != 0) {
        selected = 0;
      }

      spinner2.setSelection(selected);
      spinner.setSelection(0);
    }
    
    final Activity activity = this;
    
    builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        
        gameConfig.networkToken = token;
        if(gameConfig.useBluetooth) {
          BTUnicastClient client = new BTUnicastClient(remoteDevice.getAddress(), activity);
          // The reply goes to the inviting device's Bluetooth address, or over Wi-Fi to the same
          // port the local unicast server uses, startingPort + PORT_DIFF.
          String msg = "3," + gameConfig.networkToken;
          client.sendMessage(msg);
        } else {
          UnicastClient client = new UnicastClient(remoteIp, gameConfig.startingPort + UnicastServer.PORT_DIFF);
          String msg = "3," + gameConfig.networkToken;
          client.sendMessage(msg);
        }

        // Over Bluetooth this waits one second after sending the accept message, before the game
        // activity opens.
        if(gameConfig.useBluetooth) {
          try {
            Thread.sleep(1000);
          } catch(Exception e) {}
        }
        
        // start a game
        Toast.makeText(activity, "The game with " + name + remoteLocation + " is starting...", 
            Toast.LENGTH_SHORT).show();
        
        // This device takes the client role: remoteIp records where the host is, and isNetwokHost
        // false marks this side as the one that accepted.
        gameConfig.remoteIp = remoteIp;
        // We are client
        gameConfig.isNetwokHost = false;
        gameConfig.isPlayingNetwok = true;
       
        dbAdapter.addValue(GameEngine.DB_PIECES_KEY, "0");
        
        Intent i = new Intent(activity, GameActivity.class);
        activity.startActivity(i);
      }
    });
    builder.setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        if(gameConfig.useBluetooth) {
          BTUnicastClient client = new BTUnicastClient(remoteDevice.getAddress(), activity);
          String msg = "4";
          client.sendMessage(msg);
        } else {
          UnicastClient client = new UnicastClient(remoteIp, gameConfig.startingPort + UnicastServer.PORT_DIFF);
          String msg = "4";
          client.sendMessage(msg);
        }
        
        try {
          resetNetworkPlayers();
          loadSpinners();
        } catch(Exception e) {}
      }
    });
    
    // Only the latest invitation stays on screen; if dismissing an old one throws, the exception
    // is ignored.
    if(invitationDialog != null) {
      try{
        invitationDialog.dismiss();
      } catch(Exception e) {}
    }
    
    invitationDialog = builder.create();
    invitationDialog.show();

    applyDialogButtonTheme(invitationDialog);
  }
  
  /**
   * The dialog's message view goes to a WaitingThread together with the remote name, address and
   * model; Cancel stops that thread and resets the network sides.
   */
  void showWaitingForDialog(final String name, final String remoteIp, final String model) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Get the layout inflater
    LayoutInflater inflater = getLayoutInflater();

    // Inflate and set the layout for the dialog
    // Pass null as the parent view because its going in the dialog layout
    View customView = inflater.inflate(R.layout.dialog_waiting, null);
    builder.setView(customView);

    final TextView textView = (TextView)customView.findViewById(R.id.wating_message);
    
    // The thread is made before the dialog so Cancel can flag it. It gets the dialog and is
    // started only after show(), so it never sees a dialog that has not been created yet. An
    // earlier wait whose dialog is still up or was closed with Back ends here.
    if(waitingThread != null) waitingThread.done = true;
    waitingThread = new WaitingThread(this, textView, name, remoteIp, model);
    
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // A pause has already stopped the thread and cleared the field.
        if(waitingThread != null) waitingThread.done = true;

        try {
          resetNetworkPlayers();
          loadSpinners();
        } catch(Exception e) {}
      }
    });
    
    if(waitingDialog != null) {
      try{
        waitingDialog.dismiss();
      } catch(Exception e) {}
    }
    
    waitingDialog = builder.create();
    waitingDialog.show();

    applyDialogButtonTheme(waitingDialog);

    waitingThread.dialog = waitingDialog;
    waitingThread.start();
  }
  
  /**
   * Has a single Close button that only closes the dialog.
   */
  void showVersionNotCompatibleDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage("Carrom 3D apps running in the two devices are not compatible. Update " +
    		"both the devices to the latest version to play in the network.");
    builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {}
    });
    
    AlertDialog dialog = builder.create();
    dialog.show();

    applyDialogButtonTheme(dialog);
  }

  String getRemoteLocationString(String remoteIp, String model) {
    String location = "";
    
    if((remoteIp == null) && (model != null)) {
      location = "(@" + model + ")";
    } else if((remoteIp != null) && (model == null)) {
      location = "(@" + remoteIp + ")";
    } else if((remoteIp != null) && (model != null)) {
      location = "(@" + remoteIp + "-" + model + ")";
    }
    
    return location;
  }
}
