/*
 * Runs the whole game from one Canvas and one thread. run measures each frame's time, calls update
 * and then repaints, and sleeps to keep frames about 50 ms apart. update first applies a push or
 * pop queued in the previous frame, then runs the state on top of the stack (screen). paint sends
 * the same id to paintState, which paints overlay states over the states beneath them. Nearly all
 * game data lives here as shared statics, and play passes through gameplay sub-states in
 * gameState: 1 input, 4 resolving a word, 5 sequences and level end, 6 tutorial scripts, 8 a hint
 * request.
 */
import javax.microedition.lcdui.*;

/**
 * The central class: the screen, the frame loop and the state machine, packs, text, sprites,
 * records, sound, maths and the game's state. The files reach its static members as Game.x,
 * GameState.x and Engine.x.
 */
public class Game extends Canvas implements Runnable {
    /**
     * The loop runs while this is true; it becomes false only when pendingExit reaches -1.
     */
    static boolean running = true;
    /**
     * While paused, a frame skips update and painting and elapsedTime stops growing, but the loop
     * still sleeps and still checks for exit.
     */
    static boolean paused;

    // ===== frame loop =====
    static int heldKey;
    static int pressedKey;
    static long heldSince;

    Game() {
        setFullScreenMode(true);
    }

    public void run() {
        // The intro run loads its steps in state 4 and then enters state 3.
        LoadingSteps.startRun(introSteps, 3, true);
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Frame time is measured from one loop start to the next, so it includes the previous
            // sleep; the first frame is close to 0 ms.
            frameTime = (int) (now - last);
            last = now;
            if (!paused) {
                elapsedTime += frameTime;
                update();
                repaint();
                serviceRepaints();
            }
            if (pendingExit == -1) {
                running = false;
                GloftWORD.instance.exit();
            }
            try {
                // Aims at one frame every 50 ms but always sleeps at least 5 ms. Work of 30 ms
                // sleeps 20 ms; work of 60 ms sleeps 5 ms.
                Thread.sleep(Math.max(5, 50 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    // Applies a queued push or pop, then runs the current state for one frame.
    static void update() {
        // Applying the queued change first means a request made during the last frame takes effect
        // before this frame's state runs. Clearing chosenItem afterwards keeps a menu choice alive
        // for one frame only, the frame where processInput sets it.
        applyQueued();
        chosenItem = -1;
        switch (screen) {
            case 4:
                LoadingSteps.stepRun();
                LoadingSteps.tryFinishStep();
                break;
            case 10:
                LoadingSteps.updateDialog();
                break;
            case 15:
                updatePlay();
                break;
            case 16:
                updateResults();
                break;
            case 17:
                BoardUtils.processInput();
                Actor.updateAll(frameTime);
                updatePicker();
                break;
            case 5:
                BoardUtils.processInput();
                if (command >= 0) {
                    // On state 5, any command at all leads on to the main menu.
                    LoadingSteps.showScreen(7);
                }
                break;
            case 7:
            case 12:
            case 23:
                BoardUtils.processInput();
                if (command == 1) {
                    // Command 1 runs each list's back item: 68 on the main menu, 70 on the pause
                    // menu and 63 on the options. The 0xFFFFFFF mask strips the top four bits of
                    // an item word and keeps the text id.
                    menuAction(screen == 7 ? 68 : screen == 12 ? 70 : 63);
                } else if (chosenItem >= 0) {
                    menuAction(items[chosenItem] & 0xFFFFFFF);
                }
                break;
            case 24:
            case 27:
                BoardUtils.processInput();
                // Scrolls 16 px per command and clamps the offset between 0 and the text height
                // minus the 240 px window. Text shorter than the window therefore stays at offset
                // 0.
                textOffset = Math.max(0, Math.min(textHeight - 240, textOffset + (command == 4 ? 16 : command == 3 ? -16 : 0)));
                // Confirming on page 57 loads the challenge menu (state 21) through a loading run.
                if (command == 2 && pageText == 57) {
                    changeState(1, 21, challengeMenuSteps);
                } else if (command == 1 || command == 2) {
                    LoadingSteps.showScreen(7);
                }
                break;
            case 19:
                BoardUtils.processInput();
                // Zeroing every script timer ends any timed wait at once, so the scripts move
                // straight to their next block.
                if (skipRequested) {
                    skipRequested = false;
                    for (int i = 0; i < scriptTimers.length; i++) {
                        scriptTimers[i] = 0;
                    }
                }
                // State 19 pops itself when no script is running or the gameplay state has left 6.
                // While scripts run, a visible text box pushes state 20 to wait for the player.
                if (!runScripts() || gameState != 6) {
                    if (screen == 19) {
                        LoadingSteps.requestPop();
                    }
                } else if (textBoxVisible) {
                    tutorialProgress = 6;
                    LoadingSteps.setNextState(20);
                }
                // A rack the script dealt (op 157) replaces the letters left in the rack.
                if (codeChars != null) {
                    codeChars = null;
                    // Each of the seven slots gets a fresh letter. An unplaced letter is disposed
                    // first. A letter already on a cell is not disposed and stays in the actor
                    // list, while the slot takes the new letter.
                    for (int i = 0; i < 7; i++) {
                        if (units[i] != null && units[i].cell == null) {
                            units[i].dispose();
                        }
                        (units[i] = Actor.createLetter(slotX[i], slotY[i], 32, 32, rackLetters[i])).setState(0);
                    }
                }
                break;
            case 20:
                BoardUtils.processInput();
                // Gameplay state 5 here is a running power-up sequence.
                if (gameState == 5) {
                    runSequence();
                }
                // Advancing hides the text box and sets skipRequested, so state 19 clears the
                // script timers on its next frame, then pops this state.
                if (tutorialAdvance) {
                    tutorialAdvance = false;
                    textBoxVisible = false;
                    skipRequested = true;
                    LoadingSteps.requestPop();
                }
                break;
            case 30:
                BoardUtils.processInput();
                if (command == 2) {
                    changeState(1, 7, menuSteps);
                }
                break;
            case 21:
                BoardUtils.processInput();
                updateChallengeMenu();
                break;
            case 31:
                BoardUtils.processInput();
                // A power-up is started only when the list has entries; otherwise command 0 closes
                // the list.
                if (chosenItem >= 0 && itemCount > 0) {
                    startPowerUp(items[chosenItem]);
                } else if (command == 0) {
                    LoadingSteps.requestPop();
                }
                break;
            case 22:
                BoardUtils.processInput();
                // Confirming on a door makes it the selected world and level and starts that
                // level's loading.
                if (command == 2 && selectedDoor >= 0) {
                    selectedWorld = worldIndex = mapWorld;
                    selectedLevel = levelIndex = selectedDoor;
                    LoadingSteps.startLevel(levelIds[worldIndex][levelIndex], worldIndex);
                } else if (command == 0) {
                    changeState(1, 7, menuSteps);
                }
                break;
            default:
                BoardUtils.processInput();
        }
    }

    // Runs the level's scripts for one frame (GameLogic.tickScript); true while one of them runs.
    static boolean runScripts() {
        // Uses |= rather than ||, so every script ticks each frame even after an earlier one
        // reports it is running.
        boolean on = false;
        for (int i = 0; i < scriptCounts.length; i++) {
            on |= GameLogic.tickScript(i);
        }
        return on;
    }

    /**
     * A push takes precedence; a pop asked for in the same frame as a push waits until the next
     * frame.
     */
    static void applyQueued() {
        if (stateChangeRequested) {
            stateChangeRequested = false;
            pushState(nextStateId);
        } else if (popRequested) {
            popRequested = false;
            popState();
        }
    }

    protected void paint(Graphics g) {
        graphics = g;
        paintState(screen);
    }

    static void paintState(int id) {
        switch (id) {
            case 4:
                // The intro run shows no title; other loading runs show text 75.
                paintTitle(loadSteps == introSteps ? -1 : 75);
                graphics.drawRect(20, 290, 200, 8);
                // The bar is 196 px wide at completion, so 5 of 20 steps fill 49 px. A run with no
                // steps shows an empty bar instead of dividing by zero.
                fillRect(graphics, 22, 292, stepCount == 0 ? 0 : 196 * stepIndex / stepCount, 4);
                if (loadSteps == levelSteps) {
                    drawPage(165 + (messageIndex << 1), 150);
                    // Bit 512 of the clock switches every 512 ms, so the prompt blinks once all
                    // steps are done and the level has not yet started.
                    if (stepsFinished && !loadingDone && (System.currentTimeMillis() & 512) != 0) {
                        drawString(getText(76, true), 33, 120, 260, 17);
                    }
                }
                break;
            case 3:
            case 5:
                paintTitle(0);
                if (id == 5 && (System.currentTimeMillis() & 512) != 0) {
                    drawString(getText(94, true), 33, 120, 260, 17);
                }
                break;
            case 12:
                // The pause menu paints the state beneath it and then falls through to the list
                // code, skipping the title fill so the board stays visible.
                paintUnder(12);
            case 7:
            case 23:
                if (id != 12) {
                    paintTitle(-1);
                }
                drawString(getText(id == 7 ? 0 : id == 12 ? 86 : 65, true), 33, menuFrame[2], menuFrame[3], menuFrame[7]);
                for (int j = scrollOffset; j < itemCount && j < scrollOffset + visibleItems; j++) {
                    short[] box = itemBoxes[j], label = itemLabels[j];
                    int item = items[j] & 0xFFFFFFF;
                    // The cursor colour is shown only when this menu is the top state, so a list
                    // painted under a dialog shows no cursor.
                    graphics.setColor(j == cursor && id == screen ? 0xD06010 : 0x3A6AB0);
                    fillRoundRect(graphics, box[2], box[3], box[5], box[6], 12, 12);
                    // Two items show a text chosen by their setting: 90 shows 83 minus the sound
                    // setting, and 28 shows 27 plus settingLevel.
                    drawString(getText(item == 90 ? 83 - Selector.soundSetting : item == 28 ? 27 + settingLevel : item, true), 33, label[2], label[3], label[7]);
                }
                break;
            case 24:
            case 27:
                paintTitle(-1);
                if (id == 24) {
                    drawString(getText(pageText - 14, true), 33, 120, 14, 17);
                }
                // The page is drawn inside a 240 px high window starting at y 40. The clip is then
                // set back to the whole 240 by 320 screen.
                setClip(graphics, 0, 40, 240, 240);
                textHeight = drawPage(pageText, 40 - textOffset);
                setClip(graphics, 0, 0, 240, 320);
                break;
            case 10:
                paintUnder(10);
                LoadingSteps.drawDialog();
                if (hasButtons && dialogChoice == -1) {
                    for (int i = 0; i < 2; i++) {
                        // The two buttons use frames 2 and 4 of layout set 6, and the highlight
                        // follows cursor.
                        short[] button = layouts[6][2 + 2 * i];
                        graphics.setColor(i == cursor ? 0xD06010 : 0x3A6AB0);
                        fillRoundRect(graphics, button[2] - 30, button[3] - 12, 60, 24, 8, 8);
                        drawString(getText(60 + i, true), 33, button[2], button[3], 3);
                    }
                }
                break;
            case 21:
                paintChallengeMenu();
                break;
            case 31:
                paintPowerUps();
                break;
            case 15:
                // Any pending repaint mode is folded into the background flag, so the board
                // repaints in full this frame.
                redrawBackground |= repaintMode;
                repaintMode = 0;
                paintPlay();
                break;
            case 16:
                paintState(15);
                GameLogic.drawOverlay(victory);
                GameLogic.drawStatusScreen(victory);
                break;
            case 17:
                paintState(15);
                graphics.setColor(0x204080);
                fillRect(graphics, 0, 140, 240, 50);
                graphics.setColor(0xFFFF00);
                graphics.drawRect(29 + 37 * pickerIndex, 148, 33, 33);
                for (int i = 0; i < 5; i++) {
                    pickerUnits[i].draw(0, 0, true);
                }
                if (slideProgress > 0) {
                    GameState.selectedUnit.draw(0, 0, true);
                }
                break;
            case 19:
            case 20:
                paintState(15);
                if (textBoxVisible) {
                    // The box is 8 px larger than the text and centred on (120, 160), with a
                    // one-pixel white frame inside its edge.
                    int w = boxPixelWidth + 8, h = boxPixelHeight + 8;
                    graphics.setColor(0x204080);
                    fillRect(graphics, 120 - w / 2, 160 - h / 2, w, h);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawRect(120 - w / 2, 160 - h / 2, w - 1, h - 1);
                    sprites[33].drawText(graphics, textBoxText, textLines, 120, 160, 0, 999, 3, -1);
                }
                break;
            case 30:
                graphics.setColor(0);
                fillRect(graphics, 0, 0, screenWidth, screenHeight);
                // The credits text starts at y 320 and rises 1 px every 20 ms of the state's time,
                // stopping at y 160.
                sprites[33].drawText(graphics, getText(210, true), wrapText(getText(210, true), 33, 0, 220), 120, Math.max(160, 320 - elapsedTime / 20), 0, 999, 3, -1);
                break;
            case 22:
                graphics.setColor(BoardUtils.getPaletteColor(mapWorld));
                fillRect(graphics, 0, 0, screenWidth, screenHeight);
                BoardUtils.drawMap();
                break;
            default:
                graphics.setColor(0);
                fillRect(graphics, 0, 0, screenWidth, screenHeight);
        }
    }

    // Paints the state under the topmost entry id of the stack.
    static void paintUnder(int id) {
        // Searches down from the top for the highest entry with this id and paints the entry
        // directly below it. The id must be on the stack above the bottom entry.
        int i = stateTop;
        while (stateStack[i][0] != id) {
            i--;
        }
        paintState(stateStack[i - 1][0]);
    }

    // Fills the screen, shows text t (if >= 0) as a title, and leaves the colour white.
    static void paintTitle(int t) {
        graphics.setColor(0x183060);
        fillRect(graphics, 0, 0, screenWidth, screenHeight);
        if (t >= 0) {
            drawString(getText(t, true), 33, 120, 100, 17);
        }
        graphics.setColor(0xFFFFFF);
    }

    // Draws text t wrapped to 220 px, centred, from y; returns its height.
    static int drawPage(int t, int y) {
        // lines[0] is the number of wrapped lines, so the height is that count times the line
        // height plus spacing.
        short[] lines = measureText(getText(t, true), 33, 0, 220);
        sprites[33].drawText(graphics, getText(t, true), lines, 120, y, 0, 999, 17, -1);
        return lines[0] * (sprites[33].getLineHeight() + sprites[33].getLineSpacing());
    }

    protected void keyPressed(int keyCode) {
        // A press sets both the latched key and the held key and restarts the hold timer used for
        // key repeat.
        heldKey = pressedKey = keyIndex(keyCode);
        heldSince = System.currentTimeMillis();
    }

    protected void keyReleased(int keyCode) {
        heldKey = 0;
    }

    // Device key to the key index that BoardUtils.selectCommand reads.
    int keyIndex(int keyCode) {
        // The two negative device codes -6 and -7 map to 18 and 19. Number keys are checked before
        // game actions, so '2' gives 8 even on a device that also reports it as UP.
        switch (keyCode) {
            case -6:
                return 18;
            case -7:
                return 19;
            case KEY_NUM0:
                return 6;
            case KEY_STAR:
                return 16;
            case KEY_POUND:
                return 17;
        }
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            // Keys 1 to 9 map to 7 to 15, so '2', '4', '6' and '8' become 8, 10, 12 and 14, which
            // readDirectionKey accepts as directions.
            return new int[] {7, 8, 9, 10, 11, 12, 13, 14, 15}[keyCode - KEY_NUM1];
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
        }
        // Any key without a mapping gives 0, which readKey treats as no key.
        return 0;
    }

    static int readKey() {
        // A press counts once; a key held longer than 400 ms repeats every frame.
        int key = pressedKey != 0 ? pressedKey : System.currentTimeMillis() - heldSince > 400 ? heldKey : 0;
        // Clearing the latched press makes a second read in the same frame return 0 until the hold
        // passes 400 ms.
        pressedKey = 0;
        return key;
    }

    // The held direction (key index 1..4 or its number key), or -1.
    static int readDirectionKey() {
        switch (heldKey) {
            case 1: case 2: case 3: case 4: case 8: case 10: case 12: case 14:
                return heldKey;
        }
        return -1;
    }

    // Plays again the sound that pauseSound stopped, if one was playing.
    void onConfirm() {
        if (soundPaused) {
            GameHelper.startSound(soundId, soundLoop);
        }
    }

    // ===== GUI frames and sprites =====
    static short[][][] frameTable = new short[40][][];
    static short[][][] frameBackup = new short[40][][];
    static boolean[] loadedFlags = new boolean[10];
    static Object spriteMap;
    static boolean altLayout;
    static int curRow;
    static int curCol;
    static int frameSize(int type) {
        // Defined for frame types 201 to 210, indexed from 201.
        return new int[] {7, 8, 12, 11, 14, 12, 23, 1, 3, 5}[type - 201];
    }
    static void drawFrameLabel(String text, int set, short[] frame, int dx, int dy, int flags) {
        drawLabel(graphics, text, frame, dx, dy);
    }
    // Draws s in the font at frame's x, y (or once at the origin set by setTextOrigin) + dx, dy, wrapped to its width, with its anchor.
    static void drawLabel(Graphics g, String s, short[] frame, int dx, int dy) {
        int x = originX < 0 ? frame[2] : originX, y = originX < 0 ? frame[3] : originY;
        // The origin override applies to one label only and is reset right after being read.
        originX = -1;
        sprites[33].drawText(g, s, sprites[33].wrapText(s, frame[5], false), x + dx, y + dy, 0, 999, frame[7], -1);
    }
    // Draws a GUI frame: type 205 is frame [6] of sprite [5] at x, y.
    static void drawGuiFrame(int set, short[] frame, int layer, int mode) {
        // Only frame type 205 draws anything; other types are accepted and ignored.
        if (frame[0] == 205) {
            sprites[frame[5]].drawFrame(graphics, frame[6], frame[2], frame[3], 0, 0, 0);
        }
    }
    static void placeSprite(int slot, int set, int index, int x, int y, int flags, int dx, int dy) {
        sprites[slot].drawFrame(graphics, index, x, y, flags, dx, dy);
    }

    // ===== board =====
    static Cell[][] board = new Cell[40][40];
    static int boardMinX;
    static int boardMaxX;
    static int boardMinY;
    static int boardMaxY;
    static Cell anchorCell;
    static Cell playerCell;
    static byte[][] startPoints;
    static int startPointIndex = -1;
    static Cell[] highlightedCells;
    static Actor[] pieces = new Actor[7];
    static byte[][] candidateTargets = new byte[7][2];
    static byte[][] blockedTargets;
    static int blockedTargetCount;
    static int scoreCells(Cell[] cells, int count) {
        int score = 0;
        for (int i = 0; i < count; i++) {
            // Each cell scores 10 times its bonus tier, with tier at least 1. A revealed status is
            // used in place of the cell's type. A tier 3 cell gives 30 and a plain floor gives 10.
            score += 10 * Math.max(1, GameHelper.getBonusTier(cells[i].status != 0 ? cells[i].status : cells[i].getType()));
        }
        return score;
    }
    static int findWordStartX(int x, int y, boolean flag) {
        // Walks left while the neighbouring cell exists and holds a letter, giving the first
        // column of the horizontal run through (x, y).
        while (x > 0 && board[x - 1][y] != null && board[x - 1][y].hasLetter(false)) {
            x--;
        }
        return x;
    }
    static int findWordStartY(int x, int y, boolean flag) {
        while (y > 0 && board[x][y - 1] != null && board[x][y - 1].hasLetter(false)) {
            y--;
        }
        return y;
    }
    static Cell[][] grid;
    static int gridColumns;
    static int gridRows;
    static int minCol;
    static int minRow;
    static byte lastCursorX;
    static byte lastCursorY;
    static Cell goalCell;
    static boolean goalOpen;
    static Cell startCell;
    static byte[][] startPositions;
    static int startCount;
    static byte[][] specialTiles;
    static boolean[] specialTileHit = new boolean[3];
    static int targetCol;
    static int targetRow;
    static int[][] lines = new int[40][];
    static Cell[][] links;
    static int[] linkGroups;
    static boolean frozen;
    static boolean[] selected;
    static Cell[] selectedCells;
    static boolean hintMarkerShown;
    static int markerX;
    static int markerY;
    static int signalState;
    static boolean[] unlocked = new boolean[10];
    static int spanTop(int col, int row, boolean flag) {
        // The four span walks use the cells grid with hard bounds 0 and 39. They return the last
        // cell of the letter run in their direction, or the start itself when its neighbour is
        // empty.
        while (row > 0 && cells[col][row - 1] != null && cells[col][row - 1].hasLetter(flag)) {
            row--;
        }
        return row;
    }
    static int spanBottom(int col, int row, boolean flag) {
        while (row < 39 && cells[col][row + 1] != null && cells[col][row + 1].hasLetter(flag)) {
            row++;
        }
        return row;
    }
    static int spanLeft(int col, int row, boolean flag) {
        while (col > 0 && cells[col - 1][row] != null && cells[col - 1][row].hasLetter(flag)) {
            col--;
        }
        return col;
    }
    static int spanRight(int col, int row, boolean flag) {
        while (col < 39 && cells[col + 1][row] != null && cells[col + 1][row].hasLetter(flag)) {
            col++;
        }
        return col;
    }

    // ===== board, view and path finding =====
    // same array as cells (assign both where it is made)
    static Cell[][] tiles;
    static int mapWidth;
    static int mapHeight;
    static int gridWidth;
    static int gridHeight;
    static int areaLeft;
    static int areaRight;
    static int areaTop;
    static int areaBottom;
    static int viewMinX;
    static int viewMaxX;
    static int viewMinY;
    static int viewMaxY;
    static int viewWidth;
    static int viewHeight;
    static int scrollX;
    static int scrollY;
    static boolean strictPathing;
    static byte[] pathGrid;
    static int[][] targetDefinitions = new int[10][4];
    static byte[][] targetCells;
    static int firstTargetIndex;
    static int targetCount;
    static int pathStartX;
    static int pathStartY;
    static Cell cursorPosition;
    static PathList pathFinder;
    static int pathSteps;
    static boolean letterAt(int x, int y) {
        // Bounds are checked against the tiles array itself, so positions off the board count as
        // empty.
        return x >= 0 && y >= 0 && x < tiles.length && y < tiles[x].length && tiles[x][y] != null && tiles[x][y].hasLetter(false);
    }
    static int lineDirection(int x, int y, int axis) {
        // Axis 11 skips the horizontal test and axis 10 the vertical one. The result is 10 for
        // horizontal neighbours only, 11 for vertical only, 12 for both and -1 for an isolated
        // letter.
        boolean h = axis != 11 && (letterAt(x - 1, y) || letterAt(x + 1, y));
        boolean v = axis != 10 && (letterAt(x, y - 1) || letterAt(x, y + 1));
        return h ? (v ? 12 : 10) : (v ? 11 : -1);
    }
    static int lineStartX(int x, int y, boolean b) {
        while (letterAt(x - 1, y)) {
            x--;
        }
        return x;
    }
    static int lineEndX(int x, int y, boolean b) {
        while (letterAt(x + 1, y)) {
            x++;
        }
        return x;
    }
    static int lineStartY(int x, int y, boolean b) {
        while (letterAt(x, y - 1)) {
            y--;
        }
        return y;
    }
    static int lineEndY(int x, int y, boolean b) {
        while (letterAt(x, y + 1)) {
            y++;
        }
        return y;
    }
    static String readWordAt(int dir, int x, int y, String word, boolean b) {
        // Direction 0 reads rightwards and any other value reads downwards. Letters from (x, y)
        // are appended to word until the first empty or off-board cell.
        int dx = dir == 0 ? 1 : 0;
        for (; letterAt(x, y); x += dx, y += 1 - dx) {
            word += tiles[x][y].getLetter(false);
        }
        return word;
    }
    static boolean isPlaceable(int unit, int x, int y) {
        // A unit without a slot entry can go anywhere; one with an entry fits only at the x and y
        // stored in it.
        int entry = GameMenuUtil.findSlotIndex(unit);
        return entry < 0 || slotEntries[entry][1] == x && slotEntries[entry][2] == y;
    }

    // ===== bytes and maths =====
    static int readInt(byte[] d, int p) {
        // Big-endian. Only the top byte keeps its sign, which becomes the sign of the int.
        return d[p] << 24 | (d[p + 1] & 255) << 16 | (d[p + 2] & 255) << 8 | d[p + 3] & 255;
    }
    static short readShort(byte[] d, int p) {
        return (short) (d[p] << 8 | d[p + 1] & 255);
    }
    static void writeShort(byte[] d, int p, short v) {
        d[p] = (byte) (v >> 8);
        d[p + 1] = (byte) v;
    }
    static int fixedMul(int a, int b) {
        // 8.8 product computed in long so it cannot overflow: 384 (1.5) times 512 (2.0) gives
        // 196608 >> 8 = 768 (3.0).
        return (int) ((long) a * b >> 8);
    }
    static int fixedDiv(int a, int b) {
        // The dividend is shifted up first to keep the 8.8 scale: 768 (3.0) / 512 (2.0) gives 384
        // (1.5).
        return (int) (((long) a << 8) / b);
    }
    static void arrayCopy(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }
    // Indices of keys in ascending key order (stable); the other two arguments are not read.
    static int[] sortIndices(int[] keys, int order, int from) {
        int[] idx = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            int j = i;
            // Insertion sort on indices. Using strict > keeps equal keys in their original order,
            // so keys {5, 2, 5} give {1, 0, 2}.
            for (; j > 0 && keys[idx[j - 1]] > keys[i]; j--) {
                idx[j] = idx[j - 1];
            }
            idx[j] = i;
        }
        return idx;
    }

    // ===== bytes and records =====
    // One record (id 1) per store; null when the store or the record is missing
    static byte[] readRecord(String name) {
        byte[] data = null;
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
            try {
                data = store.getRecord(1);
            } finally {
                // The store is closed even when reading fails; the exception is then swallowed by
                // the outer catch.
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return data;
    }
    static byte readByte(byte[] data, int pos) {
        return data[pos];
    }
    static void writeInt(byte[] data, int pos, int value) {
        data[pos] = (byte) (value >> 24);
        data[pos + 1] = (byte) (value >> 16);
        data[pos + 2] = (byte) (value >> 8);
        data[pos + 3] = (byte) value;
    }

    // ===== bytes, maths, coordinates =====
    static int toPixels(int v) {
        return v >> 8;
    }
    static int toScreen(int v) {
        return v >> 8;
    }
    static int toColumn(int px, int off, boolean b) {
        // Cells are 32 px here, so px 100 with offset 4 gives 96 >> 5 = 3.
        return px - off >> 5;
    }
    static int toRow(int px, int off, boolean b) {
        return px - off >> 5;
    }
    static int rateOver(int distance, int ms) {
        return ms > 0 ? distance / ms : 0;
    }
    static int rateOverX(int distance, int ms) {
        // Rate per second rather than per millisecond: 64 px over 500 ms gives 128.
        return ms > 0 ? distance * 1000 / ms : 0;
    }
    static int rateOverY(int distance, int ms) {
        return rateOverX(distance, ms);
    }

    // ===== camera and view =====
    static boolean cameraMoved;
    static boolean cameraLocked;
    static boolean scrollRequested;
    static int marginX;
    static int marginY;
    static boolean largeTiles;
    static int previousViewX;
    static int previousViewY;
    static int targetViewX;
    static int targetViewY;
    static int[] viewBounds;
    static int worldWidth;
    static int worldHeight;
    static void scrollToX(int screenX, boolean largeTiles) {
        int size = largeTiles ? 32 : 16;
        // Scrolls only when the cursor plus two tiles would pass the 240 px view. The target then
        // moves one tile right. With 32 px tiles, a cursor at 190 gives 254 > 240, so the camera
        // moves 32 px unless that would reach past the board's right edge.
        if (screenX + (size << 1) > 240) {
            cameraTargetX = cameraX + (size << 8);
            cameraMoved = true;
            int over = fromFixed(cameraTargetX) + 240 - ((gridWidth - 1) * size + size / 3);
            if (over >= 0) {
                // Any overshoot past the board edge, padded by a third of a tile, is taken back
                // off the target.
                cameraTargetX -= over << 8;
            }
        }
    }
    static void scrollToY(int screenY, boolean largeTiles) {
        int size = largeTiles ? 32 : 16;
        // The vertical twin of scrollToX, using the 288 px play area above the rack bar.
        if (screenY + (size << 1) > 288) {
            cameraTargetY = cameraY + (size << 8);
            cameraMoved = true;
            int over = fromFixed(cameraTargetY) + 288 - ((gridHeight - 2) * size + size / 3);
            if (over >= 0) {
                cameraTargetY -= over << 8;
            }
        }
    }
    static void updateCamera() {
        if (cameraMoved) {
            // With small tiles the board is not scrolled by the cursor: the camera follows scrollX
            // and scrollY, which setZoom sets to 0.
            if (!largeTiles) {
                cameraTargetX = scrollX << 8;
                cameraTargetY = scrollY << 8;
            }
            // The camera jumps straight to its target, so a move takes effect in one frame and
            // forces a full background redraw.
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
            cameraMoved = false;
            redrawBackground = 1;
        }
    }
    static void clipToView(int[] rect, boolean largeTiles) {
        int size = largeTiles ? 32 : 16;
        // The visible tile range starts at the camera's tile minus the margin and spans the
        // screen's tiles plus 2. With 32 px tiles that is 240 / 32 + 2 = 9 columns.
        int left = fromFixed(cameraX) / size - marginX;
        int top = fromFixed(cameraY) / size - marginY;
        rect[0] = Math.max(rect[0], left);
        rect[1] = Math.max(rect[1], top);
        rect[2] = Math.min(rect[2], left + 240 / size + 2);
        rect[3] = Math.min(rect[3], top + 288 / size + 2);
    }
    static int toWorld(int v, byte axis) {
        return v;
    }

    // ===== dialog =====
    static int dialogId;
    static int dialogChoice;
    static boolean dialogResult;
    static String dialogTitle;
    static String dialogText;
    static String promptText;
    static boolean hasButtons;
    static Selector[] buttons;
    static boolean buttonAnimating;
    static int[] softKeys = {64, 1};
    static boolean resumeAllowed;
    static boolean hintActive;
    static boolean hintVisible;
    static int colorMode;
    static int cursorX;
    static int cursorY;
    static int cursorMode;
    // Chooses the dialog; entering state 10 (changeState(2, 10, null)) sets up its text and buttons.
    static void openDialog(int id, boolean withButtons) {
        dialogId = id;
        hasButtons = withButtons;
        cursor = 0;
    }
    // Ends the dialog: drops its state 10 entry and its id.
    static void closeDialog() {
        dialogId = -1;
        popState();
    }

    // ===== dictionary and word search =====
    static short[] wordIndex;
    static short[] fragmentOffsets;
    static byte[] fragmentData;
    static int[] wordEndBits;
    static String[] foundWords;
    static int foundWordCount;
    static int maxFoundWords = 20;
    static int maxCandidateLists = 25;
    static String[][] candidateWordLists = new String[25][];
    static int candidateListIndex = -1;
    static int[] candidateCursors = new int[25];
    static int[] candidateListSizes = new int[25];
    static int[] candidateCharOffsets = new int[25];
    static int errorCode;
    static String hintWord;
    static boolean simpleHintMode;
    // Pattern: a letter is fixed, '*' and '-' take any letter, the word may also end before a '-'
    static String findMatchingWord(String pattern, boolean pick) {
        // Results are gathered fresh each call, up to maxFoundWords. pick chooses one at random;
        // otherwise the first found is returned, and "" when none match.
        foundWords = new String[maxFoundWords];
        foundWordCount = 0;
        collectWords(pattern, 0, "");
        if (foundWordCount == 0) {
            return "";
        }
        return foundWords[pick ? randomRange(0, foundWordCount) : 0];
    }
    static void collectWords(String pattern, int node, String word) {
        // Depth-first walk of the dictionary tree: a node's children come from
        // BoardUtils.readInts, and each child carries a fragment of one or more letters.
        int[] children = BoardUtils.readInts(node);
        for (int i = 0; i < children.length && foundWordCount < maxFoundWords; i++) {
            byte[] bytes = PuzzleUtils.getFragmentBytes(children[i]);
            String next = word;
            for (int k = 0; k < bytes.length && next != null; k++) {
                int pos = next.length();
                // Past the end of the pattern the expected char is 0, which rejects any further
                // letter, so words can never be longer than the pattern.
                char c = pos < pattern.length() ? pattern.charAt(pos) : 0;
                next = c == '*' || c == '-' || c != 0 && (byte) c == bytes[k] ? next + (char) (bytes[k] & 0xFF) : null;
            }
            if (next != null) {
                int length = next.length();
                // A word is kept when it has at least two letters, its node has the word-end bit,
                // and the pattern ends there or continues with '-'. With pattern "C*T-" and
                // fragment "CAT", the word "CAT" is kept and the walk still goes on toward "CATS".
                if (length > 1 && SaveManager.isBitSet(children[i], wordEndBits) && (length == pattern.length() || pattern.charAt(length) == '-')) {
                    PuzzleUtils.addWord(next);
                }
                // The walk recurses even after a kept word, because longer words share this
                // prefix.
                collectWords(pattern, children[i], next);
            }
        }
    }
    // Node reached by a prefix ('*' and '-' match any letter) from node, -1 when no word starts so
    static int matchPrefix(String prefix, int node) {
        // An empty prefix matches at the node itself.
        if (prefix.length() == 0) {
            return node;
        }
        int[] children = BoardUtils.readInts(node);
        for (int i = 0; i < children.length; i++) {
            byte[] bytes = PuzzleUtils.getFragmentBytes(children[i]);
            int k = 0;
            while (k < bytes.length && k < prefix.length()
                    && (prefix.charAt(k) == '*' || prefix.charAt(k) == '-' || (byte) prefix.charAt(k) == bytes[k])) {
                k++;
            }
            // The prefix ending inside or at the end of a fragment returns that child. Prefix "CA"
            // against fragment "CAT" stops at k 2 and returns it; against fragment "C" the walk
            // recurses with "A".
            if (k == prefix.length()) {
                return children[i];
            }
            if (k == bytes.length) {
                int found = matchPrefix(prefix.substring(k), children[i]);
                if (found != -1) {
                    return found;
                }
            }
        }
        return -1;
    }

    // ===== drawing =====
    static Graphics graphics;
    static int screenWidth = 240;
    static int screenHeight = 320;
    static Image manualBuffer;
    static Graphics manualGraphics;
    static int bufferMode;
    // same array as frameTable (assign both where it is made)
    static short[][][] layouts = frameTable;
    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }
    static void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }
    static void fillRoundRect(Graphics g, int x, int y, int w, int h, int aw, int ah) {
        g.fillRoundRect(x, y, w, h, aw, ah);
    }
    static void drawRoundRect(Graphics g, int x, int y, int w, int h, int aw, int ah) {
        g.drawRoundRect(x, y, w, h, aw, ah);
    }
    /**
     * -1 means no override; drawLabel then uses the frame's own position.
     */
    static int originX = -1;
    static int originY;
    static void setTextOrigin(Graphics g, int x, int y) {
        originX = x;
        originY = y;
    }
    static void drawText(Graphics g, String s, int set, int row, int dx, int dy) {
        drawLabel(g, s, layouts[set][row], dx, dy);
    }
    static void drawPrompt(String s, int set, int row, int dx, int dy) {
        drawText(graphics, s, set, row, dx, dy);
    }
    static Graphics backBuffer;
    static Graphics bufferGraphics;
    static Image frameImage;
    static int redrawBackground;
    static int screenClear;
    static int overlayCount;
    static byte[] overlayX = new byte[1600];
    static byte[] overlayY = new byte[1600];
    static byte[] overlayRedraw = new byte[1600];
    static void fillArea(Graphics g, int x, int y, int w, int h) {
        fillRect(g, x, y, w, h);
    }
    static void clearRect(Graphics g, int x, int y, int w, int h) {
        fillRect(g, x, y, w, h);
    }
    static void fillRoundBox(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        fillRoundRect(g, x, y, w, h, arcW, arcH);
    }
    static void drawRoundBox(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        drawRoundRect(g, x, y, w, h, arcW, arcH);
    }
    static int backgroundColor() {
        return BoardUtils.getPaletteColor(levelWorld);
    }
    static boolean hasBorder() {
        // True only on screens taller than the 288 px play area, which leaves room for the rack
        // bar.
        return screenHeight > 288;
    }
    static boolean isEmptyCell(Cell cell, char marker) {
        return marker == ' ' && cell.marker == null;
    }
    static void redraw(boolean background, boolean a, boolean b) {
        redrawBackground = 1;
    }

    // ===== drawing basics =====
    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }
    static int clipX(Graphics g) {
        return g.getClipX();
    }
    static int clipY(Graphics g) {
        return g.getClipY();
    }
    static int clipWidth(Graphics g) {
        return g.getClipWidth();
    }
    static int clipHeight(Graphics g) {
        return g.getClipHeight();
    }
    static void fillBox(Graphics g, int x, int y, int w, int h) {
        fillRect(g, x, y, w, h);
    }
    static void drawFrame(int set, int x, int y) {
        for (int i = 0; i < layouts[set].length; i++) {
            SaveManager.drawLayoutFrame(set, i, 0, 0);
        }
    }

