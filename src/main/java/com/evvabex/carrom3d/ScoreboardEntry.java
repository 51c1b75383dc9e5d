/*
 * A value holder whose constructor takes the ids and then each side's wins before its rwins.
 * team1Str and team2Str are never set by the constructor and stay null until a caller assigns
 * them.
 */
package com.evvabex.carrom3d;

/**
 * One pair of players in the scores table. team1 and team2 are player ids, wins1 and wins2 their
 * wins against each other, and rwins1, rwins2 the wins in which the Queen was covered in
 * direction 0 (see GameConfig.addGame). The names are filled in for the Scores dialog.
 */
class ScoreboardEntry {
	int team1, team2;
	int wins1, rwins1;
	int wins2, rwins2;
	String team1Str, team2Str;

	ScoreboardEntry(int team1, int team2, int wins1, int rwins1, int wins2, int rwins2) {
		this.team1 = team1;
		this.team2 = team2;
		this.wins1 = wins1;
		this.rwins1 = rwins1;
		this.wins2 = wins2;
		this.rwins2 = rwins2;
	}
}
