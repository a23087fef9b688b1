/*
 * Runs the loading sequence that sits between screens and holds the small menu, state-stack and
 * dialog helpers around it, all working on static fields of Engine. startRun stores an int array
 * of step ids and a target state, resetRun sets the counters, and stepRun runs one step per call
 * through runLoadStep. Steps open and close resource packs and set sprite or sound request flags;
 * steps 700 and 702 then work through those flags over several calls while subStepRunning stays
 * true. tryFinishStep switches to Engine.nextState once every step has run and loadingDone is set.
 * The dialog code is called in order: layoutDialog when a dialog opens, then updateDialog and
 * drawDialog each frame.
 */
import javax.microedition.lcdui.Image;

public final class LoadingSteps {

    /**
     * Returns the id in column 0 of the entry at stateCount - 1, or -1 when stateCount is 0;
     * getCurrentId reads the same column through stateTop instead.
     */
    public static int peekStackTop() {
        if (Engine.stateCount > 0) {
            return Engine.stateStack[Engine.stateCount - 1][0];
        }
        return -1;
    }

    /**
     * Copies values into Engine.items, so items must hold at least values.length entries, then
     * restores the saved cursor for this menu and scrolls so the cursor row is inside the visible
     * window.
     */
    public static void setItems(int menu, int[] values, int visible) {
        Engine.itemCount = values.length;
        Engine.menuId = menu;
        for (int i = 0; i < Engine.itemCount; i++) {
            Engine.items[i] = values[i];
        }
        Engine.scrollOffset = 0;
        Engine.visibleItems = visible;
        // A negative menu id has no saved selection and starts at the first item.
        Engine.cursor = menu < 0 ? 0 : Engine.savedSelections[menu];
        Engine.menuDirty = true;
        // A saved index at or past itemCount, for example after the list shrank, starts again at 0.
        if (Engine.cursor >= Engine.itemCount) {
            Engine.cursor = 0;
        }
        // When the cursor is past the last visible row, the window is scrolled so the cursor lands
        // on that last row; e.g. visible = 4 and cursor = 6 gives scrollOffset 3, showing rows 3
        // to 6.
        if (Engine.cursor > Engine.visibleItems - 1) {
            Engine.scrollOffset = Engine.cursor - (Engine.visibleItems - 1);
        }
        // previousCursor starts equal to cursor, so right after setup the old and new selection
        // match.
        Engine.previousCursor = Engine.cursor;
    }

