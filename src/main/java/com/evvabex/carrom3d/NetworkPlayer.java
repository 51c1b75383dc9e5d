/*
 * Replays a remote player's moves on the local board. processInput takes '#'-separated command
 * strings: session commands (state restore, new game, closed link) are handled at once, and move
 * commands go into a fixed-size ring buffer. On this player's turn, strategize takes at most one
 * queued command per call and then advances the running animation by one step. A move command sets
 * up a stepped animation (rotating pieces, moving piece 0, or moving the shooting arrow) by
 * working out a step count and a per-step increment, and the field state records which one runs.
 * The buffer is guarded by this object's lock, while running commands and restoring state lock the
 * engine.
 */
package com.evvabex.carrom3d;

import android.util.FloatMath;

public class NetworkPlayer implements CarromPlayer {
    final float PI = 3.1415926535897932384626433832795f;
    /**
     * When true, sleepMe returns at once, so loops that play an animation to its end run without
     * pauses; processInput sets it around queue resets and the restore and new-game handling.
     */
    boolean bequick = false;

    // Communication queue. Operating this queue is done in 'synchronized' blocks.
    final int LIMIT = 32;
    /**
     * rindex is the next slot to read, windex the next slot to write and count the number of
     * queued commands (0 to LIMIT); both indices wrap modulo LIMIT.
     */
    int rindex = 0;
    int windex = 0;
    int count = 0;
    /**
     * Slots are not cleared after reading or on reset; a slot's content counts only while count
     * covers it.
     */
    String[] buffer = new String[LIMIT];

    GameRenderer renderer;
    GameController controller;
    GameEngine engine;
    int playerId;
    int playerType;

    /**
     * Held squared (the constructor squares the value it assigns) and compared in
     * handleOverlapping with the result of controller.distsq.
     */
    float diskPlusPieceradius;

    public NetworkPlayer(GameEngine engine, int playerId, int playerType) {
        this.engine = engine;
        this.controller = engine.controller;
        this.renderer = engine.renderer;
        this.playerId = playerId;
        this.playerType = playerType;

        state = 0;

        // These keep the renderer's own array objects, so every position the step methods write
        // lands in the arrays the renderer holds.
        xposPieces = renderer.xposPieces;
        yposPieces = renderer.yposPieces;

        rindex = 0;
        windex = 0;
        count = 0;
        bequick = false;

        diskPlusPieceradius = 0.10800001f;
        diskPlusPieceradius  *= diskPlusPieceradius;
    }

    /**
     * Does nothing unless it is this player's turn.
     */
    public void strategize() {
        if (engine.currentPlayer == playerId) {
            try {
                // Any exception from a malformed command is swallowed, so that command is dropped
                // and the pending animation step below still runs whether or not a command was
                // taken.
                doNextAction();
            } catch (Exception e) {

            }

            // One step per call; each step method puts state back to 0 when its counter reaches
            // limit.
            if (state == 1) {
                rotate();
            } else if (state == 2) {
                diskMove();
            } else if (state == 3) {
                shootingMove();
            }
        }

    }

