/*
 * Lists past games from the score database as rows of a date and two team-and-score pairs. Each
 * onResume opens a new ScoreBoardDbAdapter, reads every row of fetchAllScoresOrdered into
 * ScoreLine objects, and hands that list to ScorecardAdapter; onPause closes the database adapter
 * again.
 */
package com.evvabex.carrom3d;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GameRecordsActivity extends ListActivity {

	ScoreBoardDbAdapter scoreDbAdapter = null;
	List<ScoreLine> scoreLines = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_records);
	}
	
	@Override
	protected void onResume() { 
		super.onResume(); 
		// A new database adapter and an empty list are made on every resume, so coming back to
		// this screen rebuilds the rows instead of adding duplicates to the old list.
		this.scoreDbAdapter = new ScoreBoardDbAdapter(this);
		this.scoreDbAdapter.open();
		scoreLines  =new ArrayList<ScoreLine>();
		this.loadScoreboard();
	} 
	  
	@Override
	protected void onPause() { 
		super.onPause();
		// Closes the adapter opened in onResume.
		if(this.scoreDbAdapter != null) this.scoreDbAdapter.close();
	}
	
	public void onClickBack(View view) {
		finish();
	}

	void loadScoreboard() { 
		Cursor result = this.scoreDbAdapter.fetchAllScoresOrdered();
		if(result != null) result.moveToFirst();
		
		// Stored text in yyyy-MM-dd HH:mm:ss form is shown as MM/dd/yy, so the time of day is
		// dropped.
		SimpleDateFormat originalDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy"); 
		
		while(result != null && result.isAfterLast() == false) { 
			// If the stored text cannot be parsed, endDate keeps this default, and the row shows
			// the current date.
			Date endDate = new Date();
			try {
				endDate = originalDateFormat.parse(result.getString(1));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// Columns are read by position: 0, 4 and 5 as integers and 1 to 3 as strings. A change
			// in the query's column order changes what each row shows.
			ScoreLine scoreLine = new ScoreLine(result.getInt(0), dateFormat.format(endDate), result.getString(2), result.getString(3), result.getInt(4), result.getInt(5));
			scoreLines.add(scoreLine);
			result.moveToNext();
		}
		if(result != null) result.close();
		
		ScorecardAdapter listAdapter = new ScorecardAdapter(this, R.layout.row_game_records, scoreLines);
		this.setListAdapter(listAdapter);
	}
	
	class ScorecardAdapter extends ArrayAdapter<ScoreLine> {

		private List<ScoreLine> items;

		public ScorecardAdapter(Context context, int textViewResourceId, List<ScoreLine> items) {
				super(context, textViewResourceId, items);
				this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// A row is inflated only when no recycled view is passed in; a reused view is
				// filled in again below.
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_game_records, null);
			}
			ScoreLine o = items.get(position);
			if (o != null) {
					TextView dateView = (TextView) v.findViewById(R.id.textView1);
					TextView team1View = (TextView) v.findViewById(R.id.textView2);
					TextView team2View = (TextView) v.findViewById(R.id.textView3);

					dateView.setText(o.date1);
					// Each team line reads as the name followed by its score in brackets.
					team1View.setText(o.team1 + " (" + o.score1+")");
					team2View.setText(o.team2 + " (" + o.score2+")");
			}
			return v;
		}
	}
	
	
}
