/*
 * Keeps the app's settings, the list of user-made players and a win table for every pair of
 * players, and persists them all as one comma-separated string under a single database key.
 * Players are addressed in two ways. In player[], a code of zero or more indexes the user-made
 * list and a negative code picks a built-in entry. The score table instead uses one combined
 * index, where user-made players come first and the built-in entries follow. loadConfigs or
 * startupDefaultConfigs must fill the table before saveConfigs, addGame or getScores read it, and
 * addPlayer and deletePlayer renumber it so the combined index stays valid.
 */
package com.evvabex.carrom3d;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class GameConfig {
	CarromDbAdapter dbAdapter;
	final String DB_CONFIG_KEY= "configs";
	
	/**
	 * Built-in player entries; a negative code c in player[] selects basicPlayers[-(c+1)], so -1
	 * is the first entry and -6 the last.
	 */
	String[] basicPlayers= { "Human", "CPU : Easy", "CPU : Medium", "CPU : Hard", "Network", "Internet" };
	List<String> playerNames;
	List<Integer> playerTypes;
	int gamePlayerCount;
	/**
	 * Player codes for the two seats; only the first two are saved and loaded.
	 */
	int[] player= new int[4];
	
	boolean gameInProgress;
	boolean cameraFixability;
	boolean isPlayingNetwok;
	boolean isNetwokHost;
	String remoteIp;
	boolean veryFirstTime;
	
	int hideScoreboard;
	boolean hideArrow;
	boolean lockOrientation;
	boolean muted;
	int orientationValue;
	int startingPort;
	
	int gameId;
	int score1;
	int score2;

	/**
	 * Upper-triangle win table: scores.get(i).get(k) holds the pair with combined indexes i < k,
	 * so with n user-made players there are (n+6)(n+5)/2 entries, 15 when n is 0.
	 */
	SparseArray<SparseArray<ScoreboardEntry>> scores;
	boolean tableTop;
	int frontPlayer;
	
	boolean useBluetooth;
	
	String networkToken;
	
	int guidingWidth;

	
	GameConfig(CarromDbAdapter db) {
		playerNames= new ArrayList<String>();
		playerTypes= new ArrayList<Integer>();
		dbAdapter= db;
		gameInProgress= false;
		cameraFixability= true;
		veryFirstTime= true;
		gameId= -1;
		score1= 0;
		score2= 0;
		hideScoreboard= 0;
		hideArrow= false;
		lockOrientation= false;
		muted= true;
		orientationValue= 1;
		startingPort= NetworkUtils.DEFAULT_STARTING_PORT;
		
		scores= new SparseArray<SparseArray<ScoreboardEntry>>();
		tableTop= false;
		frontPlayer= 0;
		useBluetooth= false;
		networkToken= "null";
		guidingWidth= 20;
	}
	
	/**
	 * Builds the string in the exact field order loadConfigs reads: player count, name/type pairs,
	 * seat count, two seat codes, four counters per pair in row order, then the flags and numbers;
	 * any reordering breaks loading of saved data.
	 */
	void saveConfigs() {
		String out= "";
    	
    	out+= playerNames.size();
    	for( int i= 0; i < playerNames.size(); i++ ) {
    		// Names hold no commas, because addPlayer and updatePlayer replace them, so split(",")
    		// in loadConfigs recovers each field.
    		out+= ","+ playerNames.get( i );
    		out+= ","+ playerTypes.get( i );
    	}
    	
    	out+= ","+ "2"; // game player count is always stored as 2
    	for( int i= 0; i < 2; i++ )
    		out+= ","+ player[ i ];
    	
		// putting scores
		List<String> playerString= new ArrayList<String>();
    	for( int i= 0; i < playerNames.size(); i++ ) {
    		playerString.add( playerNames.get( i ));
    	}
    	for( int i= 0; i < basicPlayers.length; i++ ) {
    		playerString.add( basicPlayers[ i ]);
    	}
    	// Walks pairs in the same i < k order that loadConfigs rebuilds them in; every pair must
    	// exist in scores, or get returns null and the field access throws.
    	for( int i= 0; i < playerString.size(); i++ )
    		for( int k= i+ 1; k < playerString.size(); k++ ) {
    			ScoreboardEntry entry= scores.get( i ).get( k );
    			out+= ","+ entry.wins1;
    			out+= ","+ entry.rwins1;
    			out+= ","+ entry.wins2;
    			out+= ","+ entry.rwins2;
    		}
    	
    	out+= ","+ (gameInProgress? "1": "0");
    	out+= ","+ (cameraFixability? "1": "0");
    	// The substitution also changes the remoteIp field itself, not only the saved text.
    	if( "".equals( remoteIp ))
    		remoteIp= "0.0.0.0";
    	out+= ","+ remoteIp;
    	out+= ","+ (isPlayingNetwok? "1": "0");
    	out+= ","+ (isNetwokHost? "1": "0");
    	out+= ","+ (veryFirstTime? "1": "0");
    	
    	out+= ","+ hideScoreboard;
    	out+= ","+ (hideArrow? "1": "0");
    	out+= ","+ (lockOrientation? "1": "0");
    	out+= ","+ orientationValue;
    	out+= ","+ (muted? "1": "0");
    	out+= ","+ startingPort;
    	
    	out+= ","+ gameId;
    	out+= ","+ score1;
    	out+= ","+ score2;
    	
    	out+= ","+ (tableTop? "1": "0");
    	out+= ","+ frontPlayer;
    	out+= ","+ (useBluetooth? "1": "0");
    	out+= ","+ networkToken;
    	out+= ","+ guidingWidth;
    	
    	dbAdapter.addValue( DB_CONFIG_KEY, out );
	}
	
	/**
	 * Appends to the player lists without clearing them, so it expects the empty lists set by the
	 * constructor; a read error or an empty value falls back to startupDefaultConfigs.
	 */
	void loadConfigs() {
		String out= "";
		try {
			out= dbAdapter.getValue( DB_CONFIG_KEY );
		} catch( Exception e) {
		}
		if( out == null || "".equals( out )) {
			startupDefaultConfigs();
			return;
		}
		String[] fields= out.split(",");
		int currRef= 0;
		// Fields up to orientationValue are mandatory; a short or malformed string throws out of
		// this method.
		int plrCount= Integer.parseInt( fields[ currRef++ ]);
		for( int i= 0; i < plrCount; i++ ) {
			playerNames.add( fields[ currRef++ ]);
			playerTypes.add( Integer.parseInt( fields[ currRef++ ]));
		}
		// saveConfigs always writes 2 here, whatever this field holds.
		gamePlayerCount= Integer.parseInt( fields[ currRef++ ]);
		player[ 0 ]= Integer.parseInt( fields[ currRef++ ]);
		player[ 1 ]= Integer.parseInt( fields[ currRef++ ]);
		
		List<String> playerString= new ArrayList<String>();
    	for( int i= 0; i < playerNames.size(); i++ ) {
    		playerString.add( playerNames.get( i ));
    	}
    	for( int i= 0; i < basicPlayers.length; i++ ) {
    		playerString.add( basicPlayers[ i ]);
    	}
    	for( int i= 0; i < playerString.size(); i++ ) {
    		SparseArray<ScoreboardEntry> innerArray= new SparseArray<ScoreboardEntry>();
    		for( int k= i+ 1; k < playerString.size(); k++ ) {
    			int wins1= Integer.parseInt( fields[ currRef++ ]);
    			int rwins1= Integer.parseInt( fields[ currRef++ ]);
    			int wins2= Integer.parseInt( fields[ currRef++ ]);
    			int rwins2= Integer.parseInt( fields[ currRef++ ]);
    			// Example: with no user-made players, row 0 gets keys 1 to 5 and row 5 an empty
    			// array, giving 15 entries read from 60 numbers.
    			ScoreboardEntry entry= new ScoreboardEntry( i, k, wins1, rwins1, wins2, rwins2 );
    			innerArray.append( k, entry );
    		}
    		scores.append( i, innerArray );
    	}
    	
    	gameInProgress= "1".equals( fields[ currRef++ ]);
    	cameraFixability= "1".equals( fields[ currRef++ ]);
    	remoteIp= fields[ currRef++ ];
    	isPlayingNetwok= "1".equals( fields[ currRef++ ]);
    	isNetwokHost= "1".equals( fields[ currRef++ ]);
    	veryFirstTime= "1".equals( fields[ currRef++ ]);
    	
    	hideScoreboard= Integer.parseInt( fields[ currRef++ ]);
    	hideArrow= "1".equals( fields[ currRef++ ]);
    	lockOrientation= "1".equals( fields[ currRef++ ]);
    	orientationValue= Integer.parseInt( fields[ currRef++ ]);
    	
    	// each optional group is read on its own; a bad value skips only the rest of its group
    	try {
	    	// The length check lets strings saved with fewer trailing fields load, keeping the
	    	// constructor defaults for the absent ones.
	    	if( currRef < fields.length ) {
	    		muted= "1".equals( fields[ currRef++ ]);
	    		startingPort= Integer.parseInt( fields[ currRef++ ]);
	    	
		    	gameId= Integer.parseInt( fields[ currRef++ ]);
		    	score1= Integer.parseInt( fields[ currRef++ ]);
		    	score2= Integer.parseInt( fields[ currRef++ ]);
	    	}
    	} catch( Exception e ) {
    	}
	    	
    	try {
	    	if( currRef < fields.length ) {
	    		tableTop= "1".equals( fields[ currRef++ ]);
	    		frontPlayer= Integer.parseInt( fields[ currRef++ ]);
	    	}
    	} catch( Exception e ) {
    	}
	    	
    	try {
	    	if( currRef < fields.length ) {
	    		useBluetooth= "1".equals( fields[ currRef++ ]);
	    		networkToken= fields[ currRef++ ];
	    	
	    		guidingWidth= Integer.parseInt( fields[ currRef++ ]);
	    	}
    	} catch( Exception e ) {
    	}
	}
	
	/**
	 * Both player lists are cleared first, so the zero table covers only the six built-in entries:
	 * 15 pairs.
	 */
	void startupDefaultConfigs() {
		playerNames.clear();
		playerTypes.clear();
		
		loadDefaultConfigs();
		
    	for( int i= 0; i < basicPlayers.length; i++ ) {
    		SparseArray<ScoreboardEntry> innerArray= new SparseArray<ScoreboardEntry>();
    		for( int k= i+ 1; k < basicPlayers.length; k++ ) {
    			ScoreboardEntry entry= new ScoreboardEntry( i, k, 0, 0, 0, 0 );
    			innerArray.append( k, entry );
    		}
    		scores.append( i, innerArray );
    	}
    	remoteIp= "";
    	isPlayingNetwok= false;
    	isNetwokHost= false;
    	veryFirstTime= true;
    	cameraFixability= true;
    	hideScoreboard= 0;
    	hideArrow= false;
    	lockOrientation= false;
    	muted= true;
    	orientationValue= 1;
    	startingPort= NetworkUtils.DEFAULT_STARTING_PORT;
    	
    	gameId= -1;
    	score1= 0;
    	score2= 0;
    	
    	tableTop= false;
    	frontPlayer= 0;
		useBluetooth= false;
		networkToken= "null";
		guidingWidth= 20;
	}
	
	void loadDefaultConfigs() {
		// -1 and -2 map to the first two built-in entries, Human and CPU : Easy.
		player[ 0 ]= -1;
		player[ 1 ]= -2;
	}
	
	String getPlayerName(int id) {
		// Example: player[1] = -3 gives basicPlayers[2], "CPU : Medium"; player[1] = 0 gives the
		// first user-made name.
		return (player[ id ] >= 0 ) ? playerNames.get( player[ id ]) : basicPlayers[ -( player[ id ] + 1 ) ];
	}
	
	int getPlayerType(int id) {
		// For built-in codes, the type is the basicPlayers index itself.
		return (player[ id ] >= 0 ) ? playerTypes.get( player[ id ]) : -( player[ id ] + 1 );
	}
	
	/**
	 * The new player takes combined index n, the old count, so each built-in entry moves up by one
	 * and the table is renumbered in place; returns false if the name, after commas become dashes,
	 * matches an existing user-made name.
	 */
	boolean addPlayer(String name, int type) {
		name= name.replaceAll(",","-");
		// search for is that the same name exist.
		for( int l= 0; l < playerNames.size(); l++ ) {
			if( name.equals( playerNames.get( l ))) return false;
		}
		
		List<String> playerString= new ArrayList<String>();
    	for( int i= 0; i < playerNames.size(); i++ ) {
    		playerString.add( playerNames.get( i ));
    	}
    	for( int i= 0; i < basicPlayers.length; i++ ) {
    		playerString.add( basicPlayers[ i ]);
    	}
		
    	int plc= playerNames.size();
    	// Rows of user-made players: columns at n or above shift right by one, walking from the
    	// highest so no entry is overwritten before it moves, then a zero entry for the new player
    	// fills column n.
    	for( int i= 0; i < plc; i++ ) {
    		SparseArray<ScoreboardEntry> innerArray= scores.get( i );
    		{ // special case is here.
    			for( int l= playerString.size()- 1; l > i; l-- ) {
    				if( l >= plc ) { // roll all rows only to current filling position.
    					ScoreboardEntry eachScore= innerArray.get( l );
    					eachScore.team2= l+ 1;
    					innerArray.put( l+ 1, eachScore );
    				}
    			}
    			ScoreboardEntry entry= new ScoreboardEntry( i, plc, 0, 0, 0, 0 );
    			innerArray.append( plc, entry );
    		}
    	}
    	// Each built-in row moves to the next index, highest first, so row i+1 has already moved
    	// before row i lands on it; team1 and team2 are renumbered to match their new keys.
    	for( int i= playerString.size()- 1; i >= plc; i-- ) {
    		SparseArray<ScoreboardEntry> innerArray= scores.get( i );
    		{
    			for( int l= playerString.size()- 1; l > i; l-- ) {
    				ScoreboardEntry eachScore= innerArray.get( l );
    				eachScore.team1= i+ 1;
    				eachScore.team2= l+ 1;
    				innerArray.put( l+ 1, eachScore );
    			}
    			scores.put( i+ 1, innerArray );
    		}
    	}
    	// Example: with n = 0, the six built-in rows become rows 1 to 6, and this new row 0 holds
    	// zero entries against keys 1 to 6.
    	SparseArray<ScoreboardEntry> innerArray= new SparseArray<ScoreboardEntry>();
		for( int k= plc+ 1; k < playerString.size()+ 1; k++ ) {
			ScoreboardEntry entry= new ScoreboardEntry( plc, k, 0, 0, 0, 0 );
			innerArray.append( k, entry );
		}
		scores.put(plc, innerArray );
		
		playerNames.add( name );
		playerTypes.add( type );
		return true;
	}

	/**
	 * The index stays the same, so the score table needs no change.
	 */
	boolean updatePlayer(int i, String name, int type) {
		// As in addPlayer: commas separate the saved fields.
		name= name.replaceAll(",","-");
		for( int l= 0; l < playerNames.size(); l++ ) {
			if( i == l ) continue;
			if( name.equals( playerNames.get( l ))) return false;
		}
		
		playerNames.set( i, name );
		playerTypes.set( i, type );
		return true;
	}
	
	/**
	 * Reverse of addPlayer: id must be a user-made index; its row and column are overwritten and
	 * every later combined index drops by one.
	 */
	void deletePlayer(int id) {
		List<String> playerString= new ArrayList<String>();
    	for( int i= 0; i < playerNames.size(); i++ ) {
    		playerString.add( playerNames.get( i ));
    	}
    	for( int i= 0; i < basicPlayers.length; i++ ) {
    		playerString.add( basicPlayers[ i ]);
    	}
		
    	for( int i= 0; i < id; i++ ) {
    		SparseArray<ScoreboardEntry> innerArray= scores.get( i );
    		{ // special case is here.
    			// Ascending order here, mirroring addPlayer, so column l is filled from l+1 before
    			// l+1 itself is overwritten; the emptied last column is then removed.
    			for( int l= i + 1; l < playerString.size()- 1; l++ ) {
    				if( l >= id ) { // roll all rows only to current filling position.
    					ScoreboardEntry eachScore= innerArray.get( l+ 1 );
    					eachScore.team2= l;
    					innerArray.put( l, eachScore );
    				}
    			}
    			innerArray.remove( playerString.size()- 1 );
    		}
    	}
    	// Row i+1 replaces row i, starting at id, which drops the deleted player's own row; the
    	// last row is removed afterwards.
    	for( int i= id; i < playerString.size()- 1; i++ ) {
    		SparseArray<ScoreboardEntry> innerArray= scores.get( i+ 1 );
    		{
    			for( int l= i + 1; l < playerString.size()- 1; l++ ) {
    				ScoreboardEntry eachScore= innerArray.get( l+ 1 );
    				eachScore.team1= i;
    				eachScore.team2= l;
    				innerArray.put( l, eachScore );
    			}
    			scores.put( i, innerArray );
    		}
    	}
		scores.remove( playerString.size()- 1 );
		
    	playerNames.remove( id );
    	playerTypes.remove( id );
	}
	
	/**
	 * team1 and team2 are player codes.
	 */
	void addGame(int team1, int team2, boolean team1Won, int direction) {
		// Turns a negative code into the combined index: with n user-made players, -1 becomes n
		// and -2 becomes n+1.
		if( team1 < 0 ) team1= playerNames.size() - ( team1 + 1);
		if( team2 < 0 ) team2= playerNames.size() - ( team2 + 1);
		// Only i < k pairs exist, so the teams swap and the winner flag flips; direction values 0
		// and 1 swap too, while other values stay as they are.
		if( team1 > team2 ) {
			int t= team1;
			team1= team2;
			team2= t;
			if( team1Won == true )
				team1Won= false;
			else
				team1Won= true;
			if( direction == 0 )
				direction= 1;
			else if( direction == 1 )
				direction= 0;
		}
		// Example: with n = 1, team1 = -1 becomes 1 and team2 = 0; after the swap, entry (0,1) is
		// used and a win by the original team1 is counted in wins2.
		ScoreboardEntry scoreEntry= scores.get( team1 ).get( team2 );
		if( team1Won == true ) { // team1 won
			scoreEntry.wins1++;
			if( direction == 0 ) scoreEntry.rwins1++;
		} else {
			scoreEntry.wins2++;
			if( direction == 1 ) scoreEntry.rwins2++;
		}
	}
	
	/**
	 * Returns only pairs with at least one win, writing the display names into the stored entries
	 * themselves.
	 */
	List<ScoreboardEntry> getScores() {
		List<ScoreboardEntry> scoreList= new ArrayList<ScoreboardEntry>(); 
		List<String> playerString= new ArrayList<String>();
    	for( int i= 0; i < playerNames.size(); i++ ) {
    		playerString.add( playerNames.get( i ));
    	}
    	for( int i= 0; i < basicPlayers.length; i++ ) {
    		playerString.add( basicPlayers[ i ]);
    	}
    	
		for( int i= 0; i < playerString.size(); i++ ) {
    		for( int k= i+ 1; k < playerString.size(); k++ ) {
    			ScoreboardEntry entry= scores.get( i ).get( k );
    			if( entry.wins1 != 0 || entry.wins2 != 0 ) {
    				entry.team1Str= playerString.get( i );
    				entry.team2Str= playerString.get( k );
    				scoreList.add( entry );
    			}
    		}
		}
		return scoreList;
	}
}
