/**
 * Runs the game's rule and presentation logic as static methods over shared GameState fields, so
 * each method reads and writes that global state rather than its own. tickScript drives a
 * per-actor script interpreter: runScript executes one command block in phase 0, then reads the
 * following block in phase 1 to start movement, and operandLength keeps the read position aligned
 * for commands a phase does not act on. evaluatePlacement turns placed units into candidate runs
 * of cells, stores them through addEffect, raises result flags through setFlag, and leaves the
 * chosen run and its score in pendingEvent via setPendingEvent. commit locks the cells of the runs
 * stored in records by appendRecord and adds the score left in pendingEvent. The remaining methods
 * build the path-finding grid, map times and points to ranks, and draw the results and summary
 * screens step by step using timers set by setResultStep and setSummaryStep.
 */
public final class GameLogic {
    /**
     * Stores -1 as the no-event marker; when the id is already -1 the early return leaves the same
     * state, so repeated calls change nothing. runScript calls it when command 184 finds its goal
     * bit already set.
     */
    static void clearActiveEvent() {
        if (GameState.activeEventId == -1) {
            return;
        }

        GameState.activeEventId = -1;
    }

    /**
     * Writes one segment as five bytes in the next free row of records: start x, start y, end x,
     * end y and direction. Each value is cast to byte, so only -128 to 127 survive unchanged, and
     * recordCount must be below records.length or the write throws. commit reads direction 10 as a
     * horizontal run using bytes 0, 2 and 1 (start, end, row) and any other direction as vertical
     * using bytes 1, 3 and 0, then resets recordCount to 0.
     */
    static void appendRecord(int startX, int startY, int endX, int endY, int direction) {
        GameState.records[GameState.recordCount][0] = (byte)startX;
        GameState.records[GameState.recordCount][1] = (byte)startY;
        GameState.records[GameState.recordCount][2] = (byte)endX;
        GameState.records[GameState.recordCount][3] = (byte)endY;
        GameState.records[GameState.recordCount][4] = (byte)direction;
        // The count moves only after all five bytes are written, so the next call fills the
        // following row.
        GameState.recordCount++;
    }

    /**
     * Rebuilds the path grid from the tile map and hands it to pathFinder. Each cell gets one
     * byte, 0, 1 or 100, chosen by whether it lies in the area rectangle, whether a tile exists
     * and, in strict mode, the tile's state and type. In strict mode it also collects target cells
     * from targetDefinitions. The grid is a snapshot: later tile changes do not reach it until
     * this runs again.
     */
    static void buildPathGrid() {
        // -1 makes hasPendingMoves report false until findPathTo computes a new length for this
        // grid.
        GameState.pathSteps = -1;
        int width = GameState.mapWidth;
        int height = GameState.mapHeight;
        // The grid size is copied from the map size at build time, and setup below receives these
        // copies.
        GameState.gridWidth = width;
        GameState.gridHeight = height;
        // Row-major layout: cell (x, y) sits at y * width + x, so in a 10-wide map cell (3, 2) is
        // index 23. A fresh array replaces the previous grid.
        GameState.pathGrid = new byte[width * height];
        // Seven target slots of (x, y); every target index read from targetDefinitions must be 0
        // to 6 or the store below throws.
        GameState.targetCells = new byte[7][2];
        GameState.targetCount = 0;
        // Stays -1 until the first target is found; afterwards it holds the lowest target index
        // seen.
        GameState.firstTargetIndex = -1;
        int x = 0;

        // The two while (true) loops each run their body once: the inner one ends with a break
        // after advancing x, and the outer one ends with return, so together they act as a plain
        // loop over x and then y.
        while (true) {
            while (x < GameState.mapWidth) {
                int y = 0;

                while (true) {
                    while (y < GameState.mapHeight) {
                        int definitionIndex;
                        // Cells outside the area rectangle get 1. Left and top bounds are
                        // inclusive, right and bottom exclusive, so with areaLeft 2 and areaRight
                        // 5 only columns 2, 3 and 4 are inside.
                        if (x >= GameState.areaLeft && x < GameState.areaRight && y >= GameState.areaTop && y < GameState.areaBottom) {
                            // An area cell with no tile gets 100, a value no other branch writes.
                            if (GameState.tiles[x][y] != null) {
                                int targetIndex;
                                // In strict mode the checks run in order: state 3 first, then type
                                // 4, types 4096 or 8192, type 65536 and type 2048. Because state
                                // is tested first, a state-3 tile of type 2048 gets 1 and is never
                                // registered as a target. Outside strict mode the mapping for type
                                // 4 is reversed: it gets 0 and every other tile gets 1.
                                if (GameState.strictPathing) {
                                    if (GameState.tiles[x][y].state == 3) {
                                        GameState.pathGrid[y * width + x] = 1;
                                    } else if (GameState.tiles[x][y].type() == 4) {
                                        GameState.pathGrid[y * width + x] = 1;
                                    } else if (GameState.tiles[x][y].type() != 4096 && GameState.tiles[x][y].type() != 8192) {
                                        if (GameState.tiles[x][y].type() == 65536) {
                                            GameState.pathGrid[y * width + x] = 1;
                                        } else if (GameState.tiles[x][y].type() == 2048) {
                                            GameState.pathGrid[y * width + x] = 0;
                                            targetIndex = -1;

                                            // Scans every definition without stopping, so when
                                            // several share this x and y the last match's index
                                            // wins. A definition row holds x in slot 1, y in slot
                                            // 2 and the target index in slot 3.
                                            for(definitionIndex = 0; definitionIndex < GameState.targetDefinitions.length; ++definitionIndex) {
                                                if (GameState.targetDefinitions[definitionIndex][1] == x && GameState.targetDefinitions[definitionIndex][2] == y) {
                                                    targetIndex = GameState.targetDefinitions[definitionIndex][3];
                                                }
                                            }

                                            // Each registered tile adds one to targetCount, so two
                                            // tiles mapped to the same index overwrite one slot
                                            // but count twice.
                                            if (targetIndex > -1) {
                                                GameState.targetCells[targetIndex][0] = (byte)x;
                                                GameState.targetCells[targetIndex][1] = (byte)y;
                                                ++GameState.targetCount;
                                                // Keeps the minimum: tiles with indexes 4, then 2,
                                                // then 5 leave firstTargetIndex at 2.
                                                if (GameState.firstTargetIndex == -1) {
                                                    GameState.firstTargetIndex = targetIndex;
                                                } else if (targetIndex < GameState.firstTargetIndex) {
                                                    GameState.firstTargetIndex = targetIndex;
                                                }
                                            }
                                        } else {
                                            GameState.pathGrid[y * width + x] = 0;
                                        }
                                    } else {
                                        GameState.pathGrid[y * width + x] = 1;
                                    }
                                } else if (GameState.tiles[x][y].type() == 4) {
                                    GameState.pathGrid[y * width + x] = 0;
                                } else {
                                    GameState.pathGrid[y * width + x] = 1;
                                }
                            } else {
                                GameState.pathGrid[y * width + x] = 100;
                            }
                        } else {
                            GameState.pathGrid[y * width + x] = 1;
                        }

                        ++y;
                    }

                    ++x;
                    break;
                }
            }

            // The path start is taken from the cursor after the grid is filled; findPathTo
            // searches from probeX and probeY.
            GameState.pathStartX = GameState.cursorPosition.column;
            GameState.pathStartY = GameState.cursorPosition.row;
            // setup has to follow the fill loop, since it receives the grid array and the sizes
            // copied above.
            GameState.pathFinder.setup(GameState.gridWidth, GameState.gridHeight, GameState.pathGrid, 10, 14, 10, 4);
            return;
        }
    }

    /**
     * Maps a time to a rank from 0 to 5 using inclusive upper bounds. With mode true the bounds
     * are 750, 950, 1050, 1200 and 1350 for ranks 5 down to 1; with mode false only 750, 950 and
     * 1100 are used, giving 5, 4 and then 1, so ranks 3 and 2 never occur. For example, time 1000
     * gives 3 in mode true and 1 in mode false, and any negative time gives 5.
     */
    static int scoreFromTime(boolean mode, int time) {
        if (mode) {
            if (time <= 750) {
                return 5;
            } else if (time <= 950) {
                return 4;
            } else if (time <= 1050) {
                return 3;
            } else if (time <= 1200) {
                return 2;
            } else {
                return time <= 1350 ? 1 : 0;
            }
        } else if (time <= 750) {
            return 5;
        } else if (time <= 950) {
            return 4;
        } else {
            return time <= 1100 ? 1 : 0;
        }
    }

    static void drawTimedEntry(String text, int labelRow, int unused2, int indexRight, int value, int valueRow, int step, int phase, int time) {
        // Draws one summary row: the label in row labelRow and the formatted value in row
        // valueRow, passing 16 to drawText for both. While summaryStep equals step the row
        // animates according to phase; once the step differs, both parts are drawn in their final
        // state.
        if (GameState.summaryStep == step) {
            int xOffset = 0;
            // In phase 0 the label slides in from the left: xOffset is the negated computeDelta
            // over 0 to 300, driven by time - 1100 with a span of 100. Later phases draw it at
            // offset 0.
            if (phase == 0) {
                xOffset = -LoadingSteps.computeDelta(0, 300, time - 1100, 100);
            }

            GameState.drawText(text, 16, labelRow, xOffset, 0);
            // Phases 1 to 3 show only the label; the value appears from phase 4.
            if (phase >= 4) {
                int animatedValue = value;
                if (phase == 4) {
                    // The progress argument 200 - (time - 750) equals 950 - time, so time 850
                    // passes 100 of a 200 span. From phase 5 on the full value is drawn.
                    animatedValue = LoadingSteps.computeDelta(0, value, 200 - (time - 750), 200);
                }

                GameState.drawText(GameState.formatScore(animatedValue, GameState.currentPlayer), 16, valueRow, 0, 0);
            }
        } else {
            GameState.drawText(text, 16, labelRow, 0, 0);
            GameState.drawText(GameState.formatScore(value, GameState.currentPlayer), 16, valueRow, 0, 0);
        }
    }

