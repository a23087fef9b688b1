/*
 * Static helpers that drive the puzzle board through fields shared on Game. initLevel reads a map
 * layer into a 40 by 40 Cell grid and sets the grid size, the margins and the special cells.
 * drawBoard, refreshTiles, isEmptyFloorAt and clearLinesThrough then read that grid and its sizes,
 * so initLevel must run before them. tick and updateSequence are per-frame updates keyed on
 * Game.state, and both end by calling refreshTiles to keep cell markers in step with cell states.
 * The remaining methods are small wrappers for sound, counters, transitions, unit slots and 24.8
 * fixed-point tile centres.
 */
import javax.microedition.lcdui.Graphics;

public final class GameHelper {

    /** For type 2048 cells, sets every linked cell's state to 1 or -1. */
    static void notifyLinked(Cell cell, boolean isOriginal) {
        // Any other type returns before findLinkedItems is called.
        if (cell.getType() != 2048) return;
        Cell[] linked = findLinkedItems(cell);
        // findLinkedItems as shown returns an empty array when nothing matches, so the loop below
        // simply runs zero times.
        if (linked == null) return;
        for (int i = 0; i < linked.length; i++) {
            // Every linked cell gets the same value: 1 when isOriginal is true and -1 when it is
            // false.
            linked[i].setState(isOriginal ? 1 : -1);
        }
    }

    /**
     * Every id up to 9 weighs 1, negative ids included. Ids 10 to 27 use the table below and any
     * higher id gets 999. For example, 11 gives 4, 14 gives 1 and 28 gives 999.
     */
    public static int getTileWeight(int tileId) {
        if (tileId <= 9) return 1;
        switch (tileId) {
            case 14:
                return 1;
            case 10: return 2;
            case 11: return 4;
            case 12: return 2;
            case 13: return 2;
            case 15: case 16: case 17: case 18: return 3;
            case 19: case 20: return 2;
            case 21: return 3;
            case 22: return 4;
            case 23: case 24: return 2;
            case 25: case 26: case 27: return 3;
            default: return 999;
        }
    }