    // Handles pending sound requests; returns true while more requests remain.
    private static boolean processSoundQueue() {
        // Loads or unloads sounds in index order and stops after the first load, leaving the rest
        // for the next call.
        int slot = findNextSound(0);
        boolean done = slot == -1;
        while (!done) {
            // processSoundRequest returns false after a successful load, which ends this loop, so
            // only one sound is loaded per call.
            final boolean handled = processSoundRequest(slot);
            // The next slot is found before the stop test, so when the loop stops early slot
            // already names the next pending request.
            slot = findNextSound(slot + 1);
            done = !handled || slot == -1;
        }
        // slot is the next pending slot when the loop stopped early, and -1 once the scan ran off
        // the end.
        if (slot >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Scales value by thousandths / 1000 in 8-bit fixed point; e.g. value = 512 (2.0) and
     * thousandths = 500 gives 256 (1.0).
     */
    static int scaleByThousandths(int value, int thousandths) {
        // The value is multiplied first and divided second, so the factor thousandths / 1000 is
        // never formed on its own; e.g. value 256 (1.0) with thousandths 1500 gives 384 (1.5).
        return Engine.fixedDiv(Engine.fixedMul(value, thousandths << 8), 1000 << 8);
    }


    public static void showScreen(int state) {
        Engine.setState(state, false);
    }

    /**
     * Returns the first frame whose flag is 0 in the selector's current animation, or -1 when
     * every frame is flagged.
     */
    static int firstUnflaggedFrame(final Selector selector, final int unused) {
        // frameCount() is read on every pass, for the selector's current animation.
        for (int i = 0; i < selector.frameCount(); ++i) {
            if (selector.sprite.frameFlag(selector.animation, i) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unlike setNextState, this leaves stateChangeRequested unchanged; it only marks a pop and
     * targets the top entry's id, which is -1 on an empty stack.
     */
    public static void requestPop() {
        Engine.popRequested = true;
        Engine.nextStateId = peekStackTop();
    }


    /**
     * Finds the first of the 37 sprite slots at or after start with a load (bit 0) or unload
     * (bit 1) request.
     */
    private static int nextPendingSlot(int start) {
        for (int slot = start; slot < 37; ++slot) {
            // Only bits 0 and 1 count here, so a slot with nothing but higher bits set is never
            // returned.
            if ((Engine.spriteFlags[slot] & 0x3) != 0) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Pixel height of lineCount lines of the system font: lineCount line heights plus
     * lineCount - 1 gaps; e.g. 3 lines, height 8, spacing 1 gives 26. Zero lines gives 0; fontId
     * is not read.
     */
    static int linesHeight(int lineCount, int fontId) {
        // Sprite 33 is the system font that step 100 creates, so it must exist before this is
        // called.
        final int lineHeight = Engine.sprites[33].getLineHeight();
        final int spacing = Engine.sprites[33].getLineSpacing();
        // Each of the lineCount - 1 gaps between lines adds one spacing, and no gap is added after
        // the last line.
        return lineCount * lineHeight + ((lineCount == 0) ? 0 : ((lineCount - 1) * spacing));
    }

    static void setCursor(final int x, final int y) {
        Engine.cursorX = x;
        Engine.cursorY = y;
    }

    /**
     * Removes every entry equal to value by shifting the rest left.
     */
    public static void removeItem(final int value, final boolean unused) {
        // Once found is true, each later entry is overwritten by its right-hand neighbour,
        // including at i = itemCount - 1, which reads items[itemCount].
        boolean found = false;
        for (int i = 0; i < Engine.itemCount; ++i) {
            if (Engine.items[i] == value) {
                // Setting the sign bit makes the entry no longer equal to value before it is
                // overwritten by the shift.
                Engine.items[i] |= Integer.MIN_VALUE;
                found = true;
            }
            if (found) {
                // e.g. items [5, 7, 9] with value 7: at i = 1 items[1] becomes 9, at i = 2
                // items[2] takes items[3], and itemCount drops to 2, leaving [5, 9].
                Engine.items[i] = Engine.items[i + 1];
            }
        }
        if (found) {
            // Only one removal is counted, even when value occurred more than once.
            --Engine.itemCount;
            // The same scroll rule as setItems is applied again; the cursor value itself is left
            // as it was.
            if (Engine.cursor > Engine.visibleItems - 1) {
                Engine.scrollOffset = Engine.cursor - (Engine.visibleItems - 1);
            }
        }
    }

    /**
     * True only when the stack is non-empty and its top entry's id equals stateId.
     */
    public static boolean isTopState(final int stateId) {
        // The stack-empty test comes first so that stateStack[-1] is never read.
        if (Engine.stateCount > 0 && stateId == Engine.stateStack[Engine.stateCount - 1][0]) {
            return true;
        }
        return false;
    }

    static void setLabel(final String text, final int spriteId, final int align) {
        // Alignment is set on the sprite before the text is prepared on that same sprite.
        Engine.sprites[spriteId].setAlignment(align);
        Engine.sprites[spriteId].prepareString(text, null);
    }


    /**
     * Widens the byte table from pack object 0 into levelIds, one int row per world; byte values
     * keep their sign.
     */
    private static void loadLevelIdTable(final boolean unused) {
        // Must run while the pack holding object 0 is open; step 805 opens "/7" before calling it,
        // and initTables later sizes every per-world table from these rows.
        final byte[][] table = (byte[][])Engine.loadObject(0);
        Engine.levelIds = new int[table.length][];
        for (int i = 0; i < table.length; ++i) {
            // Each row gets its own length, so worlds may have different level counts.
            Engine.levelIds[i] = new int[table[i].length];
            for (int j = 0; j < table[i].length; ++j) {
                Engine.levelIds[i][j] = table[i][j];
            }
        }
    }

    // Loads at most one sprite per call; unloads keep the loop going. Returns true while requests remain.
    static boolean processLoadQueue() {
        // The scan restarts at slot 0 on each call, so requests added since the last call are
        // picked up wherever they sit.
        int slot = nextPendingSlot(0);
        boolean done = slot == -1;
        while (!done) {
            boolean keepGoing = false;
            // A load request (bit 0) takes priority over an unload request (bit 1) when both are
            // set.
            if ((Engine.spriteFlags[slot] & 0x1) != 0) {
                if (Engine.sprites[slot] == null) {
                    final boolean option = Engine.hasSpriteOption(slot);
                    final boolean hasFlag10 = (Engine.spriteFlags[slot] & 0x10) != 0;
                    final boolean hasFlag20 = (Engine.spriteFlags[slot] & 0x20) != 0;
                    // The sprite is built from its palette mask in spritePalettes, the option from
                    // hasSpriteOption and flag 0x20; keepGoing stays false, so the call ends after
                    // this one load.
                    Engine.sprites[slot] = Engine.loadSprite(slot, Engine.spritePalettes[slot], option, hasFlag20);
                    // Only the three request bits are cleared, so higher bits such as 0x10 and
                    // 0x20 stay on the slot for later loads.
                    Engine.spriteFlags[slot] &= ~7;
                }
                else {
                    // A sprite that already exists just has its whole flag word cleared; keepGoing
                    // is still false, so this also ends the call's scan.
                    Engine.spriteFlags[slot] = 0;
                }
            }
            else if ((Engine.spriteFlags[slot] & 0x2) != 0) {
                // All 16 low bits set means every palette is to go, so the whole sprite is freed;
                // unload steps such as 403 pass 65535 when requesting an unload.
                if ((Engine.spritePalettes[slot] & 0xFFFF) == 0xFFFF) {
                    if (Engine.sprites[slot] != null) {
                        Engine.sprites[slot].free();
                        Engine.sprites[slot] = null;
                    }
                    Engine.spriteFlags[slot] = 0;
                }
                else {
                    // Otherwise only palettes that are both loaded (per buildMask) and named in
                    // the request are unloaded; e.g. request 0x0003 with loaded mask 0x0001
                    // unloads palette 0 only.
                    final int loadedMask = buildMask(slot);
                    for (int i = 0; i < 16; ++i) {
                        if ((loadedMask & Engine.spritePalettes[slot] & 1 << i) != 0) {
                            Engine.sprites[slot].unloadPalette(i, -1);
                        }
                    }
                    Engine.spriteFlags[slot] &= ~2;
                }
                // Both unload paths reset the palette mask, so the next request for this slot
                // starts from 0.
                Engine.spritePalettes[slot] = 0;
                // Unloads let the loop go on, so any number of unloads can run before the single
                // load of a call.
                keepGoing = true;
            }
            else if ((Engine.spriteFlags[slot] & 0x4) != 0) {
                keepGoing = true;
            }
            slot = nextPendingSlot(slot + 1);
            done = !keepGoing || slot == -1;
        }
        // True when the loop stopped at a load or found-existing sprite while another pending slot
        // follows; when the scan ran off the end, slot is -1 and false is returned.
        if (slot >= 0) {
            return true;
        }
        return false;
    }


    /**
     * Any exception thrown by the copy is caught and dropped, so the caller continues whether or
     * not the copy happened.
     */
    static void copySafely(final Object src, final int srcPos, final Object dst, final int dstPos, final int length) {
        try {
            Engine.arrayCopy(src, srcPos, dst, dstPos, length);
        }
        catch (Exception ex) {}
    }

    /**
     * The active run is identified by comparing the step array with Engine.introSteps and
     * Engine.levelSteps by reference.
     */
    public static boolean tryFinishStep() {
        boolean holdIntro = false;
        // The intro run is held on screen until elapsedTime reaches 3200, even after all its steps
        // are done.
        if (Engine.loadSteps == Engine.introSteps && Engine.elapsedTime < 3200) {
            holdIntro = true;
        }
        // All four conditions are needed: a run is active, stepRun has passed the last step, the
        // intro hold is over, and loadingDone was set by stepRun.
        if (Engine.loadingActive && Engine.stepsFinished && !holdIntro && Engine.loadingDone) {
            Engine.setState(Engine.nextState, false);
            if (Engine.loadSteps == Engine.levelSteps && !Engine.levelLoadFlag) {
                Engine.levelLoadFlag = false;
            }
            Engine.loadingActive = false;
            // nextState goes back to -1 and loadingActive to false, so a second call returns false
            // until startRun and resetRun prepare another run.
            Engine.nextState = -1;
            return true;
        }
        return false;
    }


    /**
     * Step ids are grouped by hundreds: 0-5 open or close packs, 100s fonts, 200s text, 300s GUI
     * layers, 400s sprite requests, 500s module mappings, 600s and 700s sounds and request queues,
     * 800s system setup, 900s gameplay setup and teardown, 1000s level data, 1100s back buffers,
     * 1200s level selection tiles and 1300s saved progress. Several steps read from a pack opened
     * by an earlier step, so the order inside a step list matters. An unknown id only logs.
     */
    private static void runLoadStep(final int step) {
        String root = null;
        switch (step) {
            case 0: {
                logMessage("Close Pack");
                Engine.closePack();
                break;
            }
            case 1: {
                logMessage("OPEN PACK (FONT)");
                Engine.openPack("/2");
                break;
            }
            case 2: {
                logMessage("OPEN PACK (MAP)");
                break;
            }
            case 3: {
                logMessage("OPEN PACK (SPRITES)");
                Engine.openPack("/8");
                break;
            }
            case 4: {
                logMessage("OPEN PACK (GUI)");
                Engine.openPack("/10");
                break;
            }
            case 5: {
                logMessage("OPEN PACK (LEVEL SELECTION MAP)");
                Engine.openPack("/16");
                break;
            }
            case 100: {
                logMessage("SYSTEM FONTS");
                // Sprite 33 becomes the system font that linesHeight, layoutDialog and the loads
                // in step 101 use.
                Engine.sprites[33] = Engine.createSprite(0, 1, Engine.getSpriteOptions(33), true);
                break;
            }
            case 101: {
                logMessage("SYSTEM CHARACTER MAPPING TABLE");
                final short[] charMap = (short[])Engine.loadObject(1);
                // The character map must be set after step 100 has created sprite 33.
                Engine.sprites[33].setCharMap(charMap);
                break;
            }
            case 102: {
                logMessage("GAMEPLAY FONTS");
                break;
            }
            case 103: {
                break;
            }
            case 104: {
                logMessage("GAMEPLAY CHARACTER MAPPING TABLE");
                break;
            }
            case 200: {
                logMessage("COMMON TEXT");
                final StringBuffer path = new StringBuffer();
                root = "/";
                // The text file path is "/" followed by the name of the current language.
                Engine.loadText(path.append(root).append(Engine.getLanguageName(Engine.language)).toString(), 0, 1);
                break;
            }
            case 201: {
                final StringBuffer path = new StringBuffer();
                root = "/";
                Engine.openPack(path.append(root).append(Engine.getLanguageName(Engine.language)).toString());
                break;
            }
            case 202: {
                break;
            }
            case 300: {
                logMessage("LOADING SYSTEMS GUI LAYERS");
                // Each GUI layer step first resets the layers, then opens pack "/11", parses its
                // own set of frame groups in the order listed, and closes the pack before
                // returning.
                SaveManager.resetGuiLayers();
                Engine.openPack("/11");
                SaveManager.parseFrames(0, true, false);
                SaveManager.parseFrames(1, true, false);
                SaveManager.parseFrames(2, true, false);
                SaveManager.parseFrames(4, true, false);
                SaveManager.parseFrames(3, true, false);
                SaveManager.parseFrames(5, true, false);
                SaveManager.parseFrames(6, true, false);
                SaveManager.parseFrames(13, true, false);
                SaveManager.parseFrames(14, true, false);
                Engine.closePack();
                break;
            }
            case 301: {
                logMessage("LOADING MAP GUI LAYERS");
                SaveManager.resetGuiLayers();
                Engine.openPack("/11");
                SaveManager.parseFrames(14, true, false);
                SaveManager.parseFrames(12, true, false);
                SaveManager.parseFrames(6, true, false);
                SaveManager.parseFrames(13, true, false);
                SaveManager.requestGuiSprite(29, true);
                Engine.closePack();
                break;
            }
            case 302: {
                logMessage("LOADING GAMEPLAY GUI LAYERS");
                SaveManager.resetGuiLayers();
                Engine.openPack("/11");
                SaveManager.parseFrames(2, true, false);
                SaveManager.parseFrames(3, true, false);
                SaveManager.parseFrames(7, true, false);
                SaveManager.parseFrames(10, true, false);
                SaveManager.parseFrames(8, true, false);
                SaveManager.parseFrames(9, true, false);
                SaveManager.parseFrames(14, true, false);
                SaveManager.parseFrames(13, true, false);
                SaveManager.requestGuiSprite(29, true);
                // Game mode 2 adds frame groups 15 and 16, the only ones here parsed with the
                // third argument true.
                if (Engine.gameMode == 2) {
                    SaveManager.parseFrames(15, true, true);
                    SaveManager.parseFrames(16, true, true);
                }
                Engine.closePack();
                break;
            }
            case 303: {
                SaveManager.resetGuiLayers();
                Engine.openPack("/11");
                SaveManager.parseFrames(14, true, false);
                SaveManager.parseFrames(6, true, false);
                SaveManager.parseFrames(13, true, false);
                Engine.closePack();
                break;
            }
            case 305: {
                break;
            }
            case 306: {
                logMessage("LOADING SYSTEMS GUI LAYERS");
                SaveManager.resetGuiLayers();
                Engine.openPack("/11");
                SaveManager.parseFrames(0, true, false);
                SaveManager.parseFrames(6, true, false);
                SaveManager.requestGuiSprite(30, true);
                Engine.closePack();
                break;
            }
            case 400: {
                logMessage("LOADING REQUEST SYSTEM SPRITES");
                // Sprite steps only queue requests; nothing is loaded until step 700 runs
                // processLoadQueue.
                Engine.requestSprite(10, 1, 0, 24);
                Engine.requestSprite(1, 1, 0, 88);
                Engine.requestSprite(0, 1, 0, 88);
                break;
            }
            case 401: {
                logMessage("UNLOADING REQUEST SYSTEM SPRITES");
                break;
            }
            case 402: {
                logMessage("REQUESTING MAP SPRITES");
                Engine.requestSprite(10, 1, 0, 24);
                Engine.requestSprite(5, 1, 0, 24);
                break;
            }
            case 403: {
                logMessage("REQUEST UNLOAD MAP SPRITES");
                // Unload requests pass 65535 as the second argument, the all-bits value
                // processLoadQueue treats as freeing the whole sprite.
                Engine.requestSprite(10, 65535, 1, 0);
                Engine.requestSprite(5, 65535, 1, 0);
                break;
            }
            case 404: {
                logMessage("REQUESTING LOAD GAMEPLAY SPRITES");
                Engine.requestSprite(10, 1, 0, 24);
                Engine.requestSprite(12, 1, 0, 24);
                Engine.requestSprite(13, 3, 0, 24);
                Engine.requestSprite(20, 1, 0, 24);
                Engine.requestSprite(6, 1, 0, 24);
                Engine.requestSprite(5, 1, 0, 24);
                Engine.requestSprite(6, 1, 0, 24);
                Engine.requestSprite(7, 1, 0, 24);
                Engine.requestSprite(11, 1, 0, 24);
                Engine.requestSprite(14, 1, 0, 24);
                PuzzleUtils.requestGlyphSprite(Engine.worldIndex, true);
                break;
            }
            case 405: {
                // Gameplay sprites and level objects are released only when the previous state was
                // 15, the state that startLevel makes level loading end in.
                if (Engine.lastState == 15) {
                    logMessage("REQUESTING UNLOAD GAMEPLAY SPRITES");
                    Engine.releaseLevelSprites();
                    Engine.actors = null;
                    Engine.linkTargets = null;
                    Engine.linkSources = null;
                    Engine.levelExtras = null;
                    Engine.requestSprite(10, 65535, 1, 0);
                    Engine.requestSprite(12, 65535, 1, 0);
                    Engine.requestSprite(13, 65535, 1, 0);
                    Engine.requestSprite(20, 65535, 1, 0);
                    Engine.requestSprite(6, 65535, 1, 0);
                    Engine.requestSprite(5, 65535, 1, 0);
                    Engine.requestSprite(7, 65535, 1, 0);
                    Engine.requestSprite(11, 65535, 1, 0);
                    Engine.requestSprite(6, 65535, 1, 0);
                    Engine.requestSprite(14, 65535, 1, 0);
                    PuzzleUtils.requestGlyphSprite(0, false);
                    PuzzleUtils.requestGlyphSprite(3, false);
                    PuzzleUtils.requestGlyphSprite(2, false);
                    break;
                }
                break;
            }
            case 406: {
                logMessage("UNLOAD GUI SPRITES");
                SaveManager.unloadGuiSprites();
                break;
            }
            case 407: {
                logMessage("REQUESTING LEVEL SELECTION SPRITES");
                Engine.requestSprite(16, 1, 0, 24);
                Engine.requestSprite(7, 1, 0, 24);
                Engine.requestSprite(10, 1, 0, 24);
                Engine.requestSprite(1, 1, 0, 24);
                // Only the current world's entry is requested, and only when its id is above -1;
                // step 805 fills worldSpriteIds with 17, 0, 18, 19 and 0 for worlds 0 to 4.
                for (int i = 0; i < Engine.worldSpriteIds.length; ++i) {
                    if (Engine.worldSpriteIds[i] > -1 && Engine.worldIndex == i) {
                        Engine.requestSprite(Engine.worldSpriteIds[i], 1, 0, 24);
                    }
                }
                break;
            }
            case 408: {
                logMessage("REQUEST UNLOAD LEVEL SELECTION SPRITES");
                Engine.requestSprite(16, 65535, 1, 0);
                Engine.requestSprite(7, 65535, 1, 0);
                Engine.requestSprite(10, 65535, 1, 0);
                break;
            }
            case 409: {
                Engine.prepareLoadingScreen();
                logMessage("REQUESTING LOADING SPRITES");
                PuzzleUtils.requestGlyphSprite(Engine.worldIndex, true);
                break;
            }
            case 410: {
                logMessage("REQUEST UNLOAD LOADING SPRITES");
                break;
            }
            case 411: {
                logMessage("REQUESTING CHALLENGE MENU SPRITES");
                // Step 805 fills challengeSpriteIds with 2, 0, 4, 3 and 0, so entries 1 and 4
                // request sprite 0.
                Engine.requestSprite(Engine.challengeSpriteIds[0], 1, 0, 24);
                Engine.requestSprite(Engine.challengeSpriteIds[1], 1, 0, 24);
                Engine.requestSprite(Engine.challengeSpriteIds[2], 1, 0, 24);
                Engine.requestSprite(Engine.challengeSpriteIds[3], 1, 0, 24);
                Engine.requestSprite(Engine.challengeSpriteIds[4], 1, 0, 24);
                Engine.requestSprite(9, 1, 0, 88);
                break;
            }
            case 412: {
                logMessage("REQUEST UNLOAD CHALLENGE MENU SPRITES");
                break;
            }
            case 500: {
                break;
            }
            case 501: {
                logMessage("LOADING MODULE MAPPINGS - GAMEPLAY");
                Engine.openPack("/9");
                // Sprite 0 must already be loaded; step 400 requests it and step 700 loads it.
                Engine.sprites[0].setModuleMapping(0, Engine.getPackData(0));
                Engine.closePack();
                break;
            }
            case 600: {
                logMessage("LOADING SOUNDS");
                Engine.openSoundPack("/0");
                Engine.openPack("/4");
                // The sound bank is set up with 28 entries, matching the 0 to 27 range that step
                // 706 loops over.
                SoundBank.init(28);
                SoundBank.load(0);
                SoundBank.load(1);
                SoundBank.load(10);
                Engine.closePack();
                break;
            }
            case 601: {
                logMessage("LOADING SOUNDS FIRST");
                SoundBank.init(28);
                Engine.openSoundPack("/0");
                Engine.openPack("/4");
                SoundBank.load(10);
                Engine.closePack();
                break;
            }
            case 698: {
                logMessage("PICKING NEXT STATE");
                Engine.nextState = 5;
                break;
            }
            case 699: {
                Engine.requestSprite(8, 1, 0, 88);
                break;
            }
            case 700: {
                // On the first call the load requests are counted for progress output; later calls
                // of the same step skip the count.
                if (!Engine.subStepRunning) {
                    Engine.subStepRunning = true;
                    Engine.subStepTotal = countSpriteRequests();
                    logMessage("[0/" + Engine.subStepTotal + "] - EXECUTE SPRITE REQUESTS");
                }
                else {
                    logMessage("EXECUTE SPRITE REQUESTS");
                }
                // stepRun keeps repeating this step while this stays true; e.g. three load
                // requests take three calls, with the third returning false once no pending slot
                // is left.
                Engine.subStepRunning = processLoadQueue();
                break;
            }
            case 701: {
                logMessage("REQUESTING GUI SPRITES");
                SaveManager.loadGuiSprites();
                break;
            }
            case 702: {
                if (!Engine.subStepRunning) {
                    Engine.subStepRunning = true;
                    // The count covers bit 0 of all 50 sound slots, the same slots findNextSound
                    // scans.
                    Engine.subStepTotal = countSoundRequests();
                    logMessage("[0/" + Engine.subStepTotal + "] - EXECUTE SOUND REQUESTS");
                }
                else {
                    logMessage("EXECUTE SOUND REQUESTS");
                }
                // Like step 700, this step repeats while the sound queue still has work, loading
                // at most one sound per call.
                Engine.subStepRunning = processSoundQueue();
                break;
            }
            case 706: {
                // Every sound is unloaded and the heap collected before the new set is loaded.
                SoundBank.unloadAll();
                System.gc();
                Engine.openPack("/4");
                Engine.stopAllSounds();
                for (byte sound = 0; sound < 28; ++sound) {
                    // Sounds 0, 1, 9 and 20 are always left out; 8 and 17 need game mode 2, and
                    // 25, 26 and 27 need worlds 0, 3 and 2 in that order; e.g. in game mode 2 on
                    // world 3, 8, 17 and 26 qualify while 25 and 27 do not.
                    if (sound != 0 && sound != 1 && sound != 9 && ((sound != 8 || Engine.gameMode == 2) && (sound != 17 || Engine.gameMode == 2)) && sound != 20 && ((sound != 27 || Engine.worldIndex == 2) && (sound != 26 || Engine.worldIndex == 3)) && (sound != 25 || Engine.worldIndex == 0)) {
                        // A sound that passes the filter is loaded only when isSoundNeeded also
                        // accepts it.
                        if (!Engine.isSoundNeeded(sound)) {
                            continue;
                        }
                        SoundBank.load(sound);
                    }
                }
                Engine.closePack();
                break;
            }
            case 707: {
                SoundBank.unloadAll();
                System.gc();
                // This resets to the shared set that loadCommonSounds loads: 0, 1, 10 and 18.
                loadCommonSounds();
                break;
            }
            case 708: {
                // Only when player 0 is missing are all sounds unloaded; otherwise the bank is
                // left as it is.
                if (SoundBank.players[0] == null) {
                    SoundBank.unloadAll();
                    break;
                }
                break;
            }
            case 709: {
                SoundBank.unloadAll();
                System.gc();
                Engine.openPack("/4");
                SoundBank.load(1);
                SoundBank.load(10);
                SoundBank.load(20);
                Engine.closePack();
                break;
            }
            case 800: {
                logMessage("INITIALIZE IGP");
                Engine.openPack("/6");
                final byte[] imageData = Engine.getPackData(0);
                // The image from entry 0 of pack "/6" is kept in images[2]; step 808 loads it
                // again only when it is null, and step 906 drops it.
                Engine.images[2] = Image.createImage(imageData, 0, imageData.length);
                Engine.closePack();
                RenderBridge.init(GloftWORD.instance, Engine.igpData, Engine.screenWidth, Engine.screenHeight);
                break;
            }
            case 801: {
                logMessage("READING JAD PARAMS");
                break;
            }
            case 802: {
                logMessage("PICKING NEXT STATE");
                Engine.nextState = 5;
                Engine.nextState = 3;
                break;
            }
            case 803: {
                logMessage("MATH TABLES");
                Engine.loadMathTables("/1", 0, 1);
                break;
            }
            case 804: {
                logMessage("READING RMS");
                final byte[] record = Engine.readRecord("WORDCRAFTER_SYSTEM");
                // A missing record or one shorter than 65 bytes is treated as absent.
                if (record != null && record.length >= 65) {
                    Engine.saveNeeded = (record[0] == 1);
                    Selector.soundSetting = record[4];
                    Engine.settingLevel = record[7];
                    Engine.tutorialEnabled = (record[8] == 1);
                    // The int at offset 9 sets both worldIndex and selectedWorld, and the one at
                    // 13 both levelIndex and selectedLevel.
                    Engine.worldIndex = Engine.readInt(record, 9);
                    Engine.levelIndex = Engine.readInt(record, 13);
                    Engine.selectedWorld = Engine.readInt(record, 9);
                    Engine.selectedLevel = Engine.readInt(record, 13);
                    Engine.savedCounter = Engine.readInt(record, 17);
                    Engine.savedTotal = Engine.readInt(record, 21);
                    break;
                }
                // With no usable record, saveNeeded is set and a new system record is written from
                // the current values.
                Engine.saveNeeded = true;
                SaveManager.saveSystem();
                break;
            }
            case 805: {
                logMessage("LOADING SYSTEMS");
                Engine.requestSprite(10, 1, 0, 24);
                Engine.openPack("/7");
                // The level id table must be loaded before initTables, which sizes every per-world
                // table from it.
                loadLevelIdTable(false);
                Engine.systemTable = (byte[])Engine.loadObject(1);
                Engine.closePack();
                initTables();
                // One five-byte array is shared by unlockFlags, rivalStates and stateBytes, so a
                // write through any of them shows in all three.
                Engine.unlockFlags = Engine.rivalStates = Engine.stateBytes = new byte[5];
                BoardUtils.resetProgress();
                SaveManager.resetArrays();
                (Engine.worldSpriteIds = Engine.glyphStyleIds = Engine.levelSprites = Engine.levelTileSprites = Engine.tileSpriteIds = new byte[5])[0] = 17;
                Engine.worldSpriteIds[2] = 18;
                Engine.worldSpriteIds[3] = 19;
                (Engine.challengeSpriteIds = new byte[5])[0] = 2;
                Engine.challengeSpriteIds[3] = 3;
                Engine.challengeSpriteIds[2] = 4;
                (Engine.extraSpriteIds = new byte[2])[0] = 29;
                Engine.extraSpriteIds[1] = 29;
                (Engine.slotOrder = new int[2][9])[1][0] = 0;
                Engine.slotOrder[1][1] = 1;
                Engine.slotOrder[1][2] = 2;
                Engine.slotOrder[1][3] = 3;
                Engine.slotOrder[1][4] = 4;
                Engine.slotOrder[1][5] = 5;
                Engine.slotOrder[1][6] = 6;
                Engine.slotOrder[1][7] = 7;
                Engine.slotOrder[1][8] = 8;
                Engine.selectedSlot = -1;
                break;
            }
            case 806: {
                logMessage("CREATE BACK BUFFER");
                break;
            }
            case 807: {
                logMessage("DELETE BACK BUFFER");
                break;
            }
            case 808: {
                logMessage("LOADING IGP PART");
                if (Engine.images[2] == null) {
                    Engine.openPack("/6");
                    final byte[] imageData = Engine.getPackData(0);
                    Engine.images[2] = Image.createImage(imageData, 0, imageData.length);
                    Engine.closePack();
                    break;
                }
                break;
            }
            case 902: {
                logMessage("LOADING SYSTEMS - GAMEPLAY - AFTER LEVEL INIT");
                Engine.gameplayReady = true;
                Engine.timeLimit = 30000;
                GameScreen.clearSelection();
                // The word list is parsed only once; dictionaryLoaded stays true afterwards, so
                // later runs of this step skip the parse.
                if (!Engine.dictionaryLoaded) {
                    // Word list: a decimal count terminated by CR, then CR-terminated entries.
                    final byte[] data = Engine.getPackData(2);
                    int pos = 0;
                    String countText = "";
                    for (; data[pos] != 13; ++pos) {
                        countText += (char)data[pos];
                    }
                    ++pos;
                    final int wordCount = Integer.parseInt(countText);
                    // Each entry costs one skipped first byte and one CR beyond its text, hence
                    // the two bytes per word taken off; e.g. data "2", CR, "xab", CR, "xc", CR has
                    // 9 bytes, pos 2 after the count, and 9 - 2 - 4 = 3 data bytes.
                    final int dataSize = data.length - pos - (wordCount << 1);
                    // wordOffsets and fragmentOffsets share one array, as wordData and
                    // fragmentData share another.
                    Engine.wordOffsets = Engine.fragmentOffsets = new short[wordCount + 1];
                    Engine.wordData = Engine.fragmentData = new byte[dataSize];
                    int dataPos = 0;
                    int total = 0;
                    Engine.wordOffsets[0] = 0;
                    for (int w = 0; w < wordCount; ++w) {
                        // The first byte of every entry is skipped; only the bytes after it up to
                        // the CR are copied.
                        final int start = pos + 1;
                        for (; data[pos] != 13; ++pos) {}
                        final int length = pos - start;
                        total += length;
                        // Offsets are running totals, so word w spans wordOffsets[w] to
                        // wordOffsets[w + 1]; in the example above they are 0, 2, 3. The totals
                        // are stored as short and must stay within 32767.
                        Engine.wordOffsets[w + 1] = (short)total;
                        for (int c = 0; c < length; ++c) {
                            Engine.wordData[dataPos + c] = data[start + c];
                        }
                        ++pos;
                        dataPos += length;
                    }
                    PuzzleUtils.loadWordIndex();
                    PuzzleUtils.loadWordEndBits();
                    final byte[] groupSizes = Engine.getPackData(4);
                    Engine.groupOffsets = Engine.tableOffsets = new short[groupSizes.length + 1];
                    final int length = Engine.groupOffsets.length;
                    Engine.groupOffsets[0] = 0;
                    // groupOffsets holds prefix sums of the group sizes from pack entry 4; e.g.
                    // sizes [3, 2] give [0, 3, 5]. The sizes are signed bytes, so each must be 127
                    // or less.
                    for (int i = 1; i < length; ++i) {
                        Engine.groupOffsets[i] = (short)(Engine.groupOffsets[i - 1] + groupSizes[i - 1]);
                    }
                    Engine.groupData = Engine.tableData = Engine.getPackData(3);
                    Engine.dictionaryLoaded = true;
                }
                Engine.roundCounter = 0;
                Engine.boardDirty = true;
                Engine.cachedData = null;
                // A fresh seven-letter rack is built before generateLetters fills it for round 0.
                Engine.letters = new char[7];
                PuzzleUtils.generateLetters(0);
                Engine.cameraX = 0;
                Engine.cameraY = 0;
                Engine.cameraTargetX = 0;
                Engine.cameraTargetY = 0;
                // The view size is kept in 8-bit fixed point, so a 240-pixel width becomes 61440.
                Engine.viewWidthFp = Engine.screenWidth << 8;
                Engine.viewHeightFp = Engine.screenHeight << 8;
                Engine.dragX = 0;
                Engine.dragY = 0;
                Engine.dragStartX = 0;
                Engine.dragStartY = 0;
                Engine.touchId = -1;
                Engine.touchTime = 0;
                Engine.selectionPath = null;
                GameMenuUtil.resetPowerUpSlots();
                GameMenuUtil.resetState();
                // The pack that the dictionary reads above came from an earlier step and is closed
                // here.
                Engine.closePack();
                break;
            }
            case 903: {
                GameMenuUtil.resetPanel();
                // A pending world or level of -1 means none was chosen, so the current value
                // stays; both pending values are cleared afterwards either way.
                if (Engine.pendingWorld != -1) {
                    Engine.worldIndex = Engine.pendingWorld;
                }
                if (Engine.pendingLevel != -1) {
                    Engine.levelIndex = Engine.pendingLevel;
                }
                Engine.pendingWorld = -1;
                Engine.pendingLevel = -1;
                break;
            }
            case 904: {
                logMessage("RELEASING ACTORS");
                if (Engine.actorTable != null) {
                    Engine.actorTable = null;
                }
                if (Engine.actors != null) {
                    Engine.actors = null;
                }
                Actor.releaseAll();
                break;
            }
            case 905: {
                logMessage("UNLOAD PREVIOUS LEVEL - GAMEPLAY");
                Engine.cells = null;
                Engine.linkedCells = Engine.links = null;
                Engine.linkTypes = Engine.linkGroups = null;
                Engine.levelWords = null;
                Engine.levelHints = null;
                Engine.levelStats = null;
                GameLogic.clearFlags();
                Selector.clearLayer(0);
                setSaveFlag(false);
                Engine.levelScore = 0;
                GameMenuUtil.clearAllSlots();
                GameMenuUtil.clearPending();
                Engine.hintActive = false;
                Engine.selectedCell = -1;
                GameMenuUtil.resetPanel();
                // In game mode 1 the selected world and level go back to -1.
                if (Engine.gameMode == 1) {
                    Engine.selectedWorld = -1;
                    Engine.selectedLevel = -1;
                }
                Engine.levelBuffer = null;
                break;
            }
            case 906: {
                logMessage("UNLOADING IGP PART");
                Engine.images[2] = null;
                break;
            }
            case 1000: {
                logMessage("LOADING TILESETS");
                Engine.openPack("/12");
                Engine.closePack();
                break;
            }
            case 1001: {
                logMessage("LOADING LEVELS");
                Engine.closePack();
                if (Engine.gameMode != 2) {
                    BoardUtils.loadWorldMap(Engine.mapWorld = Engine.worldIndex);
                }
                else {
                    Engine.mapScrolling = false;
                }
                final int level = Engine.levelId;
                Engine.openPack("/14");
                // Pack "/14" holds three entries per level: header, tiles and flags at level * 3,
                // level * 3 + 1 and level * 3 + 2. levelHeader and mapData share one array.
                Engine.levelHeader = Engine.mapData = Engine.getPackData(level * 3);
                Engine.tileMap = Engine.getPackData(level * 3 + 1);
                Engine.flagMap = Engine.getPackData(level * 3 + 2);
                // Width and height are read before the header is rewritten, and the loops below
                // use these original values.
                final short width = Engine.readShort(Engine.levelHeader, 0);
                final short height = Engine.readShort(Engine.levelHeader, 2);
                Engine.writeShort(Engine.levelHeader, 0, (short)(width + 2));
                Engine.writeShort(Engine.levelHeader, 2, (short)(height + 2 + 1));
                // Surround the map with a border of filler tiles.
                final byte[] tiles = Engine.tileMap;
                // The padded grid adds one column on each side, one row on top and two rows below,
                // two bytes per tile; e.g. a 2 by 1 map becomes 4 by 4, with its two tiles at row
                // 1, columns 1 and 2.
                final byte[] paddedTiles = new byte[(width + 2) * (height + 2 + 1) << 1];
                int src = 0;
                int dst = 0;
                for (int row = 0; row < height + 2 + 1; ++row) {
                    for (int col = 0; col < width + 2; ++col) {
                        // Border cells get tile value 1; inner cells copy the source tiles in row
                        // order.
                        if (col < 1 || row < 1 || col >= width + 1 || row >= height + 1) {
                            Engine.writeShort(paddedTiles, dst, (short)1);
                        }
                        else {
                            paddedTiles[dst] = tiles[src];
                            paddedTiles[dst + 1] = tiles[src + 1];
                            src += 2;
                        }
                        dst += 2;
                    }
                }
                Engine.tileMap = Engine.mapIndex = paddedTiles;
                final byte[] flags = Engine.flagMap;
                final byte[] paddedFlags = new byte[(width + 2) * (height + 2 + 1)];
                int flagSrc = 0;
                int flagDst = 0;
                for (int row = 0; row < height + 2 + 1; ++row) {
                    for (int col = 0; col < width + 2; ++col) {
                        if (col < 1 || row < 1 || col >= width + 1 || row >= height + 1) {
                            // Border cells get flag 0, and the flag grid has one byte per cell,
                            // half the size of the tile grid.
                            paddedFlags[flagDst++] = 0;
                        }
                        else {
                            paddedFlags[flagDst++] = flags[flagSrc++];
                        }
                    }
                }
                Engine.flagMap = Engine.mapSize = paddedFlags;
                Engine.closePack();
                final int currentLevel = Engine.levelId;
                final int subIndex = Engine.levelWorld;
                Engine.lastLevelId = currentLevel;
                Engine.viewX = 0;
                Engine.viewY = 0;
                Engine.levelInitFlag = true;
                // A level world of -1 is replaced by 0 before initLevel uses it.
                if (subIndex == -1) {
                    Engine.levelWorld = 0;
                }
                GameHelper.initLevel(Engine.levelId, Engine.levelWorld, Engine.levelInitFlag);
                Engine.openPack("/13");
                PuzzleUtils.loadLevelData(Engine.levelId, false);
                // Pack "/13" holds two entries per level, with the scripts at levelId * 2 + 1.
                Engine.loadScripts(Engine.getPackData(Engine.levelId * 2 + 1));
                Engine.closePack();
                // Pair link sources with link targets that share the same key.
                final int[][] sources = Engine.linkSources;
                final byte[][] targets = Engine.linkTargets;
                final int[] sourceKeys = new int[sources.length];
                int sourceCount = 0;
                // Only sources whose key in column 0 is above -1 are counted; targets are gathered
                // below in the same way.
                for (int i = 0; i < sources.length; ++i) {
                    if (sources[i][0] > -1) {
                        sourceKeys[i] = sources[i][0];
                        ++sourceCount;
                    }
                }
                final int[] sourceList = new int[sourceCount];
                int[] sourceOrder = null;
                if (sourceCount > 0) {
                    System.arraycopy(sourceKeys, 0, sourceList, 0, sourceCount);
                    sourceOrder = Engine.sortIndices(sourceList, 1, 0);
                }
                final int[] targetKeys = new int[targets.length];
                int targetCount = 0;
                for (int i = 0; i < targets.length; ++i) {
                    if (targets[i][0] > -1) {
                        targetKeys[i] = targets[i][0];
                        ++targetCount;
                    }
                }
                final int[] targetList = new int[targetCount];
                int[] targetOrder = null;
                if (targetCount > 0) {
                    System.arraycopy(targetKeys, 0, targetList, 0, targetCount);
                    targetOrder = Engine.sortIndices(targetList, 1, 0);
                }
                // Links are built only when both sides have at least one keyed entry; otherwise
                // linkedCells and linkTypes stay as step 905 left them.
                if (sourceOrder != null && sourceOrder.length != 0 && targetOrder != null && targetOrder.length != 0) {
                    final int sourceLength = sourceOrder.length;
                    final int targetLength = targetOrder.length;
                    Engine.linkedCells = Engine.links = new Cell[targetLength][2];
                    Engine.linkTypes = Engine.linkGroups = new int[targetLength];
                    int linkCount = 0;
                    int si = 0;
                    int ti = 0;
                    // The walk moves past whichever side has the smaller key, which matches equal
                    // keys correctly when both index orders list keys in ascending order. A match
                    // moves on to the next target only, so one source can link to several targets;
                    // e.g. source keys [2, 5] and target keys [2, 2, 5] give three links.
                    while (si < sourceLength && ti < targetLength) {
                        final int sourceKey = sources[sourceOrder[si]][0];
                        final byte targetKey = targets[targetOrder[ti]][0];
                        if (sourceKey > -1 && targetKey > -1 && sourceKey == targetKey) {
                            // Sources store their cell as columns 1 and 2, targets as columns 2
                            // and 3, with the target's link type in column 1.
                            final int sourceX = sources[sourceOrder[si]][1];
                            final int sourceY = sources[sourceOrder[si]][2];
                            final byte targetX = targets[targetOrder[ti]][2];
                            final byte targetY = targets[targetOrder[ti]][3];
                            Engine.linkedCells[linkCount][0] = Engine.cells[sourceX][sourceY];
                            Engine.linkedCells[linkCount][1] = Engine.cells[targetX][targetY];
                            Engine.linkTypes[linkCount] = targets[targetOrder[ti]][1];
                            ++linkCount;
                            ++ti;
                        }
                        else if (sourceKey > targetKey) {
                            ++ti;
                        }
                        else if (sourceKey < targetKey) {
                            ++si;
                        }
                    }
                    break;
                }
                break;
            }
            case 1101: {
                logMessage("create Manual backbuffer");
                if (Engine.manualBuffer == null) {
                    // During the level run the buffer is 32 pixels shorter than the screen.
                    if (Engine.loadSteps == Engine.levelSteps) {
                        Engine.manualBuffer = Engine.frameImage = Image.createImage(Engine.screenWidth, Engine.screenHeight - 32);
                    }
                    else {
                        Engine.manualBuffer = Engine.frameImage = Image.createImage(Engine.screenWidth, Engine.screenHeight);
                    }
                }
                // The same Graphics object is stored in manualGraphics, backBuffer and
                // bufferGraphics.
                Engine.manualGraphics = Engine.backBuffer = Engine.bufferGraphics = Engine.manualBuffer.getGraphics();
                Engine.bufferMode = 1;
                Engine.repaintMode = 1;
                break;
            }
            case 1102: {
                logMessage("Unload manual backbuffer");
                Engine.manualGraphics = null;
                Engine.manualBuffer = null;
                System.gc();
                break;
            }
            case 1201: {
                logMessage("LOADING LEVEL SELECTION TILESETS");
                Selector.clearLayer(0);
                Selector.initLayers(1, 1, 16, 16);
                final int world = Engine.mapWorld;
                // Worlds 0 and 1 both use map entry 0; each later world uses world - 1; e.g.
                // mapWorld 2 reads entries 3, 4 and 5.
                final int mapEntry = (Engine.mapWorld > 0) ? (world - 1) : world;
                // No pack is opened here, so this step reads from a pack left open by an earlier
                // step such as step 5.
                Selector.loadLayer(0, Engine.getPackData(mapEntry * 3), Engine.getPackData(mapEntry * 3 + 1), Engine.getPackData(mapEntry * 3 + 2), Engine.sprites[Engine.worldSpriteIds[Engine.mapWorld]], 0, 16, 2, 2, true);
                break;
            }
            case 1203: {
                break;
            }
            case 1301: {
                // Outside game mode 2, progress comes from SaveManager; in mode 2 only the two
                // challenge scores are read from the gameplay record.
                if (Engine.gameMode != 2) {
                    SaveManager.loadProgressState();
                    break;
                }
                final byte[] record = Engine.readRecord("WORDCRAFTER_GAMEPLAY");
                // The scores are ints at offsets 373 and 377, so the record must have at least 382
                // bytes; a shorter or missing one is rewritten.
                if (record != null && record.length >= 382) {
                    Engine.challengeScore = Engine.readInt(record, 373);
                    Engine.challengeBest = Engine.readInt(record, 377);
                    break;
                }
                Engine.saveNeeded = true;
                SaveManager.saveProgress();
                break;
            }
            case 1302: {
                SaveManager.loadProgress();
                break;
            }
            default: {
                logMessage("UNKNOWN!!!");
                break;
            }
        }
    }

    /**
     * Sets a plain switch to stateId and cancels any pop that requestPop marked earlier.
     */
    public static void setNextState(final int stateId) {
        Engine.nextStateId = stateId;
        Engine.popRequested = false;
        Engine.stateChangeRequested = true;
    }


    /**
     * Replaces only the first entry equal to oldValue; nothing happens when oldValue is absent.
     */
    public static void replaceItem(final int oldValue, final int newValue) {
        // Scans only the first itemCount entries, so entries past the count are never replaced.
        for (int i = 0; i < Engine.itemCount; ++i) {
            if (Engine.items[i] == oldValue) {
                Engine.items[i] = newValue;
                break;
            }
        }
    }


    /**
     * True for phases 0, 1 and 2 only.
     */
    static boolean isPhaseInRange(final int phase) {
        switch (phase) {
            case 0:
            case 1:
            case 2: {
                return true;
            }
            default: {
                return false;
            }
        }
    }


    static void initButtons() {
        // Buttons come from layout group 6, rows 2 and 4: columns 2 and 3 give the position,
        // column 6 the sprite index and column 7 the idle animation; those sprites must already be
        // loaded.
        if (Engine.hasButtons) {
            final short x0 = Engine.layouts[6][2][2];
            final short y0 = Engine.layouts[6][2][3];
            final short sprite0 = Engine.layouts[6][2][6];
            final short anim0 = Engine.layouts[6][2][7];
            final short x1 = Engine.layouts[6][4][2];
            final short y1 = Engine.layouts[6][4][3];
            final short sprite1 = Engine.layouts[6][4][6];
            final short anim1 = Engine.layouts[6][4][7];
            Engine.buttons = new Selector[2];
            Engine.buttons[0] = new Selector(Engine.sprites[sprite0], x0, y0);
            Engine.buttons[0].setAnimation(anim0, -1);
            Engine.buttons[1] = new Selector(Engine.sprites[sprite1], x1, y1);
            Engine.buttons[1].setAnimation(anim1, -1);
        }
    }


    /**
     * Total found flags set in all levels of the given world.
     */
    static int countFound(final int world) {
        // Each level's count comes from countFoundIn, so only flags equal to 1 are added.
        int total = 0;
        for (int i = 0; i < Engine.foundFlags[world].length; ++i) {
            total += countFoundIn(world, i);
        }
        return total;
    }


    /**
     * Enters state 4 to run steps, which switches to next once finished.
     */
    static void startRun(final int[] steps, final int next, final boolean unused) {
        // loadSteps must be set before resetRun reads its length for stepCount.
        Engine.loadSteps = steps;
        Engine.nextState = next;
        Engine.setState(4, true);
    }

    static void initTables() {
        // The stats are 6 rows of 10, so challengeScore follows them at 373, where step 1301 reads it.
        Engine.levelScores = Engine.bestScores = Engine.statsTable = new int[6][];
        Engine.statsTable[5] = new int[10];
        Engine.levelTimes = new int[5][];
        // foundFlags and flagBits share one array, and each group of fields chained together here
        // shares its array in the same way.
        Engine.foundFlags = Engine.flagBits = new byte[5][][];
        Engine.levelStates = Engine.gridFlags = Engine.doorProgress = new int[5][];
        Engine.levelStars = Engine.gridData = Engine.doorStates = new byte[5][];
        Engine.achievements = new boolean[24];
        Engine.challengeScore = 0;
        // levelIds may have at most five rows, since levelTimes, foundFlags, levelStates and
        // levelStars hold only five.
        for (int i = 0; i < Engine.levelIds.length; ++i) {
            final int length = Engine.levelIds[i].length;
            Engine.levelScores[i] = new int[length];
            for (int j = 0; j < Engine.levelScores[i].length; ++j) {
                Engine.levelScores[i][j] = 0;
            }
            Engine.levelTimes[i] = new int[length];
            for (int k = 0; k < Engine.levelTimes[i].length; ++k) {
                Engine.levelTimes[i][k] = 0;
            }
            // Each level gets three found flags, which countFoundIn and markFound read and write.
            Engine.foundFlags[i] = new byte[length][3];
            Engine.levelStates[i] = new int[length];
            for (int l = 0; l < Engine.levelStates[i].length; ++l) {
                Engine.levelStates[i][l] = 0;
            }
            // The first level of every world starts with state 3 while the rest start at 0; step
            // 92 in updateDialog writes the same value into the save record.
            Engine.levelStates[i][0] = 3;
            Engine.levelStars[i] = new byte[length];
            for (int n = 0; n < Engine.levelStars[i].length; ++n) {
                Engine.levelStars[i][n] = 0;
            }
        }
        Engine.progressDirty = false;
        Engine.settingLevel = 1;
        Engine.tutorialSeen = false;
        Engine.tutorialEnabled = true;
        Engine.challengeBest = 0;
        Engine.selectedLevel = -1;
        Engine.selectedWorld = -1;
        Engine.savedTotal = -1;
        Engine.savedCounter = -1;
        Engine.unlockCount = 0;
    }

    public static int getCurrentId() {
        // stateTop is an index, -1 when the stack is empty, unlike the count that peekStackTop
        // uses.
        if (Engine.stateTop > -1) {
            return Engine.stateStack[Engine.stateTop][0];
        }
        return -1;
    }


    public static void resetRun() {
        Engine.stepsFinished = false;
        Engine.loadingDone = false;
        Engine.loadingActive = true;
        Engine.stepIndex = 0;
        // The progress total is fixed here from the current step array; changing loadSteps later
        // does not update it.
        Engine.stepCount = Engine.loadSteps.length;
        Engine.subStepRunning = false;
        Engine.stepPrefix = "";
    }

    public static void stepRun() {
        // The start time is recorded on the first call of a run only.
        if (Engine.stepIndex == 0) {
            Engine.loadStartTime = System.currentTimeMillis();
        }
        Engine.stepPrefix = "Step [" + Engine.stepIndex + "/" + Engine.stepCount + "] - ";
        if (Engine.subStepRunning) {
            Engine.stepPrefix = Engine.stepPrefix + "[" + Engine.subStepIndex + "/" + Engine.subStepTotal + "] - ";
        }
        // Exceptions from a step are caught, and that step still counts as done unless it left
        // subStepRunning true.
        if (!Engine.stepsFinished) {
            try {
                runLoadStep(Engine.loadSteps[Engine.stepIndex]);
            }
            catch (Exception ex) {}
            // A step that left subStepRunning true runs again on the next call with the same
            // stepIndex, and only its sub-step counter grows.
            if (Engine.subStepRunning) {
                ++Engine.subStepIndex;
            }
            else {
                Engine.subStepIndex = 0;
                ++Engine.stepIndex;
                if (Engine.stepIndex >= Engine.stepCount) {
                    Engine.stepsFinished = true;
                    // Runs other than the level run finish at once; the level run waits for the
                    // player below.
                    if (Engine.loadSteps != Engine.levelSteps) {
                        Engine.loadingDone = true;
                    }
                }
            }
        }
        else {
            BoardUtils.processInput();
            // Command 2 from processInput confirms the end of the level load, which lets
            // tryFinishStep switch states.
            if (Engine.command == 2) {
                Engine.command = -1;
                Engine.loadingDone = true;
                Engine.inputState = 1;
            }
        }
    }


    private static int countSpriteRequests() {
        int count = 0;
        for (int i = 0; i < 37; ++i) {
            if ((Engine.spriteFlags[i] & 0x1) != 0) {
                ++count;
            }
        }
        return count;
    }

    public static boolean containsState(final int stateId) {
        // Scans from the bottom of the stack up to stateTop inclusive, so any depth matches, not
        // just the top.
        for (int i = 0; i <= Engine.stateTop; ++i) {
            if (Engine.stateStack[i][0] == stateId) {
                return true;
            }
        }
        return false;
    }

    static int totalFound() {
        int total = 0;
        // Covers the five worlds that the tables in initTables allow.
        for (int i = 0; i < 5; ++i) {
            total += countFound(i);
        }
        return total;
    }


    private static int countSoundRequests() {
        int count = 0;
        for (int i = 0; i < 50; ++i) {
            if ((Engine.soundFlags[i] & 0x1) != 0) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Runs once per frame while a two-button dialog is open. A choice is made in two stages:
     * command 2 on the selected button starts its pressed animation once, and when that animation
     * finishes dialogChoice is set. The dialog id then decides what the choice does.
     */
    public static void updateDialog() {
        BoardUtils.processInput();
        if (Engine.hasButtons) {
            Engine.buttons[0].update(Engine.frameTime);
            Engine.buttons[1].update(Engine.frameTime);
        }
        final short pressedAnim0 = Engine.layouts[6][2][15];
        final short pressedAnim1 = Engine.layouts[6][2][15];
        if (Engine.hasButtons) {
            if (Engine.buttons[1].animation != pressedAnim1) {
                // buttonAnimating blocks new highlights and presses while a press animation runs;
                // it is cleared only when that animation ends and the choice is set.
                if (Engine.cursor == 0 && Engine.command != 2 && !Engine.buttonAnimating) {
                    final short selectedAnim = Engine.layouts[6][2][11];
                    if (Engine.buttons[0].animation != selectedAnim) {
                        Engine.buttons[0].setAnimation(selectedAnim, -1);
                    }
                }
                else if (Engine.cursor == 0 && Engine.command == 2 && !Engine.buttonAnimating) {
                    if (Engine.buttons[0].animation != pressedAnim0) {
                        // The second argument 1 plays the pressed animation once, which lets
                        // isAnimationDone report its end; idle and selected animations use -1.
                        Engine.buttons[0].setAnimation(pressedAnim0, 1);
                        if (Engine.dialogId == 9) {
                            Engine.dialogResult = true;
                            GameHelper.playSoundOnce(10);
                            Engine.resumeAllowed = false;
                        }
                        else {
                            GameHelper.playSoundOnce(10);
                        }
                        Engine.buttonAnimating = true;
                    }
                }
                else {
                    final short idleAnim = Engine.layouts[6][2][7];
                    if (Engine.buttons[0].animation == pressedAnim0 && Engine.buttons[0].isAnimationDone()) {
                        Engine.dialogChoice = 0;
                        Engine.buttonAnimating = false;
                    }
                    else if (Engine.buttons[0].animation != pressedAnim0 && Engine.buttons[0].animation != idleAnim) {
                        Engine.buttons[0].setAnimation(idleAnim, -1);
                    }
                }
            }
            // The second button reacts only while the first is not in its pressed animation, so
            // one press at a time can run.
            if (Engine.buttons[0].animation != pressedAnim0) {
                if (Engine.cursor == 1 && Engine.command != 2 && !Engine.buttonAnimating) {
                    final short selectedAnim = Engine.layouts[6][2][11];
                    if (Engine.buttons[1].animation != selectedAnim) {
                        Engine.buttons[1].setAnimation(selectedAnim, -1);
                    }
                }
                else if (Engine.cursor == 1 && Engine.command == 2 && !Engine.buttonAnimating) {
                    if (Engine.buttons[1].animation != pressedAnim1) {
                        Engine.buttons[1].setAnimation(pressedAnim1, 1);
                        Engine.buttonAnimating = true;
                    }
                }
                else {
                    final short idleAnim = Engine.layouts[6][2][7];
                    if (Engine.buttons[1].animation == pressedAnim1 && Engine.buttons[1].isAnimationDone()) {
                        Engine.dialogChoice = 1;
                        Engine.buttonAnimating = false;
                    }
                    else if (Engine.buttons[1].animation != pressedAnim1 && Engine.buttons[1].animation != idleAnim) {
                        Engine.buttons[1].setAnimation(idleAnim, -1);
                    }
                }
            }
        }
        else if (Engine.command == 2) {
            Engine.dialogChoice = 0;
        }
        if (Engine.dialogChoice > -1) {
            // Choosing 0 while a hint is active hides the hint.
            if (Engine.dialogChoice == 0 && Engine.hintActive) {
                Engine.hintVisible = false;
            }
            switch (Engine.dialogId) {
                case 18: {
                    if (Engine.hasButtons) {
                        // Confirming saves and returns before the shared cursor reset below; any
                        // other answer closes the dialog through changeState(4, -1, null).
                        if (Engine.dialogChoice == 0 && Engine.command != 1) {
                            if (containsState(21)) {
                                SaveManager.restoreProgress(false);
                            }
                            SaveManager.saveSystem();
                            Engine.pendingExit = -1;
                            return;
                        }
                        Engine.repaintMode = 1;
                        Engine.menuDirty = true;
                        Engine.changeState(4, -1, null);
                        break;
                    }
                    break;
                }
                case 48: {
                    if (Engine.hasButtons) {
                        int levelToStart = -1;
                        // Choice 0 plays level 0 with the tutorial on; choice 1 turns the tutorial
                        // off and, in game mode 0, starts the first level of world 0 from levelIds
                        // and selects it, or level 1 in other modes.
                        if (Engine.dialogChoice == 0) {
                            Engine.tutorialEnabled = true;
                            Engine.tutorialSeen = true;
                            levelToStart = 0;
                        }
                        else if (Engine.dialogChoice == 1) {
                            Engine.tutorialEnabled = false;
                            if (Engine.gameMode == 0) {
                                Engine.worldIndex = 0;
                                Engine.levelIndex = 0;
                                levelToStart = Engine.levelIds[Engine.worldIndex][Engine.levelIndex];
                                Engine.selectedWorld = Engine.worldIndex;
                                Engine.selectedLevel = Engine.levelIndex;
                            }
                            else {
                                levelToStart = 1;
                            }
                        }
                        startLevel(levelToStart, Engine.worldIndex);
                        break;
                    }
                    break;
                }
                case 9: {
                    if (Engine.hasButtons) {
                        if (Engine.dialogChoice == 0) {
                            Engine.dialogResult = true;
                        }
                        else if (Engine.dialogChoice == 1) {
                            Engine.closeDialog();
                            Engine.dialogResult = false;
                        }
                        // Both answers then run resumeSteps through the loading state 4.
                        Engine.loadSteps = Engine.resumeSteps;
                        Engine.setState(4, false);
                        break;
                    }
                    break;
                }
                case 56: {
                    Engine.closeDialog();
                    Engine.setState(27, true);
                    break;
                }
                case 112: {
                    if (Engine.dialogChoice == 0) {
                        GloftWORD.controller.onConfirm();
                        Engine.changeState(4, -1, null);
                        // When state 19 or 17 is on the stack, one more changeState and confirm
                        // call are made before switching to state 9.
                        if (containsState(19) || containsState(17)) {
                            Engine.changeState(4, -1, null);
                            GloftWORD.controller.onConfirm();
                        }
                        Engine.changeState(4, -1, null);
                        Engine.switchState(9, 0, false);
                        setSaveFlag(false);
                        break;
                    }
                    Engine.changeState(4, -1, null);
                    break;
                }
                case 93: {
                    Engine.changeState(4, -1, null);
                    break;
                }
                case 182: {
                    Engine.closeDialog();
                    Engine.setState(27, true);
                    break;
                }
                case 92: {
                    if (Engine.hasButtons) {
                        if (Engine.dialogChoice == 0 && Engine.command != 1) {
                            initTables();
                            BoardUtils.resetProgress();
                            Engine.saveNeeded = true;
                            // The new gameplay record is 382 bytes, all zeros except byte 4, which
                            // is set to 4 from the header copy, and the first-level states written
                            // below.
                            final byte[] record = new byte[382];
                            for (int i = 0; i < record.length; ++i) {
                                record[i] = 0;
                            }
                            final byte[] header = new byte[5];
                            header[0] = 4;
                            copySafely(header, 0, record, 4, 5);
                            final byte[] levelStateBytes = new byte[50];
                            for (int j = 0; j < Engine.levelStates.length; ++j) {
                                Engine.levelStates[j][0] = 3;
                                levelStateBytes[j * 10] = 3;
                            }
                            // Bytes 9 to 58 hold state 3 for each world's first level and 0 for the rest.
                            copySafely(levelStateBytes, 0, record, 9, 50);
                            Engine.writeRecord("WORDCRAFTER_GAMEPLAY", record);
                            // The fresh record is read back at once, so progress in memory matches
                            // what was written.
                            SaveManager.loadProgress();
                            Engine.mapCache = null;
                            Engine.wordCache = null;
                            Engine.hintCache = null;
                            Engine.scoreCache = null;
                            Engine.mapWorld = 0;
                            // The last level kept in the system record is forgotten too: the next start offers Play.
                            Engine.levelIndex = -1;
                            Engine.mapScrolling = false;
                            Engine.closeDialog();
                            // Dialog 93 follows, with its text cleared, to report that progress
                            // was reset.
                            Engine.openDialog(93, false);
                            Engine.dialogText = "";
                            Engine.changeState(2, 10, null);
                            SaveManager.saveSystem();
                            break;
                        }
                        Engine.changeState(4, -1, null);
                        break;
                    }
                    break;
                }
                case 103: {
                    if (Engine.hasButtons) {
                        if (Engine.dialogChoice == 0) {
                            // Restarts the level last loaded, using lastLevelId and levelWorld as
                            // step 1001 left them.
                            startLevel(Engine.lastLevelId, Engine.levelWorld);
                            break;
                        }
                        if (Engine.dialogChoice == 1) {
                            Engine.changeState(4, -1, null);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 104: {
                    if (Engine.hasButtons) {
                        // Confirming saves the system record and returns to the menu through state
                        // 1 with menuSteps; declining closes the dialog.
                        if (Engine.dialogChoice == 0 && Engine.command != 1) {
                            if (containsState(21)) {
                                SaveManager.restoreProgress(false);
                            }
                            SaveManager.saveSystem();
                            Engine.returnToMenu = true;
                            Engine.changeState(1, 7, Engine.menuSteps);
                            break;
                        }
                        Engine.changeState(4, -1, null);
                        break;
                    }
                    break;
                }
                case 109: {
                    // Dialogs 109, 110 and 111 each save on confirm and go through state 1 to
                    // states 21, 22 or 23 with their own step lists; declining closes the dialog.
                    if (Engine.dialogChoice == 0) {
                        SaveManager.saveSystem();
                        Engine.changeState(1, 21, Engine.challengeMenuSteps);
                        break;
                    }
                    Engine.changeState(4, -1, null);
                    break;
                }
                case 110: {
                    if (Engine.dialogChoice == 0) {
                        SaveManager.saveSystem();
                        Engine.changeState(1, 22, Engine.mapSteps);
                        break;
                    }
                    Engine.changeState(4, -1, null);
                    break;
                }
                case 111: {
                    if (Engine.dialogChoice == 0) {
                        Engine.optionsPage = 1;
                        SaveManager.saveSystem();
                        Engine.changeState(1, 23, Engine.optionsSteps);
                        break;
                    }
                    Engine.changeState(4, -1, null);
                    break;
                }
            }
            // After any choice the list cursor, scroll and touch state are reset so the next
            // screen starts at the top.
            Engine.previousCursor = Engine.cursor;
            try {
                BoardUtils.shiftRows(Engine.scrollOffset, false);
            }
            catch (Exception ex) {}
            Engine.cursor = 0;
            Engine.scrollOffset = 0;
            Engine.touchedItem = -1;
        }
        // A repaint is requested every frame, whether or not a choice was made.
        Engine.needsRepaint = true;
    }

    /**
     * Finds the first of 50 sound slots from slot onward with any flag set, or -1.
     */
    private static int findNextSound(int slot) {
        while (slot < 50) {
            // Any nonzero flag counts here, unlike nextPendingSlot, which checks only the two low
            // bits.
            if (Engine.soundFlags[slot] != 0) {
                return slot;
            }
            ++slot;
        }
        return -1;
    }


    static int buildMask(final int slot) {
        // A slot with no sprite reports no palettes.
        if (Engine.sprites[slot] == null) {
            return 0;
        }
        int mask = 0;
        for (int i = 0; i < 16; ++i) {
            // Bit i is set when palette i is loaded, or when it is only cached and the slot has
            // flag 0x20; e.g. palettes 0 and 2 loaded give 0x0005.
            if (Engine.sprites[slot].isPaletteLoaded(i) || ((Engine.spriteFlags[slot] & 0x20) != 0 && Engine.sprites[slot].isPaletteCached(i))) {
                mask |= 1 << i;
            }
        }
        return mask;
    }


    /**
     * Marks one find and unlocks every rival that canChallenge allows; returns the highest such rival,
     * or -1.
     */
    static int markFound(final int world, final int level, final int slot) {
        Engine.foundFlags[world][level][slot] = 1;
        int highestWorld = -1;
        for (int i = 0; i < 5; ++i) {
            // Every world is checked, not only the one just changed, so several rivals can unlock
            // from a single find.
            if (BoardUtils.canChallenge(i)) {
                Engine.unlockFlags[i] = 1;
                Engine.unlockPending = true;
                highestWorld = i;
            }
        }
        return highestWorld;
    }


    private static void logMessage(final String message) {
        new StringBuffer().append(Engine.stepPrefix).append(message);
    }

    static void setSaveFlag(final boolean on) {
        // Stored as byte 1 for on and 0 for off.
        Engine.saveFlag = on ? (byte) 1 : (byte) 0;
    }


    static int computeDelta(final int from, final int to, final int num, final int den) {
        // Scales the gap to - from by num / den in 8-bit fixed point, keeping the units of from
        // and to; e.g. 0 to 100 with num 1 and den 4 gives factor 64 (0.25) and 25. A den of 0
        // gives factor 0.
        return Engine.fixedMul(to - from, den << 8 == 0 ? 0 : Engine.fixedDiv(num << 8, den << 8));
    }

    static int countFoundIn(final int world, final int level) {
        int count = 0;
        // Only flags equal to 1 count; any other value is treated as not found.
        for (int i = 0; i < Engine.foundFlags[world][level].length; ++i) {
            if (Engine.foundFlags[world][level][i] == 1) {
                ++count;
            }
        }
        return count;
    }


    /**
     * Returns true when this slot needs no more work this call. A load returns false so the queue
     * stops after it; a failed load returns true so the queue goes on past it.
     */
    private static boolean processSoundRequest(final int slot) {
        boolean done = false;
        // A slot with no flags needs nothing and lets the queue go on.
        if (Engine.soundFlags[slot] == 0) {
            done = true;
        }
        else if ((Engine.soundFlags[slot] & 0x5) != 0) {
            if (SoundBank.isSoundLoaded(slot)) {
                done = true;
            }
            else {
                try {
                    SoundBank.loadSound("/4", slot, false);
                    Engine.soundFlags[slot] &= 0xFFFFFFFE;
                }
                catch (Exception ex) {
                    done = true;
                }
            }
        }
        else if ((Engine.soundFlags[slot] & 0xA) != 0) {
            if (!SoundBank.isSoundLoaded(slot)) {
                done = true;
            }
            else {
                try {
                    SoundBank.unloadSound(slot);
                }
                catch (Exception ex2) {}
                done = true;
            }
        }
        return done;
    }

    public static void layoutDialog() {
        // dialogChoice goes back to -1, which updateDialog waits on and drawDialog uses to decide
        // whether to draw buttons.
        Engine.dialogTitle = Engine.getText(Engine.dialogId, true);
        Engine.dialogChoice = -1;
        Engine.dialogText = Engine.dialogTitle;
        Engine.sprites[33].prepareString(Engine.dialogText, null);
        // Dialogs 93 and 182 also take text 94 as the blinking prompt that drawDialog shows.
        if (Engine.dialogId == 93 || Engine.dialogId == 182) {
            Engine.promptText = Engine.getText(94, true);
        }
        // Layout group 6, row 0 gives the box: column 2 x, column 3 y, column 5 width and column 6
        // height.
        final short boxX = Engine.layouts[6][0][2];
        final short boxWidth = Engine.layouts[6][0][5];
        int boxY;
        int boxHeight;
        // Dialog 9 uses a box moved down 30 and made 40 shorter, which changes where the text is
        // centred.
        if (Engine.dialogId == 9) {
            boxY = Engine.layouts[6][0][3] + 30;
            boxHeight = Engine.layouts[6][0][6] - 40;
        }
        else {
            boxY = Engine.layouts[6][0][3];
            boxHeight = Engine.layouts[6][0][6];
        }
        Engine.cursorMode = 1;
        // The text anchor is the box centre, except dialog 182 at a fixed point and dialog 48
        // raised by 20.
        if (Engine.dialogId == 182) {
            setCursor(120, 174);
        }
        else if (Engine.dialogId == 48) {
            setCursor(boxX + boxWidth / 2, boxY + boxHeight / 2 - 20);
        }
        else {
            setCursor(boxX + boxWidth / 2, boxY + boxHeight / 2);
        }
        Engine.needsRepaint = true;
    }

    public static void drawDialog() {
        final short boxY = Engine.layouts[6][0][3];
        final short boxHeight = Engine.layouts[6][0][6];
        // The fill colour depends on colorMode, taken from the current world's palette when it is
        // not 0; dialog 182 always uses the fixed colour.
        if (Engine.colorMode == 0) {
            Engine.graphics.setColor(5870552);
        }
        else {
            Engine.graphics.setColor(BoardUtils.getPaletteColor(Engine.worldIndex));
        }
        if (Engine.dialogId == 182) {
            Engine.graphics.setColor(5870552);
        }
        // Each dialog shape is drawn across the 240-pixel width: dialog 48 gets a band grown by a
        // quarter of the box height upward with one-pixel lines above and below, 182 a rounded
        // panel, 9 a box starting 20 lower, and the rest a box starting 5 higher.
        if (Engine.dialogId == 48) {
            Engine.fillRect(Engine.graphics, 0, boxY - boxHeight / 4, 240, boxHeight + boxHeight / 4);
            Engine.graphics.setColor(0);
            Engine.fillRect(Engine.graphics, 0, boxY - boxHeight / 4 - 1, 240, 1);
            Engine.fillRect(Engine.graphics, 0, boxY - boxHeight / 4 + boxHeight + boxHeight / 4, 240, 1);
        }
        else if (Engine.dialogId == 182) {
            Engine.graphics.setColor(5870552);
            Engine.fillRoundRect(Engine.graphics, 5, 5, 230, 310, 12, 12);
            Engine.graphics.setColor(15066597);
            Engine.drawRoundRect(Engine.graphics, 5, 5, 230, 310, 12, 12);
        }
        else if (Engine.dialogId == 9) {
            Engine.fillRect(Engine.graphics, 0, boxY + 20, 240, boxHeight - 20);
            Engine.graphics.setColor(0);
            Engine.drawRect(Engine.graphics, -1, boxY - 1 + 20, 241, boxHeight + 1 - 20);
        }
        else {
            Engine.fillRect(Engine.graphics, 0, boxY - 5, 240, boxHeight + 5);
            Engine.graphics.setColor(0);
            Engine.drawRect(Engine.graphics, -1, boxY - 1 - 5, 241, boxHeight + 1 + 5);
        }
        Engine.setTextOrigin(Engine.graphics, Engine.cursorX, Engine.cursorY);
        // The text offset follows the box shift: -20 for dialog 48, +20 for dialog 9 and 0 for the
        // rest.
        if (Engine.dialogId != 93 && Engine.dialogId != 182) {
            if (Engine.dialogId == 48) {
                Engine.drawText(Engine.graphics, Engine.dialogText, 6, 6, 0, -20);
            }
            else if (Engine.dialogId == 9) {
                Engine.drawText(Engine.graphics, Engine.dialogText, 6, 6, 0, 20);
            }
            else {
                Engine.drawText(Engine.graphics, Engine.dialogText, 6, 6, 0, 0);
            }
        }
        else {
            Engine.drawText(Engine.graphics, Engine.dialogText, 6, 6, 0, 0);
        }
        // Buttons and soft-key labels are drawn only until a choice is made.
        if (Engine.hasButtons && Engine.dialogChoice == -1) {
            Engine.buttons[0].paint();
            Engine.buttons[1].paint();
            SaveManager.drawSoftKeyLabel(Engine.softKeys[0], 6, 3, 0, 0);
            SaveManager.drawSoftKeyLabel(Engine.softKeys[1], 6, 5, 0, 0);
        }
        // Bit 0x200 of the clock makes the prompt blink, switching on and off every 512 ms.
        if ((Engine.dialogId == 93 || Engine.dialogId == 182) && (System.currentTimeMillis() & 0x200L) != 0) {
            int promptDy = 0;
            if (Engine.dialogId == 182) {
                promptDy = 37;
            }
            Engine.drawPrompt(Engine.promptText, 6, 7, 0, promptDy);
        }
    }

    static void loadCommonSounds() {
        // Opens and closes pack "/4" itself, so it can run between steps without a pack already
        // open.
        Engine.openPack("/4");
        SoundBank.load(0);
        SoundBank.load(1);
        SoundBank.load(10);
        SoundBank.load(18);
        Engine.closePack();
    }

    static void startLevel(final int level, final int subIndex) {
        // lastLevelId is cleared here and set again by step 1001 once the level has loaded.
        Engine.lastLevelId = -1;
        Engine.levelId = level;
        Engine.levelWorld = subIndex;
        // The level run ends in state 15, the state that step 405 checks before unloading gameplay
        // sprites.
        startRun(Engine.levelSteps, 15, true);
    }

    public static void openDialog(final int dialog, final boolean withButtons) {
        Engine.openDialog(dialog, withButtons);
    }

}