    // ===== gameplay start (step 902) =====
    static boolean gameplayReady;
    static int timeLimit;
    static boolean dictionaryLoaded;
    static short[] wordOffsets;
    static byte[] wordData;
    static short[] groupOffsets;
    static byte[] groupData;
    static char[] letters;
    static int roundCounter;
    static boolean boardDirty;
    static Object cachedData;
    static Object selectionPath;
    static int cameraX;
    static int cameraY;
    static int cameraTargetX;
    static int cameraTargetY;
    static int viewWidthFp;
    static int viewHeightFp;
    static int dragX;
    static int dragY;
    static int dragStartX;
    static int dragStartY;
    static int touchId;
    static int touchTime;

    // ===== hud =====
    static int shownScore;
    static int scoreStep = -1;
    static int scoreDigits;
    static int scorePanelX;
    static int scorePanelY;
    static int statusPanelX;
    static int statusPanelY;
    static int unitBarX;
    static int unitBarY;
    static boolean hudHidden;
    static boolean hudShown;
    static int remaining;
    static int shownRemaining;
    static int counterTimer;
    static int counterDelay;
    static boolean counterEffects;
    static int nextWave = -1;
    static int meterState;
    static int meterValue;
    static int meterSpeed;
    static int meterCycle;
    static int meterStars;
    static int meterWidth;
    static int meterDelay;
    static int meterTimer;
    static Selector meterAnim;
    static int meterFrameWidth;
    static int bonusTime;
    static Selector bonusIcon;
    static int bonusState;
    static Actor bonusActor;
    static Selector pointer;
    static Selector effectAnim;
    static boolean messageShown;
    static int messageId;
    static short[] messageStyles;
    static int messageLines;
    static int messageHeight;
    static String bannerText;
    static char[] letterMap = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    static int bannerTextId;
    static int bannerValueId;
    static int bannerPoints;
    static int bannerX;
    static int bannerY;
    static boolean tallScreen;
    static int bonusCount;
    static int resultFlag;
    static int resultType = -1;
    static int resultTimer;
    static int resultValue;
    static boolean victory;
    static boolean gameEnded;
    static boolean finished;
    static int hintCount;
    static boolean waveStarted;
    static int round;
    static int theme;
    static boolean freePlay;
    static int bonusIndex = -1;
    static boolean pendingAlert;
    static int highlightTimer;