    /**
     * Always passes false as the last argument of readWordAt. evaluatePlacement calls it with mode
     * 0 for a horizontal run and 2 for a vertical one.
     */
    static String readWord(int mode, int x, int y, String prefix) {
        return GameState.readWordAt(mode, x, y, prefix, false);
    }

    // phase 0 executes the next command block and advances the script; phase 1 sets up movement over the block's duration
    private static void runScript(int actorIndex, int phase) {
        // scriptOffsets holds each actor's read position in scriptData. Only phase 0 stores the
        // advanced position at the end, so when tickScript runs phase 0 and then phase 1, phase 1
        // reads the block that follows the one just executed.
        int instructionPointer = GameState.scriptOffsets[actorIndex];
        // A block starts with a 2-byte time and a 1-byte action count, followed by each action as
        // a 2-byte command and its operands.
        short blockTime = GameState.readShort(GameState.scriptData, instructionPointer);
        instructionPointer += 2;
        // Block times are scaled by 1000 / 25, that is multiplied by 40. Phase 0 stores its own
        // block's scaled time, and phase 1 replaces it with the next block's scaled time minus
        // that value. For block times 50 and 75, phase 0 stores 2000, phase 1 stores 3000 - 2000 =
        // 1000, and tickScript counts that 1000 down before the next block runs.
        if (phase == 0) {
            GameState.scriptTimers[actorIndex] = blockTime * 1000 / 25;
        } else {
            GameState.scriptTimers[actorIndex] = blockTime * 1000 / 25 - GameState.scriptTimers[actorIndex];
        }

        // The count byte is masked to 0..255. A block with 0 actions only updates the timer and,
        // in phase 0, advances past its 3-byte header.
        int actionCount = GameState.scriptData[instructionPointer++] & 255;

        // Every command must consume exactly the operand bytes operandLength gives for it;
        // consuming more or fewer shifts every later read in the block. Each phase 0 case here
        // matches that table, and the phase 0 default consumes nothing, which matches only for
        // commands with no operands.
        for (int i = 0; i < actionCount; ++i) {
            short command = GameState.readShort(GameState.scriptData, instructionPointer);
            instructionPointer += 2;
            int secondWord;
            int thirdWord;
            if (phase == 1) {
                // Phase 1 acts only on view moves (11, 12) and actor moves (21); every other
                // command is skipped using operandLength.
                switch (command) {
                    case 11:
                    case 12:
                        secondWord = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        thirdWord = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        if (command == 12) {
                            // Command 12 subtracts half the view width and height, converted by
                            // toPixels, from the point. Both commands then add 32 and shift left
                            // by 8 bits, the scale used for actor fx and fy; x 100 with command 11
                            // becomes 132 and then 33792.
                            secondWord -= GameState.toPixels(GameState.viewWidth) >> 1;
                            thirdWord -= GameState.toPixels(GameState.viewHeight) >> 1;
                        }

                        secondWord += 32;
                        thirdWord += 32;
                        GameScreen.scrollTo(secondWord << 8, thirdWord << 8, !PuzzleUtils.isFlagSet(4));
                        // The per-tick deltas are derived from scrollX, scrollY and the interval
                        // phase 1 just stored in scriptTimers, so the move is spread over the time
                        // until the next block runs.
                        PuzzleUtils.setMoveDelta(GameState.rateOverX(GameState.scrollX, GameState.scriptTimers[actorIndex]), GameState.rateOverY(GameState.scrollY, GameState.scriptTimers[actorIndex]));
                        break;
                    case 21:
                        secondWord = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        thirdWord = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        // The actor is aimed at the next block's point, and its velocity comes
                        // from rateOver applied to the distance from its current fx and fy, in the
                        // same 8-bit-shifted scale, over the stored interval.
                        GameState.scriptActors[actorIndex].setTarget(secondWord << 8, thirdWord << 8);
                        GameState.scriptActors[actorIndex].setVelocity(GameState.rateOver((secondWord << 8) - GameState.scriptActors[actorIndex].fx, GameState.scriptTimers[actorIndex]), GameState.rateOver((thirdWord << 8) - GameState.scriptActors[actorIndex].fy, GameState.scriptTimers[actorIndex]));
                        break;
                    default:
                        instructionPointer += operandLength(command);
                        break;
                }
            } else if (phase == 0) {
                switch (command) {
                    case 11:
                    case 12:
                        secondWord = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        thirdWord = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        if (command == 12) {
                            secondWord -= GameState.toPixels(GameState.viewWidth) >> 1;
                            thirdWord -= GameState.toPixels(GameState.viewHeight) >> 1;
                        }

                        secondWord += 32;
                        thirdWord += 32;
                        // Phase 0 jumps straight to the block's point, the same point an earlier
                        // phase 1 had been moving toward, so the position is exact when the block
                        // starts however far the movement got.
                        GameScreen.setViewPosition(secondWord << 8, thirdWord << 8, true);
                        break;
                    case 13:
                        // Commands 13, 31 to 44 and similar ones have no effect in this phase;
                        // their operands are only skipped, using the byte counts in operandLength.
                        instructionPointer += operandLength(command);
                        break;
                    case 21: {
                        thirdWord = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        int destY = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        // Places the actor exactly at the block's point and calls stop, after
                        // phase 1 had set a velocity toward this same point.
                        GameState.scriptActors[actorIndex].fx = thirdWord << 8;
                        GameState.scriptActors[actorIndex].fy = destY << 8;
                        GameState.scriptActors[actorIndex].stop();
                        break;
                    }
                    case 22:
                        secondWord = GameState.scriptData[instructionPointer++] & 255;
                        // Plays the animation whose index is the unsigned operand byte, passing -1
                        // where command 101 passes a loop count read from the script.
                        GameState.scriptActors[actorIndex].animator.play(secondWord, -1);
                        break;
                    case 23:
                        instructionPointer += 4;
                        break;
                    case 24:
                        instructionPointer += 4;
                        break;
                    case 31:
                    case 32:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                        instructionPointer += operandLength(command);
                        break;
                    case 101: {
                        secondWord = GameState.scriptData[instructionPointer++] & 255;
                        int loops = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        GameState.scriptActors[actorIndex].animator.play(secondWord, loops);
                        break;
                    }
                    case 102:
                        instructionPointer++;
                        instructionPointer += 2;
                        instructionPointer++;
                        break;
                    case 103:
                        // The bit number is a 4-byte int; Java uses only its low 5 bits in an int
                        // shift, so 33 sets the same bit as 1. Command 104 clears a bit chosen the
                        // same way.
                        secondWord = GameState.readInt(GameState.scriptData, instructionPointer);
                        instructionPointer += 4;
                        GameState.scriptActors[actorIndex].flags |= 1 << secondWord;
                        break;
                    case 104:
                        secondWord = GameState.readInt(GameState.scriptData, instructionPointer);
                        instructionPointer += 4;
                        GameState.scriptActors[actorIndex].flags &= ~(1 << secondWord);
                        break;
                    case 150:
                        instructionPointer++;
                        instructionPointer++;
                        break;
                    case 152:
                        instructionPointer++;
                        break;
                    case 153:
                        instructionPointer += 2;
                        break;
                    case 154:
                        // Only a byte equal to 1 enables hints; any other value disables them.
                        GameState.hintsEnabled = (GameState.scriptData[instructionPointer++] & 255) == 1;
                        break;
                    case 155: {
                        secondWord = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        thirdWord = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        int messageY = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        int messageDuration = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        // All operands are read before this test so the read position stays
                        // aligned when the message is skipped. A playerMask of -1 lets every
                        // player see it; otherwise the current player's bit must be set, e.g. mask
                        // 5 admits players 0 and 2 but skips player 1.
                        if (GameState.playerMask != -1 && (1 << GameState.currentPlayer & GameState.playerMask) == 0) {
                            break;
                        }

                        // With thirdWord, messageY and messageDuration all 0 the text goes to
                        // GameMenuUtil.showMessage; any nonzero value uses the positioned
                        // GameState.showMessage instead.
                        if (thirdWord == 0 && messageY == 0 && messageDuration == 0) {
                            GameMenuUtil.showMessage(GameState.getText(secondWord, true));
                            break;
                        }

                        GameState.showMessage(GameState.getText(secondWord, true), thirdWord, messageY, messageDuration);
                        break;
                    }
                    case 156: {
                        // The trailing operand byte is skipped unread. The 4 bytes consumed here
                        // match operandLength for 156.
                        secondWord = (GameState.scriptData[instructionPointer++] & 255) == 1 ? 1 : 0;
                        int boxTextId = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        instructionPointer++;
                        // A first byte of 1 opens the box with the text and computes its size; any
                        // other value only hides it, though the text id is still consumed.
                        if (secondWord != 0) {
                            GameState.textId = (short) boxTextId;
                            GameState.textBoxVisible = true;
                            GameState.textBoxText = GameState.getText(boxTextId, true);
                            GameState.textLines = GameState.wrapText(GameState.textBoxText, 33, 0, 200);
                            LoadingSteps.setLabel(GameState.textBoxText, 33, 0);
                            int lineCount = GameState.textLines[0];
                            // Box width is capped at 200, and both sides are rounded up to whole
                            // 19 by 8 tiles. A 200-wide, 45-high box gives 10 columns (190 px),
                            // bumped to 11 (209 px), and 5 rows (40 px), bumped to 6 (48 px); an
                            // exact multiple such as width 38 stays at 2 columns.
                            GameState.boxWidth = ImageSprite.maxWidth < 200 ? ImageSprite.maxWidth : 200;
                            GameState.boxHeight = LoadingSteps.linesHeight(lineCount, 33);
                            GameState.boxTileWidth = 19;
                            GameState.boxTileHeight = 8;
                            GameState.boxColumns = GameState.boxWidth / GameState.boxTileWidth;
                            GameState.boxRows = GameState.boxHeight / GameState.boxTileHeight;
                            GameState.boxPixelWidth = GameState.boxColumns * GameState.boxTileWidth;
                            GameState.boxPixelHeight = GameState.boxRows * GameState.boxTileHeight;
                            if (GameState.boxPixelWidth < GameState.boxWidth) {
                                ++GameState.boxColumns;
                                GameState.boxPixelWidth += GameState.boxTileWidth;
                            }

                            if (GameState.boxPixelHeight < GameState.boxHeight) {
                                ++GameState.boxRows;
                                GameState.boxPixelHeight += GameState.boxTileHeight;
                            }
                        } else {
                            GameState.textBoxVisible = false;
                        }
                        break;
                    }
                    case 157: {
                        int rackTextId = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        instructionPointer++;
                        String rackText = GameState.getText(rackTextId, true);
                        String codeString = BoardUtils.toCodeString(rackText);
                        // One new 7-char array is shared by codeChars and presetRack, so writes
                        // through either name change both. The code string must be at most 7
                        // characters or the copy throws; shorter strings leave the remaining slots
                        // at the char default of zero.
                        GameState.codeChars = GameState.presetRack = new char[7];

                        for (int l = 0; l < codeString.length(); ++l) {
                            GameState.codeChars[l] = codeString.charAt(l);
                        }

                        PuzzleUtils.generateLetters(3);
                        break;
                    }
                    case 158:
                        GameState.setState(1, 0, false);
                        break;
                    case 159:
                        secondWord = GameState.scriptData[instructionPointer++] & 255;
                        thirdWord = GameState.scriptData[instructionPointer++] & 255;
                        // Index and value are unsigned bytes; storing into a byte array turns
                        // values above 127 negative, e.g. 200 reads back as -56.
                        GameState.scriptVariables[secondWord] = (byte) thirdWord;
                        break;
                    case 160: {
                        secondWord = GameState.scriptData[instructionPointer++] & 255;
                        thirdWord = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        int triggerY = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        boolean repeat = (GameState.scriptData[instructionPointer++] & 255) == 1;
                        // Pixel positions become board cells through toColumn and toRow plus 1,
                        // the same conversion command 178 uses.
                        int triggerColumn = GameState.toColumn(thirdWord, 0, true) + 1;
                        int triggerRow = GameState.toRow(triggerY, 0, true) + 1;
                        int freeSlot = -1;

                        // A slot is free when its first byte is negative. The first free one is
                        // taken; when none is free the trigger is not stored, while its operands
                        // have still been consumed.
                        for (int slot = 0; slot < GameState.triggers.length; ++slot) {
                            if (GameState.triggers[slot][0] < 0) {
                                freeSlot = slot;
                                break;
                            }
                        }

                        if (freeSlot > -1) {
                            GameState.triggers[freeSlot][0] = (byte) secondWord;
                            GameState.triggers[freeSlot][1] = (byte) triggerColumn;
                            GameState.triggers[freeSlot][2] = (byte) triggerRow;
                            GameState.triggerRepeats[freeSlot] = repeat;
                        }
                        break;
                    }
                    case 161:
                        GameMenuUtil.resetState();
                        break;
                    case 162: {
                        secondWord = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        int startValue = (GameState.scriptData[instructionPointer++] & 255) + 1;
                        int endValue = (GameState.scriptData[instructionPointer++] & 255) + 1;
                        int lineValue = GameState.scriptData[instructionPointer++] & 255;
                        int directionFlag = GameState.scriptData[instructionPointer++] & 255;
                        int nextSelection = GameState.scriptData[instructionPointer++] & 255;
                        int direction;
                        // A flag of 0 selects direction 10, a horizontal line; any other value
                        // selects 11, a vertical one. These codes are the ones later compared in
                        // evaluatePlacement.
                        if (directionFlag == 0) {
                            direction = 10;
                            // Both branches add 1 to the line, as start and end got 1 added when
                            // read; these adjusted values are what evaluatePlacement compares with
                            // a run's first coordinate and fixed line.
                            ++lineValue;
                        } else {
                            direction = 11;
                            ++lineValue;
                        }

                        GameState.codeText = BoardUtils.toCodeString(GameState.getText(secondWord, true));
                        GameState.wordStart = startValue;
                        GameState.wordEnd = endValue;
                        GameState.wordLine = lineValue;
                        GameState.wordDirection = direction;
                        GameState.activeMission = GameMenuUtil.currentMissionBit();
                        GameMenuUtil.setMissionFlags(GameState.activeMission, true);
                        GameState.selection = nextSelection;
                        break;
                    }
                    case 163:
                        secondWord = GameState.scriptData[instructionPointer++] & 255;
                        GameState.selection = secondWord;
                        break;
                    case 164:
                        secondWord = GameState.scriptData[instructionPointer++] & 255;
                        if (GameState.playerMask != -1 && (1 << GameState.currentPlayer & GameState.playerMask) == 0) {
                            break;
                        }

                        // A value of 0 clears every unlocked bit, so bit 0 cannot be set through
                        // this command; any other value n sets bit n. The same playerMask test as
                        // command 155 applies, after the operand is read.
                        if (secondWord == 0) {
                            GameState.unlockedBits = 0;
                        } else {
                            GameState.unlockedBits |= 1 << secondWord;
                        }
                        break;
                    case 165:
                        secondWord = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        GameState.sceneId = secondWord;
                        break;
                    case 166:
                        GameState.setState(2, 0, false);
                        break;
                    case 167:
                        GameHelper.playSoundOnce(18);
                        break;
                    case 168:
                        instructionPointer++;
                        instructionPointer++;
                        break;
                    case 169:
                        instructionPointer++;
                        break;
                    case 170:
                        GameState.menuIndex = 0;
                        GameState.menuState = 0;
                        // Saves system data before progress, then restarts: mode 0 goes to level 0
                        // of world 0, other modes move to the next slot with wraparound at 50, so
                        // slot 49 is followed by 0.
                        SaveManager.saveSystem();
                        SaveManager.saveProgress();
                        if (GameState.gameMode == 0) {
                            GameState.levelIndex = 0;
                            GameState.worldIndex = 0;
                            LoadingSteps.startLevel(GameState.levelIds[GameState.worldIndex][GameState.levelIndex], GameState.worldIndex);
                        } else {
                            GameState.nextSlot = (GameState.currentSlot + 1) % 50;
                            LoadingSteps.startRun(GameState.returnScreen, 15, true);
                        }
                        break;
                    case 171:
                        instructionPointer++;
                        instructionPointer++;
                        break;
                    case 172:
                        instructionPointer += 2;
                        break;
                    case 173:
                        GameState.setState(4, 0, false);
                        break;
                    case 174:
                        secondWord = GameState.scriptData[instructionPointer++] & 255;
                        thirdWord = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        // Sub-commands 3, 4 and 5 act; any other value is ignored, but the 3
                        // operand bytes are consumed either way. For 4, the short operand sets
                        // both fadeTarget and fadeValue.
                        switch (secondWord) {
                            case 3:
                                if (GameState.cursorSprite.animation != 0) {
                                    GameState.cursorSprite.setAnimation(0, -1);
                                }
                                break;
                            case 4:
                                GameState.fadeState = 3;
                                GameState.fadeTarget = thirdWord;
                                GameState.fadeValue = thirdWord;
                                break;
                            case 5:
                                GameState.fadeState = 6;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 175:
                        instructionPointer++;
                        instructionPointer++;
                        break;
                    case 176: {
                        secondWord = (GameState.scriptData[instructionPointer++] & 255) + 1;
                        thirdWord = (GameState.scriptData[instructionPointer++] & 255) + 1;
                        int effectType = GameState.scriptData[instructionPointer++] & 255;
                        int effectParam1 = GameState.scriptData[instructionPointer++] & 255;
                        int effectParam2 = GameState.scriptData[instructionPointer++] & 255;
                        int effectParam3 = GameState.scriptData[instructionPointer++] & 255;
                        // The byte coordinates get 1 added and go through toFixedX, toFixedY and
                        // toPixels before spawning, whereas command 177 passes its shorts straight
                        // to spawnEffect and skips one trailing byte.
                        int effectX = GameHelper.toFixedX(secondWord, true);
                        int effectY = GameHelper.toFixedY(thirdWord, true);
                        Actor.spawnEffect(GameState.toPixels(effectX), GameState.toPixels(effectY), effectType, effectParam1, effectParam2, effectParam3);
                        break;
                    }
                    case 177: {
                        secondWord = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        thirdWord = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        int effectType = GameState.scriptData[instructionPointer++] & 255;
                        int effectParam1 = GameState.scriptData[instructionPointer++] & 255;
                        int effectParam2 = GameState.scriptData[instructionPointer++] & 255;
                        int effectParam3 = GameState.scriptData[instructionPointer++] & 255;
                        ++instructionPointer;
                        Actor.spawnEffect(secondWord, thirdWord, effectType, effectParam1, effectParam2, effectParam3);
                        break;
                    }
                    case 178: {
                        secondWord = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        thirdWord = GameState.readShort(GameState.scriptData, instructionPointer);
                        instructionPointer += 2;
                        boolean highlight = (GameState.scriptData[instructionPointer++] & 255) == 1;
                        int tileColumn = GameState.toColumn(secondWord, 0, true) + 1;
                        int tileRow = GameState.toRow(thirdWord, 0, true) + 1;
                        // With no tile array or a null tile the command does nothing further. A
                        // byte of 1 applies highlight 5, anything else -1. The converted column
                        // and row must lie inside the tiles array.
                        if (GameState.tiles != null && GameState.tiles[tileColumn][tileRow] != null) {
                            if (highlight) {
                                GameState.tiles[tileColumn][tileRow].setHighlight(5);
                            } else {
                                GameState.tiles[tileColumn][tileRow].setHighlight(-1);
                            }
                        }
                        break;
                    }
                    case 179:
                        instructionPointer++;
                        instructionPointer++;
                        break;
                    case 180:
                        GameState.setState(6, 0, true);
                        break;
                    case 181:
                        secondWord = GameState.readInt(GameState.scriptData, instructionPointer);
                        instructionPointer += 4;
                        // Any negative value is normalised to -1, which turns off the player
                        // checks in commands 155 and 164.
                        if (secondWord < 0) {
                            GameState.playerMask = -1;
                        } else {
                            GameState.playerMask = secondWord;
                        }
                        break;
                    case 182:
                        GameMenuUtil.advanceMission();
                        break;
                    case 183:
                        instructionPointer++;
                        break;
                    case 184:
                        secondWord = GameState.scriptData[instructionPointer++] & 255;
                        GameState.goalId = secondWord;
                        // When the goal bit is already set the script stops here: hints are
                        // disabled, state 0 is set, and the return skips the end of the method, so
                        // this block's stored offset and the remaining count are not updated.
                        if (GameMenuUtil.isBitSet(secondWord)) {
                            clearActiveEvent();
                            GameState.scriptRunning = false;
                            GameState.hintsEnabled = false;
                            GameState.setState(0, 0, false);
                            return;
                        }
                        break;
                    case 185:
                        secondWord = GameState.currentArea;
                        // currentArea is used as a bit number, so area 3 sets the bit with value
                        // 8.
                        GameState.visitedAreas |= 1 << secondWord;
                        break;
                    case 186:
                        secondWord = GameState.scriptData[instructionPointer++] & 255;
                        thirdWord = GameState.scriptData[instructionPointer++] & 255;
                        GameState.settings[secondWord] = (byte) thirdWord;
                        break;
                    case 187:
                        GameState.skipEnabled = (GameState.scriptData[instructionPointer++] & 255) == 1;
                        break;
                    case 188:
                        // Column first, then row, each as an unsigned byte.
                        GameState.markerColumn = GameState.scriptData[instructionPointer++] & 255;
                        GameState.markerRow = GameState.scriptData[instructionPointer++] & 255;
                        break;
                    case 189:
                        GameState.autoAdvance = (GameState.scriptData[instructionPointer++] & 255) == 1;
                        break;
                    case 201:
                        // The operand is a bit number turned into a one-bit mask before
                        // PuzzleUtils.setFlag; command 202 builds the same mask for clearFlag.
                        PuzzleUtils.setFlag(1 << (GameState.scriptData[instructionPointer++] & 255));
                        break;
                    case 202:
                        PuzzleUtils.clearFlag(1 << (GameState.scriptData[instructionPointer++] & 255));
                        break;
                    default:
                        break;
                }
            }
        }

        // Only phase 0 commits the new read position and counts the block as done; phase 1 is a
        // look-ahead that leaves both untouched. The cast to short limits script offsets to 32767.
        if (phase == 0) {
            GameState.scriptOffsets[actorIndex] = (short) instructionPointer;
            --GameState.scriptCounts[actorIndex];
        }

    }

    /**
     * While its step is current, the label slides in during phase 0, the count rises during phase
     * 2, and the points rise during phase 4. Once the step is past, everything is drawn in its
     * final state.
     */
    private static void drawLabeledEntry(String text, int labelRow, int count, int countRow, int points, int pointsRow, int step, int phase, int time) {
        if (GameState.resultStep == step) {
            int xOffset = 0;
            if (phase == 0) {
                int delay;
                // Rows with a count column start sliding 250 ms later. This matches setResultStep
                // giving those steps 1450 ms instead of 1200.
                if (countRow > -1) {
                    delay = 1350;
                } else {
                    delay = 1100;
                }

                xOffset = -LoadingSteps.computeDelta(0, 300, time - delay, 100);
            }

            GameState.drawText(text, 10, labelRow, xOffset, 0);
            // Only rows with a count column (countRow above -1) show a count, from phase 2 on;
            // rows passing -1 never draw one, even after their step.
            if (countRow > -1 && phase >= 2) {
                int animatedCount = count;
                if (phase == 2) {
                    // The progress argument simplifies to 1200 - time; at time 1100 it passes 100
                    // of a 200 span.
                    animatedCount = LoadingSteps.computeDelta(0, count, 150 - (time - 100 - 750 - 200), 200);
                }

                // The count is drawn as a plain number, while points go through formatScore for
                // the current player.
                GameState.drawText("" + animatedCount, 10, countRow, 0, 0);
            }

            if (phase >= 4) {
                int animatedPoints = points;
                if (phase == 4) {
                    // The progress argument equals 950 - time, the same as drawTimedEntry's value
                    // animation.
                    animatedPoints = LoadingSteps.computeDelta(0, points, 200 - (time - 750), 200);
                }

                GameState.drawText(GameState.formatScore(animatedPoints, GameState.currentPlayer), 10, pointsRow, 0, 0);
            }
        } else {
            GameState.drawText(text, 10, labelRow, 0, 0);
            if (countRow > -1) {
                GameState.drawText("" + count, 10, countRow, 0, 0);
            }

            GameState.drawText(GameState.formatScore(points, GameState.currentPlayer), 10, pointsRow, 0, 0);
        }
    }

    static void clearAllEffects() {
        // Walks all 40 slots so each stored run is unmarked through clearEffect before its slot is
        // emptied.
        for (int effectIndex = 0; effectIndex < 40; ++effectIndex) {
            clearEffect(effectIndex);
        }

    }

    static void clearEffect(int effectIndex) {
        if (GameState.effects[effectIndex] != null) {
            // A horizontal effect (direction 10) is unmarked as start x, end x, row; any other
            // direction as start y, end y, column with 11. This is the argument order
            // evaluatePlacement uses when marking a run with 0, here with -1 as the first
            // argument.
            GameHelper.markCellRun(-1, GameState.effects[effectIndex][6] == 10 ? GameState.effects[effectIndex][0] : GameState.effects[effectIndex][1], GameState.effects[effectIndex][6] == 10 ? GameState.effects[effectIndex][2] : GameState.effects[effectIndex][3], GameState.effects[effectIndex][6] == 10 ? GameState.effects[effectIndex][1] : GameState.effects[effectIndex][0], GameState.effects[effectIndex][6] == 10 ? 10 : 11);
        }

        if (effectIndex < 40) {
            GameState.effects[effectIndex] = null;
        }

    }

    static void placeActor(Actor actor, int slotIndex, int slideDirection) {
        int[] start = makePoint(slotIndex, 0, 140);
        // slideDirection is used as a slot offset, so the actor slides horizontally by whole slots
        // as slideProgress goes from 100 to 0.
        int[] end = makePoint(slotIndex + slideDirection * 1, 0, 140);
        // Both points are 8-bit-shifted before interpolation. Slots from makePoint are 37 pixels
        // apart, so with slot 2 and slideDirection 1 x goes from 120 to 157 (30720 to 40192
        // shifted), while y stays 165 because both points share it.
        int dx = LoadingSteps.computeDelta(start[0] << 8, end[0] << 8, 100 - GameState.slideProgress, 100);
        int dy = LoadingSteps.computeDelta(start[1] << 8, end[1] << 8, 100 - GameState.slideProgress, 100);
        actor.fx = (start[0] << 8) + dx;
        actor.fy = (start[1] << 8) + dy;
    }

    /**
     * Fills the nine pendingEvent slots: run start and end, origin cell, direction, score, and -1
     * in slot 8. commit reads slot 7 as the points to add. A marker is spawned each time an event
     * is set.
     */
    private static void setPendingEvent(int startX, int startY, int endX, int endY, int originX, int originY, int direction, int score, int unused) {
        GameState.pendingEvent[0] = (short)startX;
        GameState.pendingEvent[1] = (short)startY;
        GameState.pendingEvent[2] = (short)endX;
        GameState.pendingEvent[3] = (short)endY;
        GameState.pendingEvent[4] = (short)originX;
        GameState.pendingEvent[5] = (short)originY;
        GameState.pendingEvent[6] = (short)direction;
        GameState.pendingEvent[7] = (short)score;
        GameState.pendingEvent[8] = -1;
        Actor.spawnMarker(194, 244, 10, 0, 5);
    }

    static void clearFlags() {
        // Tolerates a null resultFlags array, unlike setFlag and anyFlagSet, which index it
        // directly.
        if (GameState.resultFlags == null) {
            return;
        }

        for (int flagIndex = 0; flagIndex < GameState.resultFlags.length; ++flagIndex) {
            GameState.resultFlags[flagIndex] = false;
        }

    }

    /**
     * Re-evaluates the current placement from scratch: collects candidate runs through each placed
     * unit, drops duplicates, stores them as effects, then either raises a result flag or picks
     * one run and records it with setPendingEvent. Word-mission checks apply when hints are
     * enabled, mission flag 8 or 8192 is set and codeText exists; they can raise flag 3 and pass
     * the mission bit to setMissionFlags.
     */
    static void evaluatePlacement() {
        // Each candidate has eight ints: start x, start y, end x, end y, origin column, origin
        // row, direction (10 horizontal, 11 vertical) and score. A unit adds up to two, so
        // candidateCount must stay within 40.
        int[][] effectCandidates = new int[40][8];
        int candidateCount = 0;
        // Earlier results are discarded first: pending event slot 0 reset, stored effects cleared,
        // flags cleared.
        GameState.pendingEvent[0] = -1;
        clearAllEffects();
        clearFlags();
        boolean noUnitPlaced = true;
        boolean crossing = false;
        boolean columnsDiffer = false;
        boolean rowsDiffer = false;
        int firstColumn = -1;
        int firstRow = -1;

        int unitIndex;
        // Compares every placed unit with the first one found. If the units span both more than
        // one column and more than one row they are not on one line, which sets crossing. Units
        // without a cell are ignored.
        for (unitIndex = 0; unitIndex < GameState.units.length; ++unitIndex) {
            if (GameState.units[unitIndex] != null && GameState.units[unitIndex].cell != null) {
                if (firstColumn == -1) {
                    firstColumn = GameState.units[unitIndex].cell.column;
                    firstRow = GameState.units[unitIndex].cell.row;
                } else {
                    if (firstColumn != GameState.units[unitIndex].cell.column) {
                        columnsDiffer = true;
                    }

                    if (firstRow != GameState.units[unitIndex].cell.row) {
                        rowsDiffer = true;
                    }
                }
            }
        }

        if (columnsDiffer && rowsDiffer) {
            crossing = true;
        }

        for (unitIndex = 0; unitIndex < GameState.units.length; ++unitIndex) {
            if (GameState.units[unitIndex] != null && GameState.units[unitIndex].cell != null) {
                noUnitPlaced = false;
                int unitColumn = GameState.units[unitIndex].cell.column;
                int unitRow = GameState.units[unitIndex].cell.row;
                // The result of lineDirection is used as the allowed direction: 10 or 11 keeps one
                // run, 12 keeps both, and -1 marks the placement as crossing. Both run extents and
                // scores are computed even when only one run is kept.
                int allowedDirection = GameState.lineDirection(unitColumn, unitRow, 12);
                if (allowedDirection == -1) {
                    crossing = true;
                } else {
                    int horizontalStartX = GameState.lineStartX(unitColumn, unitRow, false);
                    int horizontalEndX = GameState.lineEndX(unitColumn, unitRow, false);
                    int verticalStartY = GameState.lineStartY(unitColumn, unitRow, false);
                    int verticalEndY = GameState.lineEndY(unitColumn, unitRow, false);
                    int horizontalScore = PuzzleUtils.scoreRun(horizontalStartX, unitRow, horizontalEndX, unitRow, 10);
                    int verticalScore = PuzzleUtils.scoreRun(unitColumn, verticalStartY, unitColumn, verticalEndY, 11);
                    if (allowedDirection == 10 || allowedDirection == 12) {
                        effectCandidates[candidateCount][0] = horizontalStartX;
                        effectCandidates[candidateCount][1] = unitRow;
                        effectCandidates[candidateCount][2] = horizontalEndX;
                        effectCandidates[candidateCount][3] = unitRow;
                        effectCandidates[candidateCount][4] = unitColumn;
                        effectCandidates[candidateCount][5] = unitRow;
                        effectCandidates[candidateCount][6] = 10;
                        effectCandidates[candidateCount][7] = horizontalScore;
                        ++candidateCount;
                    }

                    if (allowedDirection == 11 || allowedDirection == 12) {
                        effectCandidates[candidateCount][0] = unitColumn;
                        effectCandidates[candidateCount][1] = verticalStartY;
                        effectCandidates[candidateCount][2] = unitColumn;
                        effectCandidates[candidateCount][3] = verticalEndY;
                        effectCandidates[candidateCount][4] = unitColumn;
                        effectCandidates[candidateCount][5] = unitRow;
                        effectCandidates[candidateCount][6] = 11;
                        effectCandidates[candidateCount][7] = verticalScore;
                        ++candidateCount;
                    }
                }
            }
        }

        // Deduplicates by start x, start y and direction. Two units in the same horizontal run
        // from x 2 on row 5 both yield key (2, 5, 10), so the second candidate becomes null. The
        // first candidate is never nulled, which the single-run case below relies on.
        int uniqueCount = 0;
        int[][] uniqueKeys = new int[40][3];

        for (int candidateIndex = 0; candidateIndex < candidateCount; ++candidateIndex) {
            if (effectCandidates[candidateIndex] != null) {
                boolean duplicate = false;

                for (int uniqueIndex = 0; uniqueIndex < uniqueCount; ++uniqueIndex) {
                    if (uniqueKeys[uniqueIndex][0] == effectCandidates[candidateIndex][0] && uniqueKeys[uniqueIndex][1] == effectCandidates[candidateIndex][1] && uniqueKeys[uniqueIndex][2] == effectCandidates[candidateIndex][6]) {
                        duplicate = true;
                        effectCandidates[candidateIndex] = null;
                        break;
                    }
                }

                if (!duplicate) {
                    uniqueKeys[uniqueCount][0] = effectCandidates[candidateIndex][0];
                    uniqueKeys[uniqueCount][1] = effectCandidates[candidateIndex][1];
                    uniqueKeys[uniqueCount][2] = effectCandidates[candidateIndex][6];
                    ++uniqueCount;
                }
            }
        }

        // Units are placed but no run survives: flag 0 is raised, and in a word mission flag 3
        // follows, with a match recorded by an earlier call passed to setMissionFlags before
        // wordMatched is cleared. With no units placed at all, control goes to the else branch,
        // finds no candidates, and ends without flags or a pending event.
        if (uniqueCount == 0 && !noUnitPlaced) {
            setFlag(0);
            if (GameState.hintsEnabled && (GameMenuUtil.hasMissionFlag(8) || GameMenuUtil.hasMissionFlag(8192)) && GameState.codeText != null) {
                setFlag(3);
                if (GameState.wordMatched) {
                    GameMenuUtil.setMissionFlags(GameMenuUtil.currentMissionBit(), true);
                }

                GameState.wordMatched = false;
                return;
            }
        } else {
            // Every surviving candidate is stored as an effect; any later setFlag call in this
            // method clears them all again.
            for (int candidateIndex = 0; candidateIndex < candidateCount; ++candidateIndex) {
                if (effectCandidates[candidateIndex] != null) {
                    int originColumn = effectCandidates[candidateIndex][4];
                    int originRow = effectCandidates[candidateIndex][5];
                    int direction = effectCandidates[candidateIndex][6];
                    int startX = effectCandidates[candidateIndex][0];
                    int endX = effectCandidates[candidateIndex][2];
                    int startY = effectCandidates[candidateIndex][1];
                    int endY = effectCandidates[candidateIndex][3];
                    int score = effectCandidates[candidateIndex][7];
                    if (direction == 10) {
                        addEffect(startX, originRow, endX, originRow, originColumn, originRow, 10, score);
                    } else if (direction == 11) {
                        addEffect(originColumn, startY, originColumn, endY, originColumn, originRow, 11, score);
                    }
                }
            }

            int chosenIndex = -1;
            // A crossing placement raises flag 1 and, in a word mission, flag 3 and resets
            // wordMatched; no run is chosen.
            if (crossing) {
                setFlag(1);
                if (GameState.hintsEnabled && (GameMenuUtil.hasMissionFlag(8) || GameMenuUtil.hasMissionFlag(8192)) && GameState.codeText != null) {
                    setFlag(3);
                    GameState.wordMatched = false;
                    if (false) {
                        GameMenuUtil.setMissionFlags(GameMenuUtil.currentMissionBit(), true);
                        return;
                    }
                }
            } else {
                if (uniqueCount == 1) {
                    chosenIndex = 0;
                    // effectCandidates[0] is the unique run here because deduplication never nulls
                    // the first entry.
                    int direction = effectCandidates[0][6];
                    int lookupMode = direction == 10 ? 0 : 2;
                    int firstX = effectCandidates[0][0];
                    int firstY = effectCandidates[0][1];
                    String word = readWord(lookupMode, firstX, firstY, "");
                    // Mission flag 4 turns a valid single run into flag 4 with nothing chosen.
                    if (GameState.hintsEnabled && GameMenuUtil.hasMissionFlag(4)) {
                        setFlag(4);
                        chosenIndex = -1;
                    }

                    if (GameState.hintsEnabled && (GameMenuUtil.hasMissionFlag(8) || GameMenuUtil.hasMissionFlag(8192)) && GameState.codeText != null) {
                        int start = direction == 10 ? firstX : firstY;
                        int line = direction == 10 ? firstY : firstX;
                        if (word != null && word.compareTo(GameState.codeText) == 0 && GameState.wordStart == start && GameState.wordLine == line && GameState.wordDirection == direction) {
                            GameState.wordMatched = true;
                        } else {
                            // A mismatch raises flag 3, passes an earlier match to
                            // setMissionFlags, and cancels the choice.
                            setFlag(3);
                            if (GameState.wordMatched) {
                                GameMenuUtil.setMissionFlags(GameMenuUtil.currentMissionBit(), true);
                            }

                            GameState.wordMatched = false;
                            chosenIndex = -1;
                        }
                    }
                } else if (uniqueCount > 1) {
                    // Several runs are accepted only as a grid: every run must cross at least one
                    // run of the other direction, and a run that crosses any must cross all of
                    // them.
                    boolean connected = true;
                    boolean[] touched = new boolean[40];

                    for (int index = 0; index < uniqueCount; ++index) {
                        touched[index] = false;
                    }

                    int[] crossings = new int[candidateCount];
                    int[] directions = new int[candidateCount];
                    int verticalCount = 0;
                    int horizontalCount = 0;

                    // Counts the surviving runs of each direction; null entries get direction -1
                    // so the rule loop below skips them.
                    for (int index = 0; index < candidateCount; ++index) {
                        if (effectCandidates[index] != null) {
                            int direction = effectCandidates[index][6];
                            directions[index] = direction;
                            if (direction == 10) {
                                ++horizontalCount;
                            } else if (direction == 11) {
                                ++verticalCount;
                            }
                        } else {
                            directions[index] = -1;
                        }
                    }

                    for (int index = 0; index < candidateCount; ++index) {
                        if (effectCandidates[index] != null) {
                            boolean crosses = false;

                            for (int otherIndex = 0; otherIndex < candidateCount; ++otherIndex) {
                                if (index != otherIndex && effectCandidates[otherIndex] != null) {
                                    int direction = effectCandidates[index][6];
                                    if (direction != effectCandidates[otherIndex][6]) {
                                        // A horizontal run counts a vertical one as crossing when
                                        // the vertical run's column lies within its x range; a
                                        // vertical run checks the other run's row against its y
                                        // range. Only these coordinates are compared.
                                        if (direction == 10) {
                                            int from = effectCandidates[index][0];
                                            int to = effectCandidates[index][2];
                                            int other = effectCandidates[otherIndex][0];
                                            if (other >= from && other <= to) {
                                                touched[index] = true;
                                                touched[otherIndex] = true;
                                                crosses = true;
                                                ++crossings[index];
                                            }
                                        } else if (direction == 11) {
                                            int from = effectCandidates[index][1];
                                            int to = effectCandidates[index][3];
                                            int other = effectCandidates[otherIndex][1];
                                            if (other >= from && other <= to) {
                                                touched[index] = true;
                                                touched[otherIndex] = true;
                                                ++crossings[index];
                                                crosses = true;
                                            }
                                        }
                                    }
                                }
                            }

                            if (!crosses) {
                                connected = false;
                            }
                        }
                    }

                    // every line that crosses others must cross all lines of the other direction
                    for (int index = 0; index < candidateCount; ++index) {
                        if (directions[index] != -1) {
                            int direction = directions[index];
                            int count = crossings[index];
                            // With two horizontal runs and one vertical run, each horizontal must
                            // count 1 crossing and the vertical 2; a run counting 0 has already
                            // cleared connected in the previous loop.
                            if (direction == 10) {
                                if (count > 0 && count != verticalCount) {
                                    connected = false;
                                }
                            } else if (direction == 11 && count > 0 && count != horizontalCount) {
                                connected = false;
                            }
                        }
                    }

                    // The chosen run is the first one containing more than one filled tile, or run
                    // 0 when none does. Every tile along each run must be non-null for isFilled.
                    if (connected) {
                        chosenIndex = 0;

                        for (int index = 0; index < candidateCount; ++index) {
                            if (effectCandidates[index] != null) {
                                int direction = effectCandidates[index][6];
                                int startX = effectCandidates[index][0];
                                int endX = effectCandidates[index][2];
                                int startY = effectCandidates[index][1];
                                int endY = effectCandidates[index][3];
                                int filledCount = 0;
                                if (direction == 10) {
                                    for (int x = startX; x <= endX; ++x) {
                                        if (GameState.tiles[x][startY].isFilled()) {
                                            ++filledCount;
                                        }
                                    }
                                } else if (direction == 11) {
                                    for (int y = startY; y <= endY; ++y) {
                                        if (GameState.tiles[startX][y].isFilled()) {
                                            ++filledCount;
                                        }
                                    }
                                }

                                if (filledCount > 1) {
                                    chosenIndex = index;
                                    break;
                                }
                            }
                        }
                    } else {
                        setFlag(1);
                        if (GameState.hintsEnabled && (GameMenuUtil.hasMissionFlag(8) || GameMenuUtil.hasMissionFlag(8192)) && GameState.codeText != null) {
                            setFlag(3);
                            if (GameState.wordMatched) {
                                GameMenuUtil.setMissionFlags(GameMenuUtil.currentMissionBit(), true);
                            }

                            GameState.wordMatched = false;
                        }
                    }
                }

                // totalScore adds the scores of all surviving runs, not only the chosen one: runs
                // worth 12 and 8 give 20, which goes to pendingEvent slot 7 for commit.
                if (chosenIndex >= 0) {
                    int originColumn = effectCandidates[chosenIndex][4];
                    int originRow = effectCandidates[chosenIndex][5];
                    int direction = effectCandidates[chosenIndex][6];
                    int startX = effectCandidates[chosenIndex][0];
                    int endX = effectCandidates[chosenIndex][2];
                    int startY = effectCandidates[chosenIndex][1];
                    int endY = effectCandidates[chosenIndex][3];
                    int totalScore = 0;

                    for (int index = 0; index < candidateCount; ++index) {
                        if (effectCandidates[index] != null) {
                            totalScore += effectCandidates[index][7];
                        }
                    }

                    boolean placed = false;
                    if (direction == 10) {
                        placed = true;
                        setPendingEvent(startX, originRow, endX, originRow, originColumn, originRow, direction, totalScore, -1);
                        // The chosen run is marked with 0 using start, end, fixed line and
                        // direction, the order clearEffect uses with -1.
                        GameHelper.markCellRun(0, startX, endX, originRow, 10);
                    } else if (direction == 11) {
                        placed = true;
                        setPendingEvent(originColumn, startY, originColumn, endY, originColumn, originRow, direction, totalScore, -1);
                        GameHelper.markCellRun(0, startY, endY, originColumn, 11);
                    }

                    // A placed run in a mission with flag 8 clears that flag, switches to state 6
                    // and plays sound 12. The next check plays the same sound when no result flag
                    // is set.
                    if (placed && GameMenuUtil.hasMissionFlag(8) && GameState.hintsEnabled && GameState.codeText != null) {
                        GameMenuUtil.clearMissionFlags(8);
                        GameState.setState(6, 0, false);
                        GameHelper.playSoundOnce(12);
                    }

                    if (placed && !anyFlagSet()) {
                        GameHelper.playSoundOnce(12);
                    }
                }
            }
        }

    }

    /**
     * Builds a letter actor at the slot position from makePoint. The letter expression reduces to
     * 'A' + rank % letterCounts[0], so with 26 letters rank 27 gives 'B'. letterCounts[0] must be
     * nonzero, and a negative rank gives a character below 'A'.
     */
    static Actor createUnit(int slot, int rank) {
        int[] pos = makePoint(slot, 0, 140);
        Actor actor = Actor.createLetter(pos[0], pos[1], 32, 32, (char)(65 + rank % (65 + GameState.letterCounts[0] - 1 - 65 + 1)));
        actor.setFrame(0);
        actor.setLayer(8);
        actor.properties[5] = 1;
        return actor;
    }

    /**
     * Returns whether the actor's script is still running. It stops for an actor in state 2
     * without a script actor, or when no blocks remain. When the timer has run out it executes the
     * due block in phase 0 and, if blocks remain, looks ahead with phase 1 to set the next
     * interval; then it subtracts frameTime. A timer of 40 with frameTime 50 becomes -10, so the
     * next call runs the next block.
     */
    static boolean tickScript(int actorIndex) {
        if (GameState.actorStates[actorIndex] == 2 && GameState.scriptActors[actorIndex] == null) {
            return false;
        } else if (GameState.scriptCounts[actorIndex] == 0) {
            return false;
        } else {
            if (GameState.scriptTimers[actorIndex] <= 0) {
                runScript(actorIndex, 0);
                if (GameState.scriptCounts[actorIndex] == 0) {
                    return false;
                }

                runScript(actorIndex, 1);
            }

            GameState.scriptTimers[actorIndex] -= GameState.frameTime;
            return true;
        }
    }

    static void drawStatusScreen(boolean victory) {
        // Draws the results panel cumulatively: each resultStep adds one more row, and rows for
        // earlier steps stay drawn in final form because drawLabeledEntry animates only the
        // current step. Drawing is clipped to 240 by 320 and the clip is reset to the full screen
        // at the end.
        GameState.setClip(GameState.graphics, 0, 0, 240, 320);
        String title;
        if (GameState.resultStep >= 2) {
            if (victory) {
                title = "";
                // Modes other than 1 show text 1188, or 1189 on defeat, with the player name
                // inserted; mode 1 draws an empty title.
                if (GameState.gameMode != 1) {
                    title = GameState.insertName(GameState.getText(1188, true), GameState.playerName);
                }

                GameState.drawText(title, 10, 0, 0, 0);
            } else {
                title = "";
                if (GameState.gameMode != 1) {
                    title = GameState.insertName(GameState.getText(1189, true), GameState.playerName);
                }

                GameState.drawText(title, 10, 0, 0, 0);
            }
        }

        if (GameState.resultStep >= 3) {
            drawLabeledEntry(GameState.getText(1190, true), 1, 0, -1, GameState.score, 2, 3, GameState.resultStepPhase, GameState.resultStepTimer);
        }

        if (GameState.resultStep >= 4) {
            // Counters 1, 2 and 3 are worth 5, 100 and 250 points each, so 3 of counter 2 shows
            // 300. These three rows pass a count row and use steps 4 to 6.
            drawLabeledEntry(GameState.getText(1191, true), 3, GameState.counters[1], 4, 5 * GameState.counters[1], 5, 4, GameState.resultStepPhase, GameState.resultStepTimer);
        }

        if (GameState.resultStep >= 5) {
            drawLabeledEntry(GameState.getText(1192, true), 6, GameState.counters[2], 7, 100 * GameState.counters[2], 8, 5, GameState.resultStepPhase, GameState.resultStepTimer);
        }

        if (GameState.resultStep >= 6) {
            drawLabeledEntry(GameState.getText(1193, true), 9, GameState.counters[3], 10, 250 * GameState.counters[3], 11, 6, GameState.resultStepPhase, GameState.resultStepTimer);
        }

        if (GameState.resultStep >= 7) {
            drawLabeledEntry(GameState.getText(1196, true), 12, 0, -1, GameState.counters[4], 13, 7, GameState.resultStepPhase, GameState.resultStepTimer);
        }

        int bonus = GameState.bonus;
        // Mode 2 shows the challenge best; other modes show the stored best for this chapter and
        // level.
        int best = GameState.gameMode == 2 ? GameState.challengeBest : GameState.bestScores[GameState.chapter][GameState.levelIndex];
        // Steps 8 and 11 add no row here; step 8 is drawn by drawOverlay's reveal, and the medal
        // appears only while the step is exactly 12.
        if (GameState.resultStep >= 9) {
            drawLabeledEntry(GameState.getText(1197, true), 14, 0, -1, bonus, 15, 9, GameState.resultStepPhase, GameState.resultStepTimer);
        }

        if (GameState.resultStep >= 10) {
            drawLabeledEntry(GameState.getText(1198, true), 16, 0, -1, best, 17, 10, GameState.resultStepPhase, GameState.resultStepTimer);
            if (GameState.resultStep == 12) {
                GameState.medalSprite.x = 220;
                GameState.medalSprite.y = 185;
                GameState.medalSprite.draw();
            }
        }

        GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    /**
     * Uses the same bounds as scoreFromTime with mode false, so for any distance both give the
     * same rank; 1000 gives 1 either way.
     */
    static int rankByDistance(boolean mode, int distance) {
        if (distance <= 750) {
            return 5;
        } else if (distance <= 950) {
            return 4;
        } else {
            return distance <= 1100 ? 1 : 0;
        }
    }

    static int getSelection() {
        return GameState.selection;
    }

    /**
     * This sets the duration of each results step. Steps that reset the phase animate in
     * sub-phases, while the others keep the current phase. An unlisted step keeps the previous
     * timer.
     */
    static void setResultStep(int step) {
        // Step 8's 500 equals the full reveal time drawOverlay uses for its clip. Steps above 13
        // only record the step.
        switch (step) {
            case 0:
                GameState.resultStepTimer = 700;
                break;
            case 1:
                GameState.resultStepTimer = 500;
                break;
            case 2:
                GameState.resultStepTimer = 500;
                break;
            case 3:
                GameState.resultStepPhase = 0;
                GameState.resultStepTimer = 1200;
                break;
            case 4:
                GameState.resultStepPhase = 0;
                GameState.resultStepTimer = 1450;
                break;
            case 5:
                GameState.resultStepPhase = 0;
                GameState.resultStepTimer = 1450;
                break;
            case 6:
                GameState.resultStepPhase = 0;
                GameState.resultStepTimer = 1450;
                break;
            case 7:
                GameState.resultStepPhase = 0;
                GameState.resultStepTimer = 1200;
                break;
            case 8:
                GameState.resultStepTimer = 500;
                break;
            case 9:
                GameState.resultStepPhase = 0;
                GameState.resultStepTimer = 1200;
                break;
            case 10:
                GameState.resultStepPhase = 0;
                GameState.resultStepTimer = 1200;
                break;
            case 11:
                GameState.resultStepPhase = 0;
                GameState.resultStepTimer = 1200;
                break;
            case 12:
                GameState.resultStepPhase = 0;
                GameState.resultStepTimer = 1500;
                break;
            case 13:
                GameState.resultStepTimer = 1000;
        }

        GameState.resultStep = step;
    }

    /**
     * Steps 4, 5, 6 and 8 keep the previous timer and phase.
     */
    static void setSummaryStep(int step) {
        // The phase reset to 0 is what drawTimedEntry reads as phase 0, when the label slides in.
        // Steps above 12 only record the step.
        switch (step) {
            case 0:
                GameState.summaryStepTimer = 700;
                break;
            case 1:
                GameState.summaryStepTimer = 500;
                break;
            case 2:
                GameState.summaryStepTimer = 500;
                break;
            case 3:
                GameState.summaryStepTimer = 1200;
                GameState.summaryStepPhase = 0;
                break;
            case 7:
                GameState.summaryStepTimer = 1200;
                GameState.summaryStepPhase = 0;
                break;
            case 9:
                GameState.summaryStepTimer = 1200;
                GameState.summaryStepPhase = 0;
                break;
            case 10:
                GameState.summaryStepTimer = 1200;
                GameState.summaryStepPhase = 0;
                break;
            case 11:
                GameState.summaryStepTimer = 1200;
                GameState.summaryStepPhase = 0;
                break;
            case 12:
                GameState.summaryStepTimer = 1500;
                GameState.summaryStepPhase = 0;
        }

        GameState.summaryStep = step;
    }

    static void cycleSelection(int direction) {
        // Moves the selection through 0 to letterCounts[0] - 1 with wraparound: direction -1 adds
        // 1 and direction 1 subtracts 1, so with 5 letters index 4 goes to 0 and index 0 goes to
        // 4. The new unit is built at slot 5 or slot -1, and slideProgress 100 starts placeActor's
        // slide. Any other direction changes nothing.
        if (direction == -1) {
            GameState.selectedIndex = GameState.selectedIndex + 1 < 0 ? GameState.letterCounts[0] - 1 : (GameState.selectedIndex + 1 > GameState.letterCounts[0] - 1 ? 0 : GameState.selectedIndex + 1);
            GameState.slideDirection = -1;
            GameState.slideSpeed = 2;
            GameState.slideProgress = 100;
            GameState.selectedUnit = createUnit(5, GameState.selectedIndex + 5 - 1);
        } else if (direction == 1) {
            GameState.selectedIndex = GameState.selectedIndex - 1 < 0 ? GameState.letterCounts[0] - 1 : (GameState.selectedIndex - 1 > GameState.letterCounts[0] - 1 ? 0 : GameState.selectedIndex - 1);
            GameState.slideDirection = 1;
            GameState.slideSpeed = 2;
            GameState.slideProgress = 100;
            GameState.selectedUnit = createUnit(-1, GameState.selectedIndex);
        }

    }

    static void drawOverlay(boolean victory) {
        // Chooses what to draw by resultStep: the border alone below step 8, the border plus
        // layout frame 10 from step 8 to 14, and the border plus full frame 8 or 9 from step 15.
        int frameId = victory ? 8 : 9;
        if (GameState.resultStep >= 15) {
            BoardUtils.drawBorder(victory);
            GameState.drawFrame(frameId, 0, 0);
        } else if (GameState.resultStep == 1) {
            BoardUtils.drawBorder(victory);
        } else {
            BoardUtils.drawBorder(victory);
            if (GameState.resultStep >= 8) {
                int layoutId = victory ? 8 : 9;
                int clipX = GameState.clipX(GameState.graphics);
                int clipY = GameState.clipY(GameState.graphics);
                int oldW = GameState.clipWidth(GameState.graphics);
                int oldH = GameState.clipHeight(GameState.graphics);
                // Step 8 reveals the frame left to right: the clip starts at the layout's centre
                // minus half the frame size, and its width grows as resultStepTimer falls from
                // 500. With an 80-wide frame and 200 left, 80 * 300 / 500 = 48 pixels show.
                if (GameState.resultStep == 8) {
                    short centerX = GameState.layouts[layoutId][10][2];
                    short centerY = GameState.layouts[layoutId][10][3];
                    int imageId = GameState.layouts[layoutId][10][5];
                    short frameIndex = GameState.layouts[layoutId][10][6];
                    int frameWidth = GameState.frameSets[imageId].frameWidth(frameIndex);
                    int frameHeight = GameState.frameSets[imageId].frameHeight(frameIndex);
                    int clipOriginX = centerX - frameWidth / 2;
                    int clipOriginY = centerY - frameHeight / 2;
                    int fullClipDuration = 500;
                    int remainingTime = GameState.resultStepTimer;
                    int revealWidth = frameWidth * (fullClipDuration - remainingTime) / 500;
                    GameState.setClip(GameState.graphics, clipOriginX, clipOriginY, revealWidth, frameHeight);
                }

                SaveManager.drawLayoutFrame(layoutId, 10, 0, 0);
                // The saved clip is restored so drawing after this is not cut to the reveal
                // rectangle.
                GameState.setClip(GameState.graphics, clipX, clipY, oldW, oldH);
            }

        }
    }

    // number of operand bytes that follow each script command
    static int operandLength(int command) {
        // Must stay in step with runScript's operand reads: phase 1 uses it for every command
        // except 11, 12 and 21, and phase 0 for 13 and 31 to 44. Commands 151, 158, 161 and 190 to
        // 200, like any unknown code, have no operands; 177 takes 9 bytes, two shorts and five
        // single bytes.
        switch (command) {
            case 11:
                return 4;
            case 12:
                return 4;
            case 13:
                return 5;
            case 21:
                return 4;
            case 22:
                return 1;
            case 23:
                return 4;
            case 24:
                return 4;
            case 31:
                return 4;
            case 32:
                return 2;
            case 34:
                return 4;
            case 35:
                return 5;
            case 36:
                return 8;
            case 37:
                return 2;
            case 38:
                return 4;
            case 39:
                return 6;
            case 41:
                return 4;
            case 42:
                return 1;
            case 43:
                return 4;
            case 44:
                return 4;
            case 101:
                return 3;
            case 102:
                return 4;
            case 103:
                return 4;
            case 104:
                return 4;
            case 150:
                return 2;
            case 151:
                return 0;
            case 152:
                return 1;
            case 153:
                return 2;
            case 154:
                return 1;
            case 155:
                return 8;
            case 156:
                return 4;
            case 157:
                return 3;
            case 158:
                return 0;
            case 159:
                return 2;
            case 160:
                return 6;
            case 161:
                return 0;
            case 162:
                return 7;
            case 163:
                return 1;
            case 164:
                return 1;
            case 165:
                return 2;
            case 166:
                return 0;
            case 167:
                return 0;
            case 168:
                return 2;
            case 169:
                return 1;
            case 170:
                return 0;
            case 171:
                return 2;
            case 172:
                return 2;
            case 173:
                return 0;
            case 174:
                return 3;
            case 175:
                return 2;
            case 176:
                return 6;
            case 177:
                return 9;
            case 178:
                return 5;
            case 179:
                return 2;
            case 180:
                return 0;
            case 181:
                return 4;
            case 182:
                return 0;
            case 183:
                return 1;
            case 184:
                return 1;
            case 185:
                return 0;
            case 186:
                return 2;
            case 187:
                return 1;
            case 188:
                return 2;
            case 189:
                return 1;
            case 190:
            case 191:
            case 192:
            case 193:
            case 194:
            case 195:
            case 196:
            case 197:
            case 198:
            case 199:
            case 200:
            default:
                return 0;
            case 201:
                return 1;
            case 202:
                return 1;
        }
    }

    static int[] makePoint(int slotIndex, int unused1, int unused2) {
        int[] coords = new int[2];
        // Slot positions are 37 pixels apart starting at x 46 (30 + 16), all at y 165: slot 0 is
        // 46, slot 5 is 231, slot -1 is 9.
        int x = 30 + (slotIndex * 37 + 16);
        int y = 165;
        coords[0] = x;
        coords[1] = y;
        return coords;
    }

    static void findPathTo(int targetX, int targetY, boolean instant) {
        // When the probe already stands on the target the step count is 0 without searching;
        // otherwise pathFinder searches from the probe to the target and its length becomes
        // pathSteps, which hasPendingMoves tests.
        if (GameState.probeX == targetX && GameState.probeY == targetY) {
            GameState.pathSteps = 0;
        } else {
            GameState.pathFinder.search(GameState.probeX, GameState.probeY, 0, targetX, targetY);
            GameState.pathSteps = GameState.pathFinder.length();
        }

    }

    static void setFlag(int index) {
        // Raising any flag also resets pending event slot 0 and clears every stored effect.
        // resultFlags must exist and index must be within it.
        GameState.resultFlags[index] = true;
        GameState.pendingEvent[0] = -1;
        clearAllEffects();
    }

    static int tierFor(int points) {
        // Bands: 0 or less gives 0, 1 to 50 gives 5, 51 to 200 gives 10, 201 to 500 gives 15,
        // anything more gives 20; 120 gives 10.
        if (points <= 0) {
            return 0;
        } else if (points <= 50) {
            return 5;
        } else if (points <= 200) {
            return 10;
        } else {
            return points <= 500 ? 15 : 20;
        }
    }

    static void setSelection(int index) {
        GameState.selection = index;
    }

    static boolean hasPendingMoves() {
        // True only for a positive step count; the -1 set by buildPathGrid and the 0 for a path to
        // the same cell both give false.
        return GameState.pathSteps <= 0 ? false : true;
    }

    static boolean anyFlagSet() {
        // Stops at the first set flag. evaluatePlacement uses it to play its sound only for
        // unflagged placements; resultFlags must not be null.
        for (int flagIndex = 0; flagIndex < GameState.resultFlags.length; ++flagIndex) {
            if (GameState.resultFlags[flagIndex]) {
                return true;
            }
        }

        return false;
    }

    static boolean isChallengeAvailable() {
        return GameState.canContinue(false);
    }

    private static boolean addEffect(int startX, int startY, int endX, int endY, int originX, int originY, int direction, int score) {
        int effectIndex = -1;

        // Takes the first empty of the 40 effect slots and fills it with the run's eight values,
        // the layout evaluatePlacement's candidates use. When every slot is taken nothing is
        // stored and false is returned.
        for (int emptyIndex = 0; emptyIndex < 40; ++emptyIndex) {
            if (GameState.effects[emptyIndex] == null) {
                effectIndex = emptyIndex;
                break;
            }
        }

        if (effectIndex != -1) {
            GameState.effects[effectIndex] = new int[8];
            GameState.effects[effectIndex][0] = startX;
            GameState.effects[effectIndex][1] = startY;
            GameState.effects[effectIndex][2] = endX;
            GameState.effects[effectIndex][3] = endY;
            GameState.effects[effectIndex][4] = originX;
            GameState.effects[effectIndex][5] = originY;
            GameState.effects[effectIndex][6] = direction;
            GameState.effects[effectIndex][7] = score;
            return true;
        } else {
            return false;
        }
    }

    static boolean hasLoadedData() {
        // True when either loadedData or loadedImages exists; false only when both are null.
        if (GameState.loadedData == null && GameState.loadedImages == null) {
            return false;
        }

        return true;
    }

    /**
     * Locks the letters of the stored segments (records), which GameScreen.processRevealedCells then
     * reveals; the word's points are scored and a turn is used.
     */
    static void commit() {
        // Fresh 40-entry arrays: at most 40 newly locked cells can be revealed in one commit, or
        // the store below throws.
        GameState.revealCells = new Cell[40];
        GameState.revealEffects = new Actor[40];
        GameState.revealCount = 0;
        GameState.bannerText = "";
        for (int recordIndex = 0; recordIndex < GameState.recordCount; ++recordIndex) {
            byte[] record = GameState.records[recordIndex];
            // Each record becomes its cell run with the start, end, line, direction order
            // clearEffect also uses.
            Cell[] run = PuzzleUtils.getCellRun(record[4] == 10 ? record[0] : record[1], record[4] == 10 ? record[2] : record[3], record[4] == 10 ? record[1] : record[0], record[4]);
            for (int i = 0; i < run.length; ++i) {
                // Only the first record's letters form bannerText, every cell included, even ones
                // already locked.
                if (recordIndex == 0) {
                    GameState.bannerText += run[i].getLetter(false);
                }
                // Cells already locked, by an earlier commit or by an earlier record crossing the
                // same cell, are skipped, so a shared cell is revealed and counted once.
                if (!run[i].locked) {
                    run[i].locked = true;
                    GameState.revealCells[GameState.revealCount++] = run[i];
                    GameMenuUtil.incrementCounter(1, -1);
                }
            }
        }
        // Records are consumed; the next appendRecord starts at row 0.
        GameState.recordCount = 0;
        // The points come from pendingEvent slot 7, the total evaluatePlacement stored; they are
        // shown in the banner and added to score. incrementCounter(2, -1) is called once per
        // commit, while counter 1 was called once per newly locked cell.
        GameState.bannerPoints = GameState.pendingEvent[7];
        GameState.score += GameState.pendingEvent[7];
        GameMenuUtil.incrementCounter(2, -1);
        GameHelper.addToCounter(-1, false);
    }
}
