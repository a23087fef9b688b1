/**
 * Menu and slot helpers over GameState. Slots form an 8-entry table indexed (category << 2) +
 * item, with category 0 or 1 and item 0..3, so entries 0..3 belong to category 0 and 4..7 to
 * category 1.
 */
public final class GameMenuUtil
{

/**
 * Heights below 90 map to a tier of dh / 15, so 0..14 gives 0 and 75..89 gives 5; 90 and above
 * also give 5, which keeps the tier at 5 or below for any height.
 */
static int getTierFromHeight(final int dh) {
    if (dh >= 90) {
        return 5;
    }
    return dh / 15;
}
/**
 * Clamps the height to at most 90 and leaves negative values unchanged. When b is true the clamped
 * value is also stored as savedHeight.
 */
static void setDisplayHeight(final int height, final boolean b) {
    GameState.displayHeight = height;
    if (GameState.displayHeight > 90) {
        GameState.displayHeight = 90;
    }
    if (b) {
        GameState.savedHeight = GameState.displayHeight;
    }
}
/**
 * Items 0..3 map to icon ids 6, 5, 7 and 8; any other input gives -1, so callers have to check for
 * it.
 */
static int getIconId(final int n) {
    switch (n) {
        case 0: {
            return 6;
        }
        case 1: {
            return 5;
        }
        case 2: {
            return 7;
        }
        case 3: {
            return 8;
        }
        default: {
            return -1;
        }
    }
}
/**
 * Worked value: with displayHeight 47 the tier is 3, so n = 3*50 + 3*5*15 + (47 % 15)*5 = 150 +
 * 225 + 10 = 385.
 */
static void initMainScreen() {
    if (GameState.gameMode != 6) {
        final int n = getTierFromHeight(GameState.displayHeight) * 50 + getTierFromHeight(GameState.displayHeight) * 5 * 15 + GameState.displayHeight % 15 * 5;
        GameState.heightMode = 1;
        GameState.score += n;
        GameState.heightActor = Actor.createMoving(120, 36, 120, 36, 2000, 33, 0, 3, n, 0, GameLogic.tierFor(n), true, 5);
        // Trail count is 0 for tiers 0..2, then 1, 2 and 3 for tiers 3, 4 and 5.
        int n2 = 0;
        switch (getTierFromHeight(GameState.displayHeight)) {
            case 3: {
                n2 = 1;
                break;
            }
            case 4: {
                n2 = 2;
                break;
            }
            case 5: {
                n2 = 3;
                break;
            }
        }
        GameState.tierActors = GameState.pickups = new Actor[n2];
        for (int i = 0; i < n2; ++i) {
            GameState.tierActors[i] = Actor.createTrail(120, 36, 219, 13, 6, 31, 0, 5);
        }
        // One effect is spawned per tier, stepping 14 pixels down from y = 92.
        final int tierFromHeight = getTierFromHeight(GameState.displayHeight);
        for (int j = 0; j < tierFromHeight; ++j) {
            Actor.spawnEffect(10, 92 + j * 14, 9, 0, 5);
        }
    }
    // Runs after the actors are built from displayHeight, so this reset has to stay last. It also
    // runs in mode 6, where nothing above is built.
    setDisplayHeight(0, true);
}
static void setItemEnabled(final int n, final boolean b) {
    // An enabled item is stored as 0 and a disabled one as -1.
    GameState.itemStates[n] = (byte)(b ? 0 : (-1));
}
/**
 * The text entry must contain '|'. b picks the part before the separator, otherwise the part after
 * it. If there is no '|', indexOf returns -1 and substring throws.
 */
static String getLocalizedPart(final int n, final boolean b) {
    final String text = GameState.getText(n + 1087, true);
    final int index = text.indexOf('|');
    final String substring = text.substring(0, index);
    final String substring2 = text.substring(index + 1, text.length());
    if (b) {
        return substring;
    }
    return substring2;
}
/**
 * Category 0, items 0..3, map to texts 1108..1111; category 1 maps to 1112..1115. Any other pair
 * leaves n3 at -1, and that value is still passed to getText.
 */
static String getLocalizedLabel(final int n, final int n2, final boolean b) {
    int n3 = -1;
    switch (n) {
        case 0: {
            switch (n2) {
                case 0: {
                    n3 = 1108;
                    break;
                }
                case 1: {
                    n3 = 1109;
                    break;
                }
                case 2: {
                    n3 = 1110;
                    break;
                }
                case 3: {
                    n3 = 1111;
                    break;
                }
            }
            break;
        }
        case 1: {
            switch (n2) {
                case 0: {
                    n3 = 1112;
                    break;
                }
                case 1: {
                    n3 = 1113;
                    break;
                }
                case 2: {
                    n3 = 1114;
                    break;
                }
                case 3: {
                    n3 = 1115;
                    break;
                }
            }
            break;
        }
    }
    final String text = GameState.getText(n3, true);
    final int index = text.indexOf('|');
    final String substring = text.substring(0, index);
    final String substring2 = text.substring(index + 1, text.length());
    if (b) {
        return substring;
    }
    return substring2;
}
/**
 * Action -1 clears the target. Actions 0 and 2 set a delay of 500. Any other action keeps the
 * previous delay.
 */
static void setPendingAction(final int n, final int target) {
    GameState.pendingTarget = target;
    switch (n) {
        case -1: {
            GameState.pendingTarget = -1;
            break;
        }
        case 0: {
            GameState.pendingDelay = 0x1F4;
            break;
        }
        case 2: {
            GameState.pendingDelay = 0x1F4;
            break;
        }
    }
    GameState.pendingAction = n;
}
static void setFocusIndex(final int index) {
    GameState.focusIndex = index;
}
static boolean isSelected(final int n, final int n2) {
    return n == GameState.focusIndex && n2 == GameState.selectedIndex;
}
// Slots are indexed as (category << 2) + item.
static boolean isSlotEnabled(final int n, final int n2) {
    return n >= 0 && n2 >= 0 && GameState.slotEnabled[(n << 2) + n2];
}
private static void setSlotEnabled(final int n, final int n2, final boolean b) {
    if (n >= 0 && n2 >= 0) {
        GameState.slotEnabled[(n << 2) + n2] = b;
    }
}
/**
 * Only category-0 items 0 and 1 queue action 2. The slot is always disabled afterwards.
 */
static void onCategorySelected(final int item) {
    final int n = (0 << 2) + item;
    switch (item) {
        case 0: {
            setPendingAction(2, n);
            break;
        }
        case 1: {
            setPendingAction(2, n);
            break;
        }
    }
    setSlotEnabled(0, item, false);
}
/**
 * The slot is disabled before the branch runs. For category 0 this disables it a second time,
 * through onCategorySelected.
 */
static void onItemSelected(final int n, final int n2) {
    final int n3 = (n << 2) + n2;
    GameState.slotEnabled[n3] = false;
    switch (n) {
        case 0: {
            onCategorySelected(n2);
            break;
        }
        case 1: {
            switch (n2) {
                case 0: {
                    // Item 0 and item 2 read slotActors and slotCells for n3, so setupSlot must
                    // have filled them first.
                    GameState.slotActors[n3][0].setState(1);
                    Actor.spawnEffect(20, 219, 13, 0, 5);
                    setPendingAction(2, n3);
                    break;
                }
                case 2: {
                    GameState.refreshMode = 1;
                    for (int i = 0; i < GameState.slotCells[n3].length; ++i) {
                        GameState.slotCells[n3][i].status = 0;
                        if (GameState.slotCells[n3][i].occupant != null) {
                            GameState.slotCells[n3][i].occupant.props[4] = GameState.slotCells[n3][i].getType();
                            GameState.slotCells[n3][i].occupant.refresh(GameState.refreshValue);
                        }
                    }
                    Selector.setMode(0);
                    Selector.show(null, 0, 0, 0);
                    setPendingAction(2, n3);
                    break;
                }
                case 3: {
                    for (int j = 0; j < GameState.slotCells[n3].length; ++j) {
                        GameState.slotCells[n3][j].setHighlight(-1);
                    }
                    break;
                }
            }
            setSlotEnabled(1, n2, false);
            // Item 3 rebuilds the path grid, because the highlights cleared above can change which
            // cells are walkable.
            if (n2 == 3) {
                GameState.gridDirty = true;
                GameLogic.buildPathGrid();
                GameState.gridUpdated = true;
                break;
            }
            break;
        }
    }
    // The cell list is dropped for every category. A second call for the same slot therefore meets
    // null in items 2 and 3.
    GameState.slotCells[n3] = null;
}
/**
 * headerLevel 0, 1, 2 and 3+ select frames 9 to 12. A negative level leaves frame 0.
 */
static void drawHeader() {
    int b = 0;
    if (GameState.headerLevel >= 0 && GameState.headerLevel < 1) {
        b = 9;
    }
    else if (GameState.headerLevel >= 1 && GameState.headerLevel < 2) {
        b = 10;
    }
    else if (GameState.headerLevel >= 2 && GameState.headerLevel < 3) {
        b = 11;
    }
    else if (GameState.headerLevel >= 3) {
        b = 12;
    }
    GameState.sprites[13].drawFrame(GameState.graphics, b, 120 + GameState.headerOffset, 150, 0, 0, 0);
}
/**
 * Each button that is drawn moves the next one down by 50 px. The palette is saved first and
 * restored last, because drawSlotButton changes it.
 */
static void drawSlots(final int x, int n) {
    if (GameState.slotsHidden) {
        return;
    }
    final int d = GameState.sprites[13].getPalette();
    if (GameState.pendingAction != -1) {
        for (int i = 0; i < 4; ++i) {
            if (GameState.slotEnabled[i]) {
                if (drawSlotButton(0, i, x, n)) {
                    n += 50;
                }
            }
        }
        for (int j = 0; j < 4; ++j) {
            if (GameState.slotEnabled[j + 4]) {
                if (drawSlotButton(1, j, x, n)) {
                    n += 50;
                }
            }
        }
    }
    GameState.sprites[13].setPalette(d);
}
/**
 * True only for a non-null, non-empty subtitle.
 */
static boolean hasText() {
    return GameState.subtitle != null && GameState.subtitle.compareTo("") != 0;
}
/**
 * Only category-1 items 0 and 2 run on a countdown timer and show a progress bar.
 */
private static boolean isValidSlot(final int n, final int n2) {
    if (n == 0) {
        return false;
    }
    if (n == 1 && (n2 == 2 || n2 == 0)) {
        return true;
    }
    return false;
}
/**
 * Resets the slot table to 8 entries and clears the focus, selection and pending action. Every
 * slot is marked available.
 */
static void initSelection() {
    GameState.focusIndex = -1;
    GameState.selectedIndex = -1;
    GameState.slotEnabled = new boolean[8];
    GameState.slotTimers = new int[8];
    GameState.slotActors = GameState.sequenceActors = new Actor[8][];
    GameState.slotCells = GameState.sequenceCells = new Cell[8][];
    GameState.pendingAction = -1;
    GameState.pendingDelay = 0;
    GameState.pendingTarget = -1;
    GameState.slotAvailable = new boolean[8];
    for (int i = 0; i < GameState.slotAvailable.length; ++i) {
        GameState.slotAvailable[i] = true;
    }
}
/**
 * layoutType is set to 1 here, so the fixed 19x11 tile branch is always the one taken below.
 */
static void computeLayout() {
    GameState.layoutType = 1;
    GameState.wrappedText = GameState.sprites[33].wrapText(GameState.messageText, GameState.maxTextWidth, false);
    LoadingSteps.setLabel(GameState.messageText, 33, 0);
    GameState.boxWidth = ((ImageSprite.maxWidth < GameState.maxTextWidth) ? ImageSprite.maxWidth : GameState.maxTextWidth);
    // 15 px are added to the text height as padding.
    GameState.boxHeight = LoadingSteps.computeOffset(GameState.wrappedText[0], 33) + 15;
    GameState.textY = GameState.baseY;
    if (hasText()) {
        if (GameState.wrappedSubtitle == null) {
            GameState.boxHeight += LoadingSteps.computeOffset(1, 33);
        }
        else {
            GameState.boxHeight += LoadingSteps.computeOffset(GameState.wrappedSubtitle[0], 33);
        }
        GameState.textTop = GameState.textY - GameState.boxHeight / 2 + 2;
        GameState.textY += 5;
    }
    final int n = GameState.boxWidth;
    final int n2 = GameState.boxHeight;
    GameState.layoutReady = true;
    if (GameState.layoutType == 1) {
        GameState.tileWidth = 19;
        GameState.tileHeight = 11;
    }
    else {
        GameState.tileWidth = GameState.sprites[GameState.layoutSprites[GameState.layoutType]].frameWidth(GameState.layoutFrames[GameState.layoutType][4]);
        GameState.tileHeight = GameState.sprites[GameState.layoutSprites[GameState.layoutType]].frameHeight(GameState.layoutFrames[GameState.layoutType][4]);
    }
    // Tile counts are rounded up so the tiled area covers the box. Worked example: a box width of
    // 100 with 19 px tiles gives 5 columns (95 px), which becomes 6 columns (114 px).
    GameState.tileColumns = n / GameState.tileWidth;
    GameState.tileRows = n2 / GameState.tileHeight;
    GameState.tiledWidth = GameState.tileColumns * GameState.tileWidth;
    GameState.tiledHeight = GameState.tileRows * GameState.tileHeight;
    if (GameState.tiledWidth < n) {
        ++GameState.tileColumns;
        GameState.tiledWidth += GameState.tileWidth;
    }
    if (GameState.tiledHeight < n2) {
        ++GameState.tileRows;
        GameState.tiledHeight += GameState.tileHeight;
    }
}
/**
 * n is a bit mask, so several option flags can be cleared at once.
 */
static void clearOption(final int n) {
    GameState.missionFlags &= ~n;
}
static boolean hasOption(final int n) {
    return (GameState.missionFlags & n) != 0x0;
}
static void clearPending() {
    GameState.pendingObject = null;
    GameState.pendingActive = false;
}
/**
 * Returns true only when the pair has a frame: 0/0 → 15, 0/1 → 16, 1/0 → 14, 1/2 → 13. Other pairs
 * draw nothing and do not take up vertical space.
 */
private static boolean drawSlotButton(final int category, final int n, final int n2, final int n3) {
    boolean b = false;
    final int n4;
    final int n5 = n4 = ((category == 0) ? ((n == 0) ? 15 : ((n == 1) ? 16 : -1)) : ((category == 1) ? ((n == 0) ? 14 : ((n == 2) ? 13 : -1)) : -1));
    if (n4 > -1) {
        b = true;
        if (category == 0) {
            GameState.sprites[13].setPalette(1);
        }
        else {
            GameState.sprites[13].setPalette(0);
        }
        // The animation starts only on the first button drawn after animationPending is set.
        if (GameState.animationPending) {
            GameState.currentAnimation = n5;
            GameState.sprites[13].startAnimation(0, n5, -1);
            GameState.animationPending = false;
        }
        GameState.sprites[13].drawFrame(GameState.graphics, n5, n2 + 367 - 160, n3 + 52 + 50, 0, 0, 0);
        Game.drawText(getLocalizedLabel(category, n, true), 33, n2 + 236, n3 + 102, 24);
        if (isValidSlot(category, n)) {
            // Bar width goes from 0 to 48 px as the 60000 ms timer runs down. Worked example: with
            // 15000 ms left, n6 = 45000 and the width is 48*15000/60000 = 12.
            final int n6 = 60000 - GameState.slotTimers[(category << 2) + n];
            final int n7 = 0xEA60;
            final int n8 = 48 * (n7 - n6) / n7;
            final int n9 = n3 + 78 + 50;
            final int n10 = n2 + 343 - 160;
            GameState.graphics.setColor(-334520);
            GameState.fillBox(GameState.graphics, n10, n9 - 6, n8, 10);
            GameState.sprites[8].drawFrame(GameState.graphics, 18, n2 + 367 - 160, n3 + 78 + 50, 0, 0, 0);
            if (GameState.selector != null && GameState.selector.target != -1) {
                GameState.selector.x = n2 + 367;
                GameState.selector.y = n3 + 78;
                GameState.selector.draw();
            }
        }
    }
    return b;
}
/**
 * A negative bit index always counts as set. Indices must be below 32 to fit the int mask.
 */
static boolean isBitSet(final int n) {
    return n < 0 || (GameState.unlockedBits & 1 << n) != 0x0;
}
/**
 * n2 is ignored. A negative index is skipped.
 */
static void incrementCounter(final int n, final int n2) {
    if (n >= 0) {
        final int[] counters = GameState.counters;
        final int n3 = n;
        ++counters[n3];
    }
}
/**
 * Directions 0..3 map to 2, 4, 3 and 1; any other value gives -1.
 */
static int mapDirection(final int n) {
    switch (n) {
        case 0: {
            return 2;
        }
        case 1: {
            return 4;
        }
        case 2: {
            return 3;
        }
        case 3: {
            return 1;
        }
        default: {
            return -1;
        }
    }
}
static void showMessage(final String s) {
    GameState.showText(s, 120, 160, 236);
}
static void resetPanel() {
    GameState.ac_2 = false;
    GameState.i_8 = null;
    GameState.j_6 = null;
}
static void clearAllSlots() {
    if (GameState.slotEntries != null) {
        for (int i = 0; i < GameState.slotEntries.length; ++i) {
            clearSlot(i);
        }
    }
}
static boolean canPlaceAt(final int n, final Cell cell) {
    return cell != null && GameState.isPlaceable(n, cell.column, cell.row);
}
/**
 * Creates 7 entries of {id, column, row}, each cleared to -1.
 */
static void resetState() {
    GameState.missionFlags = 0;
    GameState.slotEntries = new byte[7][3];
    GameState.slotEntryFlags = new boolean[7];
    GameState.pendingObject = null;
    GameState.pendingActive = false;
    for (int i = 0; i < GameState.slotEntries.length; ++i) {
        clearSlot(i);
    }
}
/**
 * Returns the first entry whose id matches, or -1 when none does.
 */
static int findSlotIndex(final int n) {
    for (int i = 0; i < GameState.slotEntries.length; ++i) {
        if (GameState.slotEntries[i][0] == n) {
            return i;
        }
    }
    return -1;
}
static void updateSlots(final int n, final boolean b) {
    for (int i = 0; i < 4; ++i) {
        if (isSlotEnabled(0, i)) {
            applyCounterChange(0, i, n, b);
        }
    }
    for (int j = 0; j < 4; ++j) {
        if (isSlotEnabled(1, j)) {
            applyCounterChange(1, j, n, b);
        }
    }
}
static void refreshSlot(final int n, final boolean b) {
    final int slotIndex = findSlotIndex(n);
    // A highlight is cleared only when the stored position is walkable, which also skips the
    // cleared value -1.
    if (slotIndex > -1) {
        final byte b2 = GameState.slotEntries[slotIndex][1];
        final byte b3 = GameState.slotEntries[slotIndex][2];
        if (GameHelper.isWalkable(b2, b3)) {
            GameState.cells[b2][b3].setHighlight(-1);
        }
    }
}
static void toggleCellFlags(final boolean b) {
    for (int i = 0; i < GameState.slotActors.length; ++i) {
        if (GameState.slotActors[i] != null) {
            for (int j = 0; j < GameState.slotActors[i].length; ++j) {
                if (GameState.slotActors[i][j] != null) {
                    if (b) {
                        GameState.slotActors[i][j].addFlag(16);
                    }
                    else {
                        GameState.slotActors[i][j].removeFlag(16);
                    }
                }
            }
        }
    }
}
static void highlightCells(final Cell[] cells, final boolean b) {
    if (cells == null) {
        return;
    }
    for (int i = 0; i < cells.length; ++i) {
        // When b is false, cells must contain no null entries, because the else branch
        // dereferences every element.
        if (cells[i] != null && b && Cell.isHighlightable(cells[i].getType())) {
            cells[i].setHighlight(5);
        }
        else if (!b) {
            cells[i].removeFlag(4);
            cells[i].setHighlight(-1);
        }
    }
}
private static void clearSlot(final int n) {
    GameState.slotEntries[n][0] = -1;
    GameState.slotEntries[n][1] = -1;
    GameState.slotEntries[n][2] = -1;
    GameState.slotEntryFlags[n] = false;
}
/**
 * Only category 1 ticks. Timers tick only when the slot's timed status (items 0 and 2) equals b,
 * so b picks timed or untimed slots. n3 is the elapsed time taken off each timer.
 */
private static void applyCounterChange(final int n, final int n2, final int n3, final boolean b) {
    switch (n) {
        case 0: {
            return;
        }
        case 1: {
            if (isValidSlot(n, n2) == b) {
                switch (n2) {
                    case 0: {
                        final int[] timers = GameState.slotTimers;
                        final int n4 = 0x1 << 2 | 0x0;
                        timers[n4] -= n3;
                        // An expired timer ends the effect through onItemSelected, which disables
                        // the slot and drops its cells.
                        if (GameState.slotTimers[0x1 << 2 | 0x0] < 0) {
                            onItemSelected(1, 0);
                            break;
                        }
                        // In the last 10 seconds the selector is activated, but only if it is
                        // idle.
                        if (GameState.slotTimers[0x1 << 2 | 0x0] < 10000 && GameState.selector != null && GameState.selector.target == -1) {
                            GameState.selector.activate(1, -1);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        final int[] timers = GameState.slotTimers;
                        final int n5 = 0x1 << 2 | 0x1;
                        timers[n5] -= n3;
                        if (GameState.slotTimers[0x1 << 2 | 0x1] < 0) {
                            // The loop is bounded by itemStates.length but indexes unitStates, so
                            // unitStates must be at least that long.
                            for (int i = 0; i < GameState.itemStates.length; ++i) {
                                if (GameState.unitStates[i] != -1) {
                                    GameState.unitStates[i] = -1;
                                }
                            }
                            // availableCount is 7 minus the units still in state 1; every unit
                            // reset above no longer counts.
                            GameState.availableCount = 7;
                            for (int j = 0; j < 7; ++j) {
                                if (GameState.unitStates[j] == 1) {
                                    --GameState.availableCount;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 2: {
                        final int[] timers = GameState.slotTimers;
                        final int n6 = 0x1 << 2 | 0x2;
                        timers[n6] -= n3;
                        if (GameState.slotTimers[0x1 << 2 | 0x2] < 0) {
                            onItemSelected(1, 2);
                            break;
                        }
                        if (GameState.slotTimers[0x1 << 2 | 0x2] < 10000 && GameState.selector != null && GameState.selector.target == -1) {
                            GameState.selector.activate(1, -1);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        final int[] timers = GameState.slotTimers;
                        final int n7 = 0x1 << 2 | 0x3;
                        timers[n7] -= n3;
                        if (GameState.slotTimers[0x1 << 2 | 0x3] < 0) {
                            onItemSelected(1, 3);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            break;
        }
    }
}
static Cell[] getVisibleCells() {
    return buildCells(GameState.runStartX, GameState.runStartY, GameState.runEndX, GameState.runEndY);
}
/**
 * Arguments are forwarded unchanged as two corner coordinates.
 */
static Cell[] buildCells(final int n, final int n2, final int n3, final int n4) {
    return PuzzleUtils.getCellRun(n, n2, n3, n4);
}
static void handleCommand(final int n, final int n2) {
    switch (n) {
        case 0: {
            final int n3 = (0 << 2) + n2;
            switch (n2) {
                case 0: {
                    setPendingAction(0, n3);
                    GameState.selectedIndex = -1;
                    break;
                }
                case 1: {
                    setPendingAction(0, n3);
                    GameState.selectedIndex = -1;
                    break;
                }
                case 2: {
                    GameState.selectedIndex = -1;
                    break;
                }
                case 3: {
                    GameState.selectedIndex = -1;
                    break;
                }
            }
            // Category 0 always switches to state 1.
            GameState.switchState(1, 0, false);
            return;
        }
        case 1: {
            final int n3 = (1 << 2) + n2;
            boolean switched = false;
            switch (n2) {
                case 0: {
                    setPendingAction(0, n3);
                    GameState.selectedIndex = -1;
                    if (GameState.selector != null) {
                        GameState.selector.activate(-1, -1);
                    }
                    break;
                }
                case 1: {
                    GameState.selectedIndex = -1;
                    switched = true;
                    GameState.switchState(2, 1, false);
                    break;
                }
                case 2: {
                    setPendingAction(0, n3);
                    GameState.selectedIndex = -1;
                    break;
                }
                case 3: {
                    GameState.selectedIndex = -1;
                    break;
                }
            }
            // Item 1 has already switched to state 2, so the default switch is skipped for it.
            if (!switched) {
                GameState.switchState(1, 0, false);
            }
            if (n2 == 3) {
                GameState.gridDirty = true;
                GameLogic.buildPathGrid();
                GameState.gridUpdated = true;
            }
            if (n2 == 1) {
                GameState.availableCount = 7;
                for (int i = 0; i < 7; ++i) {
                    if (GameState.unitStates[i] == 1) {
                        --GameState.availableCount;
                    }
                }
            }
            break;
        }
    }
}
/**
 * The generic enable at the end also covers category-0 items and item 1/1, which never call
 * setSlotEnabled themselves.
 */
static void setupSlot(final int n, final int n2) {
    switch (n) {
        case 0: {
            final int n3 = (0 << 2) + n2;
            switch (n2) {
                case 2: {
                    GameHelper.closeLevel(19);
                    GameState.endLevel(true);
                    break;
                }
                case 3: {
                    GameState.slotActors[n3] = new Actor[1];
                    GameState.slotActors[n3][0] = Actor.create(120, 160, 6, 30, 0, 5);
                    GameState.phase = 0;
                    break;
                }
            }
            break;
        }
        case 1: {
            final int n4 = (0x1 << 2) + n2;
            switch (n2) {
                case 0: {
                    GameState.slotActors[n4] = new Actor[7];
                    GameState.spawnCount = 0;
                    GameState.phaseTimer = 0;
                    // Items 0 and 2 start a 60000 ms countdown, which matches the progress-bar
                    // scale in drawSlotButton.
                    GameState.slotTimers[n4] = 60000;
                    setSlotEnabled(1, 0, true);
                    break;
                }
                case 1: {
                    GameState.slotActors[n4] = new Actor[GameState.selectedUnits.length];
                    for (int i = 0; i < GameState.selectedUnits.length; ++i) {
                        final int[] unitScreenPos = GameScreen.unitScreenPos(GameState.selectedUnits[i]);
                        GameState.slotActors[n4][i] = Actor.create(unitScreenPos[0], unitScreenPos[1], 6, 25, 0, 5);
                        GameState.unitStates[GameState.selectedUnits[i]] = 0;
                    }
                    GameState.slotTimers[n4] = 0;
                    setSlotEnabled(1, 1, true);
                    break;
                }
                case 2: {
                    // Counting pass; the fill pass below must use the same test on the cell flags
                    // (224) so that the array size matches.
                    int length = 0;
                    for (int j = 0; j < GameState.cells.length; ++j) {
                        for (int k = 0; k < GameState.cells[j].length; ++k) {
                            if (GameState.cells[j][k] != null && GameState.cells[j][k].hasFlag(224)) {
                                ++length;
                            }
                        }
                    }
                    GameState.slotCells[n4] = new Cell[length];
                    int n5 = 0;
                    for (int l = 0; l < GameState.cells.length; ++l) {
                        for (int n6 = 0; n6 < GameState.cells[l].length; ++n6) {
                            if (GameState.cells[l][n6] != null && GameState.cells[l][n6].hasFlag(224)) {
                                GameState.slotCells[n4][n5++] = GameState.cells[l][n6];
                            }
                        }
                    }
                    GameState.slotActors[n4] = new Actor[GameState.slotCells[n4].length];
                    for (int n7 = 0; n7 < GameState.slotCells[n4].length; ++n7) {
                        final int fixedNegated = GameHelper.toFixedNegated(GameState.slotCells[n4][n7].column, false);
                        final int fixed = GameHelper.toFixed(GameState.slotCells[n4][n7].row, false);
                        GameState.slotActors[n4][n7] = Actor.create(GameState.toScreen(fixedNegated), GameState.toScreen(fixed), 6, 29, 0, 1);
                    }
                    GameState.slotTimers[n4] = 60000;
                    setSlotEnabled(1, 2, true);
                    break;
                }
                case 3: {
                    int length2 = 0;
                    for (int n8 = GameState.viewMinX; n8 < GameState.viewMaxX; ++n8) {
                        for (int n9 = GameState.viewMinY; n9 < GameState.viewMaxY; ++n9) {
                            if (GameState.cells[n8][n9] != null && GameState.cells[n8][n9].isActive() && GameState.cells[n8][n9].getType() != 16 && GameState.cells[n8][n9].getType() != 2048) {
                                ++length2;
                            }
                        }
                    }
                    final Cell[] array = new Cell[length2];
                    int n10 = 0;
                    for (int n11 = GameState.viewMinX; n11 < GameState.viewMaxX; ++n11) {
                        for (int n12 = GameState.viewMinY; n12 < GameState.viewMaxY; ++n12) {
                            if (GameState.cells[n11][n12] != null && GameState.cells[n11][n12].isActive() && GameState.cells[n11][n12].getType() != 16 && GameState.cells[n11][n12].getType() != 2048) {
                                array[n10++] = GameState.cells[n11][n12];
                            }
                        }
                    }
                    // Picks 5% of the eligible cells, at least 1. Worked example: 43 cells →
                    // 215/100 = 2. With no eligible cells none is picked.
                    int n13 = array.length * 5 / 100;
                    if (n13 <= 0 && array.length > 0) {
                        n13 = 1;
                    }
                    final int[] shuffledIndices = SaveManager.shuffledIndices(n13, 0, array.length - 1);
                    GameState.prepareIndices(shuffledIndices);
                    final Cell[] picked = new Cell[n13];
                    for (int n14 = 0; n14 < picked.length; ++n14) {
                        picked[n14] = array[shuffledIndices[n14]];
                    }
                    GameState.slotCells[n4] = picked;
                    GameState.slotActors[n4] = new Actor[GameState.slotCells[n4].length];
                    for (int n15 = 0; n15 < GameState.slotCells[n4].length; ++n15) {
                        final int fixedNegated2 = GameHelper.toFixedNegated(GameState.slotCells[n4][n15].column, false);
                        final int fixed2 = GameHelper.toFixed(GameState.slotCells[n4][n15].row, false);
                        GameState.slotActors[n4][n15] = Actor.create(GameState.toScreen(fixedNegated2), GameState.toScreen(fixed2), 6, 23, 0, 1);
                    }
                    // A timer of 1 makes the effect end on the first tick that takes off at least
                    // 2.
                    GameState.slotTimers[n4] = 1;
                    setSlotEnabled(1, 3, true);
                    break;
                }
            }
            break;
        }
    }
    GameState.slotEnabled[(n << 2) + n2] = true;
}
/**
 * The mission a script names next: bit `selection` (script ops 162, 163) of the mission flags.
 */
static int current() {
    return 1 << GameState.selection;
}
/**
 * Raises (or drops) the mission bits that hasOption tests.
 */
static void select(final int n, final boolean b) {
    if (b) {
        GameState.missionFlags |= n;
    } else {
        GameState.missionFlags &= ~n;
    }
}
static void advance() {
    clearOption(current());
    ++GameState.selection;
}
/**
 * The result timer ran out: a won campaign level is cleared (state 2), opens the next one (3), keeps its
 * best score and stars, and the progress is saved; then the results (16). A challenge keeps its score
 * in Game.endChallenge.
 */
static void finishLevel(final int outcome, final int value) {
    final int w = GameState.worldIndex;
    final int l = GameState.levelIndex;
    if (outcome > 0 && GameState.gameMode != 2) {
        GameState.levelStates[w][l] = 2;
        if (l < 9 && GameState.levelStates[w][l + 1] <= 0) {
            GameState.levelStates[w][l + 1] = 3;
        }
        GameState.levelScores[w][l] = Math.max(GameState.levelScores[w][l], value);
        GameState.levelStars[w][l] = (byte)Math.max(GameState.levelStars[w][l], Math.min(3, 1 + 3 * GameState.remaining / (GameState.levelParams[0] + 1)));
        SaveManager.saveProgress();
        // A world's last door won: the map and its selection move on to the next world that has map art.
        int n = w;
        while (l == GameState.doorCount - 1 && ++n < 5 && GameState.worldSpriteIds[n] == 0) {
        }
        if (n > w && n < 5) {
            BoardUtils.loadLevel(GameState.mapWorld = GameState.worldIndex = GameState.selectedWorld = n);
            GameState.selectedDoor = GameState.selectedLevel = 0;
        }
    }
    GameState.chapter = w;
    // The results' Bonus row adds up the points of the rows above it.
    GameState.bonus = 5 * GameState.counters[1] + 100 * GameState.counters[2] + 250 * GameState.counters[3] + GameState.counters[4];
    GameState.resultStep = 0;
    GameState.menuTimer = 0;
    GameLogic.setLevel(0);
    LoadingSteps.setNextState(16);
}
}