    // ===== input and states =====
    // Gameplay sub-step (GameHelper.tick, updateState).
    static boolean setState(int id, boolean flag) {
        // Only records the gameplay sub-step; it changes neither the stack nor the screen.
        state = id;
        return true;
    }
    static int command = -1;
    static int keyRepeat;
    static int screen;
    static int eventStep;
    static int gamePhase;
    static int state;
    static int gameState;
    static int mode;
    static boolean exiting;
    static boolean confirmed;
    static boolean skipRequested;
    static int resumeFlag;
    static int transitionX = -1;
    static int transitionY = -1;
    // Pauses the game for the in-game menu: stops its sound.
    static void pauseSound() {
        // Remembers whether a sound was playing so onConfirm can restart it when the pause ends.
        soundPaused = soundPlaying;
        stopAllSounds();
    }
    static boolean changeMode(int mode, int sub, boolean flag) {
        gameState = mode;
        // Every mode change restarts word resolution from its first step.
        resolveStep = 0;
        return true;
    }
    static void changeState(int mode, int sub, boolean flag) {
        changeMode(mode, sub, flag);
    }

    // ===== letter carousel =====
    static int slideDirection;
    static int slideSpeed;
    static int slideProgress;
    static int[] letterCounts = {26};

    // ===== level =====
    static int levelId;
    static int levelWorld;
    static int lastLevelId;
    static boolean levelInitFlag;
    static byte[] levelHeader;
    static byte[] tileMap;
    static byte[] flagMap;
    static int viewX;
    static int viewY;
    static Cell[][] cells;
    static Cell[][] linkedCells;
    static int[] linkTypes;
    static int[][] linkSources;
    static byte[][] linkTargets;
    static Object actors;
    static Object actorTable;
    static Object levelExtras;
    static Object levelWords;
    static Object levelHints;
    static Object levelStats;
    static Object levelBuffer;
    static int levelScore;
    static int selectedCell;
    // The level's scripts: u8 count, per script s16 offset and u8 block count, then the blocks (GameLogic.runScript).
    // A level with scripts is the tutorial: its play starts in gameplay state 6, the scripts' turn (state 19).
    static void loadScripts(byte[] data) {
        // An empty entry gives zero scripts, and then the level is not treated as the tutorial.
        int count = data.length > 0 ? data[0] : 0;
        scriptData = data;
        scriptOffsets = new short[count];
        scriptTimers = new int[count];
        scriptCounts = new int[count];
        scriptActors = new Actor[count];
        actorStates = new int[count];
        for (int i = 0; i < count; i++) {
            // Each script has a three-byte header after the count byte. With a count of 2, script
            // 0's header is at bytes 1 to 3 and script 1's at bytes 4 to 6.
            scriptOffsets[i] = readShort(data, 1 + 3 * i);
            scriptCounts[i] = data[3 + 3 * i] & 255;
        }
        messageShown = false;
        tutorialMode = count > 0;
    }

