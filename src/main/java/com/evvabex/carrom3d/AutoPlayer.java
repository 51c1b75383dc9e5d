/*
 * Plans a computer shot from the board arrays in GameRenderer and plays it out over later calls.
 * plan() scans baseline spots, target pieces and the four pockets for the lowest-cost clear cut,
 * falls back to a straight hit on the nearest piece, then blurs the aim by the level's error.
 * prepareSlide, slide and pull then move the striker and the pull vector in fixed steps, sharing
 * counter, limit and the inc fields, until state 3 hands the release to the controller.
 */
package com.evvabex.carrom3d;

import android.util.FloatMath;

import java.util.Random;

/**
 * The computer player. It plans its shot once per turn, then acts it out one step per strategize
 * call the way NetworkPlayer replays a remote player: the striker slides along the baseline, the
 * pull is drawn back with the arrows showing, and the release is left to the controller, which
 * turns it into the shot. reset() after the turn makes it plan again.
 */
class AutoPlayer implements CarromPlayer {
	// Player types 1, 2 and 3 are "CPU : Easy", "CPU : Medium" and "CPU : Hard". The errors are
	// the largest added at random: to the direction in radians (0.03 is about 1.7 degrees) and to
	// the pull as a share of it.
	static final float[] ANGLE_ERROR = { 0, 0.03f, 0.012f, 0 };
	static final float[] PULL_ERROR = { 0, 0.2f, 0.08f, 0 };

	// The longest pull the controller takes, and the dead zone that it takes off every pull.
	static final float MAX_PULL = 0.375f;
	static final float DEAD_ZONE = 0.045f;
	// Striker and piece touch with their centres 0.108 apart (0.063 + 0.045); two pieces 0.09.
	static final float CONTACT = 0.10800001f;
	static final float PIECE_CONTACT = 0.09f;
	// The centre of the striker stays within 0.837 of the middle, the baseline spots within
	// 0.543 of it (tried at 108 steps of 0.01 from -0.543), and the pockets are at
	// (+-0.837, +-0.837).
	static final float STRIKER_BOUND = 0.837f;
	static final float BASELINE_HALF = 0.543f;
	static final int SPOTS = 108;
	static final float POCKET = 0.83699995f;
	// Cuts wider than about 66 degrees pass on too little of the striker's speed to be tried.
	static final float MIN_CUT_COS = 0.4f;

	// Step counts: the slide takes 60 steps for a distance of 1, the pull 30 for the full 0.375,
	// as NetworkPlayer moves them; the aim is then held for HOLD_STEPS frames, about 0.3 s.
	static final int TLIMIT = 120;
	static final int SLIMIT = 30;
	static final int HOLD_STEPS = 15;

	// 0: plan, 1: slide the striker, 2: draw the pull back, 3: hold the aim, 4: shot released,
	// waiting for reset()
	int state = 0;
	/**
	 * counter counts the steps taken in the current phase and limit is that phase's total; both
	 * are reset at each phase change.
	 */
	int counter, limit;
	/**
	 * Per-step increments: of the striker's position while sliding, and of the pull vector while
	 * drawing back.
	 */
	float incX, incY;

	// The plan: the striker's spot and the pull (shootingX, shootingY)
	float spotX, spotY;
	float pullX, pullY;

	GameEngine engine;
	GameRenderer renderer;
	int playerId;
	int playerType;
	// The level's errors are drawn from it.
	Random random = new Random();

	AutoPlayer(GameEngine engine, int playerId, int playerType) {
		this.engine = engine;
		this.renderer = engine.renderer;
		this.playerId = playerId;
		this.playerType = playerType;
	}

