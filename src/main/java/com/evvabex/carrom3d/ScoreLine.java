/*
 * A value holder set once through its constructor. score1 goes with team1 and score2 with team2,
 * and id is kept beside the shown fields.
 */
package com.evvabex.carrom3d;

/**
 * One row of the game records: a board's date and its two players with their scores.
 */
class ScoreLine {
	int id;
	String date1;
	String team1, team2;
	int score1, score2;

	ScoreLine(int id, String date1, String team1, String team2, int score1, int score2) {
		this.id = id;
		this.date1 = date1;
		this.team1 = team1;
		this.team2 = team2;
		this.score1 = score1;
		this.score2 = score2;
	}
}