    // ===== level data =====
    static int[][] holes;
    static byte[][] switches;
    static int holeCount;
    static int switchCount;
    static int objectCount;
    static int[] levelParams;
    static int levelValue;
    static int level;
    static byte[] glyphStyleIds;

    // ===== level map =====
    static int loadedWorld;
    static short[][] doorData;
    static int doorCount;
    static short[][] boxData;
    static int boxCount;
    static int markerCount;
    static short[][] placements = new short[10][4];
    static int[][] doorProgress;
    static byte[][] doorStates;
    static int selectedDoor;
    static boolean challengeEnded;
    static int[] endingScript = {405, 904, 905, 1102, 3, 700, 0};
    static int endingType;
    static int resultShown;
    static int fadeStep;
    static int waitTime;
    // Door frame of sprite 7 by its state, the revealed boxes of its path (sprite 16), a frame round the selected one.
    static void drawDoor(int door, boolean a, boolean b, boolean c) {
        // Follows the door's chain of path boxes through boxData[k][5], stopping at -1 or at the
        // first box whose column 3 is not 1.
        for (int k = doorData[door][5]; k > -1 && boxData[k][3] == 1; k = boxData[k][5]) {
            sprites[16].drawFrame(graphics, 0, boxData[k][1], boxData[k][2], 0, 0, 0);
        }
        // The door's frame is picked from its state in column 4, and it is drawn at its position
        // in columns 1 and 2.
        sprites[7].drawFrame(graphics, BoardUtils.pickFrame(door, doorData[door][4]), doorData[door][1], doorData[door][2], 0, 0, 0);
        if (door == selectedDoor) {
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(doorData[door][1] - 14, doorData[door][2] - 14, 28, 28);
        }
    }

    // ===== loading runs =====
    static int[] loadSteps;
    /**
     * Each array is a sequence of step codes that LoadingSteps runs in state 4; the target state
     * comes with the run.
     */
    static int[] introSteps = {803, 805, 804, 1, 100, 101, 0, 200, 300, 400, 699, 3, 700, 0, 4, 701, 0, 601, 800, 1302, 802};
    static int[] resumeSteps = {600, 698};
    static int[] menuSteps = {405, 408, 904, 905, 1102, 300, 400, 3, 700, 0, 4, 701, 0, 707, 808, 1302};
    static int[] levelSteps = {409, 405, 408, 904, 905, 906, 302, 404, 3, 700, 0, 501, 4, 701, 0, 1001, 201, 902, 903, 706, 1101, 1301};
    static int[] challengeMenuSteps = {405, 408, 904, 905, 1102, 303, 411, 3, 700, 0, 4, 701, 0, 707, 1301};
    static int[] mapSteps = {405, 904, 905, 1102, 301, 407, 402, 3, 700, 0, 4, 701, 0, 5, 1201, 0, 707, 1301};
    static int[] optionsSteps = {405, 408, 904, 905, 1102, 300, 400, 3, 700, 0, 4, 701, 0, 707};
    static boolean loadingActive;
    static boolean loadingDone;
    static boolean stepsFinished;
    static int stepIndex;
    static int stepCount;
    static boolean subStepRunning;
    static int subStepIndex;
    static int subStepTotal;
    static String stepPrefix;
    static long loadStartTime;
    static boolean levelLoadFlag;

