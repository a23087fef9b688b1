/*
 * Static routines that drive one play screen through the shared fields of Game: moving and
 * clamping the view, managing the rack of seven unit slots, playing out a wave of revealed cells,
 * the per-frame update and the HUD drawing. processRevealedCells turns Game.revealCells into
 * effects and may set up a chain. checkWaveState, focusOnGroup and isWaveComplete then step
 * through that wave by mode, sharing stepTimer, chainIndex and the effect arrays. update runs once
 * per frame and drawHud renders the result. Game.units is indexed by slot 0 to 6, so
 * resetUnitSlots must have built it before slot loops run.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen {

   /**
    * Places the unit bar, status panel and score panel for one point of a step-of-steps move by
    * handing step and steps to the three setters; the boolean arguments are not read.
    */
   static void recalculateLayout(boolean unusedFirst, boolean unusedSecond, boolean unusedThird, boolean unusedFourth, boolean unusedFifth, int step, int steps) {
      GameScreen.setUnitBarY(step, steps, 1);
      GameScreen.setStatusPanelX(step, steps, 0);
      GameScreen.setPanelX(step, steps, 0);
   }

   /**
    * Sets a scroll target instead of moving the view at once: coordinates go through Game.toWorld
    * with axis 0 for x and 1 for y, and flag 4 marks a scroll as pending.
    */
   static void scrollTo(int x, int y, boolean clamp) {
      x = Game.toWorld(x, (byte)0);
      y = Game.toWorld(y, (byte)1);
      Game.targetViewX = x;
      Game.targetViewY = y;
      // Flag 4 stays set while a scroll is pending; checkWaveState mode 2 counts the step as done
      // once it is cleared.
      PuzzleUtils.setFlag(4);
      // Clamping is skipped when flag 1 is set, and the target is clamped only when viewBounds
      // exist.
      if(clamp && !PuzzleUtils.isFlagSet(1)) {
         if(Game.viewBounds != null) {
            Game.targetViewX = GameScreen.clampX(Game.targetViewX);
            Game.targetViewY = GameScreen.clampY(Game.targetViewY);
         }

         // When the clamped target already equals the current view there is nothing to scroll, so
         // the pending flag is dropped right away; without clamping the flag stays set even for a
         // zero move.
         if(Game.targetViewX == Game.viewX && Game.targetViewY == Game.viewY) {
            PuzzleUtils.clearFlag(4);
         }
      }

   }

   /**
    * Walks revealCells up to revealCount and spawns one effect per cell whose revealStyle is above
    * -1, storing it at the same index in revealEffects. By cell type it also starts a chain, marks
    * special tiles, sets the signal or unlocks the level, and clears any occupant. It ends by
    * arming stepTimer for the timed wave modes.
    */
   static void processRevealedCells() {
      Game.revealIndex = 0;

      for(int index = 0; index < Game.revealCount; ++index) {
         int type;
         int style;
         if(Game.revealCells[index] != null && (style = Game.revealStyle(type = Game.revealCells[index].getType())) > -1) {
            // Counter 4 is decremented for each revealed cell whose sound group is not 1.
            if(GameHelper.soundGroup(type) != 1) {
               GameMenuUtil.incrementCounter(4, -1);
            }

            int screenX = GameHelper.toFixedX(Game.revealCells[index].col, false);
            int screenY = GameHelper.toFixedY(Game.revealCells[index].row, false);
            // A nonzero style spawns a moving effect of that style, kept in revealEffects, and a
            // second style-0 moving effect at the same point that is not kept. Style 0 gets one
            // spawned effect.
            if(style != 0) {
               Game.revealEffects[index] = Actor.spawnMoving(Game.fromFixed(screenX), Game.fromFixed(screenY), 6, style, 0, 1, 90);
               Actor.spawnMoving(Game.fromFixed(screenX), Game.fromFixed(screenY), 6, 0, 0, 1, 100);
            } else {
               Game.revealEffects[index] = Actor.spawn(Game.fromFixed(screenX), Game.fromFixed(screenY), 6, 0, 1);
            }

            // A collectible type with an occupant adds to bonusCount before the occupant is
            // cleared further down.
            if(Cell.isCollectible(type) && Game.revealCells[index].occupant != null) {
               ++Game.bonusCount;
            }

            // Type 2048 starts a chain. The linked cells come from findLinkedItems, and their
            // group numbers come from the rows of Game.links whose first entry is this cell, read
            // from the parallel linkGroups array.
            if(type == 2048) {
               Cell[] chain;
               if((chain = GameHelper.findLinkedItems(Game.revealCells[index])) != null && chain.length > 0) {
                  GameMenuUtil.incrementCounter(4, -1);
                  // Both chain arrays are sized by the number of linked cells, while groups is
                  // sized by the matching link rows. The copy loop uses one order entry for both
                  // chain and groups, so the i-th linked cell is paired with the i-th matching
                  // link row.
                  Game.chainCells = new Cell[Game.chainCount = chain.length];
                  Game.chainGroups = new int[Game.chainCount];
                  Cell origin = Game.revealCells[index];
                  int linkCount = 0;

                  int link;
                  // The first pass only counts matching link rows so the groups array can be sized
                  // exactly; the second pass fills it in the same order.
                  for(link = 0; link < Game.links.length; ++link) {
                     if(Game.links[link][0] == origin) {
                        ++linkCount;
                     }
                  }

                  int[] groups = new int[linkCount];
                  int next = 0;

                  for(link = 0; link < Game.links.length; ++link) {
                     if(Game.links[link][0] == origin) {
                        groups[next++] = Game.linkGroups[link];
                     }
                  }

                  // chain cells are taken in the order of their sorted groups
                  int[] order = Game.sortIndices(groups, 1, 0);

                  for(int i = 0; i < Game.chainCount; ++i) {
                     Game.chainCells[i] = chain[order[i]];
                     Game.chainGroups[i] = groups[order[i]];
                  }

                  // Resetting chainIndex to 0 makes checkWaveState mode 3 and focusOnGroup mode 3
                  // begin with the first sorted group.
                  Game.chainEffects = new Actor[Game.chainCount];
                  Game.chainIndex = 0;
                  Game.chainActive = true;
               }
            } else if(type == 16384 || type == 16 && Game.gameMode == 0) {
               int col = Game.revealCells[Game.revealIndex].col;
               int row = Game.revealCells[Game.revealIndex].row;
               int found = -1;

               // Each specialTiles row starts with column then row. The first row matching the
               // position gets its hit flag set, and with no match no flag changes.
               for(int i = 0; i < Game.specialTiles.length; ++i) {
                  if(Game.specialTiles[i][0] == col && Game.specialTiles[i][1] == row) {
                     found = i;
                     break;
                  }
               }

               if(found != -1) {
                  Game.specialTileHit[found] = true;
               }
            } else if(type == 1024) {
               // Types 1024 and 512 set signalState to 0 and 1, and type 131072 unlocks the entry
               // for the current levelIndex.
               Game.signalState = 0;
            } else if(type == 512) {
               Game.signalState = 1;
            } else if(type == 131072) {
               Game.unlocked[Game.levelIndex] = true;
            }

            Cell cell;
            // An occupied cell takes state 4, status 0 and the occupant's prop 2 as its letter.
            // The occupant's rack slot is released and emptied before the occupant is disposed,
            // because indexOfUnit needs the live reference to find the slot.
            if((cell = Game.revealCells[index]).occupant != null) {
               cell.state = 4;
               cell.status = 0;
               cell.letter = (char)cell.occupant.props[2];
               int slot;
               if((slot = GameScreen.indexOfUnit(cell.occupant)) > -1) {
                  GameScreen.releaseUnitSlot(Game.units[slot]);
                  Game.units[slot] = null;
               }

               cell.occupant.dispose();
               cell.occupant = null;
            }
         }

         // This runs for every index, including skipped null or unstyled cells, so revealIndex
         // always ends equal to revealCount; a null cell leaves the reveal position as it was.
         if(Game.revealCells[Game.revealIndex] != null) {
            Game.revealX = GameHelper.toFixedX(Game.revealCells[Game.revealIndex].col, false);
            Game.revealY = GameHelper.toFixedY(Game.revealCells[Game.revealIndex].row, false);
         }
         ++Game.revealIndex;
      }

      // 1500 is the countdown that checkWaveState modes 1, 6 and 7 subtract delta from.
      Game.stepTimer = 1500;
   }

   /**
    * Hands LoadingSteps.computeDelta the fixed-point endpoints 512 (2 px) and -12800 (-50 px) with
    * step and steps, and converts the result back to pixels with Game.fromFixed.
    */
   static void setPanelX(int step, int steps, int mode) {
      Game.scorePanelX = Game.fromFixed(LoadingSteps.computeDelta(512, -12800, step, steps));
   }

   /**
    * When the bounds are narrower than the view, the map is centred instead: with viewWidth 61440
    * and mapWidth 200, result is -((61440 - 51200) / 2) = -5120. Otherwise x is held between the
    * left bound and the right bound minus the view width.
    */
   private static int clampX(int x) {
      int result = x;
      if(Game.viewBounds[2] < Game.viewWidth) {
         result = -1 * ((Game.viewWidth - (Game.mapWidth << 8)) / 2);
      } else if(x < Game.viewBounds[0]) {
         result = Game.viewBounds[0];
      } else if(x + Game.viewWidth > Game.viewBounds[0] + Game.viewBounds[2]) {
         result = Game.viewBounds[0] + Game.viewBounds[2] - Game.viewWidth;
      }

      return result;
   }

   /**
    * Finds the unit's slot by reference and passes it to Game.releaseSlot; a unit not held in
    * Game.units gives -1.
    */
   static void releaseUnitSlot(Actor unit) {
      Game.releaseSlot(GameScreen.indexOfUnit(unit));
   }

   /**
    * Applies the same clamping as scrollTo to the current view rather than the target; it does
    * nothing while viewBounds is null.
    */
   static void clampViewport() {
      if(Game.viewBounds != null) {
         Game.viewX = clampX(Game.viewX);
         Game.viewY = clampY(Game.viewY);
      }
   }

   /**
    * Builds and spawns the points banner. Each character of bannerText indexes letterMap at its
    * code minus 65 ('A'), so every character must be 'A' or above and fall inside the table. The
    * label value is bannerPoints times 1, 2 or 3: for example, 150 points with slot (0,1) enabled
    * and (0,0) off shows 450.
    */
   static void showBanner(int unused) {
      Game.stepTimer = 0;
      String text = "";

      // each letter is replaced through the letter table
      for(int i = 0; i < Game.bannerText.length(); ++i) {
         char letter = Game.bannerText.charAt(i);
         char mapped = Game.letterMap[letter - 65];
         text += mapped;
      }

      Game.setText(Game.bannerTextId, 0, 0, text.toUpperCase(), 1, 1);
      Game.setText(Game.bannerValueId, 1, 1, "", -1, -1);
      // A value id above 1 selects style 1026 and is passed on; otherwise style 1027 is used and
      // Integer.MIN_VALUE is passed as the value id.
      int style = Game.bannerValueId > 1?1026:1027;
      int valueId = Game.bannerValueId > 1?Game.bannerValueId:Integer.MIN_VALUE;
      int icon = GameLogic.tierFor(Game.bannerPoints);
      int multiplier = 1;
      // Either bonus slot replaces the tier icon with 0 and sets stepTimer to 1000. Slot (0,0) is
      // checked first, so it wins with multiplier 2 when both are enabled.
      if(GameMenuUtil.isSlotEnabled(0, 0) || GameMenuUtil.isSlotEnabled(0, 1)) {
         icon = 0;
         Game.stepTimer = 1000;
         if(GameMenuUtil.isSlotEnabled(0, 0)) {
            multiplier = 2;
         } else if(GameMenuUtil.isSlotEnabled(0, 1)) {
            multiplier = 3;
         }
      }

      // A banner placed above y 80 is pushed down by 80 on tall screens and by 17 otherwise.
      if(Game.bannerY < 80) {
         if(Game.tallScreen) {
            Game.bannerY += 80;
         } else {
            Game.bannerY += 17;
         }
      }

      Actor.createLabel(Game.bannerX, Game.bannerY, Game.bannerX, Game.bannerY, 1250, style, Game.bannerTextId, valueId, 33, 0, 3, icon, Game.bannerPoints * multiplier, 2).setFlag(32);
   }

   /**
    * Rebuilds the seven rack slots. With release set, each old unit is halted, released and reset
    * while the old array is still in place, because releaseUnitSlot finds the slot by searching
    * Game.units. New empty arrays then replace the old ones.
    */
   static void resetUnitSlots(boolean release) {
      if(release && Game.units != null) {
         for(int i = 0; i < Game.units.length; ++i) {
            if(Game.units[i] != null) {
               Game.units[i].halt();
               GameScreen.releaseUnitSlot(Game.units[i]);
               Game.units[i].slot = -1;
               Game.units[i].reset();
            }
         }
      }

      Game.units = new Actor[7];

      int i;
      for(i = 0; i < Game.units.length; ++i) {
         Game.units[i] = null;
      }

      Game.slotAnimations = new Selector[7];

      for(i = 0; i < Game.slotAnimations.length; ++i) {
         Game.slotAnimations[i] = null;
      }

      // Slot positions match unitScreenPos: x = 18 + 34 * i (slot 3 gives 120) and y = 304.
      for(i = 0; i < 7; ++i) {
         Game.slotX[i] = 2 + i * 34 + 16;
         Game.slotY[i] = 304;
      }

   }

   /**
    * Keeps the previous view before moving it at once, with the same flag-1 rule for clamping as
    * scrollTo.
    */
   static void setViewPosition(int x, int y, boolean clamp) {
      Game.previousViewX = Game.viewX;
      Game.previousViewY = Game.viewY;
      Game.viewX = x;
      Game.viewY = y;
      if(clamp && !PuzzleUtils.isFlagSet(1)) {
         GameScreen.clampViewport();
      }

   }

   /**
    * Chooses a step for the unit from its state. States 0, 2 and 3 give direction 1, and anything
    * else gives -1 with no step. The offset is -1 for states 0 and 3, 1 for state 2 and 0
    * otherwise, so a state-2 unit calls step(1, 1). The direction is returned either way.
    */
   static int stepUnit(int slot) {
      Actor unit = Game.units[slot];
      int direction;
      switch(unit.getState()) {
      case 0:
         direction = 1;
         break;
      case 2:
      case 3:
         direction = 1;
         break;
      default:
         direction = -1;
      }

      int offset;
      switch(unit.getState()) {
      case 0:
         offset = -1;
         break;
      case 1:
      case 4:
      default:
         offset = 0;
         break;
      case 2:
         offset = 1;
         break;
      case 3:
         offset = -1;
      }

      if(direction > -1) {
         unit.step(direction, offset);
      }

      return direction;
   }

   /**
    * Turning redraw off resets redrawCount, which drawUnits increments on each drawn frame.
    */
   static void setUnitsRedraw(boolean paused) {
      Game.redrawUnits = paused;
      if(!paused) {
         Game.redrawCount = 0;
      }

   }

   /**
    * Snaps each slot unit in state 4, the state returnUnitToRack sets, straight to its home
    * position. It clears the unit's path and velocity, resets it and sets it idle (state 0).
    */
   static void settleReturnedUnits() {
      int slot;
      for(slot = 0; slot < 7; ++slot) {
         if(Game.units[slot] != null && Game.units[slot].getState() == 4) {
            Game.units[slot].fx = Game.units[slot].homeX;
            Game.units[slot].fy = Game.units[slot].homeY;
            Game.units[slot].clearPath();
            Game.units[slot].setVelocity(0, 0);
            Game.units[slot].reset();
            Game.units[slot].setState(0);
         }
      }

      // The held unit is reset the same way only when its prop 2 is 42, the value returnUnitToRack sets
      // for units whose prop 3 is 1.
      if(Game.heldUnit != null && Game.heldUnit.props[2] == 42 && Game.heldUnit.getState() == 4) {
         Game.heldUnit.fx = Game.heldUnit.homeX;
         Game.heldUnit.fy = Game.heldUnit.homeY;
         Game.heldUnit.clearPath();
         Game.heldUnit.setVelocity(0, 0);
         Game.heldUnit.reset();
         Game.heldUnit.setState(0);
      }

   }

   /**
    * Removes mark 2 from each non-null selected cell and drops the hint marker flag; a null
    * selectedCells array is allowed.
    */
   static void clearSelection() {
      Game.hintMarkerShown = false;
      if(Game.selectedCells != null) {
         for(int i = 0; i < Game.selectedCells.length; ++i) {
            if(Game.selectedCells[i] != null) {
               Game.selectedCells[i].clearMark(2);
            }
         }
      }

   }

   /**
    * Maps state -1 to 2, state 2 to 3 and any other state to 0. It returns true only when that
    * changes the state; for example, an idle unit maps to 0 again and gives false, while a state-3
    * unit goes to 0 and gives true.
    */
   static boolean tryAdvanceUnit(int slot) {
      int state;
      switch(Game.units[slot].getState()) {
      case -1:
         state = 2;
         break;
      case 2:
         state = 3;
         break;
      default:
         state = 0;
      }

      if(state > -1 && state != Game.units[slot].getState()) {
         Game.units[slot].setState(state);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Subtracts half the view size to make x,y the centre; with viewWidth 240, x = 500 places the
    * view's left edge at 380.
    */
   static void centerViewOn(int x, int y, boolean clamp) {
      GameScreen.setViewPosition(x - (Game.viewWidth >> 1), y - (Game.viewHeight >> 1), clamp);
   }

   /**
    * Uses the same computeDelta and fromFixed path as setPanelX, with the endpoints 206 px and 270
    * px in fixed point.
    */
   static void setStatusPanelX(int step, int steps, int mode) {
      Game.statusPanelX = Game.fromFixed(LoadingSteps.computeDelta(206 << 8, 270 << 8, step, steps));
   }

   /**
    * Returns 0 when there is no tutorial layout or animation. Layout 14, row 1, entries 7 and 15
    * hold the idle and active sequences. While active plays it returns 1, and when it finishes the
    * idle loop restarts and 2 is returned once. Game state 1 starts active once; other states fall
    * back to idle.
    */
   static int updateTutorial(int delta) {
      if(Game.layouts[14] == null) {
         return 0;
      }

      if(Game.tutorialAnim == null) {
         return 0;
      }

      Game.tutorialAnim.update(delta);
      short idle = Game.layouts[14][1][7];
      short active = Game.layouts[14][1][15];
      int result = 0;
      if(Game.tutorialAnim.current == active) {
         if(Game.tutorialAnim.isDone()) {
            Game.tutorialAnim.play(idle, -1);
            result = 2;
         } else {
            result = 1;
         }
      } else if(Game.gameState == 1) {
         if(Game.tutorialAnim.current != active) {
            Game.tutorialAnim.play(active, 1);
         }
      } else if(Game.tutorialAnim.current != idle) {
         Game.tutorialAnim.play(idle, -1);
      }

      return result;
   }

   /**
    * Per-frame update for the play screen. In order it handles tutorial slot enabling, slot
    * highlight animations, the hint and alert logic, the game-over and end-of-level checks, a
    * pending build commit, the height meter, the score and remaining counters, the result timer,
    * and the effect and pointer animations.
    */
   static void update(int delta, boolean checkEnd) {
      if(Game.unitsEnabled) {
         if(Game.tutorialMode) {
            for(int slot = 0; slot < 7; ++slot) {
               // For slots that have a menu entry this reads Game.units[slot] directly, so such a
               // slot must hold a unit.
               if(GameMenuUtil.findSlotIndex(slot) > -1) {
                  if(Game.units[slot].getState() != 0 || Game.slotStatus[slot] == 0) {
                     if(Game.units[slot].getState() == 1) {
                        if(GameMenuUtil.canPlaceAt(slot, Game.units[slot].cell)) {
                           GameMenuUtil.setItemEnabled(slot, false);
                           GameMenuUtil.clearTriggerHighlight(slot, false);
                        } else {
                           GameMenuUtil.setItemEnabled(slot, true);
                           GameMenuUtil.clearTriggerHighlight(slot, false);
                        }
                     }
                  } else {
                     GameMenuUtil.setItemEnabled(slot, true);
                     GameMenuUtil.clearTriggerHighlight(slot, false);
                  }
               }

               // In the tutorial, units with prop 3 equal to 1 are highlighted while paused
               // (status 0, with highlightTimer 99 holding the highlight in drawHud). On resume
               // they are unhighlighted (status -1, timer 8).
               if(Game.units[slot] != null) {
                  if(Game.tutorialPaused) {
                     if(Game.units[slot].props[3] == 1 && Game.slotStatus[slot] != 0) {
                        Game.slotStatus[slot] = 0;
                        Game.highlightTimer = 99;
                     }
                  } else if(Game.units[slot].props[3] == 1 && Game.slotStatus[slot] == 0) {
                     Game.slotStatus[slot] = -1;
                     Game.highlightTimer = 8;
                  }
               }
            }
         }

         for(int slot = 0; slot < 7; ++slot) {
            // A locked slot with an animation has its unit released. Status 0 loops animation 7 on
            // the unit unless it is already playing, and status -1 stops any animation.
            if(Game.slotLocked[slot] == 1) {
               if(Game.slotAnimations[slot] != null) {
                  GameScreen.releaseUnitSlot(Game.units[slot]);
               }
            } else if(Game.slotStatus[slot] == 0) {
               if(Game.units[slot] != null && Game.units[slot].getAnimation() != 7) {
                  Game.units[slot].playAnimation(6, 7, -1);
               }
            } else if(Game.slotStatus[slot] == -1 && Game.units[slot] != null && Game.units[slot].getAnimation() != -1) {
               Game.units[slot].stopAnimation();
            }

            // A unit still returning to the rack (state 4) keeps unit redraw on.
            if(Game.units[slot] != null && Game.units[slot].getState() == 4) {
               GameScreen.setUnitsRedraw(true);
            }
         }
      }

      if(Game.gameMode != 2) {
         if(Game.pendingAlert) {
            GameHelper.playSoundOnce(22);
            Actor.spawn(207, 41, 10, 2, 5);
            Game.pendingAlert = false;
         }

         boolean building = Game.gameState == 4;
         if(!building && !Game.finished && Game.gameState == 8 && !Game.tutorialMode && Game.unitsEnabled && Game.dialogId != 17 && Game.gameState != 5 && Game.gameState != 7) {
            if(Game.pendingEffect != null) {
               Game.pendingEffect.dispose();
               Game.pendingEffect = null;
            }

            if(Game.gameState != 4 && Game.gameState != 1) {
               // Within the first 30000 of elapsed time after the wave started, or whenever
               // loading step 15 is not current, only sound 13 plays. Otherwise a hint is counted,
               // and the marker either moves to the first selected cell or is turned off with
               // resultFlag set.
               if(Game.elapsedTime < 30000 && Game.waveStarted || LoadingSteps.getCurrentId() != 15) {
                  GameHelper.playSoundOnce(13);
               } else {
                  ++Game.hintCount;
                  Game.selectingUnit = false;
                  if(!Game.hintMarkerShown) {
                     GameHelper.playSoundOnce(21);
                     Game.changeState(8, 0, false);
                     // Reads selectedCells[0], so a selection must exist whenever hintMarkerShown
                     // is false here.
                     Game.markerX = Game.selectedCells[0].col;
                     Game.markerY = Game.selectedCells[0].row;
                  } else {
                     Game.hintMarkerShown = false;
                     Game.resultFlag = 1;
                  }
               }
            }
         }
      }

      if(checkEnd) {
         GameScreen.checkGameOver();
      }

      if(Game.gameState != 5) {
         if(Game.gameMode == 2) {
            if(Game.gameState == 9 && Game.gameState != 1 && !Game.tutorialMode && Game.unitsEnabled && LoadingSteps.getCurrentId() != 17) {
               GameHelper.playSoundOnce(19);
               Game.victory = false;
               Game.gameEnded = true;
               Game.endLevel(true);
            }
         } else if(Game.remaining > 0 && Game.nextWave == -1) {
            boolean moving = false;
            if(Game.gameState == 1) {
               for(int slot = 0; slot < 7; ++slot) {
                  if(Game.units[slot] != null && Game.units[slot].getState() != 0) {
                     moving = true;
                     break;
                  }
               }
            }

            boolean building = Game.gameState == 4;
            if(Game.gameState == 9 && Game.gameState != 1 && !Game.tutorialMode && Game.unitsEnabled && Game.dialogId != 17 && !moving && !building) {
               GameHelper.playSoundOnce(19);
               Game.victory = true;
               Game.gameEnded = true;
               Game.endLevel(true);
               GameMenuUtil.incrementCounter(3, -1);
               GameScreen.clearSelection();
               Game.waveStarted = true;
            }
         }
      }

      // pendingBuild holds the span in entries 0 to 3, the direction in 6 and the count shown on
      // the HUD in 7; entry 0 of -1 means no build is pending.
      if(Game.gameState == 1 && Game.buildRequested && Game.unitsEnabled) {
         Game.resultFlag = 1;
         if(Game.pendingBuild[0] > -1) {
            GameHelper.playSoundOnce(14);
            if(Game.tutorialMode) {
               if(GameMenuUtil.hasMissionFlag(16)) {
                  GameMenuUtil.clearMissionFlags(16);
                  Game.changeState(6, 0, false);
               }

               if(GameMenuUtil.hasMissionFlag(8192)) {
                  GameMenuUtil.clearMissionFlags(8192);
                  Game.changeState(6, 0, false);
               }

               if((Game.hintTarget = GameMenuUtil.buildCells(Game.hintX1, Game.hintY1, Game.hintX2, Game.hintY2)) != null) {
                  GameMenuUtil.highlightCells(Game.hintTarget, false);
               }
            } else {
               Game.changeState(4, 0, false);
            }

            Game.buildX1 = Game.pendingBuild[0];
            Game.buildY1 = Game.pendingBuild[1];
            Game.buildX2 = Game.pendingBuild[2];
            Game.buildY2 = Game.pendingBuild[3];
            Game.buildDirection = Game.pendingBuild[6];
            // A fresh 20-by-5 record table is shared as buildCells. The main span is recorded
            // first, then each unlocked cell along it that connects across (11 for a direction-10
            // span, 10 for a direction-11 span) adds its full crossing span.
            Game.buildCells = Game.records = new byte[20][5];
            Game.recordCount = 0;
            Game.buildTimer = 0;
            GameLogic.appendRecord(Game.buildX1, Game.buildY1, Game.buildX2, Game.buildY2, Game.buildDirection);
            if(Game.buildDirection == 10) {
               for(int x = Game.buildX1; x <= Game.buildX2; ++x) {
                  if(!Game.cells[x][Game.buildY1].locked && PuzzleUtils.findConnection(x, Game.buildY1, 11, true) != -1) {
                     int top = Game.spanTop(x, Game.buildY1, false);
                     GameLogic.appendRecord(x, top, x, Game.spanBottom(x, Game.buildY1, false), 11);
                  }
               }
            }

            if(Game.buildDirection == 11) {
               for(int y = Game.buildY1; y <= Game.buildY2; ++y) {
                  if(!Game.cells[Game.buildX1][y].locked && PuzzleUtils.findConnection(Game.buildX1, y, 10, true) != -1) {
                     int left = Game.spanLeft(Game.buildX1, y, false);
                     GameLogic.appendRecord(left, y, Game.spanRight(Game.buildX1, y, false), y, 10);
                  }
               }
            }

            // Marking the pending build as used before commit stops the same build from being
            // applied again on the next frame.
            Game.pendingBuild[0] = -1;
            GameLogic.commit();
            GameLogic.clearAllEffects();
            Game.buildPreview = false;
            PuzzleUtils.preselectBestTarget();
            GameScreen.clearSelection();
            GameHelper.clearUnitOrder();
         } else if(GameLogic.anyFlagSet() && GameHelper.hasPlacedUnits() && Game.dialogId != 17) {
            // The queue is taken from its end; orderCount must be above zero here or the index
            // becomes -1.
            --Game.orderCount;
            byte queued;
            if((queued = Game.queue[Game.orderCount]) > -1) {
               GameScreen.returnUnitToRack(Game.units[queued], false);
               Game.queue[Game.orderCount] = -1;
            }
         }
      }

      if(Game.meterState != 6) {
         if(Game.meterState != 6) {
            // Meter value uses 6 units per level; it moves toward displayHeight*6 by meterSpeed per
            // second, scaled by delta, and stops exactly at the limit.
            int level = Game.meterValue / 6;
            int limit = Game.displayHeight * 6;
            if(level != Game.displayHeight && Game.meterState == 4) {
               if(level < Game.displayHeight) {
                  // Once the meter passes the limit it is clamped to the limit. For example, with
                  // displayHeight 10 the limit is 60, so 58 plus a step of 5 gives 63 and is
                  // clamped to 60. meterCycle then advances while at least 90 lies above cycle *
                  // 90, wrapping from 6 back to 0.
                  if((Game.meterValue += Game.fromFixed(LoadingSteps.scaleByThousandths(Game.meterSpeed << 8, delta))) > limit) {
                     Game.meterValue = limit;
                     if(limit - Game.meterCycle * 90 >= 90 && ++Game.meterCycle >= 6) {
                        Game.meterCycle = 0;
                     }
                  }
               } else if((Game.meterValue -= Game.fromFixed(LoadingSteps.scaleByThousandths(Game.meterSpeed << 8, delta))) / 6 < Game.displayHeight) {
                  Game.meterValue = Game.displayHeight * 6;
               }
            }

            int previousStars = Game.meterStars;
            // Values of 540 and up give the full width of 84; otherwise the width is meterValue
            // mod 90 minus 6, so 150 gives 54.
            if(Game.meterValue >= 540) {
               Game.meterWidth = 84;
            } else {
               Game.meterWidth = Game.meterValue % 90 - 6;
            }

            Game.meterStars = GameMenuUtil.getTierFromHeight(level);
            // A newly gained star bursts at x = 92 + (stars - 1) * 14, so the second star bursts
            // at 106.
            if(previousStars < Game.meterStars) {
               int starX;
               Actor.spawnBurst(starX = 92 + (Game.meterStars - 1) * 14, 9, 6, 32, 0, 5);
               Actor.spawnSpark(15, starX, 9, 0, 5);
            }

            if(Game.tutorialMode && GameMenuUtil.hasMissionFlag(128) && level == Game.displayHeight) {
               GameMenuUtil.clearMissionFlags(128);
               Game.changeState(6, 0, false);
            }
         }

         if(Game.meterState != 6) {
            // Meter state machine: state 5 with the level not at displayHeight goes to 2, and
            // state 4 with an empty meter goes to 3, each with a 750 wait. When meterTimer runs
            // out, 2 moves on to 4 and 3 to 5.
            if(Game.meterValue / 6 != Game.displayHeight && Game.meterState == 5) {
               Game.meterState = 2;
               Game.meterDelay = 750;
               Game.meterTimer = 750;
               if(Game.freePlay && Game.gameMode != 1 && Game.round == 1 && Game.theme == 0 && Game.bonusIndex > -1) {
                  Game.changeState(6, 0, false);
               }
            } else if(Game.meterValue == 0 && Game.meterState == 4) {
               Game.meterState = 3;
               Game.meterDelay = 750;
               Game.meterTimer = 750;
            } else if((Game.meterState == 2 || Game.meterState == 3) && (Game.meterTimer -= delta) <= 0) {
               Game.meterState = Game.meterState == 2?4:5;
            }

            if(Game.tutorialMode && GameMenuUtil.hasMissionFlag(64) && Game.meterState == 4) {
               GameMenuUtil.clearMissionFlags(64);
               Game.changeState(6, 0, false);
            }
         }

         if(Game.meterAnim.current != -1) {
            Game.meterAnim.update(delta);
         }

         // Each pickup that reaches state 1 adds to counter 1 and is nulled, so it is counted
         // once.
         if(Game.pickups != null && Game.pickups.length != 0) {
            for(int i = 0; i < Game.pickups.length; ++i) {
               if(Game.pickups[i] != null && Game.pickups[i].getState() == 1) {
                  GameHelper.addToCounter(1, true);
                  Actor.spawnSpark(10, 219, 13, 0, 5);
                  Game.pickups[i] = null;
               }
            }
         }
      }

      // the shown score catches up faster the further it lags behind
      if(Game.score > Game.shownScore) {
         int gap;
         int step;
         // For example, score 1000 against shown 600 gives a gap of 400 and a step of 400.
         // scoreStep keeps the largest step chosen until the shown score reaches the score, and
         // the increment is scaled by frameTime rather than delta.
         if((gap = Game.score - Game.shownScore) > 500) {
            step = 2000;
         } else if(gap > 200) {
            step = 400;
         } else if(gap > 100) {
            step = 200;
         } else if(gap > 20) {
            step = 50;
         } else {
            step = 20;
         }

         if(Game.scoreStep == -1 || step > Game.scoreStep) {
            Game.scoreStep = step;
         }

         int increment = LoadingSteps.scaleByThousandths(Game.scoreStep << 8, Game.frameTime);
         Game.shownScore = Game.fromFixed((Game.shownScore << 8) + increment);
      } else {
         Game.shownScore = Game.score;
         Game.scoreStep = -1;
      }

      // The shown remaining count moves one unit toward the real value every counterDelay, with
      // burst and spark effects when counterEffects is set.
      if(Game.shownRemaining != Game.remaining && (Game.counterTimer -= delta) <= 0) {
         if(Game.shownRemaining < Game.remaining) {
            ++Game.shownRemaining;
         } else {
            --Game.shownRemaining;
         }

         Game.counterTimer = Game.counterDelay;
         if(Game.counterEffects) {
            Actor.spawnBurst(219, 13, 6, 32, 0, 5);
            Actor.spawnSpark(15, 219, 13, 0, 5);
         }
      }

      // The result fires once when resultTimer crosses zero; type 0 finishes the level with
      // outcome 1, and any other type with -1.
      if(Game.resultType != -1 && Game.resultTimer > 0 && (Game.resultTimer -= delta) <= 0) {
         int outcome;
         switch(Game.resultType) {
         case 0:
            outcome = 1;
            break;
         case 2:
            outcome = -1;
            break;
         default:
            outcome = -1;
         }

         GameMenuUtil.finishLevel(outcome, Game.resultValue);
      }

      if(Game.effectAnim != null && Game.effectAnim.current != -1) {
         Game.effectAnim.update(delta);
      }

      Game.pointer.update(delta);
   }

   /**
    * Draws the HUD in a fixed order: the unit-bar icon, the height meter, the status box and
    * pointer, the score, the remaining count, the cursor, the menu slots, the message band, the
    * rack units and the actor layers. Layer 6 is drawn even when the HUD is hidden.
    */
   static void drawHud(boolean showCursor) {
      boolean disabled = !Game.unitsEnabled;
      if(Game.gameState != 0 && !disabled) {
         int barX = Game.unitBarX;
         int barY = Game.unitBarY + 5;
         if(!Game.hudHidden) {
            if(Game.selectingUnit) {
               Game.graphics.drawImage(Game.busyIcon, barX + 194, barY + 244, 0);
            } else {
               int icon = -1;
               boolean building = Game.pendingBuild[0] > -1;
               boolean showCount = false;
               // A pending build shows the build icon with pendingBuild[7] centred 20 px in, while
               // active flags or placed units show the busy icon instead.
               if(building || GameLogic.anyFlagSet() || GameHelper.hasPlacedUnits()) {
                  if(building) {
                     icon = 4;
                     showCount = true;
                  } else if(GameLogic.anyFlagSet() || GameHelper.hasPlacedUnits()) {
                     icon = 36;
                  }
               }

               if(icon > -1) {
                  if(icon == 36) {
                     Game.graphics.drawImage(Game.busyIcon, barX + 194, barY + 244, 0);
                  } else {
                     Game.graphics.drawImage(Game.buildIcon, barX + 194, barY + 244, 0);
                  }

                  if(showCount) {
                     Game.drawText("" + Game.pendingBuild[7], 33, barX + 194 + 20, barY + 244 + 20, Graphics.HCENTER | Graphics.VCENTER);
                  }
               }
            }
         }
      }

      if(LoadingSteps.getCurrentId() != 20 && LoadingSteps.getCurrentId() != 17 && Game.meterState != 5) {
         // Centres the meter frame on the 240-wide screen; a frame width of 300 gives (240 - (100
         // + 5)) / 2 = 67.
         int frameX = (240 - (Game.meterFrameWidth / 3 + 5)) / 2;
         Game.sprites[8].drawFrame(Game.graphics, 1, 120, 17, 0, 0, 0);
         int width = Game.meterWidth;
         // The bar is red below 5000 ms of bonus time and yellow otherwise.
         int color = Game.bonusTime < 5000?16711680:16776960;
         Game.graphics.setColor(color);
         Game.graphics.fillRect(79, 10, width, 14);
         Game.graphics.drawImage(Game.meterFrame, frameX, 9, 0);
         if(Game.meterAnim.current != -1) {
            Game.meterAnim.sprite.setPalette(1);
            Game.meterAnim.draw();
         }

         Game.sprites[8].drawFrame(Game.graphics, 26 + Game.meterStars, 121, 14, 0, 0, 0);
      }

      if(!Game.hudHidden) {
         Game.graphics.setColor(0);
         // The status box is a 32-px black square with a 30-px coloured inside, offset by the
         // panel position that setStatusPanelX animates.
         Game.fillRect(Game.graphics, 206 + Game.statusPanelX, 1 + Game.statusPanelY, 32, 32);
         Game.graphics.setColor(15905820);
         Game.fillRect(Game.graphics, 206 + Game.statusPanelX + 1, 1 + Game.statusPanelY + 1, 30, 30);
         if(Game.elapsedTime >= 30000 && Game.gameMode != 2 && Game.gameState != 0 && Game.round > 0 && LoadingSteps.getCurrentId() != 20) {
            Game.pointer.draw();
         }
      }

      int scoreX = Game.scorePanelX;
      int scoreY = Game.scorePanelY;
      if(!Game.hudHidden) {
         Game.drawText(Game.formatNumber(Game.shownScore, Game.scoreDigits), 33, scoreX + 2, scoreY + 13, Graphics.LEFT | Graphics.VCENTER);
      }

      int statusX = Game.statusPanelX;
      int statusY = Game.statusPanelY + 3;
      if(!Game.hudHidden) {
         // A negative remaining count is shown as 0, and game mode 2 shows a sprite frame instead
         // of a number.
         int count = Game.shownRemaining < 0?0:Game.shownRemaining;
         if(Game.gameMode == 2) {
            Game.sprites[12].drawFrame(Game.graphics, 3, statusX + 219 + 3, statusY + 13 - 3, 0, 0, 0);
         } else {
            Game.drawText("" + count, 33, statusX + 219 + 1, statusY + 13 + 3, Graphics.HCENTER | Graphics.VCENTER);
         }
      }

      if(showCursor && Game.gameState != 0 && Game.unitsEnabled && !Game.hudHidden) {
         Game.drawCursor(0, -3, false);
      }

      GameMenuUtil.drawSlots(Game.statusPanelX, Game.statusPanelY);
      if(Game.messageShown && !Game.hudHidden) {
         if(Game.messageId == 1040) {
            Game.highlightTimer = 8;
         }

         // The message band is centred near y 45: with messageHeight 20 and 2 lines, top is 35,
         // the height is 16, and the 1-px edges sit at rows 34 and 51.
         int top = 30 - Game.messageHeight / 2 + 15;
         int height = 8 * Game.messageLines;
         Game.graphics.setColor(5870552);
         Game.fillRect(Game.graphics, 0, top, 240, height);
         Game.graphics.setColor(15066597);
         Game.fillRect(Game.graphics, 0, top - 1, 240, 1);
         Game.graphics.setColor(15066597);
         Game.fillRect(Game.graphics, 0, top + height, 240, 1);
         Game.sprites[33].drawText(Game.graphics, Game.messageText, Game.messageStyles, 120, 45, 0, 999, 3, -1);
      }

      // Rack units are drawn while selecting in state 2 or in states 4 and 1. The highlight timer
      // counts down on each frame that reaches this block.
      if(Game.selectingUnit && Game.gameState == 2 || Game.gameState == 4 || Game.gameState == 1 || Game.highlightTimer > 0) {
         if(Game.selectingUnit && Game.gameState == 2 || Game.gameState == 4 || Game.gameState == 1) {
            GameScreen.drawUnits(Game.unitBarX, Game.unitBarY, Game.unitsEnabled, false, false, true);
         }

         // 99 keeps the highlight on until it is cleared elsewhere
         if(Game.highlightTimer != 99) {
            --Game.highlightTimer;
         }
      }

      if(!Game.hudHidden) {
         Actor.drawLayer(4);
         Actor.drawLayer(5);
      }

      Actor.drawLayer(6);
   }

   /**
    * Runs only in game state 0. It asks for a save when loading state 15, 21 or 22 is present,
    * then plays sound 10 and queues state 12.
    */
   static void checkGameOver() {
      if(Game.gameState == 0) {
         if(LoadingSteps.containsState(15) || LoadingSteps.containsState(21) || LoadingSteps.containsState(22)) {
            LoadingSteps.setSaveFlag(true);
         }

         GameHelper.playSoundOnce(10);
         LoadingSteps.setNextState(12);
      }

   }

   static void setHudShown(boolean shown) {
      Game.hudShown = shown;
   }

   /**
    * Counts occupied slots in state 0; Game.units must already exist.
    */
   static int countIdleUnits() {
      int count = 0;

      for(int i = 0; i < Game.units.length; ++i) {
         if(Game.units[i] != null && Game.units[i].getState() == 0) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Same computeDelta path as the other panel setters, between 288 px and 335 px; it also marks
    * the HUD as shown.
    */
   static void setUnitBarY(int step, int steps, int mode) {
      Game.unitBarY = Game.fromFixed(LoadingSteps.computeDelta(288 << 8, 335 << 8, step, steps));
      Game.hudShown = true;
   }

   /**
    * Compares by reference over the seven slots, so a null argument returns the first empty slot
    * and an unknown unit returns -1.
    */
   static int indexOfUnit(Actor unit) {
      for(int i = 0; i < 7; ++i) {
         if(Game.units[i] == unit) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Scroll counterpart of centerViewOn: the centre point is turned into a top-left target for
    * scrollTo.
    */
   static void scrollToCenter(int x, int y, boolean clamp) {
      GameScreen.scrollTo(x - (Game.viewWidth >> 1), y - (Game.viewHeight >> 1), clamp);
   }

   /**
    * Reports whether the current wave step has finished for the given mode, and with nothing
    * revealed it is done in any mode. Modes 1, 6 and 7 wait out stepTimer, mode 2 waits for the
    * scroll flag, modes 5 and 8 wait for the first reveal effect, and mode 3 reveals the chain one
    * group at a time. Mode 4 finishes only when nothing was revealed.
    */
   static boolean checkWaveState(int mode, int delta) {
      boolean done = false;
      if(Game.revealCount == 0) {
         done = true;
      } else {
         switch(mode) {
         case 1:
            Game.stepTimer -= delta;
            if(Game.stepTimer <= 0) {
               return true;
            }
            break;
         case 2:
            if(!PuzzleUtils.isFlagSet(4)) {
               done = true;
            }
            break;
         case 3:
            if(Game.stepTimer <= 0) {
               if(Game.chainIndex < Game.chainCells.length) {
                  int group = Game.chainGroups[Game.chainIndex];

                  // every cell of the current group appears at once
                  for(int index = Game.chainIndex; index < Game.chainCells.length && group == Game.chainGroups[index]; index = Game.chainIndex) {
                     int style = Game.chainStyle(Game.chainCells[index].getType());
                     int screenX = GameHelper.toFixedX(Game.chainCells[index].col, false);
                     int screenY = GameHelper.toFixedY(Game.chainCells[index].row, false);
                     Game.chainEffects[index] = Actor.spawn(Game.fromFixed(screenX), Game.fromFixed(screenY), 6, style, 1);
                     Game.chainCells[index].setState(-1);
                     Game.chainCells[index].status = 2;
                     if(++Game.chainIndex < Game.chainCells.length) {
                        // The sound is chosen from the type of the next cell to be revealed, so
                        // none plays after the last cell.
                        GameHelper.playSoundOnce(Game.chainSound(Game.chainCells[Game.chainIndex].getType()));
                     }
                  }
               }

               // With groups [1, 1, 2], the first pass reveals cells 0 and 1, leaves chainIndex at
               // 2 and rearms the timer with 250 for the last group.
               if(Game.chainIndex < Game.chainCount) {
                  Game.stepTimer = 250;
               }
            }

            Game.stepTimer -= delta;
            if(Game.stepTimer <= 0) {
               // Expiry with groups still left returns true so the caller can refocus. After the
               // last group, the step ends once the last chain effect reaches state 1, which needs
               // chainCount of at least 1.
               if(Game.chainIndex < Game.chainCount) {
                  return true;
               }

               int last = Game.chainCount - 1;
               if(Game.chainEffects[last] != null && Game.chainEffects[last].getState() == 1) {
                  return true;
               }
            }
            break;
         case 4:
         default:
            break;
         case 5:
            if(Game.revealEffects[0] == null || Game.revealEffects[0].getState() == 1) {
               return true;
            }
            break;
         case 6:
            Game.stepTimer -= delta;
            if(Game.stepTimer <= 0) {
               return true;
            }
            break;
         case 7:
            Game.stepTimer -= delta;
            if(Game.stepTimer <= 0) {
               return true;
            }
            break;
         case 8:
            if(Game.revealEffects[0] == null || Game.revealEffects[0].getState() == 1) {
               // This multiplies bannerPoints by 2 when slot (0,0) is enabled and by 3 otherwise,
               // unlike showBanner, which uses 1 when neither slot is on.
               int multiplier = GameMenuUtil.isSlotEnabled(0, 0)?2:3;
               Game.bannerPoints *= multiplier;
               return true;
            }
         }
      }

      return done;
   }

   /**
    * Reads layout 14, row 1: entries 2 and 3 hold the position, 6 the sprite and 7 the idle
    * sequence. It loads and caches the first idle frame before creating the looping animation that
    * updateTutorial later switches.
    */
   static void showTutorial() {
      if(Game.layouts[14] == null) {
         return;
      }

      short posX = Game.layouts[14][1][2];
      short posY = Game.layouts[14][1][3];
      short spriteIndex = Game.layouts[14][1][6];
      short idle = Game.layouts[14][1][7];
      Game.sprites[spriteIndex].loadFrame(Game.sprites[spriteIndex].frameIndex(idle, 0));
      Game.sprites[spriteIndex].cacheFrame(Game.sprites[spriteIndex].frameIndex(idle, 0));
      (Game.tutorialAnim = new Selector(Game.sprites[spriteIndex], posX, posY)).play(idle, -1);
   }

   /**
    * True when some non-null cell has type 16 and an occupant; a null or empty array gives false.
    */
   static boolean hasOccupiedStartCell(Cell[] cells) {
      boolean found = false;
      if(cells == null) {
         found = false;
      } else {
         for(int i = 0; i < cells.length; ++i) {
            if(cells[i] != null && cells[i].getType() == 16 && cells[i].occupant != null) {
               found = true;
               break;
            }
         }
      }

      return found;
   }

   /**
    * If the bounds are shorter than the view, the map is centred vertically with the same formula
    * as clampX; otherwise y is kept from going above the top bound.
    */
   private static int clampY(int y) {
      int result = y;
      if(Game.viewBounds[3] < Game.viewHeight) {
         result = -1 * ((Game.viewHeight - (Game.mapHeight << 8)) / 2);
      } else if(y < Game.viewBounds[1]) {
         result = Game.viewBounds[1];
      }

      return result;
   }

   /**
    * Releases waiting units one at a time. While any unit is not idle it returns false; each time
    * spawnTimer runs out, the first unit in state -1 is advanced to state 2 and stepped. When
    * every unit is idle or absent, it resets each slot status to -1, clears spawning and returns
    * true.
    */
   static boolean waitForIdleUnits(int delta) {
      setUnitsRedraw(true);
      boolean allIdle = true;

      int slot;
      for(slot = 0; slot < 7; ++slot) {
         if(Game.units[slot] != null && Game.units[slot].getState() != 0) {
            allIdle = false;
         }
      }

      if(allIdle) {
         for(slot = 0; slot < 7; ++slot) {
            Game.slotStatus[slot] = -1;
         }

         Game.spawning = false;
         return true;
      } else {
         Game.spawnTimer -= delta;
         if(Game.spawnTimer <= 0) {
            // find the first unit still waiting to move
            for(slot = 0; slot < 7 && (Game.units[slot] == null || Game.units[slot].getState() != -1); ++slot) {
               ;
            }

            // spawnSlot becomes 7 when no unit is waiting, and no unit is touched then.
            Game.spawnSlot = slot;
            if(slot < 7) {
               GameScreen.tryAdvanceUnit(Game.spawnSlot);
               GameScreen.stepUnit(Game.spawnSlot);
            }

            // A timer of 1 means the next call with any delta of 1 or more releases the next
            // waiting unit.
            Game.spawnTimer = 1;
            return false;
         } else {
            return false;
         }
      }
   }

   /**
    * Draws frame 3 of layout 14 at the origin while menuCount is positive and the layout is
    * loaded.
    */
   static void openMenuIfIdle() {
      if(Game.menuCount > 0) {
         if(Game.layouts[14] == null) {
            return;
         }

         SaveManager.drawLayoutFrame(14, 3, 0, 0);
      }

   }

   /**
    * Mode 1 is done once revealIndex reaches revealCount, which processRevealedCells leaves equal.
    * Mode 3 is done only when every chain effect exists and is in state 1. Other modes report
    * false unless nothing was revealed.
    */
   static boolean isWaveComplete(int mode) {
      if(Game.revealCount == 0) {
         return true;
      } else if(mode == 1) {
         if(Game.revealIndex >= Game.revealCount) {
            return true;
         }
      } else if(mode == 3) {
         for(int i = 0; i < Game.chainCount; ++i) {
            if(Game.chainEffects[i] == null || Game.chainEffects[i] != null && Game.chainEffects[i].getState() != 1) {
               return false;
            }
         }

         return true;
      }

      return false;
   }

   /**
    * Sends a unit back to its rack position. It marks the unit as returning (state 4) and picks a
    * speed tier from the pixel distance. Duration is distance * 1000 / speed, and velocity is the
    * offset divided by duration; with the fixed-point helpers, a 200 px trip uses speed 800 and
    * takes 250.
    */
   static void returnUnitToRack(Actor unit, boolean dequeue) {
      GameHelper.playSoundOnce(11);
      unit.setState(4);
      unit.halt();
      int slot = GameScreen.indexOfUnit(unit);
      int[] target = GameScreen.unitScreenPos(slot);
      // The current pixel position is copied into the fixed-point fields so the move starts where
      // the unit is drawn.
      unit.fx = unit.getX() << 8;
      unit.fy = unit.getY() << 8;
      if(unit.hasFlag(2)) {
         unit.clearFlag(2);
      }

      // Units whose prop 3 is 1 get prop 2 set to 42, which settleReturnedUnits checks for the
      // held unit.
      if(unit.props[3] == 1) {
         unit.props[2] = 42;
      }

      int dx = (target[0] << 8) - unit.fx;
      int dy = (target[1] << 8) - unit.fy;
      int distance = Game.sqrt(Game.fromFixed(dx) * Game.fromFixed(dx) + Game.fromFixed(dy) * Game.fromFixed(dy));
      int scaledDistance = distance << 8;
      // longer trips get a higher speed
      int speed = (distance <= 100?400:(distance <= 300?800:(distance <= 500?1000:(distance <= 1000?1400:(distance <= 1500?2600:3000))))) << 8;
      int duration = Game.fromFixed(speed == 0?0:Game.divFixed(Game.mulFixed(scaledDistance, 1000 << 8), speed));
      int velocityX = Game.divide(dx, duration);
      int velocityY = Game.divide(dy, duration);
      Game.highlightTimer = 10;
      unit.setTarget(target[0] << 8, target[1] << 8);
      unit.setVelocity(velocityX, velocityY);
      // The slot is released after its position has been read; indexOfUnit still finds the unit
      // because the units array is left unchanged here.
      GameScreen.releaseUnitSlot(unit);
      // With dequeue, the unit's slot is removed from the order queue and later entries shift
      // left. orderCount then becomes the index of the first -1; for example, [2, 5, 1, -1]
      // without slot 5 becomes [2, 1, -1, -1] with orderCount 2.
      if(dequeue) {
         int position;
         if((position = Game.queuePosition(GameScreen.indexOfUnit(unit))) > -1) {
            --Game.orderCount;
            Game.queue[position] = -1;

            int i;
            for(i = position + 1; i < Game.queue.length; ++i) {
               Game.queue[i - 1] = Game.queue[i];
            }

            for(i = 0; i < Game.queue.length; ++i) {
               if(Game.queue[i] == -1) {
                  Game.orderCount = i;
                  break;
               }
            }

            // If no -1 entry was found and the decrement took orderCount below zero, it is set
            // back to 0 and the first queue entry is emptied.
            if(Game.orderCount < 0) {
               Game.orderCount = 0;
               Game.queue[Game.orderCount] = -1;
            }
         }
      }

      GameScreen.setUnitsRedraw(true);
   }

   /**
    * Centres the view on the average fixed-point position of a group: all revealed cells in mode
    * 1, or the current chain group in mode 3. The move time is 150 for the reveal and the first
    * chain group, and 250 after that. Cells at x 1000 and 3000 give a centre of 2000.
    */
   static void focusOnGroup(int mode) {
      if(mode == 1) {
         int sumX = 0;
         int sumY = 0;
         int count = 0;

         for(int i = 0; i < Game.revealCount; ++i) {
            if(Game.revealCells[i] != null) {
               sumX += GameHelper.toFixedX(Game.revealCells[i].col, false);
               sumY += GameHelper.toFixedY(Game.revealCells[i].row, false);
               ++count;
            }
         }

         // At least one revealed cell must be there or the average divides by zero.
         GameHelper.centerViewAtSpeed(sumX / count, sumY / count, 150, true);
      } else if(mode == 3 && Game.chainIndex > -1 && Game.chainCells[Game.chainIndex] != null) {
         int time = Game.chainIndex == 0?150:250;
         int group = Game.chainGroups[Game.chainIndex];
         int count = 0;
         int sumX = 0;
         int sumY = 0;

         // The index is rebuilt as chainIndex plus count, so the loop walks the run of cells
         // sharing the current group without changing chainIndex.
         for(int index = Game.chainIndex; index < Game.chainGroups.length && group == Game.chainGroups[index]; index = Game.chainIndex + count) {
            sumX += GameHelper.toFixedX(Game.chainCells[index].col, false);
            sumY += GameHelper.toFixedY(Game.chainCells[index].row, false);
            ++count;
         }

         GameHelper.centerViewAtSpeed(sumX / count, sumY / count, time, true);
      }

   }

   /**
    * Returns a new array each call with the slot position used by resetUnitSlots; slot 6 gives
    * (222, 304).
    */
   static int[] unitScreenPos(int slot) {
      int[] position;
      (position = new int[2])[0] = 2 + slot * 34 + 16;
      position[1] = 304;
      return position;
   }

   /**
    * Draws frame 3 of sprite 10 at (4, 285).
    */
   static void drawRackBar(int x, int y) {
      Game.sprites[10].drawFrame(Game.graphics, 3, 4, 285, 0, 0, 0);
   }

   /**
    * Draws the rack in two passes. The first draws each slot's animation, letter badge, the rack
    * units that have no cell and are not in layer 4, and the lock overlay. The second draws the
    * layer-4 units over all slots. While selecting, the chosen unlocked slot is drawn 10 px
    * higher.
    */
   static void drawUnits(int x, int y, boolean visible, boolean unusedFirst, boolean unusedSecond, boolean unusedThird) {
      if(!Game.hudHidden) {
         if(!visible) {
            return;
         }

         int slot;
         for(slot = 0; slot < 7; ++slot) {
            int offsetY = y;
            if(Game.selectingUnit) {
               if(Game.selectedUnit == slot && Game.slotLocked[slot] != 1) {
                  Game.slotRaised = true;
                  offsetY -= 10;
               } else {
                  Game.slotRaised = false;
               }
            }

            int slotX = Game.slotX[slot];
            int slotY = Game.slotY[slot];
            Selector animation = Game.slotAnimations[slot];
            Actor unit = Game.units[slot];
            if(animation != null) {
               // Sequence 11 is drawn as a still frame of sprite 1, and any other sequence is
               // moved to the slot and drawn animated.
               if(animation.current == 11) {
                  Game.sprites[1].drawFrame(Game.graphics, 11, slotX + x, slotY + offsetY, 0, 0, 0);
               } else {
                  animation.x = slotX + x;
                  animation.y = slotY + offsetY;
                  animation.draw();
               }

               // The badge reads the unit's prop 2, so a slot with an animation must also hold a
               // unit.
               Actor.drawBadge(slotX + x, slotY + offsetY, (char)unit.props[2], Game.theme, visible);
            }

            if(unit != null && unit.cell == null && unit.layer != 4 && unit.cell == null) {
               if(Game.tutorialMode && Game.tutorialPaused) {
                  int kind = unit.props[3];
               }

               // Prop 6 is set to -1 before a rack unit is drawn.
               unit.props[6] = -1;
               unit.draw(65535, Game.theme, Game.unitsEnabled);
            }

            if(Game.slotLocked[slot] == 1) {
               Game.sprites[6].drawFrame(Game.graphics, 90, slotX + x, slotY + offsetY, 0, 0, 0);
            }
         }

         for(slot = 0; slot < Game.units.length; ++slot) {
            if(Game.selectingUnit) {
               if(Game.selectedUnit == slot && Game.slotLocked[slot] != 1) {
                  Game.slotRaised = true;
               } else {
                  Game.slotRaised = false;
               }
            }

            Actor unit;
            if((unit = Game.units[slot]) != null && unit.layer == 4) {
               unit.draw(65535, Game.theme, visible);
            }
         }

         // Counts drawn frames for setUnitsRedraw, which resets the count to 0 when redraw is
         // turned off.
         ++Game.redrawCount;
      }
   }
}
