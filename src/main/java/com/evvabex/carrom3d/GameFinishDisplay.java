/*
 * Fills the end-of-game results box. setWinner stores the winner's name and a type, and run then
 * shows the box with a win message and the board tally from the engine's GameConfig, putting the
 * player with more wins on the top row. Any exception in run or hide is caught and ignored, so a
 * missing view leaves the box partly filled.
 */
package com.evvabex.carrom3d;

import android.graphics.Typeface;
import android.widget.TextView;

class GameFinishDisplay implements Runnable
{
	GameEngine engine;
	String winner;
	int type;
	
	public GameFinishDisplay(GameEngine e) {
		engine= e;
	}

	/**
	 * Call this before run, which reads both values.
	 */
	public void setWinner(String winner, int type) {
		this.winner= winner;
		this.type= type;
	}
	
	public void hide() {
		try {
			engine.activity.hideResultsBox();
		} catch( Exception e ) {
		}
	}
	
	@Override
	public void run() {
		try {
			engine.activity.showResultsBox();
			String output= winner + " won the game.";
			
			// Only type 0 adds the congratulation.
			if( type == 0 )
				output+= " Congratulations!!!";
			TextView textMessage= (TextView)engine.activity.findViewById( R.id.textMessage );
			textMessage.setText( output );
			
			TextView textResults= (TextView)engine.activity.findViewById( R.id.textResults );
			TextView playera= (TextView)engine.activity.findViewById( R.id.playera );
			TextView playerb= (TextView)engine.activity.findViewById( R.id.playerb );
			TextView scorea= (TextView)engine.activity.findViewById( R.id.scorea );
			TextView scoreb= (TextView)engine.activity.findViewById( R.id.scoreb );
			
			GameConfig gameConfig= engine.gameConfig;
			if( gameConfig != null ) {
				// Example: score1 = 1 and score2 = 2 give "(3 games)", and the seat-1 player is
				// shown first in bold, with 2 as the leading score.
				int totalGames= gameConfig.score1 + gameConfig.score2;
				if( totalGames == 1 )
					textResults.setText( "Results of the board: (1 game)" );
				else
					textResults.setText( "Results of the board: ("+ totalGames +" games)" );
				
				if( gameConfig.score1 > gameConfig.score2 ) {
					playera.setText( gameConfig.getPlayerName( 0 ) +" (leads)");
					playerb.setText( ""+ gameConfig.getPlayerName( 1 ));
					scorea.setText( ""+ gameConfig.score1 );
					scoreb.setText( ""+ gameConfig.score2 );
					playera.setTypeface( null, Typeface.BOLD );
					scorea.setTypeface( null, Typeface.BOLD );
					playerb.setTypeface( null, Typeface.ITALIC );
					scoreb.setTypeface( null, Typeface.ITALIC );
				} else if( gameConfig.score2 > gameConfig.score1 ) {
					playera.setText( gameConfig.getPlayerName( 1 ) +" (leads)");
					playerb.setText( ""+ gameConfig.getPlayerName( 0 ));
					scorea.setText( ""+ gameConfig.score2 );
					scoreb.setText( ""+ gameConfig.score1 );
					playera.setTypeface( null, Typeface.BOLD );
					scorea.setTypeface( null, Typeface.BOLD );
					playerb.setTypeface( null, Typeface.ITALIC );
					scoreb.setTypeface( null, Typeface.ITALIC );
				} else {
					playera.setText( gameConfig.getPlayerName( 0 ) +" (ties)");
					playerb.setText( gameConfig.getPlayerName( 1 ) +" (ties)");
					scorea.setText( ""+ gameConfig.score1 );
					scoreb.setText( ""+ gameConfig.score2 );
					playera.setTypeface( null, Typeface.NORMAL );
					scorea.setTypeface( null, Typeface.NORMAL );
					playerb.setTypeface( null, Typeface.NORMAL );
					scoreb.setTypeface( null, Typeface.NORMAL );
				}
			}
		} catch( Exception e ) {
		}
	}
}