    // ===== maths =====
    static java.util.Random rng = new java.util.Random();
    static int randomRange(int min, int max) {
        // min is inclusive and max exclusive, and max must be greater than min because nextInt
        // needs a positive bound.
        return min + rng.nextInt(max - min);
    }
    static void shuffleArray(int[] array, int from, int length, boolean flag, int mode) {
        // Fisher–Yates shuffle over array[from] to array[from + length - 1]. Each step swaps
        // position i with a random position from 0 to i within that range.
        for (int i = length - 1; i > 0; i--) {
            int j = from + randomRange(0, i + 1);
            int t = array[from + i];
            array[from + i] = array[j];
            array[j] = t;
        }
    }
    static void shuffleChars(char[] array, int from, int length, boolean flag, int mode) {
        for (int i = length - 1; i > 0; i--) {
            int j = from + randomRange(0, i + 1);
            char t = array[from + i];
            array[from + i] = array[j];
            array[j] = t;
        }
    }
    static int toPixel(int fixed) {
        return fixed >> 8;
    }
    static int toTileX(int px, int offset, boolean flag) {
        // Unlike toColumn, the offset is added before dividing by 32.
        return px + offset >> 5;
    }
    static int toTileY(int px, int offset, boolean flag) {
        return px + offset >> 5;
    }
    static int[] playArea = {0, 0, 240, 288};
    static int baseStepX;
    static int baseStepY;
    static int fromFixed(int fixed) {
        return fixed >> 8;
    }
    static int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 8);
    }
    static int divFixed(int a, int b) {
        return (int) (((long) a << 8) / b);
    }
    static int divide(int a, int b) {
        return b == 0 ? 0 : a / b;
    }
    static int sqrt(int v) {
        int r = v;
        // Integer Newton iteration that stops once r squared no longer exceeds v, giving the floor
        // of the square root. For v = 10, r goes 10, 5, 3. For 0 the loop never runs.
        while (r > 0 && r > v / r) {
            r = (r + v / r) >> 1;
        }
        return r;
    }
    static int random(int min, int max) {
        // Both ends inclusive, unlike randomRange.
        return min + rng.nextInt(max - min + 1);
    }
    static void pickInto(int[] src, int[] dst, int count) {
        System.arraycopy(src, 0, dst, 0, count);
    }
    static void setRect(int[] rect, int x, int y, int w, int h) {
        // Stores right and bottom edges rather than width and height, which heightOf relies on.
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + w;
        rect[3] = y + h;
    }
    static int heightOf(int[] rect) {
        return rect[3] - rect[1];
    }
    static int scaleX(int distance, int time) {
        // Distance per second for a time in milliseconds.
        return distance * 1000 / time;
    }
    static int scaleY(int distance, int time) {
        return distance * 1000 / time;
    }

    // ===== menu list and input =====
    static int[] items = new int[32];
    static int itemCount;
    static int menuId;
    static int visibleItems;
    static int scrollOffset;
    static int selectedIndex;
    static int[] savedSelections = new int[16];
    static boolean menuDirty;
    static int touchedItem;
    static int inputState;
    static boolean needsRepaint;
    static int repaintMode;
    static int optionsPage;
    static int frameTime;

    // ===== menu list selection =====
    static int spriteCount;
    static int viewSize;
    static short[][] spriteAttrs;
    static short[][] spriteStats;
    static short[][] levelDataA;
    static short[][] levelDataB;
    static short[] spriteKind;
    static Selector[] selectors = new Selector[10];
    static boolean dirty;
    static int activeTarget = -1;
    static int activeSlot = -1;
    static int elapsed;
    static int phase;
    static void flushState(boolean flag) {
    }

    // ===== menus =====
    static int cursor;
    static int previousCursor;
    static int chosenItem = -1;
    static byte menuSelection;
    static boolean listDirty;
    static short[][] itemBoxes;
    static short[][] itemLabels;
    static int[] menuItems = {54, 100, 56, 59, 65, 66, 67, 68};
    static int[] pauseItems = {70, 91, 71, 74, 65, 73, 72, 68};
    static int[] optionItems = {28, 90, 69, 63};
    static short[] menuFrame;
    static int pageText;
    static int entryCount;
    static int menuTimer;
    static int menuPhase;
    static int menuCount;
    // Lays out the list: item j's box is frame (boxSet, boxRow) and its label frame (labelSet, labelRow),
    // 44 px lower per item and moved by (dx, dy); the title goes at frame (titleSet, titleRow).
    static void configureMenu(int boxSet, int boxRow, int labelSet, int labelRow, int titleSet, int titleRow, int dx, int dy) {
        itemBoxes = new short[itemCount][];
        itemLabels = new short[itemCount][];
        for (int j = 0; j < itemCount; j++) {
            itemBoxes[j] = moved(layouts[boxSet][boxRow], dx, dy + 44 * j);
            itemLabels[j] = moved(layouts[labelSet][labelRow], dx, dy + 44 * j);
        }
        menuFrame = layouts[titleSet][titleRow];
    }
    static short[] moved(short[] frame, int dx, int dy) {
        // Works on a copy, so the shared layout frame itself is never shifted.
        short[] r = new short[frame.length];
        System.arraycopy(frame, 0, r, 0, r.length);
        r[2] += dx;
        r[3] += dy;
        return r;
    }
    // The action of the chosen item of menus 7, 12 and 23 (the item is its text id).
    static void menuAction(int item) {
        switch (item) {
            case 54:
                gameMode = 0;
                // Starting a new game asks dialog 48 before going on.
                ask(48, true);
                break;
            case 100:
                gameMode = 0;
                // Opens the world map on the current world and loads it through a map run.
                BoardUtils.loadWorldMap(mapWorld = worldIndex);
                changeState(1, 22, mapSteps);
                break;
            case 56:
                if (screen == 12) {
                    // From the pause menu this item asks dialog 109. From the main menu it sets
                    // challenge mode and shows dialog 56 without buttons, with page 57 ready to
                    // follow.
                    ask(109, true);
                } else {
                    gameMode = 2;
                    pageText = 57;
                    ask(56, false);
                }
                break;
            case 65:
                if (screen == 12) {
                    ask(111, true);
                } else {
                    LoadingSteps.showScreen(23);
                }
                break;
            case 66:
            case 67:
                pageText = item + 14;
                LoadingSteps.showScreen(24);
                break;
            case 70:
                // Resuming restarts a sound stopped by the pause, then pops the pause menu.
                GloftWORD.controller.onConfirm();
                changeState(4, -1, null);
                break;
            case 91:
                changeState(4, -1, null);
                // The pause menu is popped first, so the power-up list opens over the board.
                powerUpList();
                break;
            case 28:
                // The setting cycles 0, 1, 2, 0 and is saved at once.
                settingLevel = (settingLevel + 1) % 3;
                SaveManager.saveSystem();
                break;
            case 90:
                // XOR with 1 flips the sound setting between 0 and 1.
                Selector.soundSetting ^= 1;
                SaveManager.saveSystem();
                break;
            case 63:
                LoadingSteps.showScreen(7);
                break;
            default:
                // 68 exit, 69 erase, 71 restart, 72 main menu, 73 end level, 74 world map
                ask(new int[] {18, 92, 0, 103, 104, 112, 110}[item - 68], true);
        }
    }
    // Opens dialog id over the current state.
    static void ask(int id, boolean withButtons) {
        // Pushes state 10 straight away instead of queuing it, so the dialog is on top for the
        // rest of this frame.
        openDialog(id, withButtons);
        changeState(2, 10, null);
    }

    // ===== meter and menu options =====
    static int displayHeight;
    static int savedHeight;
    static int heightMode;
    static Actor heightActor;
    static Actor[] tierActors;
    static boolean[] optionFlags = new boolean[24];
    static Object pendingObject;
    static boolean pendingActive;
    static boolean panelActive;
    static Object panelObject;
    static Object panelData;

    // ===== packs =====
    static String packPath;
    // Makes pack path ("/N", the resource folder N/) current; the previous one needs no closing.
    static void openPack(String path) {
        // Only the path is stored; readEntry opens each entry when it is needed.
        packPath = path;
    }
    static void closePack() {
        packPath = null;
    }
    // The given entry of the current pack: a fresh copy of resource "/N/entry".
    static byte[] getPackData(int entry) {
        return readEntry(packPath, entry);
    }
    // Reads resource pack + "/" + entry whole; a missing entry gives an empty array.
    static byte[] readEntry(String pack, int entry) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            // A missing entry gives a null stream. Reading it throws, the catch swallows the
            // error, and the result is the empty buffer.
            java.io.InputStream in = Game.class.getResourceAsStream(pack + "/" + entry);
            byte[] buf = new byte[1024];
            // Copies in 1 KB blocks until read reports the end of the stream.
            for (int count; (count = in.read(buf)) > 0; ) {
                out.write(buf, 0, count);
            }
            in.close();
        } catch (Exception e) {
        }
        return out.toByteArray();
    }
    // Tag byte 0: byte[] (the rest); 1: short[] (big-endian); 2: byte[][] (rows, then per row length + bytes).
    static Object loadObject(int entry) {
        byte[] d = getPackData(entry);
        // Needs an entry with at least its tag byte. Tag 0 copies everything after it.
        if (d[0] == 0) {
            byte[] a = new byte[d.length - 1];
            System.arraycopy(d, 1, a, 0, a.length);
            return a;
        }
        if (d[0] == 1) {
            // Tag 1 reads two bytes per short, and an odd trailing byte is ignored.
            short[] a = new short[(d.length - 1) >> 1];
            for (int k = 0; k < a.length; k++) {
                a[k] = readShort(d, 1 + (k << 1));
            }
            return a;
        }
        // Tag 2 stores its row count and each row length as single signed bytes, so a two-row
        // entry reads d[1] = 2 and then length-prefixed rows starting at byte 2.
        byte[][] a = new byte[d[1]][];
        for (int k = 0, p = 2; k < a.length; p += d[p] + 1, k++) {
            a[k] = new byte[d[p]];
            System.arraycopy(d, p + 1, a[k], 0, d[p]);
        }
        return a;
    }
    static byte[] systemTable;
    static Image[] images = new Image[3];
    static Object igpData;
    // No code reads a maths table: the tables the game uses are computed (sqrt, fixed point).
    static void loadMathTables(String path, int first, int count) {
    }
    static byte[] loadFrameData(int set) {
        return getPackData(set);
    }
    static byte[] loadResource(int entry) {
        return getPackData(entry);
    }

    // ===== packs and level data =====
    static short[] tableOffsets;
    static byte[] tableData;
    static byte[] mapData;
    static byte[] mapIndex;
    static byte[] mapSize;
    static char[] charTable = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    static byte[] charCodes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25};
    static int charCount = 26;

    // ===== path finding =====
    static PathList path = pathFinder = new PathList();
    static Object pathNodes;
    static int probeX;
    static int probeY;
    static int targetX = -1;
    static int targetY = -1;
    static short[][] placedPath;
    static boolean pathPreselected;
    static boolean pathActive;
    static boolean pathTurned;

    // ===== power-up slots =====
    static Actor[][] slotActors;
    static Cell[][] slotCells;
    static boolean[] slotEnabled;
    static int[] slotTimers;
    static boolean[] slotAvailable;
    static int pendingAction;
    static int pendingDelay;
    static int pendingTarget;
    static int focusIndex;
    static byte[] itemStates = new byte[7];
    static int availableCount;
    static int[] selectedUnits;
    static int refreshMode;
    static int refreshValue;
    static Selector selector;
    static boolean gridDirty;
    static boolean gridUpdated;
    static boolean animationPending;
    static int currentAnimation;
    static boolean slotsHidden;
    static int headerLevel;
    static int headerOffset;
    static byte[][] slotEntries;
    static boolean[] slotEntryFlags;
    static void sortAscending(int[] a) {
        for (int i = 1; i < a.length; i++) {
            // In-place insertion sort, ascending.
            for (int j = i; j > 0 && a[j - 1] > a[j]; j--) {
                int t = a[j];
                a[j] = a[j - 1];
                a[j - 1] = t;
            }
        }
    }

    // ===== progress and settings =====
    static int[][] levelIds;
    static int[][] levelScores;
    static int[][] levelTimes;
    static byte[][][] foundFlags;
    static int[][] levelStates;
    static byte[][] levelStars;
    static boolean[] achievements;
    static byte[] unlockFlags;
    static boolean unlockPending;
    static int unlockCount;
    static boolean progressDirty;
    static boolean tutorialSeen;
    static boolean tutorialEnabled;
    static int settingLevel;
    static int challengeScore;
    static int challengeBest;
    static int savedCounter;
    static int savedTotal;
    static int worldIndex;
    static int levelIndex = -1;
    static int pendingWorld = -1;
    static int pendingLevel = -1;
    static int selectedWorld;
    static int selectedLevel;
    static int selectedSlot;
    static int[][] slotOrder;
    static int gameMode;
    static int mapWorld;
    static boolean mapScrolling;
    static Object mapCache;
    static Object wordCache;
    static Object hintCache;
    static Object scoreCache;
    static byte saveFlag;

    // ===== rack =====
    static char[] rackLetters;
    static int rackLength = 7;
    static int rackSlots;
    static int[] rackSlotStates;
    static char[] presetRack;
    static char[] letterSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ*".toCharArray();
    static int[] letterWeights = {9, 2, 2, 4, 12, 2, 3, 2, 9, 1, 1, 4, 2, 6, 8, 2, 1, 6, 4, 6, 4, 2, 2, 1, 2, 1, 2};
    static int[] vowelIndices = {0, 4, 8, 14, 20, 26};
    static int[] consonantIndices = {1, 2, 3, 5, 6, 7, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 21, 22, 23, 24, 25, 26};
    static boolean blanksEnabled;
    static boolean forceBlank;
    static boolean rackInitialized;
    static int rackShuffleMode;

    // ===== rack units and placement =====
    static int selectedUnit = 3;
    static boolean selectingUnit;
    static boolean selectionLimited;
    static int selectionCount;
    static int hudMode;
    static int overlayMode;
    static byte[] unitLocked = new byte[7];
    static byte[] slotLocked = unitLocked;
    static byte[] unitOrder = {-1, -1, -1, -1, -1, -1, -1};
    static byte[] queue = unitOrder;
    static int orderCount;
    static byte[][] unitPositions;
    static byte[][] deployment;
    static boolean placementMode;
    static int turnState;
    static short[] pendingBuild = {-1, 0, 0, 0, 0, 0, 0, 0, 0};
    static short[] pathBuffer = pendingBuild;
    static Actor activeUnit;
    static Actor heldUnit;
    static boolean unitMoved;
    static Actor pendingEffect;
    static char pendingCode;
    static Selector[] slotAnimations = new Selector[7];
    static int[] slotX = new int[7];
    static int[] slotY = new int[7];
    static byte[] slotStatus = {-1, -1, -1, -1, -1, -1, -1};
    static byte[] slotFlags = slotStatus, unitStates = slotStatus;
    static byte[] slotItems = new byte[7];
    static boolean slotRaised;
    static boolean redrawUnits;
    static int redrawCount;
    static boolean unitsEnabled;
    static boolean spawning;
    static int spawnTimer;
    static int spawnSlot;
    static Actor[] pickups;
    static int findOrder(int unitIndex) {
        // Position of the unit in the order queue, or -1 when it is not queued.
        for (int i = 0; i < unitOrder.length; i++) {
            if (unitOrder[i] == unitIndex) {
                return i;
            }
        }
        return -1;
    }
    static int orderSlotOf(int unitIndex) {
        return findOrder(unitIndex);
    }
    static int queuePosition(int unitIndex) {
        return findOrder(unitIndex);
    }
    static void compactOrder(int from) {
        // Closes the gap at from and fills the freed last place with -1. [3, 1, 5, -1, ...]
        // compacted at 1 gives [3, 5, -1, ...].
        for (int i = from; i < unitOrder.length - 1; i++) {
            unitOrder[i] = unitOrder[i + 1];
        }
        unitOrder[unitOrder.length - 1] = -1;
    }
    static void releaseSlot(int slot) {
        // A negative slot means nothing to release.
        if (slot > -1) {
            slotAnimations[slot] = null;
        }
    }
    static void clearUnitMarker(int slot) {
        slotStatus[slot] = -1;
    }
    static int soundForType(int kind) {
        return chainSound(kind);
    }
    // The board cursor: BoardUtils.drawBoardCursor draws it on its cell and keeps it in view.
    static void drawCursor(int dx, int dy, boolean flag) {
        BoardUtils.drawBoardCursor(cursorX, cursorY, largeTiles);
    }

    // ===== records =====
    static boolean saveNeeded;
    static void writeRecord(String name, byte[] data) {
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name, true);
            // The first save adds the record, which a fresh store numbers 1; later saves overwrite
            // record 1. Any error is swallowed, leaving the store as it was.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ===== results screens =====
    static int resultStep;
    static int resultStepPhase;
    static int resultStepTimer;
    static int summaryStep;
    static int summaryStepPhase;
    static int summaryStepTimer;
    static int score;
    static int[] counters = new int[5];
    static int bonus;
    static int[][] bestScores;
    static int chapter;
    static Selector medalSprite;
    static String playerName;

    // ===== reveal, chain and build waves =====
    static Cell[] revealCells;
    static int revealCount;
    static int revealIndex;
    static Actor[] revealEffects;
    static int revealX;
    static int revealY;
    static Cell[] chainCells;
    static int[] chainGroups;
    static int chainCount;
    static int chainIndex;
    static Actor[] chainEffects;
    static boolean chainActive;
    static int stepTimer;
    static boolean buildRequested;
    static int buildX1;
    static int buildY1;
    static int buildX2;
    static int buildY2;
    static int buildDirection;
    static byte[][] buildCells;
    static int buildTimer;
    static boolean buildPreview;
    static Cell[] hintTarget;
    static int hintX1;
    static int hintY1;
    static int hintX2;
    static int hintY2;
    static int revealStyle(int cellType) {
        return 0;
    }
    static int chainStyle(int cellType) {
        return 0;
    }
    static int chainSound(int cellType) {
        return 2;
    }

    // ===== rivals and letter picker =====
    static byte[] rivalStates;
    static Selector[] rivalIcons = new Selector[5];
    // Treasures found that open challenge i; entries 1 and 4 have no challenge.
    static int[] rivalThresholds = {0, 999, 2, 5, 999};
    static int activeRival;
    static int rivalStage;
    // State 21: entered at phase 4 (input); startWait's phase 1 waits, then starts level 99.
    static void openChallengeMenu() {
        for (int i = 0; i < 4; i++) {
            // Entry 1 has no challenge. The others sit at x = 40 + 80 * ((i + 1) >> 1), so entries
            // 0, 2 and 3 go to x 40, 120 and 200.
            if (i != 1) {
                (rivalIcons[i] = new Selector(sprites[challengeSpriteIds[i]], 40 + 80 * (i + 1 >> 1), 120)).setAnimation(BoardUtils.mapState(rivalStates[i]), -1);
            }
        }
        itemCount = visibleItems = 4;
        scrollOffset = 0;
        // The cursor starts on the first ready challenge, or on 0 when none is ready.
        cursor = Math.max(0, BoardUtils.findReadyIndex());
        menuPhase = 4;
    }
    static void updateChallengeMenu() {
        for (int i = 0; i < 4; i++) {
            if (i != 1) {
                rivalIcons[i].update(frameTime);
            }
        }
        // A challenge whose state is 0 is still locked, and choosing it does nothing.
        if (chosenItem >= 0 && rivalStates[chosenItem] != 0) {
            BoardUtils.startWait(chosenItem);
        }
        // Once startWait has set phase 1, the wait counts down by frame time and then level 99
        // starts for the chosen challenge.
        if (menuPhase == 1 && (waitTime -= frameTime) <= 0) {
            gameMode = 2;
            worldIndex = activeRival;
            LoadingSteps.startLevel(99, activeRival);
        }
    }
    // Mode 2 is over: its score, and the best when beaten, are saved where step 1301 reads them.
    static void endChallenge() {
        byte[] record = readRecord("WORDCRAFTER_GAMEPLAY");
        // Bytes 373 to 376 of the gameplay record hold the last challenge score, and bytes 377 to
        // 380 the best score.
        writeInt(record, 373, challengeScore = score);
        writeInt(record, 377, challengeBest = Math.max(challengeBest, score));
        writeRecord("WORDCRAFTER_GAMEPLAY", record);
    }
    static void paintChallengeMenu() {
        graphics.setColor(0x203050);
        fillRect(graphics, 0, 0, screenWidth, screenHeight);
        drawText(getText(56, true), 33, 120, 24, Graphics.HCENTER);
        for (int i = 0; i < 4; i++) {
            if (i != 1) {
                int x = 40 + 80 * (i + 1 >> 1);
                graphics.setColor(i == cursor ? 0xFFD040 : 0x8090B0);
                graphics.drawRect(x - 38, 80, 76, 130);
                rivalIcons[i].draw();
                drawText(getText(159 + i, true), 33, x, 160, Graphics.HCENTER);
                // A locked challenge shows treasures found over its threshold; an open one shows
                // text 54.
                drawText(rivalStates[i] == 0 ? LoadingSteps.totalFound() + "/" + rivalThresholds[i] : getText(54, true), 33, x, 184, Graphics.HCENTER);
            }
        }
        drawText(getText(77, true) + " " + challengeScore, 33, 120, 260, Graphics.HCENTER);
        drawText(getText(1198, true) + " " + challengeBest, 33, 120, 284, Graphics.HCENTER);
    }
    static int pickerIndex;
    static int pickerState;
    static Actor[] pickerUnits;
    static Actor pickEffect;

    // ===== save data =====
    static boolean isFirstRun;
    static byte[] stateBytes;
    static int[][] gridFlags = new int[5][10];
    static byte[][] gridData = new byte[5][10];
    static byte[][][] flagBits = new byte[5][10][3];
    static int[][] statsTable = new int[6][10];

    // ===== script interpreter =====
    static byte[] scriptData;
    static short[] scriptOffsets;
    static int[] scriptTimers;
    static int[] scriptCounts;
    static Actor[] scriptActors;
    static int[] actorStates;
    static int playerMask = -1;
    static int currentPlayer;
    static char[] codeChars;
    static byte[] scriptVariables = new byte[256];
    static byte[] settings = new byte[256];
    static int unlockedBits;
    static int sceneId;
    static Selector cursorSprite;
    static int fadeState;
    static int fadeTarget;
    static int fadeValue;
    static int goalId;
    static boolean scriptRunning;
    static int activeEventId = -1;
    static int currentArea;
    static int visitedAreas;
    static boolean skipEnabled;
    static boolean autoAdvance;
    static int markerColumn;
    static int markerRow;
    // same array as slotEntries (assign both where it is made)
    static byte[][] triggers;
    static boolean[] triggerRepeats;

    // ===== scripted sequences =====
    static int sequenceId;
    static int sequenceStep;
    static Actor[][] sequenceActors;
    static Cell[][] sequenceCells;
    static int phaseTimer;
    static int spawnCount;
    static int[] chosenSlots;
    // Marks (slot > -1) or unmarks the run of a word line; a marked line whose words are not all
    // in the dictionary raises error flag 2, which drops the pending word.
    static void markRun(Cell[] run, int slot) {
        for (int i = 0; i < run.length; i++) {
            run[i].flags = slot > -1 ? run[i].flags | 4 : run[i].flags & ~4;
        }
        // effects entries hold the line's start in columns 0 and 1. A 10 in column 6 reads the
        // line horizontally, and any other value reads downwards.
        for (int i = 0; slot > -1 && i < effects.length; i++) {
            if (effects[i] != null && !PuzzleUtils.isWordInDictionary(readWordAt(effects[i][6] == 10 ? 0 : 2, effects[i][0], effects[i][1], "", false))) {
                GameLogic.setFlag(2);
                return;
            }
        }
    }

    // ===== sound =====
    static int[] soundFlags = new int[50];
    // Entry 0 of the sound pack is the sounds' MIME type.
    static void openSoundPack(String path) {
        // The first entry's bytes become the type string SoundBank uses for every sound of the
        // pack.
        SoundBank.type = new String(readEntry(path, 0));
    }
    static void stopAllSounds() {
        SoundBank.stop();
    }
    static boolean isSoundNeeded(int id) {
        return !SoundBank.silent;
    }
    static boolean soundPlaying;
    static boolean soundLoop;
    static int soundId;
    static boolean soundPaused;
    static int playerIndex;
    static void playSound(int id, boolean loop) {
        // The sound setting is system record byte 4.
        if (Selector.soundSetting != 0) {
            SoundBank.play(id, loop);
        }
    }

    // ===== sprites =====
    static ImageSprite[] sprites = new ImageSprite[37];
    static ImageSprite[] frameSets = sprites;
    static int[] spriteFlags = new int[37];
    static int[] spritePalettes = new int[37];
    static byte[] worldSpriteIds;
    static byte[] challengeSpriteIds;
    static byte[] extraSpriteIds;
    // Queues a load (unload 0) or free (unload 1) of slot for step 700; the last request for a slot wins.
    static void requestSprite(int slot, int paletteMask, int unload, int options) {
        // Load is flag 1 and free is flag 2, ORed with the options; options 64 with a load request
        // store 65.
        spriteFlags[slot] = options | (unload == 0 ? 1 : 2);
        spritePalettes[slot] = paletteMask;
    }
    // Sprite entry of the open pack.
    static ImageSprite loadSprite(int entry, int paletteMask, boolean option, boolean cachePalettes) {
        return ImageSprite.loadSprite(entry, paletteMask, option, cachePalettes);
    }
    static ImageSprite createSprite(int entry, int paletteMask, boolean option, boolean cachePalettes) {
        return ImageSprite.createSprite(entry, paletteMask, option, cachePalettes);
    }
    // Option bit 64 of the slot's request (88 has it, 24 not).
    static boolean hasSpriteOption(int slot) {
        return (spriteFlags[slot] & 64) != 0;
    }
    static boolean getSpriteOptions(int slot) {
        return hasSpriteOption(slot);
    }
    // Frees the frames the level made of sprite 8 (GameHelper.initLevel).
    static void releaseLevelSprites() {
        sprites[8].free();
    }
    // Picks one of the ten loading tips (text 165 + 2n) and measures it (BoardUtils.measureMessage).
    static void prepareLoadingScreen() {
        // Picks 0 to 9, and the loading screen shows text 165 + 2 * messageIndex.
        messageIndex = randomRange(0, 10);
        BoardUtils.measureMessage();
    }

    // ===== state machine and level flow =====
    static void setState(int state, int param, boolean b) {
        switchState(state, param, b);
    }
    // The level is over (gameplay state 5: GameScreen.update ends it once): the results follow once resultTimer has run out.
    static void endLevel(boolean b) {
        // Acts once per level: resultType stays set until startPlay clears it back to -1.
        if (resultType == -1) {
            changeMode(5, 0, false);
            resultType = victory ? 0 : 1;
            resultValue = score;
            // The results wait 1500 ms after the level ends.
            resultTimer = 1500;
            // Only a challenge's results lead back to its menu (BoardUtils case 16).
            if (challengeEnded = gameMode == 2) {
                endChallenge();
            }
        }
    }
    // The challenge mode is offered from the start; each challenge opens with treasures (BoardUtils.canChallenge).
    static boolean canContinue(boolean b) {
        return true;
    }
    static int currentSlot;
    static int nextSlot;
    static int[] returnScreen;
    static int menuIndex;
    static int menuState;
    static Object loadedData;
    static Object loadedImages;

    // ===== state stack =====
    static int[][] stateStack = new int[16][1];
    static int stateCount;
    static int stateTop = -1;
    static int nextStateId;
    static boolean popRequested;
    static boolean stateChangeRequested;
    static int nextState = -1;
    static int lastState = -1;
    static int elapsedTime;
    static int pendingExit;
    static boolean returnToMenu;
    // Pushes id on the state stack; every entry into a state passes here.
    static void pushState(int id) {
        // The stack has room for 16 entries. Setting screen here makes the pushed state the one
        // update and paint run.
        stateStack[++stateTop][0] = id;
        stateCount = stateTop + 1;
        screen = id;
        switch (id) {
            case 3:
                // Entering state 3 opens dialog 9 over it at once.
                ask(9, true);
                break;
            case 10:
                LoadingSteps.layoutDialog();
                LoadingSteps.initButtons();
                break;
            case 5:
                // State 5 takes the sound setting from the result of the last dialog.
                Selector.soundSetting = dialogResult ? 1 : 0;
                break;
            case 7:
                BoardUtils.setupMenu();
                // An unlock waiting from the last level shows dialog 182 once, with page 184 ready
                // to follow.
                if (unlockPending) {
                    unlockPending = false;
                    pageText = 184;
                    ask(182, false);
                }
                break;
            case 12:
                LoadingSteps.setItems(1, pauseItems, 5);
                // Without a board under the pause menu, restart (71) is removed.
                if (!LoadingSteps.containsState(15)) {
                    LoadingSteps.removeItem(71, true);
                }
                // End level runs only where GameScreen.update ends a level: on the board, not in the tutorial, nor with no turns left outside a challenge.
                if (!LoadingSteps.containsState(15) || tutorialMode || gameMode != 2 && remaining <= 0) {
                    LoadingSteps.removeItem(73, true);
                }
                // The power-up item (91) needs input state 1 on a board outside the tutorial.
                if (gameState != 1 || tutorialMode || !LoadingSteps.containsState(15)) {
                    LoadingSteps.removeItem(91, true);
                }
                if (gameMode == 2) {
                    // In a challenge, the world map item (74) is replaced by the challenge item
                    // (56).
                    LoadingSteps.replaceItem(74, 56);
                }
                configureMenu(0, 2, 0, 3, 0, 1, 0, -10);
                break;
            case 23:
                LoadingSteps.setItems(2, optionItems, 5);
                configureMenu(0, 2, 0, 3, 0, 1, 0, -10);
                break;
            case 24:
            case 27:
                // Text pages always open scrolled to the top.
                textOffset = 0;
        }
    }
    // Removes the top entry of the state stack.
    static void popState() {
        stateTop--;
        stateCount = stateTop + 1;
        // Popping the last entry leaves screen at -1, which falls into the default paths of update
        // and paint.
        screen = stateTop < 0 ? -1 : stateStack[stateTop][0];
    }
    // op 1: run steps in state 4, then enter id; op 2: push id; op 4: pop the top state.
    static void changeState(int op, int id, int[] steps) {
        if (op == 1) {
            // Op 1 goes through a loading run (state 4) before entering id, so the state's data is
            // ready first. Any op other than 1 or 2 pops.
            LoadingSteps.startRun(steps, id, true);
        } else if (op == 2) {
            pushState(id);
        } else {
            popState();
        }
    }
    static void switchState(int phase, int arg, boolean flag) {
        changeMode(phase, arg, flag);
    }

    // ===== text =====
    static int language;
    static String[] texts;
    static String getLanguageName(int id) {
        return "EN";
    }
    // Reads entries first..first+count-1 of pack path: UTF-8, one text per line, line number = text id.
    static void loadText(String path, int first, int count) {
        java.util.Vector v = new java.util.Vector();
        for (int entry = first; entry < first + count; entry++) {
            String s = "";
            try {
                s = new String(readEntry(path, entry), "UTF-8");
            } catch (Exception x) {
            }
            int p = 0;
            // Splits on '\n' and drops a '\r' before it. The text after the last newline is also
            // kept, so "A\nB\n" adds "A", "B" and "", and the empty text takes an id.
            for (int q; (q = s.indexOf('\n', p)) >= 0; p = q + 1) {
                v.addElement(s.substring(p, q > p && s.charAt(q - 1) == '\r' ? q - 1 : q));
            }
            v.addElement(s.substring(p));
        }
        texts = new String[v.size()];
        v.copyInto(texts);
    }
    static String getText(int id, boolean flag) {
        // Ids run across all loaded entries in order; the flag is not read.
        return texts[id];
    }
    static short[] wrapText(String s, int font, int flags, int width) {
        return sprites[font].wrapText(s, width, false);
    }
    static String insertName(String text, String name) {
        int i = text.indexOf("%s");
        // Replaces only the first "%s"; text without one is returned unchanged.
        return i < 0 ? text : text.substring(0, i) + name + text.substring(i + 2);
    }
    static String formatScore(int v, int player) {
        return "" + v;
    }
    // Shows s in the HUD message band (GameScreen), in 8-pixel band lines.
    static void showText(String s, int x, int y, int time) {
        messageText = s;
        messageStyles = sprites[33].wrapText(s, 236, false);
        // The text height is rounded up to whole 8 px band lines. Two lines of 13 px give 26, then
        // (26 + 7) >> 3 = 4 band lines, which is 32 px.
        messageLines = (messageStyles[0] * (sprites[33].getLineHeight() + sprites[33].getLineSpacing()) + 7) >> 3;
        messageHeight = messageLines << 3;
        messageShown = true;
    }
    static void showMessage(String s, int x, int y, int time) {
        showText(s, x, y, time);
    }

    // ===== text boxes =====
    static short textId;
    static boolean textBoxVisible;
    static String textBoxText;
    static short[] textLines;
    static int boxWidth;
    static int boxHeight;
    static int boxTileWidth;
    static int boxTileHeight;
    static int boxColumns;
    static int boxRows;
    static int boxPixelWidth;
    static int boxPixelHeight;
    static String messageText;
    static short[] wrappedText;
    static int maxTextWidth;
    static int baseY;
    static int textY;
    static int textTop;
    static String subtitle;
    static short[] wrappedSubtitle;
    static int layoutType;
    static int[] layoutSprites;
    static int[][] layoutFrames;
    static boolean layoutReady;
    static int tileWidth;
    static int tileHeight;
    static int tileColumns;
    static int tileRows;
    static int tiledWidth;
    static int tiledHeight;

    // ===== text, sprites and images =====
    static void drawText(String text, int font, int x, int y, int anchor) {
        sprites[font].drawText(graphics, text, null, x, y, 0, 999, anchor, -1);
    }
    static int textOffset;
    static int textHeight;
    static int textRemaining;
    static int messageIndex;
    static Image menuIcon;
    static Image cursorImage;
    static Image busyIcon;
    static Image buildIcon;
    static Image meterFrame;
    static byte[] levelTileSprites;
    static byte[] levelSprites;
    static byte[] tileSpriteIds;
    static void drawString(String text, int font, int x, int y, int anchor) {
        drawText(text, font, x, y, anchor);
    }
    static short[] measureText(String text, int font, int flags, int maxWidth) {
        return sprites[font].wrapText(text, maxWidth, flags != 0);
    }
    // Banner text slots 0/1 (GameScreen.showBanner): Actor.createLabel draws its own text, nothing reads a slot.
    static void setText(int slot, int a, int b, String text, int c, int d) {
    }
    static String formatNumber(int value, int digits) {
        String s = "" + value;
        // Pads with leading zeros to the given digit count, so 7 with 3 digits gives "007". Longer
        // numbers are left as they are.
        while (s.length() < digits) {
            s = "0" + s;
        }
        return s;
    }

    // ===== timers, fades and overlays =====
    static int timer;
    static boolean timerActive;
    static boolean timerFull;
    static boolean overlayOpen;
    static int overlayType;
    static int overlayTimer;
    static boolean overlayChanged;
    static void beginTransition(int id, boolean flag, int durationMs, boolean flag2) {
    }
    static void endTransition(int id, boolean flag, int durationMs, boolean flag2) {
    }

    // ===== turn validation and word hints =====
    static Actor[] units = new Actor[7];
    // same array as lines (GameHelper reads it)
    static int[][] effects = lines;
    // same array as pendingBuild (GameScreen reads it)
    static short[] pendingEvent = pendingBuild;
    static boolean[] resultFlags = new boolean[5];
    static boolean hintsEnabled;
    static String codeText;
    static int wordStart;
    static int wordEnd;
    static int wordLine;
    static int wordDirection;
    static int runStartX;
    static int runStartY;
    static int runEndX;
    static int runEndY;
    static boolean wordMatched;
    static int activeMission;
    static int selection;
    static byte[][] records;
    static int recordCount;

    // ===== tutorial =====
    static int tutorialStage;
    static int tutorialProgress;
    static boolean tutorialAdvance;
    static boolean tutorialMode;
    static boolean tutorialPaused;
    static Selector tutorialAnim;
    // Hint 3: a blank was placed; its letter is picked from a row of five in state 17.
    static void showHint(int hint, int arg, boolean flag) {
        if (hint == 3) {
            pickerUnits = new Actor[5];
            for (int i = 0; i < 5; i++) {
                pickerUnits[i] = GameLogic.createUnit(i, i);
            }
            selectedIndex = pickerIndex = slideProgress = 0;
            pickerState = 1;
            LoadingSteps.setNextState(17);
        }
    }

    // ===== view and scrolling =====
    static int prevViewX;
    static int prevViewY;
    static int scrollTargetX;
    static int scrollTargetY;
    static int moveDeltaX;
    static int moveDeltaY;
    static int scrollSpeed;
    static int inputMode = -1;
    static int stateFlags;
    static int screenState;
    static boolean viewDirty;
    static int viewportWidth;
    static int viewportHeight;
    static int[] mapBounds = new int[4];
    static int missionFlags;

    // ===== play (states 15, 16) =====
    static int resolveStep;
    // A freshly loaded level: rack, counters and HUD; the level's turn count is its first parameter.
    static void startPlay() {
        GameScreen.resetUnitSlots(false);
        GameHelper.clearUnitOrder();
        GameLogic.clearFlags();
        pendingBuild[0] = -1;
        score = shownScore = 0;
        counters = new int[5];
        // The level's first parameter sets the turn count, and the shown counter starts equal to
        // it.
        GameHelper.setRemaining(levelParams[0], true);
        shownRemaining = remaining;
        resultType = -1;
        victory = gameEnded = hintMarkerShown = false;
        unitsEnabled = true;
        meterAnim = new Selector(sprites[8], 0, 0);
        bonusIcon = new Selector(sprites[8], 186, 17);
        displayHeight = meterValue = bonusTime = 0;
        meterState = 5;
        meterSpeed = 120;
        specialTileHit = new boolean[3];
        pointer = new Selector(sprites[8], 222, 17);
        medalSprite = new Selector(sprites[8], 0, 0);
        // Solid 40 by 40 icons in the given ARGB colour; 0 makes a fully transparent one.
        buildIcon = icon(0xFF30A030);
        busyIcon = icon(0xFFC03030);
        meterFrame = icon(0);
        targetX = -1;
        // The cursor must be on the start cell before setZoom, because the large-tile camera
        // target is computed from the cursor.
        cursorX = startCell.column;
        cursorY = startCell.row;
        setZoom(true);
        playerCell = cursorPosition = goalCell;
        anchorCell = startCell;
        boardMinX = boardMinY = areaLeft = areaTop = minCol;
        boardMaxX = areaRight = gridColumns;
        mapWidth = gridWidth;
        mapHeight = gridHeight;
        boardMaxY = areaBottom = gridRows;
        strictPathing = true;
        // A target is chosen before dealing because dealRack builds its first move from targetX
        // and targetY.
        PuzzleUtils.preselectBestTarget();
        dealRack();
        state = 0;
        // The tutorial begins in state 6, the scripts' turn; other levels begin at input state 1.
        changeMode(tutorialMode ? 6 : 1, 0, false);
    }
    static Image icon(int argb) {
        int[] px = new int[40 * 40];
        for (int i = 0; i < px.length; i++) {
            px[i] = argb;
        }
        return Image.createRGBImage(px, 40, 40, true);
    }
    // Fills the empty rack slots with letters from PuzzleUtils.generateLetters; a new turn starts.
    static void dealRack() {
        rackSlotStates = new int[7];
        for (int i = 0; i < 7; i++) {
            // 1 marks a slot whose letter remains and -1 an empty slot for this deal.
            rackSlotStates[i] = units[i] != null ? 1 : -1;
        }
        PuzzleUtils.selectBestMove();
        // A target where no word fits, or whose word runs off the board, is left out and the next
        // nearest letter is tried.
        blockedTargets = new byte[mapWidth * mapHeight][];
        boolean fits;
        // Each failed target goes into blockedTargets so the next preselection skips it. The loop
        // ends when a word fits or no target is left. The count is reset afterwards so the next
        // deal starts with no blocked targets.
        for (PuzzleUtils.tryPlaceWord(0); !(fits = errorCode == 0 && selectedCells[selectedCells.length - 1] != null); PuzzleUtils.tryPlaceWord(0)) {
            blockedTargets[blockedTargetCount++] = new byte[] {(byte) targetX, (byte) targetY};
            PuzzleUtils.preselectBestTarget();
            if (!pathPreselected) {
                break;
            }
            PuzzleUtils.selectBestMove();
        }
        blockedTargetCount = 0;
        if (!fits) {
            // When no word could be fitted, the rack letters come from generateLetters alone.
            PuzzleUtils.generateLetters(0);
        }
        for (int i = 0; i < 7; i++) {
            if (units[i] == null) {
                units[i] = Actor.createLetter(slotX[i], slotY[i], 32, 32, rackLetters[i]);
                // props[3] is 1 for a blank '*' and 0 for any other letter.
                units[i].props[3] = rackLetters[i] == '*' ? 1 : 0;
                units[i].setState(0);
            }
        }
        elapsedTime = 0;
        waveStarted = true;
    }
    // One frame on the board: input (7 = '0' submits the word), timers, the word's resolution.
    static void updatePlay() {
        if (gameplayReady) {
            // The first play frame after loading sets up the level; paintPlay draws nothing until
            // then.
            gameplayReady = false;
            startPlay();
        }
        if (tutorialMode && gameState == 6) {
            LoadingSteps.setNextState(19);
        }
        BoardUtils.clearPendingScroll();
        BoardUtils.processInput();
        // Command 7 asks to submit the word, command 8 asks for a hint only in input state 1, and
        // command 9 toggles the tile size.
        if (command == 7) {
            buildRequested = true;
        } else if (command == 8 && gameState == 1) {
            changeMode(8, 0, false);
        } else if (command == 9) {
            setZoom(!largeTiles);
        }
        GameHelper.tick(frameTime);
        // After the delay, the pending action is cleared and then set again if any power-up slot
        // is still enabled.
        if (pendingAction == 2 && (pendingDelay -= frameTime) <= 0) {
            GameMenuUtil.setPendingAction(-1, -1);
            for (int i = 0; i < 8; i++) {
                if (slotEnabled[i]) {
                    GameMenuUtil.setPendingAction(1, -1);
                }
            }
        }
        // The hint count and marker are read before GameScreen.update, so a hint counted during it
        // toggles the marker from its state before this frame.
        int asked = hintCount;
        boolean shown = hintMarkerShown;
        GameScreen.update(frameTime, true);
        // A hint request ('*', gameplay state 8) shows or hides the marker, or only buzzes before 30 s.
        if (gameState == 8) {
            if (hintCount != asked) {
                hintMarkerShown = !shown;
            }
            changeMode(1, 0, false);
        }
        Actor.updateAll(frameTime);
        returnUnits();
        // A submit request is dropped when no letter is queued or the game is not in input state
        // 1.
        if (orderCount == 0 || gameState != 1) {
            buildRequested = false;
        }
        if (gameState == 4) {
            resolve();
        }
    }
    // Letters taken back leave their cells at once and rest in their slots once they got there.
    static void returnUnits() {
        boolean flying = false, left = false;
        for (int i = 0; i < 7; i++) {
            Actor u = units[i];
            // State 4 marks a letter on its way back to the rack; any nonzero velocity means at
            // least one is still flying.
            if (u != null && u.getState() == 4) {
                if (u.cell != null) {
                    u.leaveCell();
                    left = true;
                }
                flying |= u.vx != 0 || u.vy != 0;
            }
        }
        // Taking letters off the board changes the word, so the background is redrawn and the
        // placement is checked again.
        if (left) {
            redrawBackground = 1;
            GameLogic.evaluatePlacement();
        }
        if (!flying) {
            GameScreen.settleReturnedUnits();
        }
    }
    // Gameplay state 4: the committed letters are revealed, then chains, the points, a new rack.
    static void resolve() {
        switch (resolveStep) {
            case 0:
                GameScreen.processRevealedCells();
                GameScreen.focusOnGroup(1);
                // The banner starts at the revealed area's point, moved from board to screen
                // coordinates by the layer offset and camera.
                bannerX = fromFixed(revealX) + Actor.offsetX(0, true);
                bannerY = fromFixed(revealY) + Actor.offsetY(0, true);
                collectTreasures();
                resolveStep++;
                break;
            case 1:
                if (GameScreen.checkWaveState(1, frameTime)) {
                    resolveStep++;
                }
                break;
            case 2:
                // While a chain is active, the step waits for wave 3 to finish, moving focus to
                // the next chain group as it goes.
                if (chainActive && !(GameScreen.checkWaveState(3, frameTime) && GameScreen.isWaveComplete(3))) {
                    if (chainIndex < chainCount) {
                        GameScreen.focusOnGroup(3);
                    }
                    break;
                }
                chainActive = false;
                GameScreen.showBanner(0);
                scoreBonuses();
                resolveStep++;
                break;
            case 3:
                if (GameScreen.checkWaveState(6, frameTime)) {
                    dealRack();
                    resolveStep++;
                }
                break;
            default:
                if (GameScreen.waitForIdleUnits(frameTime)) {
                    // A locked goal leads to state 9. Turns left lead back to input state 1. With
                    // no turns left, a challenge leads to 9 and any other mode to 0.
                    changeMode(goalCell.locked ? 9 : remaining > 0 ? 1 : gameMode == 2 ? 9 : 0, 0, false);
                }
        }
    }
    static void paintPlay() {
        if (gameplayReady) {
            return;
        }
        // Board first, then layer 1 in board coordinates (translated by the camera offset), then
        // the rack bar, then layers 2 and 3 and the HUD in screen coordinates.
        GameHelper.drawBoard(false);
        int ox = Actor.offsetX(0, true), oy = Actor.offsetY(0, true);
        graphics.translate(ox, oy);
        Actor.drawLayer(1);
        graphics.translate(-ox, -oy);
        graphics.setColor(0x303060);
        fillRect(graphics, 0, 288, 240, 32);
        graphics.setColor(0x5060A0);
        for (int i = 0; i < 7; i++) {
            fillRect(graphics, slotX[i] - 15, 289, 30, 30);
        }
        GameScreen.drawRackBar(0, 0);
        Actor.drawLayer(2);
        Actor.drawLayer(3);
        GameScreen.drawHud(true);
        if (bonusTime > 0 && (bonusIcon.animation == -1 || (elapsedTime & 256) != 0)) {
            bonusIcon.draw();
            // Seconds are rounded up, so 1500 ms left shows 2.
            drawText("" + (bonusTime + 999) / 1000, 33, 186, 17, 3);
        }
        if (hintMarkerShown && (System.currentTimeMillis() & 256) != 0) {
            int size = largeTiles ? 32 : 16;
            graphics.setColor(0xFF2020);
            // Two nested rectangles make a 2 px red frame round the hint cell, blinking on bit 256
            // of the clock.
            graphics.drawRect(markerX * size + Actor.offsetX(0, true), markerY * size + Actor.offsetY(0, true), size - 1, size - 1);
            graphics.drawRect(markerX * size + Actor.offsetX(0, true) + 1, markerY * size + Actor.offsetY(0, true) + 1, size - 3, size - 3);
        }
    }
    // '#': large (32 px, cursor and camera) or small tiles (16 px, the board centred by its margins, GameHelper.initLevel).
    static void setZoom(boolean large) {
        largeTiles = large;
        // Small tiles centre the board with margins measured in 32 px steps. A 10 column board
        // gives (240 - 160) / 32 = 2, plus 1 because 11 is odd, so 3.
        marginX = large ? 0 : Math.max(1, (screenWidth - (gridWidth << 4)) / 32) + (gridWidth + 1) % 2;
        marginY = large ? 0 : Math.max(1, (screenHeight - (gridHeight << 4)) / 32);
        Selector.setMargins(0, marginX, marginX, marginY, marginY, 0);
        scrollX = scrollY = 0;
        int size = large ? 32 : 16;
        int[] px = new int[size * size];
        for (int i = 0; i < size; i++) {
            // One pass sets the top row, the left and right columns and the bottom row, leaving an
            // opaque yellow frame with a transparent middle.
            px[i] = px[i * size] = px[i * size + size - 1] = px[size * size - size + i] = 0xFFFFFF00;
        }
        cursorImage = Image.createRGBImage(px, size, size, true);
        // Large tiles put the cursor's tile 104 px from the left, centring a 32 px tile in the 240
        // px view, then clamp to the board. Cursor 10 on a 12 column board gives min(216, 144) =
        // 144 px. Boards narrower than the view clamp to 0.
        cameraTargetX = large ? Math.max(0, Math.min(cursorX * 32 - 104, gridWidth * 32 - 240)) << 8 : 0;
        cameraTargetY = large ? Math.max(0, Math.min(cursorY * 32 - 128, gridHeight * 32 - 288)) << 8 : 0;
        cameraMoved = true;
        updateCamera();
    }
    // State 17: the row slides one letter after GameLogic.cycleSelection; a chosen letter goes to the blank.
    static void updatePicker() {
        // Progress 100 marks a slide just started and puts the picker in state 2 until it
        // finishes.
        if (slideProgress == 100) {
            pickerState = 2;
        }
        if (slideProgress > 0 && (slideProgress -= slideSpeed * frameTime / 4) <= 0) {
            slideProgress = 0;
            pickerState = 1;
            // Sliding left drops the letter at index 0, shifts the rest down and adds the new
            // letter at index 4. Sliding right drops index 4, shifts up and adds at index 0.
            int out = slideDirection < 0 ? 0 : 4;
            pickerUnits[out].dispose();
            System.arraycopy(pickerUnits, 1 - out / 4, pickerUnits, out / 4, 4);
            pickerUnits[4 - out] = GameState.selectedUnit;
        }
        for (int i = 0; i < 5; i++) {
            GameLogic.placeActor(pickerUnits[i], i, slideProgress > 0 ? slideDirection : 0);
        }
        if (slideProgress > 0) {
            GameLogic.placeActor(GameState.selectedUnit, slideDirection < 0 ? 5 : -1, slideDirection);
        }
        // Picker state 3 writes the chosen letter into the blank, checks the placement again and
        // pops state 17. pendingCode '9' closes the picker without a choice. Both free the five
        // picker letters.
        if (pickerState == 3 || pendingCode == '9') {
            if (pickerState == 3) {
                activeUnit.props[2] = pendingCode;
                GameLogic.evaluatePlacement();
                redrawBackground = 1;
                LoadingSteps.requestPop();
            }
            for (int i = 0; i < 5; i++) {
                pickerUnits[i].dispose();
            }
            pickerState = 0;
            pendingCode = ' ';
        }
    }
    // Results: the steps count up (GameLogic.setResultStep); fire skips to the end.
    static void updateResults() {
        BoardUtils.processInput();
        menuTimer++;
        if (confirmed) {
            confirmed = false;
            // Confirming jumps to step 11 with the timer at 0, so the check below reaches the last
            // step, 12, in the same frame.
            resultStep = 11;
            resultStepTimer = 0;
        }
        if (resultStep < 12 && (resultStepTimer -= frameTime) <= 0) {
            GameLogic.setResultStep(++resultStep);
        }
    }

    // ===== power-ups, combo, treasures =====
    // Pause item 91: the power-ups not used yet in this level, slot (category << 2) + item, listed in state 31.
    static void powerUpList() {
        itemCount = cursor = scrollOffset = 0;
        visibleItems = 8;
        for (int i = 0; i < 8; i++) {
            if (slotAvailable[i]) {
                // Item words are slot numbers 0 to 7: slot 5 is category 1, item 1.
                items[itemCount++] = i;
            }
        }
        LoadingSteps.setNextState(31);
    }
    // A chosen power-up starts its sequence: GameHelper.updateSequence in state 0 opens state 20.
    static void startPowerUp(int slot) {
        // Pops the list state before the sequence starts, so state 20 opens over the board.
        changeState(4, -1, null);
        slotAvailable[slot] = false;
        sequenceId = slot >> 2;
        sequenceStep = slot & 3;
        int[] r = {0, 0, gridWidth, gridHeight};
        // The sequence works in the tiles the view shows, clipped from the whole grid.
        clipToView(r, largeTiles);
        viewMinX = r[0];
        viewMinY = r[1];
        viewMaxX = r[2];
        viewMaxY = r[3];
        changeMode(5, 0, false);
        state = 0;
        GameHelper.updateSequence(0);
    }
    // State 20 with gameplay state 5: the sequence runs until GameMenuUtil.finishPowerUpSequence ends it.
    static void runSequence() {
        GameHelper.updateSequence(frameTime);
        // State 4 from the sequence sets up its slot and moves it on to state 5.
        if (state == 4) {
            // (0,2) and (1,1) are set up after their first step: Finish wins, New letters lights two letters.
            victory = sequenceId == 0;
            GameMenuUtil.setupSlot(sequenceId, sequenceStep);
            state = 5;
            changeMode(5, 0, false);
        }
        Actor.updateAll(frameTime);
        if (gameState != 5) {
            // The new letters power-up (category 1, item 1) deals fresh letters and gives its
            // first two to the two chosen rack letters still off the board.
            if (sequenceId == 1 && sequenceStep == 1) {
                PuzzleUtils.generateLetters(0);
                for (int j = 0; j < 2; j++) {
                    Actor u = units[chosenSlots[j]];
                    if (u != null && u.cell == null) {
                        u.props[3] = (u.props[2] = rackLetters[j]) == '*' ? 1 : 0;
                    }
                }
            }
            changeMode(1, 0, false);
            state = 1;
            LoadingSteps.requestPop();
        }
    }
    static void paintPowerUps() {
        paintState(15);
        graphics.setColor(0x204080);
        fillRect(graphics, 10, 30, 220, 260);
        drawString(getText(91, true), 33, 120, 36, 17);
        for (int j = 0; j < itemCount; j++) {
            // Rows are 24 px apart from y 72, and the cursor row's description and icon appear
            // below the list.
            int slot = items[j], y = 72 + 24 * j;
            graphics.setColor(j == cursor ? 0xD06010 : 0x3A6AB0);
            fillRoundRect(graphics, 20, y - 11, 200, 22, 8, 8);
            drawString(GameMenuUtil.getLocalizedLabel(slot >> 2, slot & 3, true), 33, 120, y, 3);
        }
        if (itemCount > 0) {
            String description = GameMenuUtil.getLocalizedLabel(items[cursor] >> 2, items[cursor] & 3, false);
            sprites[13].drawFrame(graphics, GameMenuUtil.getIconId(items[cursor] & 3), 40, 270, 0, 0, 0);
            sprites[33].drawText(graphics, description, wrapText(description, 33, 0, 160), 140, 256, 0, 999, 17, -1);
        }
    }
    // Treasures (special tiles) a word covered are found for good: marked and saved at once, with a +1.
    static void collectTreasures() {
        for (int i = 0; i < 3; i++) {
            // Treasures count only outside the tutorial and challenges. Every hit flag is cleared
            // either way.
            if (specialTileHit[i] && !tutorialMode && gameMode != 2) {
                LoadingSteps.markFound(worldIndex, levelIndex, i);
                SaveManager.saveProgress();
                // The tile size is 32 or 16 px, shift 5 or 4, and the +1 label rises 40 px over
                // 1500 ms.
                int shift = largeTiles ? 5 : 4, x = (specialTiles[i][0] << shift) + Actor.offsetX(0, true), y = (specialTiles[i][1] << shift) + Actor.offsetY(0, true);
                Actor.createLabel(x, y, x, y - 40, 1500, 0, 0, 0, 33, 0, 3, 0, 1, 5);
            }
            specialTileHit[i] = false;
        }
    }
    // After a word's banner: a x2/x3 power-up pays and is used up, Free words gives the turn back,
    // one-word power-ups end, and the combo meter grows (GameHelper.tick pays it once bonusTime runs out).
    static void scoreBonuses() {
        for (int i = 0; i < 2; i++) {
            // Only the first enabled multiplier pays. Item 0 adds the banner points once more (x2)
            // and item 1 twice more (x3), so a 40 point word with item 1 adds 80.
            if (GameMenuUtil.isSlotEnabled(0, i)) {
                score += bannerPoints * (i + 1);
                GameMenuUtil.endPowerUp(0, i);
                break;
            }
        }
        if (GameMenuUtil.isSlotEnabled(1, 0)) {
            GameHelper.addToCounter(1, false);
        }
        GameMenuUtil.updateSlots(2, false);
        if (gameMode != 2) {
            // Outside challenges the combo meter grows by 3 per revealed cell, and 8000 ms of
            // bonus time starts.
            GameMenuUtil.setDisplayHeight(displayHeight + 3 * revealCount, false);
            bonusTime = 8000;
        }
    }
}
