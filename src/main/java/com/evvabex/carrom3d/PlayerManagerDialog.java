/*
 * Runs a dialog where players kept in GameConfig are added, renamed, retyped and deleted. The
 * constructor only builds the dialog; show() looks up the views and attaches the listeners, so it
 * must run before any handler. Every change goes through gameConfig and is saved with saveConfigs.
 * Then refreshList rebuilds playerLines from gameConfig.playerNames and playerTypes and tells the
 * adapter. selectedPlayer decides whether the form adds or updates and whether Delete is shown.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PlayerManagerDialog {
    Activity activity;
    GameConfig gameConfig;
    AlertDialog dialog;
    EditText playerNameEdit;
    Spinner playerTypeSpinner;
    Button buttonAdd, buttonDelete;
    ListView listView;

    /**
     * The adapter holds this same list object, so it is cleared and refilled rather than replaced.
     */
    List<Player> playerLines = new ArrayList<Player>();
    PlayerAdapter listAdapter;

    /**
     * -1 means no selection. Otherwise it is a row position, used as the index into gameConfig's
     * lists too; this works because loadPlayerList builds the rows index by index in the same
     * order.
     */
    int selectedPlayer = -1;
    View customView;

    public PlayerManagerDialog(Activity activity, GameConfig gameConfig) {
        this.gameConfig = gameConfig;
        this.activity = activity;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        customView = inflater.inflate(R.layout.dialog_player_mgt, null);
        builder.setView(customView);
        // The listener is empty; pressing the button just lets AlertDialog close itself.
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
        // Dialog buttons exist only after show(), so they are styled here; the null checks skip a
        // button the dialog lacks.
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (null != b) b.setBackgroundResource(R.drawable.dialog_button);
        b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (null != b) b.setBackgroundResource(R.drawable.dialog_button);

        // Views are looked up on every show, and the handlers below depend on these fields.
        playerNameEdit = (EditText)customView.findViewById(R.id.edit_name);
        playerTypeSpinner = (Spinner)customView.findViewById(R.id.spinner_type);
        buttonAdd = (Button)customView.findViewById(R.id.button_add);
        buttonDelete = (Button)customView.findViewById(R.id.button_del);
        listView = (ListView)customView.findViewById(R.id.list);
        // initPlayerList resets the selection to -1 each time the dialog opens.
        initPlayerList();
        showEmptyMsg();

        buttonAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Exceptions are swallowed, so a failed add leaves the dialog open without any
                // message.
                try {
                    onClickAddPlayer(v);
                } catch (Exception e){}
            }
        });

        buttonDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    onClickDelete(v);
                } catch (Exception e) {}
            }
        });
    }

    public void hide() {
        try {
            dialog.dismiss();
        } catch (Exception e) {

        }
    }

    /**
     * INVISIBLE hides the empty message but keeps its space in the layout.
     */
    public void showEmptyMsg() {
        TextView emptyView = (TextView)customView.findViewById(R.id.empty);
        if (playerLines.size() > 0) {
            emptyView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A name that is blank after trimming is rejected. Otherwise, with no selection a player is
     * added, and with one the selected player is updated. A false result from gameConfig is
     * reported as an existing name and nothing is saved.
     */
    public void onClickAddPlayer(View v) {
        String name = playerNameEdit.getText().toString();
        name = name.trim();
        if ("".equals(name)) {
            Toast.makeText(activity, "Name should be non-empty.", Toast.LENGTH_SHORT).show();
        } else {
            // The spinner position is used directly as the player type, so the spinner order must
            // match the type values; updatePlayerSelected and the adapter rely on the same
            // mapping.
            int type = playerTypeSpinner.getSelectedItemPosition();
            if (selectedPlayer == -1) {
                boolean success = gameConfig.addPlayer(name, type);
                if (!success) {
                    Toast.makeText(activity, name + " player already exists.", Toast.LENGTH_SHORT).show();
                } else {
                    gameConfig.saveConfigs();
                    refreshList();
                    Toast.makeText(activity, name + " is added as a player.", Toast.LENGTH_SHORT).show();
                    playerNameEdit.setText("");
                    // After an add the form is cleared; after an update the selection and the
                    // filled form stay.
                    playerTypeSpinner.setSelection(0);
                }
            } else {
                boolean success = gameConfig.updatePlayer(selectedPlayer, name, type);
                if (!success) {
                    Toast.makeText(activity, name + " player already exists.", Toast.LENGTH_SHORT).show();
                } else {
                    gameConfig.saveConfigs();
                    refreshList();
                    Toast.makeText(activity, name + " is updated.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Does nothing without a selection. The Yes handler reads selectedPlayer when it is clicked,
     * not when the confirmation opens.
     */
    public void onClickDelete(View v) {
        if (selectedPlayer != -1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("Are you sure you want to delete " + gameConfig.playerNames.get(selectedPlayer));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        deletePlayer(selectedPlayer);
                    } catch (Exception e) {

                    }
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            try {
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (null != b) b.setBackgroundResource(R.drawable.dialog_button);
                b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (null != b) b.setBackgroundResource(R.drawable.dialog_button);
            } catch (Exception e) {}
        }
    }

    /**
     * The selection is cleared before refreshList, so no stale index points past the shortened
     * list, and the form is emptied to match.
     */
    void deletePlayer(int id) {
        gameConfig.deletePlayer(id);
        selectedPlayer = -1;
        gameConfig.loadDefaultConfigs();
        playerNameEdit.setText("");
        playerTypeSpinner.setSelection(0);
        gameConfig.saveConfigs();
        refreshList();
    }

    /**
     * The adapter shares playerLines, so later refreshes only need notifyDataSetChanged.
     */
    void initPlayerList() {
        loadPlayerList();
        selectedPlayer = -1;
        listAdapter = new PlayerAdapter(activity, R.layout.row_player, playerLines);
        listView.setAdapter(listAdapter);
        updatePlayerSelected();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            private View lastSelectedView = null;
            // Tapping the selected row again clears the selection and the background of the last
            // tapped view; tapping another row selects it. The last tapped view is remembered in
            // either case.
            public void onItemClick(AdapterView<?> parent, final View view, int position, long rowId) {
                if (selectedPlayer == position) {
                    selectedPlayer = -1;
                    if (lastSelectedView != null) {
                        lastSelectedView.setBackgroundResource(android.R.color.transparent);
                    }
                } else {
                    selectedPlayer = position;
                }
                lastSelectedView = view;
                updatePlayerSelected();
            }
        });
    }


    /**
     * With no selection the button reads Add, Delete is hidden and the form is empty. With a
     * selection it reads Update, Delete shows and the form is filled from gameConfig at that
     * index.
     */
    void updatePlayerSelected() {
        if (selectedPlayer == -1) {
            buttonAdd.setVisibility(View.VISIBLE);
            buttonAdd.setText("Add");
            buttonDelete.setVisibility(View.INVISIBLE);
            playerNameEdit.setText("");
            playerTypeSpinner.setSelection(0);
        } else {
            buttonAdd.setVisibility(View.VISIBLE);
            buttonAdd.setText("Update");
            buttonDelete.setVisibility(View.VISIBLE);
            playerNameEdit.setText(gameConfig.playerNames.get(selectedPlayer));
            playerTypeSpinner.setSelection(gameConfig.playerTypes.get(selectedPlayer));
        }
    }

    /**
     * Reads playerTypes at every index of playerNames, so both lists must be at least that long.
     */
    void loadPlayerList() {
        playerLines.clear();
        for (int i = 0; i < gameConfig.playerNames.size(); i ++) {
            Player player = new Player();
            player.name = gameConfig.playerNames.get(i);
            player.type = gameConfig.playerTypes.get(i);
            playerLines.add(player);
        }
    }

    void refreshList() {
        loadPlayerList();
        listAdapter.notifyDataSetChanged();
        showEmptyMsg();
    }


    private class Player {
        String name;
        int type;
    }

    private class PlayerAdapter extends ArrayAdapter<Player> {
        private List<Player> items;
        Context context;

        public PlayerAdapter(Context context, int textViewResourceId, List<Player> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.context = context;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row view is reused; a new one is inflated only when none is passed in.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_player, null);
            }
            Player player = items.get(position);
            if (player != null) {
                TextView rowName = (TextView)v.findViewById(R.id.row_player_name);
                rowName.setText(player.name);
                TextView rowType = (TextView)v.findViewById(R.id.row_player_type);
                // The stored type is used as an index into gameConfig.basicPlayers for the row's
                // type label.
                rowType.setText(gameConfig.basicPlayers[player.type]);

            }
            return v;
        }
    }
}