	public void strategize() {
		// Calls made off turn change nothing, so the state is kept as it was until reset() or this
		// seat's turn.
		if (engine.currentPlayer != playerId) return;

		if (state == 0) {
			// Planning and setting up the slide happen in the same call; the first slide step is
			// taken on the next call.
			plan();
			prepareSlide();
		} else if (state == 1) {
			slide();
		} else if (state == 2) {
			pull();
		} else if (state == 3) {
			// Holding the aim, then the release: the controller shoots when the renderer is
			// ready to shoot and the striker no longer moves.
			if (++counter >= HOLD_STEPS) {
				engine.diskMoving = false;
				renderer.readyToShoot = true;
				state = 4;
			}
		} else {
			// Called again with no shot running: the controller did not take the shot, so the
			// turn is still ours and is planned anew.
			state = 0;
		}
	}

	public void reset() {
		state = 0;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Planning
	// ////////////////////////////////////////////////////////////////////////
	void plan() {
		// Fills spotX, pullX and pullY for this turn from the board as it stands; spotY is set
		// last.
		GameController controller = engine.controller;
		float[] xs = renderer.xposPieces;
		float[] ys = renderer.yposPieces;
		// Player 0's baseline is at y = -0.619 and its shots go toward +y; player 1 mirrors this.
		float baseY = (playerId == 0) ? -0.619f : 0.619f;
		float dirX, dirY, pull;

		if (engine.notPlayed) {
			// The break: from the middle of the baseline at the centre, with a full pull.
			spotX = 0;
			dirX = 0;
			dirY = (baseY < 0) ? 1 : -1;
			pull = MAX_PULL;
		} else {
			// Whites 2-10 belong to player 0 and blacks 11-19 to player 1; the Queen (1) is
			// anyone's while it is on the board. With the Queen on the board the last own piece
			// is left alone, since pocketing it before the Queen is covered loses the game.
			int first = (playerId == 0) ? 2 : 11;
			// Indexed by piece number like the renderer's arrays; index 0, the striker, is never a
			// target.
			boolean[] targets = new boolean[20];
			int own = 0;
			for (int i = first; i < first + 9; i++) {
				if (renderer.presents[i] == 4) {
					targets[i] = true;
					own++;
				}
			}
			if (renderer.presents[1] == 4) {
				targets[1] = true;
				// Example: with the Queen on the board and one white left for player 0, only the
				// Queen stays a target.
				if (own == 1) for (int i = first; i < first + 9; i++) targets[i] = false;
			}

			float best = Float.MAX_VALUE;
			float bestCX = 0, bestCY = 0, bestPull = 0;
			// Steps 0 to 108 give 109 spots, from x = -0.543 to 0.537.
			for (int step = 0; step <= SPOTS; step++) {
				float x = -BASELINE_HALF + 0.01f * step;
				if (!freeSpot(x, baseY)) continue;
				for (int i = 1; i < 20; i++) {
					if (!targets[i]) continue;
					for (int h = 0; h < 4; h++) {
						// Bit 0 of h picks the pocket's x side and bit 1 its y side: h = 0 is
						// (0.837, 0.837), 1 is (-0.837, 0.837), 2 is (0.837, -0.837) and 3 is
						// (-0.837, -0.837).
						float hx = (h & 1) == 0 ? POCKET : -POCKET;
						float hy = (h & 2) == 0 ? POCKET : -POCKET;
						float d = controller.dist(xs[i], ys[i], hx, hy);
						// Unit vector from the piece toward the pocket, the way the piece must
						// travel.
						float ux = (hx - xs[i]) / d;
						float uy = (hy - ys[i]) / d;
						// The striker's centre at the contact that sends the piece to the pocket
						float cx = xs[i] - CONTACT * ux;
						float cy = ys[i] - CONTACT * uy;
						// The striker could not reach a contact point past the bound, so that
						// pocket is dropped.
						if (Math.abs(cx) > STRIKER_BOUND || Math.abs(cy) > STRIKER_BOUND) continue;
						float dd = controller.dist(x, baseY, cx, cy);
						// cos of the cut: between the striker's path and the piece's path
						float cosCut = ((cx - x) * ux + (cy - baseY) * uy) / dd;
						// (also false for NaN, when the spot is the contact itself)
						if (!(cosCut >= MIN_CUT_COS)) continue;
						// The cut in radians plus the two paths: small cuts and short paths win.
						float cost = (float) StrictMath.acos(cosCut) + 0.5f * (dd + d);
						// Example: a 60 degree cut (cosCut 0.5) costs 1.047, the same as 2.09 more
						// of total path. This cheap cost test runs before pullFor and the path
						// checks, so only candidates that would improve best reach them, and best
						// ends as the lowest cost that passes every test.
						if (cost >= best) continue;
						// endSq is the squared MIN_SPEED_AT_HOLE, so the piece still carries that
						// speed when it reaches the pocket.
						float p = pullFor(d, cosCut, dd, controller.MIN_SPEED_AT_HOLE * controller.MIN_SPEED_AT_HOLE);
						if (p > MAX_PULL) continue;
						// The striker's path needs CONTACT of room around it and the piece's path
						// needs PIECE_CONTACT; the target itself is skipped in both checks.
						if (!clear(x, baseY, cx, cy, i, CONTACT) || !clear(xs[i], ys[i], hx, hy, i, PIECE_CONTACT)) continue;
						best = cost;
						spotX = x;
						bestCX = cx;
						bestCY = cy;
						bestPull = p;
					}
				}
			}

			if (best == Float.MAX_VALUE) {
				// No clear shot at a pocket: the nearest of its pieces is hit straight on, hard
				// enough to reach the border behind it and still carry a bounce's loss
				// (BORDER_ENERGY_LOSS_SQR, a squared speed) into it, which spreads the pieces.
				boolean clearFound = false;
				// With no free spot at all, the striker stays at x = 0.
				spotX = 0;
				for (int step = 0; step <= SPOTS; step++) {
					float x = -BASELINE_HALF + 0.01f * step;
					if (!freeSpot(x, baseY)) continue;
					for (int i = 1; i < 20; i++) {
						// Own pieces on the board count here even when the Queen rule took them
						// out of targets.
						if (!targets[i] && !(i >= first && i < first + 9 && renderer.presents[i] == 4)) continue;
						float dd = controller.dist(x, baseY, xs[i], ys[i]);
						boolean isClear = clear(x, baseY, xs[i], ys[i], i, CONTACT);
						// A clear path beats a blocked one whatever the distance, and between
						// equals the nearer wins. Example: a blocked piece at 0.5 is taken first,
						// a clear one at 0.9 then replaces it, and a later blocked one at 0.3 does
						// not.
						if ((isClear && !clearFound) || (isClear == clearFound && dd < best)) {
							clearFound = isClear;
							best = dd;
							spotX = x;
							bestCX = xs[i];
							bestCY = ys[i];
						}
					}
				}
				// Still nothing, because there is no free spot or no piece to hit, so the shot
				// aims at the board's centre.
				if (best == Float.MAX_VALUE) {
					bestCX = 0;
					bestCY = 0;
					best = controller.dist(spotX, baseY, 0, 0);
				}
				// best now holds the distance, which normalises the direction from the spot to the
				// piece.
				float ux = (bestCX - spotX) / best;
				float uy = (bestCY - baseY) / best;
				// Straight on (cosine 1): the striker runs until it touches (best - CONTACT), and
				// the piece runs from its place to the border.
				bestPull = pullFor(toBorder(bestCX, bestCY, ux, uy), 1, best - CONTACT,
						controller.BORDER_ENERGY_LOSS_SQR);
				// Backs the aim point up to the striker's centre at contact; the point stays on
				// the same line, so the direction below is unchanged.
				bestCX -= CONTACT * ux;
				bestCY -= CONTACT * uy;
			}
			float len = controller.dist(spotX, baseY, bestCX, bestCY);
			dirX = (bestCX - spotX) / len;
			dirY = (bestCY - baseY) / len;
			pull = bestPull;
		}

		// The level's error: a random turn of the direction and a random share of the pull.
		float angleError = ANGLE_ERROR[playerType] * (2 * random.nextFloat() - 1);
		float pullError = PULL_ERROR[playerType] * (2 * random.nextFloat() - 1);
		// StrictMath gives the same bits on every machine, so a seeded player replays its game.
		float cos = (float) StrictMath.cos(angleError), sin = (float) StrictMath.sin(angleError);
		// Rotates the unit direction by angleError; its length stays 1.
		float ex = dirX * cos - dirY * sin;
		float ey = dirX * sin + dirY * cos;
		pull *= 1 + pullError;
		// The clamp follows the error, so an error never takes the pull past MAX_PULL.
		if (pull > MAX_PULL) pull = MAX_PULL;
		// A pull within the dead zone would not shoot at all.
		if (pull < DEAD_ZONE + 0.01f) pull = DEAD_ZONE + 0.01f;
		// The pull is drawn away from the direction of the shot.
		pullX = -ex * pull;
		pullY = -ey * pull;
		spotY = baseY;
	}

	/**
	 * The pull that leaves the piece with the squared speed endSq after a run of pieceDist, when
	 * the striker meets it at a cut of cosine cosCut after a run of strikerDist. Friction takes a
	 * fixed amount off the speed each frame, so a run of d costs 2 * friction * d of the squared
	 * speed. A striker of relative weight WEIGHT_FACTOR passes 2 * cos / (1 + WEIGHT_FACTOR) of its
	 * speed on to the piece, and the shot's speed is (pull - 0.045) * SHOOT_DIST_SPEED_FACTOR.
	 */
	float pullFor(float pieceDist, float cosCut, float strikerDist, float endSq) {
		GameController controller = engine.controller;
		// Undoes friction's loss: the squared speed needed at the start of the piece's run is the
		// end value plus 2 * PIECES_FRICTION * pieceDist.
		float pieceSpeed = FloatMath.sqrt(endSq + 2 * controller.PIECES_FRICTION * pieceDist);
		// Example: at cosCut 0.4 the striker needs 2.5 times the contact speed of a straight hit
		// (1 / 0.4).
		float contactSpeed = pieceSpeed * (1 + GameController.WEIGHT_FACTOR) / (2 * cosCut);
		float shotSpeed = FloatMath.sqrt(contactSpeed * contactSpeed + 2 * controller.DISK_FRICTION * strikerDist);
		// Converts the speed back to a pull length and adds the dead zone that the controller
		// takes off.
		return shotSpeed / GameController.SHOOT_DIST_SPEED_FACTOR + DEAD_ZONE;
	}

	/**
	 * The distance from (x, y) along (ux, uy) to the border that a piece's centre reaches (0.855).
	 */
	float toBorder(float x, float y, float ux, float uy) {
		// Example: from (0.5, 0) along (1, 0) only the x test applies, giving t = (0.855 - 0.5) /
		// 1 = 0.355.
		float bound = 0.855f;
		// 10 caps t, and it is returned when both components are within 0.001 of zero; components
		// that small are skipped to keep the divisions away from zero.
		float t = 10;
		if (ux > 0.001f) t = Math.min(t, (bound - x) / ux);
		if (ux < -0.001f) t = Math.min(t, (-bound - x) / ux);
		if (uy > 0.001f) t = Math.min(t, (bound - y) / uy);
		if (uy < -0.001f) t = Math.min(t, (-bound - y) / uy);
		return t;
	}

	/**
	 * A baseline spot where the striker overlaps no piece and is clear of the baseline's end
	 * circles, as GameController.findPlaceToDisk places a human's striker.
	 */
	boolean freeSpot(float x, float y) {
		// Rejects |x| between 0.444 and 0.523, the span of the end circles.
		if (x > -0.523f && x < -0.444f || x < 0.523f && x > 0.444f) return false;
		for (int i = 1; i < 20; i++) {
			// Comparing squared distances against CONTACT squared avoids a square root per piece.
			if (renderer.presents[i] == 4 && engine.controller.distsq(x, y, renderer.xposPieces[i], renderer.yposPieces[i]) < CONTACT * CONTACT) return false;
		}
		return true;
	}

	/**
	 * True when no piece but the target comes within reach (the sum of the radii) of the path from
	 * (x1, y1) to (x2, y2).
	 */
	boolean clear(float x1, float y1, float x2, float y2, int target, float reach) {
		float dx = x2 - x1, dy = y2 - y1;
		float lensq = dx * dx + dy * dy;
		for (int i = 1; i < 20; i++) {
			if (i == target || renderer.presents[i] != 4) continue;
			float px = renderer.xposPieces[i], py = renderer.yposPieces[i];
			// t is where the piece projects onto the path, clamped to 0..1 so the nearest point of
			// the segment is tested; a zero-length path tests its start point.
			float t = lensq == 0 ? 0 : ((px - x1) * dx + (py - y1) * dy) / lensq;
			if (t < 0) t = 0;
			if (t > 1) t = 1;
			if (engine.controller.distsq(px, py, x1 + t * dx, y1 + t * dy) < reach * reach) return false;
		}
		return true;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Acting
	// ////////////////////////////////////////////////////////////////////////
	void prepareSlide() {
		float xc = renderer.xposPieces[0];
		float yc = renderer.yposPieces[0];
		// Allows 60 steps per unit of x travel, at most 120 and at least 1, which also keeps the
		// divisions below from dividing by zero. Example: moving from 0 to 0.3 takes 18 steps, and
		// y moves in the same steps.
		limit = (int) (Math.abs(xc - spotX) * TLIMIT / 2.0f);
		if (limit > TLIMIT) limit = TLIMIT;
		if (limit == 0) limit = 1;
		counter = 0;
		incX = (spotX - xc) / limit;
		incY = (spotY - yc) / limit;

		// Out of shooting mode, the striker on the move, as NetworkPlayer.prepareDiskMove
		renderer.shootingMode = false;
		renderer.aboutToCancel = false;
		renderer.readyToShoot = false;
		renderer.shootingX = 0;
		renderer.shootingY = 0;
		engine.diskMoving = true;
		state = 1;
	}

	void slide() {
		renderer.xposPieces[0] += incX;
		renderer.yposPieces[0] += incY;
		// Raised while it passes over a piece
		renderer.zRaised[0] = overlaps();
		if (++counter < limit) return;

		// Snaps to the exact spot so per-step rounding leaves no drift.
		renderer.xposPieces[0] = spotX;
		renderer.yposPieces[0] = spotY;
		renderer.zRaised[0] = false;
		engine.lastLandedDiskX = spotX;
		engine.lastLandedDiskY = spotY;

		// Into shooting mode, as NetworkPlayer.prepareShootingMove
		limit = (int) ((Math.abs(pullX) + Math.abs(pullY)) * SLIMIT / MAX_PULL);
		if (limit > SLIMIT) limit = SLIMIT;
		if (limit == 0) limit = 1;
		counter = 0;
		incX = pullX / limit;
		incY = pullY / limit;
		renderer.shootingMode = true;
		renderer.readyToShoot = true;
		engine.controller.diskEscapedThreashold = false;
		// diskMoving stays true through the pull and the hold; state 3 clears it for the release.
		engine.diskMoving = true;
		renderer.aboutToCancel = false;
		state = 2;
	}

	/**
	 * True when the striker's current place is within CONTACT of any piece on the board, the same
	 * test that freeSpot makes.
	 */
	boolean overlaps() {
		for (int i = 1; i < 20; i++) {
			if (renderer.presents[i] == 4 && engine.controller.distsq(renderer.xposPieces[0], renderer.yposPieces[0],
					renderer.xposPieces[i], renderer.yposPieces[i]) < CONTACT * CONTACT) return true;
		}
		return false;
	}

	void pull() {
		renderer.shootingX += incX;
		renderer.shootingY += incY;
		if (++counter < limit) return;
		// Snaps to the planned pull and restarts counter for the hold.
		renderer.shootingX = pullX;
		renderer.shootingY = pullY;
		counter = 0;
		state = 3;
	}
}