    /**
     * Only returns to idle; queued commands and the step counters are kept.
     */
    public void reset() {
        state = 0;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////
    // Here is where the handling of incrementally updating the positions
    // is done.
    // ///////////////////////////////////////////////////////////////////////////////////////////////

    void processInput(String command) {
        // Field 0 is the command code and field 1 its payload. Codes 0, 20 and 30 are handled here
        // on the caller's thread and return. Code 10 clears the queue first and is then queued, so
        // the shot it carries becomes the only pending command.
        String[] commandPieces = command.split("#");
        if ("0".equals(commandPieces[0])) {
            bequick = true;
            // Pending moves are discarded because the restored state replaces them.
            resetQueue();

            synchronized (engine) {
                // Waits until no shot is in progress and, when a controller exists, no pieces are
                // moving. The engine lock is held meanwhile, so doNextAction cannot run a queued
                // command during the wait or the restore.
                while (engine.shootingProgress || (null != engine.controller) && engine.piecesMoving) {
                    engine.activity.sleepRandomeTime();
                }
                engine.unsaveStop();
                engine.remoteRestoe(commandPieces[1]);
                engine.stop();
                engine.start();
            }
            bequick = false;
            return;
        } else if ("10".equals(commandPieces[0])) {
            // reset once.
            bequick = true;
            resetQueue();
            // next play.
            bequick = false;
        } else if ("20".equals(commandPieces[0])) {
            bequick  = true;
            resetQueue();
            boolean swap = false;
            try {
                // Payload is a player index. Players are swapped when that index belongs to a
                // network player, and also when the payload is missing or not a number, because
                // the catch sets swap.
                int othersNetworkPlayer = Integer.parseInt(commandPieces[1]);
                if (engine.gameConfig.getPlayerType(othersNetworkPlayer) == GameEngine.NETWORK_PLAYER_TYPE)
                    swap = true;
            } catch (Exception e){
                swap = true;
            }

            if (swap) {
                engine.swapPlayers();
            }

            // The label refresh is posted to the UI thread because Android views may only be
            // touched there.
            engine.activity.runOnUiThread(new Runnable() {
                public void run() {
                    engine.activity.initPlayerLabels();
                }
            });


            engine.unsaveStop();
            engine.start();
            System.gc();
            bequick = false;
            engine.activity.showToastLong("The network player requested you to play another game.");
            engine.activity.runOnUiThread(new Runnable() {
                public void run() {
                    engine.finishDisplay.hide();
                }
            });
            engine.activity.showProgressDialog();
            engine.activity.hideProgressDialog();
            return;
        } else if ("30".equals(commandPieces[0])) {
            // The link is marked done and the closed dialog shown; nothing is queued.
            engine.activity.doneSockets = true;
            engine.activity.showNetworkClosedDialog();
            return;
        }

        // wait for room in the queue.
        while (isfull()) {
            engine.activity.sleepRandomeTime();
        }

        if (!"0".equals(commandPieces[0])) {
            synchronized(this) {
                // Example: with LIMIT 32 and windex 31, the command goes into slot 31 and windex
                // wraps to 0.
                buffer[windex] = command;
                windex = (windex + 1) % LIMIT;
                count ++;
            }
        }
    }

    boolean isfull() {
        synchronized(this) {
            return count == LIMIT;
        }
    }

    boolean isempty() {
        synchronized(this) {
            return count == 0;
        }
    }

    /**
     * Returns false when nothing is queued, including when a reset emptied the queue after the
     * first check. Returns true once a command is taken, even if its code matches no branch below.
     */
    boolean doNextAction() {
        if (isempty()) {
            return false;
        }

        // There is a single reader. The slot is read before rindex moves past it, under the same
        // lock as a reset, which may have emptied the queue since the check above.
        String command;
        synchronized(this) {
            if (count == 0) return false;
            command = buffer[rindex];
            rindex = (rindex + 1) % LIMIT;
            count --;
        }

        // run every next command, even if the process is in the middle of something. do it synchronized on the engine to maintain the model to guarantee the atomic view from other threads.
        synchronized(engine) {
            // Layout is code#x,y[,...]: codes 1, 2 and 3 carry two coordinates, while code 10
            // carries disk x,y then arrow x,y, with the state dump in field 3. A missing field
            // throws, and strategize swallows the exception.
            String[] commandPieces = command.split("#");
            int pos = 0;
            String[] pieces = commandPieces[1].split(",");

            if ("1".equals(commandPieces[0])) {
                float x1 = Float.parseFloat(pieces[pos++]);
                float y1 = Float.parseFloat(pieces[pos++]);
                // A rotation does not finish a pending disk or arrow move; setting state to 1
                // simply replaces it.
                prepareRotation(x1, y1);
            } else if ("2".equals(commandPieces[0])) {
                float x1 = Float.parseFloat(pieces[pos++]);
                float y1 = Float.parseFloat(pieces[pos++]);
                // A running arrow animation is wound back to the origin before the disk move takes
                // over state.
                finishCurrentTasks(2);
                prepareDiskMove(x1, y1);
            } else if ("3".equals(commandPieces[0])) {
                float x1 = Float.parseFloat(pieces[pos++]);
                float y1 = Float.parseFloat(pieces[pos++]);
                finishCurrentTasks(3);
                prepareShootingMove(x1, y1);
            } else if ("10".equals(commandPieces[0])) {
                float diskX = Float.parseFloat(pieces[pos++]);
                float diskY = Float.parseFloat(pieces[pos++]);
                float shX = Float.parseFloat(pieces[pos++]);
                float shY = Float.parseFloat(pieces[pos++]);
                // doShooting returns only after both its animations have ended.
                doShooting(diskX, diskY, shX, shY, commandPieces[3]);
            }
        }
        return true;
    }

    /**
     * Also forces state to idle, so a half-played animation stops where it is.
     */
    void resetQueue() {
        synchronized(this) {
            rindex = 0;
            windex = 0;
            count = 0;
            state = 0;
        }
    }

    // This method can be called from another thread. therefore, the code that uses this should be synchronized on the engine's mutex.
    void finishCurrentTasks(int newstate) {
        // Plays the animation that the new one would cut off to its end, with sleepMe pauses
        // between steps. Moving to a shot finishes a disk move, and moving to a disk move pulls
        // the arrow back to the origin. Any other pair returns at once.
        if (newstate == 3) {
            // Finish the last task, if any.
            if (state == 2) {
                // Finish the diskmove.
                while (state != 0) {
                    diskMove();
                    sleepMe();
                }
            }
        } else if (newstate == 2) {
            // The arrow is retargeted to 0,0 so the loop winds it back.
            if (state == 3) {
                // remove the arrow, and wait?
                prepareShootingMove(0, 0);
                while (state != 0) {
                    shootingMove();

                    // this is for preshooting.
                    controller.readyArrows();
                    // this is to cancel the arrow.
                    if (FloatMath.sqrt(renderer.shootingX * renderer.shootingX + renderer.shootingY * renderer.shootingY) < 0.045f) {
                        // Example: shootingX 0.03 and shootingY 0.03 give a length of about 0.042,
                        // below 0.045, so the renderer is flagged to cancel.
                        renderer.aboutToCancel = true;
                    }

                    sleepMe();
                }
                // Cleared once the arrow is back at the origin.
                renderer.arrowReady = false;
            }
        }
        // rotation is finished by itself.
    }
    // This is the common method, as the remote player needs to process the actions every "delay" msecs.
    void sleepMe() {
        if (bequick) {
            return;
        }
        controller.sleepMe(GameController.SLEEP_TIME);
    }

    // ////////////////////////////////////////////////////////////////////////
    // Rotation
    // ////////////////////////////////////////////////////////////////////////
    // 0: idle, 1: rotation, 2: disk move, 3: shooting move
    int state = 0;

    /**
     * TLIMIT caps the steps of rotations and disk moves, and SLIMIT caps arrow moves. counter and
     * limit are shared by all three animations, so starting one overwrites another's progress.
     */
    final int TLIMIT = 120;
    int counter;
    int limit;
    /**
     * angleInc is the per-step rotation in radians; diskXInc and diskYInc are per-step offsets
     * reused by disk and arrow moves.
     */
    float angleInc = 0;
    float diskXInc = 0;
    float diskYInc = 0;
    final int SLIMIT = 30;

    float[] xposPieces;
    float[] yposPieces;

    /**
     * Acts only while engine.notPlayed is set. Finds the signed angle from piece 19's direction
     * (seen from the origin) to the target and splits it into equal steps.
     */
    void prepareRotation(float x1, float y1) {
        if (!engine.notPlayed) {
            return;
        }

        // The target is divided by piece 19's distance too, so its cosine and sine are exact only
        // when the target lies at that same radius.
        float dist = FloatMath.sqrt(xposPieces[19] * xposPieces[19] + yposPieces[19] * yposPieces[19]);
        // Stops a division by zero when piece 19 sits at the origin.
        if (dist == 0) {
            return;
        }
        float cost1 = xposPieces[19] / dist;
        float sint1 = yposPieces[19] / dist;
        float cost2 = x1 / dist;
        float sint2 = y1 / dist;
        float cost12 = (cost1 * cost2 + sint1 * sint2);
        float sin12 = (cost1 * sint2 - cost2 * sint1);
        // asin gives only -PI/2..PI/2, so a negative cosine mirrors the angle into the back half.
        // Example: sin12 = 0.5 gives 0.524; with cost12 < 0 it becomes PI - 0.524 = 2.618 (150
        // degrees); sin12 = -0.5 gives -2.618.
        float t12 = (float) Math.asin(sin12);
        if (cost12 < 0) {
            if (t12 >= 0) {
                t12 = PI - t12;
            } else {
                t12 = -(PI + t12);
            }
        }
        // here we handle the speed of rotation.
        limit = (int) (Math.abs(t12) * TLIMIT / PI);
        if (limit > TLIMIT) {
            limit = TLIMIT;
        }
        if (limit == 0) {
            limit = 1;
        }

        counter = 0;
        angleInc = t12 / limit;
        state = 1;

        // A one-step rotation is applied at once instead of waiting for strategize.
        if (limit == 1) {
            rotate();
        }
    }

    /**
     * Turns pieces 2 to 19 about the origin by angleInc, keeping each at its own distance; pieces
     * 0 and 1 are not touched.
     */
    void rotate() {
        if(!engine.notPlayed) {
            return;
        }

        for (int i = 2; i < 20; i++) {
            float dist = FloatMath.sqrt(xposPieces[i] * xposPieces[i] + yposPieces[i] * yposPieces[i]);
            float cost1 = xposPieces[i] / dist;
            float sint1 = yposPieces[i] / dist;

            float cost12 = FloatMath.cos(angleInc);
            float sint12 = FloatMath.sin(angleInc);

            float cost2 = cost1 * cost12 - sint1 * sint12;
            float sint2 = cost1 * sint12 + sint1 * cost12;
            // For a piece at the origin, dist is 0 and the quotients are NaN, so this comparison
            // fails and the piece stays put. Pieces within 0.045 of the origin are also left in
            // place.
            if ((cost2 * cost2 + sint2 * sint2) > 0.90) {
                if (dist > 0.045f) {
                    xposPieces[i] = dist * cost2;
                    yposPieces[i] = dist * sint2;
                }
            }
        }

        counter++;
        if (counter >= limit) {
            state = 0;
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // Disk movement
    // ////////////////////////////////////////////////////////////////////////
    void prepareDiskMove(float x1, float y1) {
        // Moves piece 0 to (x1, y1) in equal steps.
        float xc = xposPieces[0];
        float yc = yposPieces[0];

        // Only the x distance sets the step count: a horizontal move of 1.0 takes 60 steps. A
        // purely vertical move gives 0, which becomes 1, so it happens in a single jump.
        limit = (int) (Math.abs(xc - x1) * TLIMIT / 2.0f);
        if (limit > TLIMIT) {
            limit = TLIMIT;
        }
        if (limit == 0) {
            limit = 1;
        }
        counter = 0;
        diskXInc = (x1 - xc) / limit;
        diskYInc = (y1 - yc) / limit;

        // Leaves shooting mode and zeroes the arrow while the disk moves.
        renderer.shootingMode = false;
        renderer.aboutToCancel = false;
        engine.diskMoving = true;
        renderer.shootingMode = false;
        renderer.readyToShoot = false;
        renderer.shootingX = 0;
        renderer.shootingY = 0;

        state = 2;
        if (limit == 1) {
            diskMove();
        }
    }

    void diskMove() {
        xposPieces[0] += diskXInc;
        yposPieces[0] += diskYInc;

        // Re-checks after every step whether piece 0 must be drawn raised.
        handleOverlapping();

        counter++;
        if (counter >= limit) {
            state = 0;
        }
    }

    /**
     * Raises piece 0 while it is nearer than the threshold to any piece whose presents value is 4,
     * and lowers it otherwise.
     */
    void handleOverlapping() {
        boolean found = false;
        for (int i = 1; i < 20; i++) {
            if (renderer.presents[i] == 4) {
                if (controller.distsq(xposPieces[0], yposPieces[0], xposPieces[i], yposPieces[i]) < diskPlusPieceradius) {
                    renderer.zRaised[0] = true;
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            renderer.zRaised[0] = false;
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // Shooting movement
    // ////////////////////////////////////////////////////////////////////////
    void prepareShootingMove(float x1, float y1) {
        // The arrow moves from the renderer's current shootingX, shootingY to (x1, y1).
        float xc = renderer.shootingX;
        float yc = renderer.shootingY;

        renderer.zRaised[0] = false;

        // Uses the Manhattan length of the move: a total of 0.375 gives SLIMIT = 30 steps and
        // 0.1875 gives 15, clamped to 1..SLIMIT.
        limit = (int) ((Math.abs(xc - x1) + Math.abs(yc - y1)) * SLIMIT / 0.375f);
        if (limit > SLIMIT) {
            limit = SLIMIT;
        }
        if (limit == 0) {
            limit = 1;
        }

        counter = 0;
        diskXInc = (x1 - xc) / limit;
        diskYInc = (y1 - yc) / limit;

        renderer.shootingMode = true;
        renderer.readyToShoot = true;
        controller.diskEscapedThreashold = false;
        engine.diskMoving = true;
        renderer.aboutToCancel = false;

        state = 3;

        if (limit == 1) {
            shootingMove();
        }
    }

    void shootingMove() {
        renderer.shootingX += diskXInc;
        renderer.shootingY += diskYInc;
        counter++;
        if (counter >= limit) {
            state = 0;
        }
    }

    /**
     * Moves the disk to the reported spot only when it is more than 0.3 away. It then restores the
     * engine from dump, animates the arrow to (shX, shY), and leaves the renderer ready to shoot
     * with disk movement turned off.
     */
    void doShooting(float diskX, float diskY, float shX, float shY, String dump) {
        // move the disk.
        float diskDiff = controller.dist(diskX, diskY, xposPieces[0], yposPieces[0]);
        if (diskDiff > 0.3) {
            prepareDiskMove(diskX, diskY);
            while (state != 0) {
                diskMove();
                sleepMe();
            }
        }

        // The restore comes after the disk move and before the arrow animation.
        engine.remoteRestoe(dump);
        prepareShootingMove(shX, shY);
        while (state != 0) {
            shootingMove();
            // this is for preshooting.
            controller.readyArrows();

            sleepMe();
        }
        renderer.shootingMode = true;
        renderer.readyToShoot = true;
        engine.diskMoving = false;
    }


}