    /** Draws the animated frame around the board into the back buffer. */
    static void drawBoard(boolean clearSelected) {
        // The board's top-left pixel is the offset that Actor reports. Every frame piece below is
        // placed relative to it.
        int baseX = Actor.offsetX(0, true);
        int baseY = Actor.offsetY(0, true);

        // A non-zero screenClear paints the whole 240x320 screen on the front Graphics, not on the
        // back buffer.
        if (Game.screenClear != 0) {
            Game.graphics.setColor(0x84C6F4);
            Game.graphics.fillRect(0, 0, 240, 320);
        }

        // The scene is rendered first so that the border pieces drawn afterwards sit on top of it.
        BoardUtils.renderScene(Game.largeTiles);
        Game.setClip(Game.bufferGraphics, 0, 0, 240, 320);

        // ---- Pick a border-sprite variant based on state ----
        int borderId = -1;
        // Only styles 0, 2 and 3 pick a border sprite. Any other levelWorld leaves borderId at
        // -1, which indexes Game.sprites out of range, so callers must keep levelWorld to those
        // three values.
        switch (Game.levelWorld) {
            case 0: borderId = 17; break;
            case 2: borderId = 18; break;
            case 3: borderId = 19; break;
        }
        ImageSprite border = Game.sprites[borderId];
        // tileH takes the frame height and tileW the frame width (both the 32-pixel cell with large
        // tiles). Horizontal steps below use tileW and vertical steps use tileH.
        int tileH = Game.largeTiles ? 32 : border.getFrameHeight(-1);
        int tileW = Game.largeTiles ? 32 : border.getFrameWidth(-1);

        // innerW spans the gridWidth - 2 top and bottom slots, and innerH spans the gridHeight - 3
        // side slots. For example, gridWidth 8 and 32-pixel frames give innerW 192, so the right
        // column sits at baseX + 224. gridHeight 10 gives innerH 224, so the bottom row sits at
        // baseY + 256.
        int innerW = ((Game.gridWidth - 2) * tileW);
        int innerH = (((Game.gridHeight - 2) - 1) * tileH);

        // ---- Top-left corner ----
        Game.bufferGraphics.setColor(0x7BD9FC);
        Game.clearRect(Game.bufferGraphics, baseX, baseY, tileW, tileH);

        // ---- Top row ----
        ImageSprite sprite = Game.sprites[borderId];
        // Frame 8 is the top-left corner piece and is drawn over the cleared corner cell.
        sprite.drawFrame(Game.bufferGraphics, 8, baseX, baseY, 0, 0, 0);
        for (int i = 0; i < Game.gridWidth - 2; i++) {
            // Top-row pieces alternate between frames 5 and 6 (piece - 1), starting one frame width
            // right of the top-left corner.
            int piece = 6 + (i % 2);
            sprite = Game.sprites[borderId];
            // Slot i is drawn at baseX + (i + 1) * tileW. For example, with 32-pixel frames slot 0
            // is at baseX + 32 and slot 1 is at baseX + 64.
            sprite.drawFrame(Game.bufferGraphics, piece - 1, baseX + i * tileW + tileW, baseY, 0, 0, 0);
        }

        // ---- Left column ----
        for (int j = 0; j < (Game.gridHeight - 2) - 1; j++) {
            // Left-column pieces alternate between frames 0 and 1 (piece - 1).
            int piece = 1 + (j % 2);
            sprite = Game.sprites[borderId];
            // Slot j is drawn at baseY + (j + 1) * tileH, so the column starts directly under the
            // top-left corner.
            sprite.drawFrame(Game.bufferGraphics, piece - 1, baseX, baseY + j * tileH + tileH, 0, 0, 0);
        }

        // ---- Bottom-left corner ----
        Game.clearRect(Game.bufferGraphics, baseX, baseY + innerH + tileH, tileW, tileH);
        sprite = Game.sprites[borderId];
        // Frame 7 is drawn in the bottom-left cell, one frame below the last left-column piece.
        sprite.drawFrame(Game.bufferGraphics, 7, baseX, baseY + innerH + tileH, 0, 0, 0);

        // ---- Top-right corner ----
        Game.clearRect(Game.bufferGraphics, baseX + innerW + tileW, baseY, tileW, tileH);
        ImageSprite topRight = Game.sprites[borderId];
        // Frame 9 sits one frame right of the last top-row slot.
        topRight.drawFrame(Game.bufferGraphics, 9, baseX + innerW + tileW, baseY + 0, 0, 0, 0);

        // ---- Bottom row, alternating with the world height ----
        boolean evenHeight = (Game.worldHeight / 32 % 2) == 0;
        for (int k = 0; k < Game.gridWidth - 2; k++) {
            // Slots alternate between two frames per piece. evenHeight only decides which of the
            // two comes first.
            int piece = evenHeight ? 3 - (k % 2) : 2 + (k % 2);
            Game.clearRect(Game.bufferGraphics, baseX + k * tileW + tileW, baseY + innerH + tileH, tileW, tileH);
            sprite = Game.sprites[borderId];
            sprite.drawFrame(Game.bufferGraphics, piece - 1, baseX + k * tileW + tileW, baseY + innerH + tileH, 0, 0, 0);
        }

        // ---- Right column, alternating with the world width ----
        boolean evenWidth = (Game.worldWidth / 32 % 2) == 0;
        for (int m = 0; m < (Game.gridHeight - 2) - 1; m++) {
            // As with the bottom row, worldWidth / 32 is gridWidth. An even width gives frames 4,
            // 3, 4 and so on, and an odd width gives 3, 4, 3 and so on.
            int piece = evenWidth ? 5 - (m % 2) : 4 + (m % 2);
            sprite = Game.sprites[borderId];
            sprite.drawFrame(Game.bufferGraphics, piece - 1, baseX + innerW + tileW, baseY + m * tileH + tileH, 0, 0, 0);
        }

        // ---- Bottom-right corner ----
        Game.clearRect(Game.bufferGraphics, baseX + innerW + tileW, baseY + innerH + tileH, tileW, tileH);
        ImageSprite bottomRight = Game.sprites[borderId];
        // Frame 10 closes the frame at the bottom-right cell.
        bottomRight.drawFrame(Game.bufferGraphics, 10, baseX + innerW + tileW, baseY + innerH + tileH, 0, 0, 0);

        // The clip is restored to the full 240x320 buffer so later drawing is not cut to the
        // frame.
        Game.setClip(Game.bufferGraphics, 0, 0, 240, 320);
    }

    /** Centres the view on a tile and sets the scaled move step. */
    static void centerViewAtSpeed(int tileX, int tileY, int speed, boolean reverse) {
        // The view is centred first. The move step is then each base step scaled by speed through
        // Game.scaleX and Game.scaleY.
        GameScreen.centerViewOn(tileX, tileY, true);
        PuzzleUtils.setMoveDelta(Game.scaleX(Game.baseStepX, speed), Game.scaleY(Game.baseStepY, speed));
    }

    /** True while the current sound is flagged as playing and its player is started. */
    public static boolean isMusicPlaying() {
        try {
            // All three conditions must hold. A null current player short-circuits to false before
            // getState is called.
            return Game.soundPlaying
                && SoundBank.current != null
                && SoundBank.current.getState() == 400;
        } catch (Exception ex) {
            // Any exception while querying the player is reported as not playing.
            return false;
        }
    }

    static boolean navigateTo(int state) {
        // Passes state on with false as the second argument and returns Game.setState's result
        // unchanged.
        return Game.setState(state, false);
    }

    /** Sets the counter and, if asked, also stores it as the saved value. */
    static void setRemaining(int count, boolean alsoSave) {
        // No clamping happens here. addToCounter is the caller that keeps the value at 0 or above.
        Game.remaining = count;
        if (alsoSave) {
            Game.savedCounter = Game.remaining;
        }
    }

