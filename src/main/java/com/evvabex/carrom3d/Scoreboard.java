/*
 * Shows a dialog listing win tallies for each pair of teams, read from a GameConfig that the
 * constructor loads once through the given database adapter. The constructor builds the dialog and
 * its two buttons: one opens GameRecordsActivity and the other just dismisses. Each show() call
 * styles the buttons, reads the scores from that same config and shows either the filled list or
 * the empty-state label. The scores appear through ScoreboardAdapter, which fills one row per
 * entry.
 */
package com.evvabex.carrom3d;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class Scoreboard {
	View customView;
	AlertDialog dialog;
	Activity activity;
	GameConfig gameConfig;

	@SuppressLint("InflateParams")
	public Scoreboard(Activity activity, CarromDbAdapter dbAdapter){
		// The config is loaded only here, so every later show() on this instance reads scores from
		// this one loaded config.
		gameConfig = new GameConfig(dbAdapter);
		gameConfig.loadConfigs();

		this.activity = activity;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		customView = activity.getLayoutInflater().inflate(R.layout.dialog_scoreboard, null);
		builder.setView(customView);
		
		builder.setPositiveButton(R.string.game_records, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int id) {
				Intent i = new Intent(activity, GameRecordsActivity.class);
				activity.startActivity(i);					    	
			}
		});
		
		// An empty handler is enough, because an AlertDialog button dismisses the dialog after its
		// listener runs.
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		
		dialog = builder.create();
	}
	
	public void show() {
		dialog.show();		

		// The buttons are fetched only after dialog.show(), because before that getButton can
		// return null; the null checks cover a button that still does not exist.
		Button b = dialog.getButton(Dialog.BUTTON_POSITIVE);
		if(b != null) b.setBackgroundResource(R.drawable.dialog_button);
		b = dialog.getButton(Dialog.BUTTON_NEGATIVE);
		if(b != null) b.setBackgroundResource(R.drawable.dialog_button);

		ListView listView = (ListView) customView.findViewById(R.id.list);
		TextView emptyView = (TextView) customView.findViewById(R.id.empty);
		
		List<ScoreboardEntry> scores = gameConfig.getScores();
		// An empty list hides the list view and shows the text view instead; INVISIBLE keeps both
		// views' space in the layout, so the dialog size does not change between the two cases.
		if(scores.size() > 0) {
			listView.setAdapter(new ScoreboardAdapter(activity, R.layout.row_scoreboard, scores));
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.INVISIBLE);
		} else {
			listView.setVisibility(View.INVISIBLE);
			emptyView.setVisibility(View.VISIBLE);			
		}
	}

	private class ScoreboardAdapter extends ArrayAdapter<ScoreboardEntry> {
		 
		private List<ScoreboardEntry> items;
		Context context;
		
	    public ScoreboardAdapter(Context context, int textViewResourceId, List<ScoreboardEntry> items) {
	        super(context, textViewResourceId, items);
	        this.items = items;
	        this.context = context;
	    }
	    
	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        // A recycled row view is reused as it is and only a null convertView is inflated; a
	        // null entry leaves that row's text views with whatever they showed before.
	        View v = convertView;
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.row_scoreboard, null);
	        }
	        ScoreboardEntry scoreEntry = items.get(position);
	        if (scoreEntry != null) {
                TextView team1View = (TextView) v.findViewById(R.id.team1);
                TextView team2View = (TextView) v.findViewById(R.id.team2);
                TextView win1View = (TextView) v.findViewById(R.id.win1);
                TextView win2View = (TextView) v.findViewById(R.id.win2);
                team1View.setText(scoreEntry.team1Str);
                team2View.setText(scoreEntry.team2Str);
                // Each cell shows two counts, the second in brackets: wins1 = 5 and rwins1 = 2
                // display as "5 (2)".
                win1View.setText(scoreEntry.wins1 + " (" + scoreEntry.rwins1 + ")");
                win2View.setText(scoreEntry.wins2 + " (" + scoreEntry.rwins2 + ")");
	        }
	   
	        return v;
	    }
	 
	}	
}