    /** Per-frame update of the scripted sequences in states 0, 4 and 5. */
    static void updateSequence(int delta) {
        // Only states 0, 4 and 5 have sequence work. Any other state just falls through to
        // refreshTiles at the end.
        switch (Game.state) {
            case 0: {
                // State 0 records 20 as the next loading target and moves on to state 4 in the
                // same frame.
                LoadingSteps.setNextState(20);
                Game.setState(4, false);
                break;
            }
            case 4: {
                // Exactly two steps are unscripted: sequence 0 step 2 and sequence 1 step 1. Every
                // other pair sets up its slot and moves to state 5, where the scripted code runs.
                boolean scripted = !(Game.sequenceId == 0 && Game.sequenceStep == 2
                        || Game.sequenceId == 1 && Game.sequenceStep == 1);
                if (scripted) {
                    GameMenuUtil.setupSlot(Game.sequenceId, Game.sequenceStep);
                    Game.setState(5, false);
                    break;
                }
                // Only sequence 1 step 1 chooses slots. Sequence 0 step 2 goes straight to the
                // mode change.
                if (Game.sequenceId == 1 && Game.sequenceStep == 1) {
                    // Keep at most two chosen slots and clear their flags.
                    int[] chosen = SaveManager.shuffledIndices(2, 0, 6);
                    if (chosen.length > 2) {
                        int[] trimmed = new int[2];
                        // A longer result is cut down to a two-element array filled by
                        // Game.pickInto.
                        Game.pickInto(chosen, trimmed, 2);
                        chosen = trimmed;
                    }
                    // chosenSlots and selectedUnits now refer to the same array, so a write
                    // through either name is seen through the other.
                    Game.chosenSlots = Game.selectedUnits = chosen;
                    for (int i = 0; i < Game.chosenSlots.length; i++) {
                        // Each chosen index must be a valid slotFlags index. A flag of 0 is what
                        // step 1 of sequence 1 in state 5 later sets back to 1.
                        Game.slotFlags[Game.chosenSlots[i]] = 0;
                    }
                }
                // Both unscripted steps finish by switching to mode 1, sub-mode 0.
                Game.changeMode(1, 0, false);
                break;
            }
            case 5: {
                // When done is set, finishPowerUpSequence runs once after the switch for the
                // current sequence and step.
                boolean done = false;
                int sequence = Game.sequenceId;
                int step     = Game.sequenceStep;
                switch (sequence) {
                    case 0: {
                        switch (step) {
                            // These steps of sequence 0 have no animation and finish on their
                            // first frame.
                            case 0: case 1: case 2:
                                done = true;
                                break;
                            case 3: {
                                // Actors for a step are stored at sequenceId * 4 + sequenceStep.
                                // For example, sequence 0 step 3 uses slot 3, and sequence 1 step 2
                                // uses slot 6.
                                int slot = (sequence << 2) + step;
                                // Game.phase steps through 0 to 4, at most one phase per call.
                                // Phase 0 waits until the slot's first actor reports status 1. It
                                // then replaces that actor with a new one at 120,160 and arms a
                                // 1000 ms timer.
                                if (Game.phase == 0) {
                                    if (Game.sequenceActors[slot][0] != null && Game.sequenceActors[slot][0].getStatus() == 1) {
                                        Game.sequenceActors[slot][0] = Actor.createAt(120, 160, 6, 31, 0, -1, 5);
                                        Game.phaseTimer = 1000;
                                        Game.phase = 1;
                                    }
                                } else if (Game.phase == 1) {
                                    // The timer counts down by the frame delta. For example, with
                                    // 50 ms frames phase 1 lasts 20 calls.
                                    Game.phaseTimer -= delta;
                                    if (Game.phaseTimer <= 0) {
                                        // The old first actor gets mode 1 before the slot's array
                                        // is replaced. The new two-element array is also stored as
                                        // Game.pickups, and its two path actors are created from
                                        // 120,160.
                                        Game.sequenceActors[slot][0].setMode(1);
                                        Game.sequenceActors[slot] = Game.pickups = new Actor[2];
                                        for (int i = 0; i < Game.sequenceActors[slot].length; i++) {
                                            Game.sequenceActors[slot][i] = Actor.createPath(120, 160, 219, 13, 6, 31, 0, 5);
                                        }
                                        Game.phase = 2;
                                    }
                                } else if (Game.phase == 2) {
                                    // A null entry counts as finished. Only a non-null actor whose
                                    // status is not 1 keeps phase 2 waiting.
                                    boolean allDone = true;
                                    for (int i = 0; i < Game.sequenceActors[slot].length; i++) {
                                        if (Game.sequenceActors[slot][i] != null && Game.sequenceActors[slot][i].getStatus() != 1) {
                                            allDone = false;
                                            break;
                                        }
                                    }
                                    if (allDone) {
                                        // Sound 20 plays once, the slot is emptied and a 500 ms
                                        // end transition starts. Phase 3 waits for the fade to
                                        // reach its target.
                                        playSoundOnce(20);
                                        Game.sequenceActors[slot] = null;
                                        Game.endTransition(2, false, 500, true);
                                        Game.phase = 3;
                                    }
                                } else if (Game.phase == 3) {
                                    // Once the fade settles, a 1500 ms hold starts. The sequence
                                    // reports done only when that hold has run out in phase 4.
                                    if (Game.fadeValue == Game.fadeTarget) {
                                        Game.phaseTimer = 1500;
                                        Game.phase = 4;
                                    }
                                } else if (Game.phase == 4) {
                                    Game.phaseTimer -= delta;
                                    done = Game.phaseTimer <= 0;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        int slot = (sequence << 2) + step;
                        switch (step) {
                            case 0: { // spawn seven actors at random positions
                                Game.overlayMode = 8;
                                // One actor spawns each time the timer runs out, up to seven in
                                // all. The next delay is 250 ms plus a random 0 to 150.
                                // sequenceActors[slot] must therefore hold at least seven entries.
                                Game.phaseTimer -= delta;
                                if (Game.phaseTimer <= 0 && Game.spawnCount < 7) {
                                    int x = Game.random(100, 140);
                                    int y = Game.random(75, Game.heightOf(Game.playArea) - 25);
                                    Game.sequenceActors[slot][Game.spawnCount++] = Actor.spawn(x, y, 6, 27, 3);
                                    Game.phaseTimer = 250 + Game.random(0, 150);
                                }
                                // The step finishes only after the seventh actor, index 6, reports
                                // status 1. The slot's array is then replaced by a single path
                                // actor, which the next step waits on.
                                if (Game.spawnCount >= 7 && Game.sequenceActors[slot][6] != null && Game.sequenceActors[slot][6].getStatus() == 1) {
                                    Game.sequenceActors[slot] = new Actor[1];
                                    Game.sequenceActors[slot][0] = Actor.spawnPath(219, 13, 6, 28, -1, 5);
                                    done = true;
                                }
                                break;
                            }
                            case 1: {
                                Game.overlayMode = 8;
                                boolean allDone = true;
                                // getStatus is called on every entry without a null check, so
                                // every entry of the slot must be filled here. The same holds for
                                // steps 2 and 3.
                                for (int i = 0; i < Game.sequenceActors[slot].length; i++) {
                                    if (Game.sequenceActors[slot][i].getStatus() != 1) {
                                        allDone = false;
                                        break;
                                    }
                                }
                                if (allDone) {
                                    // The loop runs over slotItems' length but writes slotFlags,
                                    // so slotFlags must be at least as long. Only flags at 0, such
                                    // as those cleared in state 4, are raised to 1.
                                    for (int i = 0; i < Game.slotItems.length; i++) {
                                        if (Game.slotFlags[i] == 0) Game.slotFlags[i] = 1;
                                    }
                                    done = true;
                                }
                                break;
                            }
                            case 2: {
                                Game.overlayMode = 8;
                                boolean allDone = true;
                                for (int i = 0; i < Game.sequenceActors[slot].length; i++) {
                                    if (Game.sequenceActors[slot][i].getStatus() != 1) {
                                        allDone = false;
                                        break;
                                    }
                                }
                                if (allDone) {
                                    done = true;
                                } else {
                                    // Mark cells whose actor has passed the first actor's limit.
                                    boolean marked = false;
                                    // Cell i is paired with actor i, so sequenceCells[slot] must
                                    // not be longer than sequenceActors[slot].
                                    int minDepth = LoadingSteps.firstUnflaggedFrame(Game.sequenceActors[slot][0].anim, 0);
                                    for (int i = 0; i < Game.sequenceCells[slot].length; i++) {
                                        // A cell is marked once, when its actor's depth passes the
                                        // first actor's limit. Assigning 256 replaces the whole
                                        // status value, so any other status bits are dropped.
                                        if ((Game.sequenceCells[slot][i].status & 256) == 0
                                                && Game.sequenceActors[slot][i].anim.depth > minDepth) {
                                            Game.sequenceCells[slot][i].status = 256;
                                            marked = true;
                                        }
                                    }
                                    if (marked) {
                                        // The selector is invalidated and rebuilt only on frames
                                        // where at least one cell was newly marked.
                                        Selector.invalidate(0);
                                        Selector.rebuild(null, 0, 0, 0);
                                    }
                                }
                                break;
                            }
                            case 3: {
                                Game.overlayMode = 8;
                                boolean allDone = true;
                                for (int i = 0; i < Game.sequenceActors[slot].length; i++) {
                                    if (Game.sequenceActors[slot][i].getStatus() != 1) {
                                        allDone = false;
                                        break;
                                    }
                                }
                                if (allDone) {
                                    for (int i = 0; i < Game.sequenceCells[slot].length; i++) {
                                        // Every cell of the slot is set to state 3 together, and
                                        // only after every actor has finished.
                                        Game.sequenceCells[slot][i].setState(3);
                                    }
                                    done = true;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    default:
                        // Any sequence other than 0 or 1 finishes on its first frame.
                        done = true;
                        break;
                }
                if (done) {
                    GameMenuUtil.finishPowerUpSequence(Game.sequenceId, Game.sequenceStep);
                }
                break;
            }
        }
        // Cell markers are refreshed on every call, whatever the state.
        refreshTiles();
    }

    static boolean isEmptyFloorAt(int x, int y) {
        // The walkable area stops one cell short of each border. gridRows leaves out two rows at the
        // bottom (see initLevel).
        if (x < Game.minCol || x >= Game.gridColumns || y < Game.minRow || y >= Game.gridRows) return false;
        // A null cell counts as not empty floor. For example, with gridWidth 10 and gridHeight 10,
        // only columns 1 to 8 and rows 1 to 7 can return true.
        if (Game.grid[x][y] == null) return false;
        return Game.grid[x][y].isEmptyFloor();
    }

    /** Adds delta to the counter, clamped at 0. */
    static void addToCounter(int delta, boolean something) {
        // The sum is clamped to 0 and the saved value is left alone. For example, remaining 3 with
        // delta -5 gives 0, and remaining 3 with delta 4 gives 7.
        setRemaining(Game.remaining + delta > 0 ? Game.remaining + delta : 0, false);
    }

    /** Stores the target and calls clearEffect for every line that reaches it. */
    static void clearLinesThrough(int targetX, int targetY) {
        // The target is stored on Game before the scan.
        Game.targetCol = targetX;
        Game.targetRow = targetY;
        // Each non-null entry of Game.lines holds its column at index 4, its row at index 5 and
        // its direction at index 6.
        for (int k = 0; k < 40; k++) {
            if (Game.lines[k] == null) continue;
            int x = Game.lines[k][4];
            int y = Game.lines[k][5];
            int dir = Game.lines[k][6];
            boolean reached = false;
            // Together these tests pass a direction-10 line only when it lies on the target row,
            // and a direction-11 line only when it lies on the target column. Lines with any other
            // direction pass the tests but match neither branch, so they are never reached.
            if (x == targetX || y == targetY) {
                if (x == targetX || dir != 11) {
                    if (y == targetY || dir != 10) {
                        if (dir == 10) {
                            boolean blocked = false;
                            // Scans left from the line's own cell and stops at a null cell. The
                            // first empty-floor cell still gets its target check before the loop
                            // stops. For example, a line at x 5 with target x 3 is reached when
                            // cells 5, 4 and 3 exist and neither 5 nor 4 is empty floor.
                            for (int i = x; i >= 0 && Game.grid[i][y] != null && !blocked; i--) {
                                blocked = Game.grid[i][y].isEmptyFloor();
                                if (i == targetX) { reached = true; break; }
                            }
                            if (!reached) {
                                boolean blocked2 = false;
                                // The rightward scan starts one cell past the line and is bounded
                                // by the 40-column grid.
                                for (int i = x + 1; i < 40 && Game.grid[i][y] != null && !blocked2; i++) {
                                    blocked2 = Game.grid[i][y].isEmptyFloor();
                                    if (i == targetX) { reached = true; break; }
                                }
                            }
                        } else if (dir == 11) {
                            boolean blocked = false;
                            // The vertical scan works like the horizontal one: upward first from
                            // the line's own cell, stopping at a null cell or after the first
                            // empty-floor cell.
                            for (int j = y; j >= 0 && Game.grid[x][j] != null && !blocked; j--) {
                                blocked = Game.grid[x][j].isEmptyFloor();
                                if (j == targetY) { reached = true; break; }
                            }
                            if (!reached) {
                                int j = y + 1;
                                // When the target is the cell directly below the line's start, it
                                // counts as reached without that cell being examined.
                                if (j != targetY) {
                                    boolean blocked2 = false;
                                    while (j < 40 && Game.grid[x][j] != null && !blocked2) {
                                        blocked2 = Game.grid[x][j].isEmptyFloor();
                                        if (j == targetY) { reached = true; break; }
                                        j++;
                                    }
                                } else {
                                    reached = true;
                                }
                            }
                        }
                    }
                }
            }
            if (reached) {
                // clearEffect gets the index of the line, not its coordinates.
                GameLogic.clearEffect(k);
            }
        }
    }

    /** Per-frame update for states 0 and 1. */
    static void tick(int dt) {
        // State 0 closes and drops the current sound player, moves to state 1 and returns, so this
        // frame runs none of the updates below.
        if (Game.state == 0) {
            if (SoundBank.players[Game.playerIndex] != null) {
                try {
                    SoundBank.players[Game.playerIndex].close();
                    SoundBank.players[Game.playerIndex] = null;
                } catch (Exception ignored) {}
            }
            Game.setState(1, false);
            return;
        }

        if (Game.state != 1) return;

        Game.elapsed += dt;
        if (Game.timerActive) {
            int prev = Game.timer;
            // The timer is capped at 30000 ms, and timerFull is set only on the frame that crosses
            // the cap. For example, 29980 plus a 50 ms frame gives 30000 and sets the flag. Later
            // frames leave it alone.
            Game.timer += dt;
            if (Game.timer >= 30000) Game.timer = 30000;
            if (prev < 30000 && Game.timer >= 30000) {
                Game.timerFull = true;
            }
        }
        GameMenuUtil.updateSlots(dt, true);

        // Mode 2 skips both the bonus countdown and the bonus actor cleanup.
        if (Game.gameMode != 2) {
            if (Game.bonusTime > 0) {
                Game.bonusTime -= dt;
                // The icon animation starts once 5000 ms or less remain and is not restarted while
                // it runs. The bonus is paid once, on the frame the time reaches 0 or below. For
                // example, 30 ms left and a 50 ms frame gives -20 and pays. The > 0 guard then
                // stops further countdown.
                if (Game.bonusTime <= 5000 && Game.bonusIcon.animation == -1) {
                    Game.bonusIcon.setAnimation(0, -1);
                }
                if (Game.bonusTime <= 0) {
                    GameMenuUtil.payMeterBonus();
                    Game.bonusIcon.setAnimation(-1, -1);
                }
            }
            // The bonus actor is dropped and bonusState returns to 0 once that actor reports
            // status 1.
            if (Game.bonusState == 1 && Game.bonusActor != null && Game.bonusActor.getStatus() == 1) {
                Game.bonusActor = null;
                Game.bonusState = 0;
            }
        }

        // The view scroll is updated before the tiles are refreshed.
        PuzzleUtils.updateViewScroll();
        refreshTiles();
    }

    /** Centre of {@code tile} in 24.8 fixed point, optionally plus the vertical offset. */
    static int toFixedY(int tile, boolean withOffset) {
        // A tile spans 32 pixels, so its centre is tile * 32 + 16. For example, tile 3 gives 112,
        // which is 28672 in 24.8 form. The optional offset is shifted by 8 as well and added.
        int worldY = (tile << 5) + 16;
        int screenY = withOffset ? Actor.offsetY(0, true) : 0;
        return (worldY << 8) + (screenY << 8);
    }

    /** Second entries of all pairs in {@code Game.links} whose first entry is {@code cell}. */
    static Cell[] findLinkedItems(Cell cell) {
        // Two passes are made: the first counts matches to size the array and the second fills it.
        // Cells are compared by reference. When nothing matches, the result is an empty array, not
        // null.
        int count = 0;
        for (int i = 0; i < Game.links.length; i++) {
            if (Game.links[i][0] == cell) count++;
        }
        Cell[] out = new Cell[count];
        int k = 0;
        for (int i = 0; i < Game.links.length; i++) {
            if (Game.links[i][0] == cell) {
                out[k++] = Game.links[i][1];
            }
        }
        return out;
    }

    /** Centre of {@code tile} in 24.8 fixed point, optionally plus the horizontal offset. */
    static int toFixedX(int tile, boolean withOffset) {
        int worldX = (tile << 5) + 16;
        int screenX = withOffset ? Actor.offsetX(0, true) : 0;
        return (worldX << 8) + (screenX << 8);
    }

    /** Plays a sound without looping and clears the playing flag. */
    public static void playSoundOnce(int sound) {
        // Negative ids are ignored.
        if (sound > -1) {
            Game.playSound(sound, false);
            // Clearing soundPlaying makes isMusicPlaying report false. Unlike startSound, soundId
            // is not updated.
            Game.soundPlaying = false;
        }
    }

    static boolean changeMode(int mode, int sub) {
        return Game.changeMode(mode, sub, false);
    }

    /** Maps a tile type to its tier; 0 for other values. */
    static int getBonusTier(int type) {
        // The tiers follow the four cell types built from map tiles 8 to 11. For example, 64 gives
        // 3 and 512 gives 0.
        switch (type) {
            case 32: return 2;
            case 64: return 3;
            case 128: return 4;
            case 256: return 5;
        }
        return 0;
    }

    /** Plays a sound and records it as the current one. */
    public static void startSound(int sound, boolean loop) {
        if (sound > -1) {
            // The flags are set before playback starts and soundId is recorded after it. A
            // negative id changes nothing.
            Game.soundPlaying = true;
            Game.soundLoop = loop;
            Game.playSound(sound, loop);
            Game.soundId = sound;
            Game.soundPaused = false;
        }
    }

    static void beginTransition(int level, boolean immediate) {
        // Only level is forwarded. The other arguments are always true, 500 and false.
        Game.beginTransition(level, true, 500, false);
    }

    /** Adds the run of cells from..to on the fixed row (axis 10) or column to the given slot. */
    static void markCellRun(int slot, int from, int to, int fixed, int axis) {
        // Any axis other than 10 is treated as 11.
        Cell[] cells = PuzzleUtils.getCellRun(from, to, fixed, axis == 10 ? 10 : 11);
        Game.markRun(cells, slot);
    }

    /** Updates the goal cell and the marker animation of every grid cell. */
    static void refreshTiles() {
        // The goal cell is dereferenced without a null check, so initLevel must have found one.
        // Goal updates are skipped while frozen or in mode 2.
        if (!Game.frozen && Game.gameMode != 2) {
            // The goal opens (state 2) from -1 while goalOpen is set. It returns to -1 only when
            // it is not busy and is either unlinked or GameLogic.anyFlagSet reports true.
            if (Game.goalCell.state == -1 && Game.goalOpen) {
                Game.goalCell.setState(2);
            } else if (Game.goalCell.state != -1 && !Game.goalOpen
                    && !Game.goalCell.isBusy()
                    && (Game.goalCell.link == null || GameLogic.anyFlagSet())) {
                Game.goalCell.setState(-1);
            }
        }

        // Every cell inside gridWidth by gridHeight is visited. Null cells are skipped.
        for (int i = 0; i < Game.gridWidth; i++) {
            for (int j = 0; j < Game.gridHeight; j++) {
                if (Game.grid[i][j] == null) continue;
                Cell cell = Game.grid[i][j];
                int time = Game.frameTime;

                // Only states 0, 1, 3 and 5 keep a marker, built on sprite 6. Cells in other
                // states lose theirs and are skipped at the next check.
                boolean needsMarker = cell.state == 0
                    || cell.state == 1
                    || cell.state == 3
                    || cell.state == 5;
                if (!needsMarker) {
                    if (cell.marker != null) cell.marker = null;
                } else {
                    if (cell.marker == null) {
                        cell.marker = new Selector(Game.sprites[6], 0, 0);
                    }
                }

                if (cell.marker == null) continue;

                int state = cell.state;
                Selector sel = cell.marker;
                boolean largeTiles = Game.largeTiles;
                int flags = cell.flags;
                boolean linked = cell.link != null;
                int spriteId = Cell.spriteFor(state);
                int anim = Cell.animFor(state, largeTiles);

                // Flag 4 overrides the state's look. A linked cell in a non-zero state shows
                // nothing (-1), and any other cell shows the state-5 sprite and animation.
                if (Cell.hasFlag(flags, 4)) {
                    if (linked && state != 0) {
                        spriteId = -1;
                        anim = -1;
                    } else {
                        spriteId = Cell.spriteFor(5);
                        anim = Cell.animFor(5, largeTiles);
                    }
                }

                ImageSprite curSprite = sel != null ? sel.sprite : null;

                // The animation is turned off only if it is currently running, so an idle marker
                // is not reset every frame.
                if ((spriteId <= -1 || anim <= -1) && sel != null && sel.animation > -1) {
                    sel.setAnimation(-1, -1);
                } else if (spriteId > -1 && anim > -1) {
                    if (sel == null) {
                        sel = new Selector(Game.sprites[spriteId], 0, 0);
                        sel.setAnimation(anim, -1);
                    } else if (sel != null && Game.sprites[spriteId] != curSprite) {
                        sel.setSprite(Game.sprites[spriteId]);
                        sel.setAnimation(anim, -1);
                    }
                    if (sel.animation != anim) {
                        sel.setAnimation(anim, -1);
                    }
                }

                // Only markers with a running animation are advanced, using the shared frame time.
                if (cell.marker != null && cell.marker.animation > -1) {
                    cell.marker.update(time);
                }
            }
        }
    }

    static void endTransition(int level, boolean immediate) {
        // Only level is forwarded. The other arguments are always true, 500 and false.
        Game.endTransition(level, true, 500, false);
    }

    /** Resets the unit slots and switches to mode 1. */
    static void resetGame(boolean forceReset) {
        // Unit slots are reset before the switch to mode 1. resumeFlag is set afterwards.
        GameScreen.resetUnitSlots(true);
        Game.changeMode(1, 0, false);
        Game.resumeFlag = 1;
    }

    /** Number of set entries in {@code Game.selected}. */
    static int countSelected() {
        int count = 0;
        for (int i = 0; i < Game.selected.length; i++) {
            if (Game.selected[i]) count++;
        }
        return count;
    }

    static boolean hasPlacedUnits() {
        // True once at least one unit has been placed in the order.
        return Game.orderCount > 0;
    }

    /** Empties the seven item slots. */
    static void clearUnitOrder() {
        // unitOrder and queue share one new seven-byte array, in which -1 marks an empty slot.
        Game.unitOrder = Game.queue = new byte[7];
        for (int i = 0; i < Game.unitOrder.length; i++) {
            Game.unitOrder[i] = -1;
        }
        Game.orderCount = 0;
    }

    /** Loads the level map and builds the cell grid from it. */
    static void initLevel(int levelId, int subIndex, boolean wasInMenu) {
        // Everything derived from the previous level is reset first. gridWidth and gridHeight
        // start at -1 so the maximum search below can raise them.
        Game.goalCell = null;
        Game.startCell = null;
        Game.gridWidth = -1;
        Game.gridHeight = -1;
        Game.marginX = 0;
        Game.marginY = 0;
        Game.selectedIndex = -1;
        Game.targetCount = 0;
        Game.startCount = 0;
        // Room for three start positions. A map with more type-14 tiles, or more type-3 tiles in
        // mode 0 with a non-zero levelId, overflows this array.
        Game.startPositions = Game.specialTiles = new byte[3][2];
        for (int i = 0; i < Game.startPositions.length; i++) {
            for (int j = 0; j < Game.startPositions[i].length; j++) {
                Game.startPositions[i][j] = -1;
            }
        }

        // Load the map layer.
        ImageSprite img = Game.sprites[Game.levelSprites[subIndex]];
        Selector.clearLayer(0);
        Selector.setViewport(Game.screenWidth, Game.screenHeight, 32, 32);
        Selector.loadLayer(0, Game.mapData, Game.mapIndex, Game.mapSize, img, 0, 16, 2, 2, true);
        // Entries 2 and 3 of layer 0 are read as the map's column and row counts.
        int cols = Selector.layers[0][2];
        int rows = Selector.layers[0][3];

        // Margins, in 16-pixel tiles, that centre the map on screen.
        if (Game.largeTiles) {
            Game.marginX = 0;
            Game.marginY = 0;
            Selector.setMargins(0, 0, 0, 0, 0, 0);
        } else {
            // For example, with a 240-pixel screen width and 12 columns, 240 - 192 leaves 3 free
            // 16-pixel tiles, so left is 1. Because the column count is even, marginX becomes 2.
            // With a 320-pixel height and 16 rows, 64 free pixels give 4 tiles and top 2.
            int freeCols = (Game.screenWidth - (cols << 4)) / 16;
            int divisor = 2;
            int left = freeCols / divisor;
            int freeRows = (Game.screenHeight - (rows << 4)) / 16;
            int top = freeRows / divisor;
            Game.marginX = left;
            Game.marginY = top;
            // Each margin is kept at 1 or more even when the map fills or overflows the screen.
            if (Game.marginX <= 0) Game.marginX = 1;
            if (Game.marginY <= 0) Game.marginY = 1;
            if (cols % 2 == 0) Game.marginX++;
            Selector.setMargins(0, Game.marginX, Game.marginX, Game.marginY, Game.marginY, 0);
        }

        // The counts are read again after the margins are applied. These later values size the
        // grid.
        cols = Selector.layers[0][2];
        rows = Selector.layers[0][3];

        // Build the grid from the map.
        Game.grid = Game.cells = Game.tiles = Game.board = new Cell[40][40];
        // The loop leaves the largest index below both 40 and the map size, and the increments
        // below turn it into a count. For example, 14 columns give 13 and then gridWidth 14. A map
        // wider than 40 is cut to 40. An empty map leaves -1, which becomes 0.
        for (int i = 0; i < Game.grid.length && i < cols; i++) {
            for (int j = 0; j < Game.grid[i].length && j < rows; j++) {
                if (Game.gridWidth < i) Game.gridWidth = i;
                if (Game.gridHeight < j) Game.gridHeight = j;
            }
        }
        Game.gridWidth++;
        Game.gridHeight++;
        Game.minCol = 1;
        Game.minRow = 1;
        // For example, gridWidth 14 and gridHeight 18 give gridColumns 13 and gridRows 16.
        Game.gridColumns = Game.gridWidth - 1;
        // gridRows is two below the height, while gridColumns is only one below the width.
        Game.gridRows = Game.gridHeight - 1 - 1;

        for (int i = 0; i < Game.grid.length && i < cols; i++) {
            for (int j = 0; j < Game.grid[i].length && j < rows; j++) {
                int mapTile = Selector.getTile(0, i, j);
                int cellType;
                // Map tiles become single-bit type values. Tile 0 and any unlisted tile give type
                // 0, and no Cell is created for them, so that grid entry stays null.
                switch (mapTile) {
                    case 0: cellType = 0; break;
                    case 1: cellType = 2; break;
                    case 2: cellType = 8; break;
                    case 3: cellType = 16; break;
                    case 4: cellType = 8192; break;
                    case 5: cellType = 4096; break;
                    case 6: cellType = 65536; break;
                    case 7: cellType = 2048; break;
                    case 8: cellType = 32; break;
                    case 9: cellType = 64; break;
                    case 10: cellType = 128; break;
                    case 11: cellType = 256; break;
                    case 12: cellType = 1024; break;
                    case 13: cellType = 512; break;
                    case 14: cellType = 16384; break;
                    case 15: cellType = 131072; break;
                    default: cellType = 0; break;
                }

                if (cellType != 0) {
                    Game.grid[i][j] = new Cell(cellType, i, j);
                    Cell cell = Game.grid[i][j];

                    // Locate the special tiles.
                    int kind = cell.kind;
                    // If the map holds more than one goal or start cell, the last one scanned
                    // wins.
                    switch (kind) {
                        case 8: Game.goalCell = cell; break;
                        case 16: Game.startCell = cell; break;
                        case 65536: PuzzleUtils.propagateConnections(i, j); break;
                    }

                    // Record start positions.
                    if (kind == 16384) {
                        // Grid indices are below 40, so they fit in a byte.
                        Game.startPositions[Game.startCount][0] = (byte) i;
                        Game.startPositions[Game.startCount][1] = (byte) j;
                        Game.startCount++;
                    } else if (kind == 16 && Game.gameMode == 0 && levelId != 0) {
                        Game.startPositions[Game.startCount][0] = (byte) i;
                        Game.startPositions[Game.startCount][1] = (byte) j;
                        Game.startCount++;
                    }

                    // Type 131072 is stored as kind 2.
                    if (kind == 131072) {
                        cell.kind = 2;
                    }

                    // The target test uses getType, not the kind that may have just been changed.
                    if (Cell.isTarget(cell.getType())) {
                        Game.targetCount++;
                    }
                }
            }
        }

        // World size in pixels; prepare frames 26-31 of sprite 8.
        Game.worldWidth = Game.gridWidth << 5;
        Game.worldHeight = Game.gridHeight << 5;

        // The map layer is cleared once the grid is built. From here on the level is described by
        // Game.grid alone.
        Selector.clearLayer(0);
        Game.sprites[8].cacheFrame(0, 26, -1);
        Game.sprites[8].cacheFrame(0, 27, -1);
        Game.sprites[8].cacheFrame(0, 28, -1);
        Game.sprites[8].cacheFrame(0, 29, -1);
        Game.sprites[8].cacheFrame(0, 30, -1);
        Game.sprites[8].cacheFrame(0, 31, -1);
    }

    /** Sound group of a revealed cell type: 1 for plain floor, 0 for the special squares. */
    static int soundGroup(int type) {
        // For example, type 16 gives 1 and type 32 gives 0.
        return type == 2 || type == 16 || type == 8 ? 1 : 0;
    }
}
