/*
 * Static helpers that read and write shared GameState fields: height-meter scoring, power-up
 * slots, localized label lookup, message-box layout, mission bits, per-unit slot entries and level
 * completion. Power-up slots are indexed as (category << 2) + item in arrays of 8, which
 * resetPowerUpSlots allocates. setupSlot fills a slot's actors, cells and timer and enables it.
 * updateSlots then ticks the timers through tickSlotTimer, which calls endPowerUp when a timer
 * drops below zero. drawSlots draws the enabled slots while an action is pending, and
 * finishPowerUpSequence queues an action and switches the game state. The slotEntries helpers work
 * only after resetState has allocated that array.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static and works on GameState fields; the class keeps no state of its own.
 */
public final class GameMenuUtil
{

/**
 * Heights below 90 map to a tier of height / 15, so 0..14 gives 0 and 75..89 gives 5; 90 and above
 * also give 5, which keeps the tier at 5 or below for any height.
 */
static int getTierFromHeight(final int height) {
    if (height >= 90) {
        return 5;
    }
    // Java integer division truncates toward zero, so heights -14..-1 also give tier 0, while -15
    // gives -1; a negative height can produce a negative tier.
    return height / 15;
}
/**
 * Clamps the height to at most 90 and leaves negative values unchanged. When save is true the clamped
 * value is also stored as savedHeight.
 */
static void setDisplayHeight(final int height, final boolean save) {
    GameState.displayHeight = height;
    if (GameState.displayHeight > 90) {
        GameState.displayHeight = 90;
    }
    if (save) {
        GameState.savedHeight = GameState.displayHeight;
    }
}
/**
 * Items 0..3 map to 6, 5, 7 and 8, which is not in order. Any other item returns -1, so callers
 * must test for -1 before using the result as an index.
 */
static int getIconId(final int item) {
    switch (item) {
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
 * Worked value: with displayHeight 47 the tier is 3, so points = 3*50 + 3*5*15 + (47 % 15)*5 = 150 +
 * 225 + 10 = 385.
 */
static void payMeterBonus() {
    // In game mode 6 no points, actors or effects are created, but the height is still reset to 0
    // at the end.
    if (GameState.gameMode != 6) {
        // The first two terms add up to tier * 125, and the last adds 5 points for each height
        // unit past the start of the current tier.
        final int points = getTierFromHeight(GameState.displayHeight) * 50 + getTierFromHeight(GameState.displayHeight) * 5 * 15 + GameState.displayHeight % 15 * 5;
        GameState.heightMode = 1;
        GameState.score += points;
        GameState.heightActor = Actor.createMoving(120, 36, 120, 36, 2000, 33, 0, 3, points, 0, GameLogic.tierFor(points), true, 5);
        int trailCount = 0;
        // Tiers 0..2 leave trailCount at 0, and tiers 3, 4 and 5 give 1, 2 and 3 trail actors.
        // With displayHeight 47 (tier 3) one trail is created.
        switch (getTierFromHeight(GameState.displayHeight)) {
            case 3: {
                trailCount = 1;
                break;
            }
            case 4: {
                trailCount = 2;
                break;
            }
            case 5: {
                trailCount = 3;
                break;
            }
        }
        // tierActors and pickups are set to the same new array, so trails stored through one name
        // are seen through the other. A zero-length array still replaces whatever either field
        // held before.
        GameState.tierActors = GameState.pickups = new Actor[trailCount];
        for (int i = 0; i < trailCount; ++i) {
            GameState.tierActors[i] = Actor.createTrail(120, 36, 219, 13, 6, 31, 0, 5);
        }
        final int tierFromHeight = getTierFromHeight(GameState.displayHeight);
        // One effect is spawned per tier, 14 px apart from y 92, so tier 3 places them at y 92,
        // 106 and 120.
        for (int j = 0; j < tierFromHeight; ++j) {
            Actor.spawnEffect(10, 92 + j * 14, 9, 0, 5);
        }
    }
    // This runs in every game mode, so the meter always restarts from 0 and savedHeight becomes 0
    // as well.
    setDisplayHeight(0, true);
}
static void setItemEnabled(final int unit, final boolean enabled) {
    // Enabled stores 0 and disabled stores -1. unit indexes itemStates directly, so it must lie
    // inside that array.
    GameState.itemStates[unit] = (byte)(enabled ? 0 : (-1));
}
/**
 * The text entry must contain '|'. first picks the part before the separator, otherwise the part after
 * it. If there is no '|', indexOf returns -1 and substring throws.
 */
static String getLocalizedPart(final int id, final boolean first) {
    // Ids are offset by 1087 into the text table, so id 0 reads text 1087.
    final String text = GameState.getText(id + 1087, true);
    final int index = text.indexOf('|');
    final String firstPart = text.substring(0, index);
    final String secondPart = text.substring(index + 1, text.length());
    if (first) {
        return firstPart;
    }
    return secondPart;
}
/**
 * Category 0, items 0..3, map to texts 1108..1111; category 1 maps to 1112..1115. Any other pair
 * leaves textId at -1, and that value is still passed to getText.
 */
static String getLocalizedLabel(final int category, final int item, final boolean first) {
    int textId = -1;
    switch (category) {
        case 0: {
            switch (item) {
                case 0: {
                    textId = 1108;
                    break;
                }
                case 1: {
                    textId = 1109;
                    break;
                }
                case 2: {
                    textId = 1110;
                    break;
                }
                case 3: {
                    textId = 1111;
                    break;
                }
            }
            break;
        }
        case 1: {
            switch (item) {
                case 0: {
                    textId = 1112;
                    break;
                }
                case 1: {
                    textId = 1113;
                    break;
                }
                case 2: {
                    textId = 1114;
                    break;
                }
                case 3: {
                    textId = 1115;
                    break;
                }
            }
            break;
        }
    }
    final String text = GameState.getText(textId, true);
    final int index = text.indexOf('|');
    final String firstPart = text.substring(0, index);
    final String secondPart = text.substring(index + 1, text.length());
    if (first) {
        return firstPart;
    }
    return secondPart;
}
/**
 * The target is stored first and then overwritten with -1 only for action -1, so clearing the
 * action always clears the target whatever was passed.
 */
static void setPendingAction(final int action, final int target) {
    GameState.pendingTarget = target;
    switch (action) {
        case -1: {
            GameState.pendingTarget = -1;
            break;
        }
        case 0: {
            // Actions 0 and 2 both set the delay to 0x1F4 (500). Any other action keeps the
            // previous pendingDelay.
            GameState.pendingDelay = 0x1F4;
            break;
        }
        case 2: {
            GameState.pendingDelay = 0x1F4;
            break;
        }
    }
    // The action is stored last for every case, including -1. drawSlots draws nothing while
    // pendingAction is -1.
    GameState.pendingAction = action;
}
static void setFocusIndex(final int index) {
    GameState.focusIndex = index;
}
static boolean isSelected(final int focus, final int selected) {
    // Both indices must match at once, so a matching focus with a different selection returns
    // false.
    return focus == GameState.focusIndex && selected == GameState.selectedIndex;
}
// Slots are indexed as (category << 2) + item.
static boolean isSlotEnabled(final int category, final int item) {
    // Category 0 maps items 0..3 to slots 0..3, and category 1 maps them to 4..7. With the 8-entry
    // array from resetPowerUpSlots, the category must be 0 or 1 and the item below 4. Negative
    // arguments return false before any index is computed.
    return category >= 0 && item >= 0 && GameState.slotEnabled[(category << 2) + item];
}
private static void setSlotEnabled(final int category, final int item, final boolean enabled) {
    // Negative arguments are ignored silently rather than indexing the array.
    if (category >= 0 && item >= 0) {
        GameState.slotEnabled[(category << 2) + item] = enabled;
    }
}
/**
 * Items 0 and 1 queue pending action 2 with the slot number equal to the item, while items 2 and 3
 * are only disabled.
 */
static void endCategory0PowerUp(final int item) {
    final int slot = (0 << 2) + item;
    switch (item) {
        case 0: {
            setPendingAction(2, slot);
            break;
        }
        case 1: {
            setPendingAction(2, slot);
            break;
        }
    }
    setSlotEnabled(0, item, false);
}
/**
 * The slot is disabled before the branch runs. For category 0 this disables it a second time,
 * through endCategory0PowerUp.
 */
static void endPowerUp(final int category, final int item) {
    final int slot = (category << 2) + item;
    GameState.slotEnabled[slot] = false;
    switch (category) {
        case 0: {
            endCategory0PowerUp(item);
            break;
        }
        case 1: {
            switch (item) {
                // Item 0 sets state 1 on the first actor of the slot, spawns an effect and queues
                // action 2.
                case 0: {
                    // Item 0 and item 2 read slotActors and slotCells for slot, so setupSlot must
                    // have filled them first.
                    GameState.slotActors[slot][0].setState(1);
                    Actor.spawnEffect(20, 219, 13, 0, 5);
                    setPendingAction(2, slot);
                    break;
                }
                case 2: {
                    // Every stored cell gets status 0. A cell with an occupant copies its own type
                    // into the occupant's props[4] and then refreshes the occupant with
                    // refreshValue; the Selector is rebuilt after all cells are done.
                    GameState.refreshMode = 1;
                    for (int i = 0; i < GameState.slotCells[slot].length; ++i) {
                        GameState.slotCells[slot][i].status = 0;
                        if (GameState.slotCells[slot][i].occupant != null) {
                            GameState.slotCells[slot][i].occupant.props[4] = GameState.slotCells[slot][i].getType();
                            GameState.slotCells[slot][i].occupant.refresh(GameState.refreshValue);
                        }
                    }
                    Selector.invalidate(0);
                    Selector.rebuild(null, 0, 0, 0);
                    setPendingAction(2, slot);
                    break;
                }
                case 3: {
                    // Item 3 only clears the highlight on its picked cells and queues no pending
                    // action.
                    for (int j = 0; j < GameState.slotCells[slot].length; ++j) {
                        GameState.slotCells[slot][j].setHighlight(-1);
                    }
                    break;
                }
            }
            setSlotEnabled(1, item, false);
            // Only item 3 rebuilds the path grid. gridDirty is raised before buildPathGrid runs,
            // and gridUpdated is raised after it finishes.
            if (item == 3) {
                GameState.gridDirty = true;
                GameLogic.buildPathGrid();
                GameState.gridUpdated = true;
                break;
            }
            break;
        }
    }
    // The cell list is dropped for every category, after items 2 and 3 have walked it.
    // slotActors[slot] is left in place.
    GameState.slotCells[slot] = null;
}
static void drawHeader() {
    // Level 0 up to 1 gives frame 9, 1 up to 2 gives 10, 2 up to 3 gives 11, and 3 or more gives
    // 12. A negative headerLevel matches no range and keeps frame 0; for example, level 7 draws
    // frame 12.
    int frame = 0;
    if (GameState.headerLevel >= 0 && GameState.headerLevel < 1) {
        frame = 9;
    }
    else if (GameState.headerLevel >= 1 && GameState.headerLevel < 2) {
        frame = 10;
    }
    else if (GameState.headerLevel >= 2 && GameState.headerLevel < 3) {
        frame = 11;
    }
    else if (GameState.headerLevel >= 3) {
        frame = 12;
    }
    GameState.sprites[13].drawFrame(GameState.graphics, frame, 120 + GameState.headerOffset, 150, 0, 0, 0);
}
static void drawSlots(final int x, int y) {
    if (GameState.slotsHidden) {
        return;
    }
    // drawSlotButton switches sprite 13's palette per button, so the palette is saved here and
    // restored at the end, even when nothing is drawn.
    final int palette = GameState.sprites[13].getPalette();
    // Slots are drawn only while some action is pending, category 0 first and then category 1.
    if (GameState.pendingAction != -1) {
        for (int i = 0; i < 4; ++i) {
            if (GameState.slotEnabled[i]) {
                if (drawSlotButton(0, i, x, y)) {
                    // y advances 50 px only when a button was actually drawn. Enabled slots with
                    // no button frame, such as category 0 items 2 and 3 or category 1 items 1 and
                    // 3, take no space.
                    y += 50;
                }
            }
        }
        for (int j = 0; j < 4; ++j) {
            if (GameState.slotEnabled[j + 4]) {
                if (drawSlotButton(1, j, x, y)) {
                    y += 50;
                }
            }
        }
    }
    GameState.sprites[13].setPalette(palette);
}
static boolean hasText() {
    // Returns false for a null subtitle or one that compares equal to the empty string.
    return GameState.subtitle != null && GameState.subtitle.compareTo("") != 0;
}
private static boolean isTimedSlot(final int category, final int item) {
    // Only category 1 items 0 and 2 count as timed. setupSlot gives these a 60000 countdown, and
    // drawSlotButton draws a bar for them.
    if (category == 0) {
        return false;
    }
    if (category == 1 && (item == 2 || item == 0)) {
        return true;
    }
    return false;
}
static void resetPowerUpSlots() {
    // Everything is replaced by fresh arrays of 8 slots. It must run before setupSlot, updateSlots
    // or drawSlots, all of which index these arrays.
    GameState.focusIndex = -1;
    GameState.selectedIndex = -1;
    GameState.slotEnabled = new boolean[8];
    GameState.slotTimers = new int[8];
    // slotActors and sequenceActors refer to the same array, as do slotCells and sequenceCells, so
    // a write through one name shows through the other.
    GameState.slotActors = GameState.sequenceActors = new Actor[8][];
    GameState.slotCells = GameState.sequenceCells = new Cell[8][];
    GameState.pendingAction = -1;
    GameState.pendingDelay = 0;
    GameState.pendingTarget = -1;
    GameState.slotAvailable = new boolean[8];
    // Every slot starts available; slotEnabled and slotTimers start as false and 0.
    for (int i = 0; i < GameState.slotAvailable.length; ++i) {
        GameState.slotAvailable[i] = true;
    }
}
static void computeLayout() {
    GameState.layoutType = 1;
    // The text is wrapped first because wrappedText[0] feeds the box height below.
    GameState.wrappedText = GameState.sprites[33].wrapText(GameState.messageText, GameState.maxTextWidth, false);
    LoadingSteps.setLabel(GameState.messageText, 33, 0);
    // The box width is the smaller of ImageSprite.maxWidth and maxTextWidth.
    GameState.boxWidth = ((ImageSprite.maxWidth < GameState.maxTextWidth) ? ImageSprite.maxWidth : GameState.maxTextWidth);
    GameState.boxHeight = LoadingSteps.linesHeight(GameState.wrappedText[0], 33) + 15;
    GameState.textY = GameState.baseY;
    // With a subtitle, the box grows by the subtitle's wrapped height, or by one line's height
    // when wrappedSubtitle is null. textTop is then taken from the grown height, and the text
    // moves 5 px down.
    if (hasText()) {
        if (GameState.wrappedSubtitle == null) {
            GameState.boxHeight += LoadingSteps.linesHeight(1, 33);
        }
        else {
            GameState.boxHeight += LoadingSteps.linesHeight(GameState.wrappedSubtitle[0], 33);
        }
        GameState.textTop = GameState.textY - GameState.boxHeight / 2 + 2;
        GameState.textY += 5;
    }
    final int boxWidth = GameState.boxWidth;
    final int boxHeight = GameState.boxHeight;
    GameState.layoutReady = true;
    if (GameState.layoutType == 1) {
        // layoutType is set to 1 at the start of this method, so the tiles here are 19 by 11.
        GameState.tileWidth = 19;
        GameState.tileHeight = 11;
    }
    else {
        GameState.tileWidth = GameState.sprites[GameState.layoutSprites[GameState.layoutType]].frameWidth(GameState.layoutFrames[GameState.layoutType][4]);
        GameState.tileHeight = GameState.sprites[GameState.layoutSprites[GameState.layoutType]].frameHeight(GameState.layoutFrames[GameState.layoutType][4]);
    }
    // The tile counts round up so the tiled area covers the box. For example, with a box 100 wide,
    // 100 / 19 gives 5 columns covering 95 px; since 95 < 100 this becomes 6 columns and 114 px. A
    // height of 50 gives 4 rows covering 44 px, which then becomes 5 rows and 55 px.
    GameState.tileColumns = boxWidth / GameState.tileWidth;
    GameState.tileRows = boxHeight / GameState.tileHeight;
    GameState.tiledWidth = GameState.tileColumns * GameState.tileWidth;
    GameState.tiledHeight = GameState.tileRows * GameState.tileHeight;
    if (GameState.tiledWidth < boxWidth) {
        ++GameState.tileColumns;
        GameState.tiledWidth += GameState.tileWidth;
    }
    if (GameState.tiledHeight < boxHeight) {
        ++GameState.tileRows;
        GameState.tiledHeight += GameState.tileHeight;
    }
}
/**
 * flags is a bit mask, so several option flags can be cleared at once.
 */
static void clearMissionFlags(final int flags) {
    GameState.missionFlags &= ~flags;
}
static boolean hasMissionFlag(final int flags) {
    // Returns true when any one of the given bits is set, not only when all of them are.
    return (GameState.missionFlags & flags) != 0;
}
static void clearPending() {
    GameState.pendingObject = null;
    GameState.pendingActive = false;
}
private static boolean drawSlotButton(final int category, final int item, final int x, final int y) {
    boolean drawn = false;
    // Category 0 uses frame 15 for item 0 and 16 for item 1. Category 1 uses 14 for item 0 and 13
    // for item 2. Every other pair gives -1, so nothing is drawn and false is returned, which
    // keeps drawSlots from advancing y.
    final int frame = ((category == 0) ? ((item == 0) ? 15 : ((item == 1) ? 16 : -1)) : ((category == 1) ? ((item == 0) ? 14 : ((item == 2) ? 13 : -1)) : -1));
    if (frame > -1) {
        drawn = true;
        // Category 0 buttons use palette 1 and category 1 buttons use palette 0. drawSlots
        // restores the saved palette afterwards.
        if (category == 0) {
            GameState.sprites[13].setPalette(1);
        }
        else {
            GameState.sprites[13].setPalette(0);
        }
        // The first button drawn after animationPending is raised starts its animation and clears
        // the flag, so each raise animates only one button.
        if (GameState.animationPending) {
            GameState.currentAnimation = frame;
            GameState.sprites[13].startAnimation(0, frame, -1);
            GameState.animationPending = false;
        }
        GameState.sprites[13].drawFrame(GameState.graphics, frame, x + 367 - 160, y + 52 + 50, 0, 0, 0);
        // The label is the part before '|' in the slot's text, drawn right-aligned with its right
        // edge at x + 236.
        Game.drawText(getLocalizedLabel(category, item, true), 33, x + 236, y + 102, Graphics.RIGHT | Graphics.TOP);
        if (isTimedSlot(category, item)) {
            // Bar width goes from 0 to 48 px as the 60000 ms timer runs down. Worked example: with
            // 15000 ms left, elapsed = 45000 and the width is 48*15000/60000 = 12.
            final int elapsed = 60000 - GameState.slotTimers[(category << 2) + item];
            final int duration = 0xEA60;
            final int barWidth = 48 * (duration - elapsed) / duration;
            final int barY = y + 78 + 50;
            final int barX = x + 343 - 160;
            GameState.graphics.setColor(-334520);
            GameState.fillBox(GameState.graphics, barX, barY - 6, barWidth, 10);
            GameState.sprites[8].drawFrame(GameState.graphics, 18, x + 367 - 160, y + 78 + 50, 0, 0, 0);
            // The selector is drawn only when it exists and has a target. It is placed at x + 367,
            // y + 78, without the -160 and +50 offsets used for the bar.
            if (GameState.selector != null && GameState.selector.target != -1) {
                GameState.selector.x = x + 367;
                GameState.selector.y = y + 78;
                GameState.selector.draw();
            }
        }
    }
    return drawn;
}
static boolean isBitSet(final int bit) {
    // Any negative bit counts as unlocked. Java masks an int shift count to its low 5 bits, so bit
    // 33 tests the same mask bit as bit 1.
    return bit < 0 || (GameState.unlockedBits & 1 << bit) != 0;
}
/**
 * A negative index is skipped.
 */
static void incrementCounter(final int counter, final int unused) {
    // The second argument is never read.
    if (counter >= 0) {
        ++GameState.counters[counter];
    }
}
static int mapDirection(final int direction) {
    // Directions 0..3 map to 2, 4, 3 and 1, so the results run from 1 to 4. Any other input gives
    // -1.
    switch (direction) {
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
static void showMessage(final String message) {
    GameState.showText(message, 120, 160, 236);
}
static void resetPanel() {
    GameState.panelActive = false;
    GameState.panelObject = null;
    GameState.panelData = null;
}
static void clearAllSlots() {
    // This does nothing until resetState has allocated slotEntries.
    if (GameState.slotEntries != null) {
        for (int i = 0; i < GameState.slotEntries.length; ++i) {
            clearSlot(i);
        }
    }
}
static boolean canPlaceAt(final int unit, final Cell cell) {
    // A null cell returns false without calling isPlaceable; otherwise the cell's column and row
    // are checked.
    return cell != null && GameState.isPlaceable(unit, cell.column, cell.row);
}
static void resetState() {
    // All mission bits are cleared, and 7 entries are allocated. Each entry holds a unit, a column
    // and a row in fields 0, 1 and 2, as findSlotIndex and clearTriggerHighlight read them.
    GameState.missionFlags = 0;
    GameState.slotEntries = new byte[7][3];
    GameState.slotEntryFlags = new boolean[7];
    GameState.pendingObject = null;
    GameState.pendingActive = false;
    // Each entry is cleared to -1. Because cleared entries hold -1 in field 0, findSlotIndex(-1)
    // matches the first cleared entry.
    for (int i = 0; i < GameState.slotEntries.length; ++i) {
        clearSlot(i);
    }
}
static int findSlotIndex(final int unit) {
    // A linear scan returns the first entry whose unit matches, or -1 when none does.
    for (int i = 0; i < GameState.slotEntries.length; ++i) {
        if (GameState.slotEntries[i][0] == unit) {
            return i;
        }
    }
    return -1;
}
static void updateSlots(final int elapsed, final boolean timed) {
    // All 8 slots are visited, category 0 before category 1. Category 0 slots return from
    // tickSlotTimer without changing anything.
    for (int i = 0; i < 4; ++i) {
        if (isSlotEnabled(0, i)) {
            tickSlotTimer(0, i, elapsed, timed);
        }
    }
    for (int j = 0; j < 4; ++j) {
        if (isSlotEnabled(1, j)) {
            tickSlotTimer(1, j, elapsed, timed);
        }
    }
}
static void clearTriggerHighlight(final int unit, final boolean unused) {
    // The entry's column and row are used, and the cell highlight is cleared only where GameHelper
    // reports an empty floor. The boolean argument is never read.
    final int slotIndex = findSlotIndex(unit);
    if (slotIndex > -1) {
        final byte column = GameState.slotEntries[slotIndex][1];
        final byte row = GameState.slotEntries[slotIndex][2];
        if (GameHelper.isEmptyFloorAt(column, row)) {
            GameState.cells[column][row].setHighlight(-1);
        }
    }
}
static void toggleSlotActorFlag(final boolean add) {
    // Flag 16 is added to or removed from every actor in every slot. Null slot rows and null
    // actors are skipped.
    for (int i = 0; i < GameState.slotActors.length; ++i) {
        if (GameState.slotActors[i] != null) {
            for (int j = 0; j < GameState.slotActors[i].length; ++j) {
                if (GameState.slotActors[i][j] != null) {
                    if (add) {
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
static void highlightCells(final Cell[] cells, final boolean highlight) {
    if (cells == null) {
        return;
    }
    // With highlight true, only non-null cells whose type passes Cell.isHighlightable get
    // highlight 5, and the others are left untouched.
    for (int i = 0; i < cells.length; ++i) {
        // When highlight is false, cells must contain no null entries, because the else branch
        // dereferences every element.
        if (cells[i] != null && highlight && Cell.isHighlightable(cells[i].getType())) {
            cells[i].setHighlight(5);
        }
        else if (!highlight) {
            cells[i].removeFlag(4);
            cells[i].setHighlight(-1);
        }
    }
}
private static void clearSlot(final int entry) {
    // All three fields become -1 and the entry's flag is cleared, so findSlotIndex no longer
    // matches this entry's old unit.
    GameState.slotEntries[entry][0] = -1;
    GameState.slotEntries[entry][1] = -1;
    GameState.slotEntries[entry][2] = -1;
    GameState.slotEntryFlags[entry] = false;
}
/**
 * Only category 1 ticks. Timers tick only when the slot's timed status (items 0 and 2) equals timed,
 * so it picks timed or untimed slots. elapsed is the time taken off each timer.
 */
private static void tickSlotTimer(final int category, final int item, final int elapsed, final boolean timed) {
    switch (category) {
        case 0: {
            return;
        }
        case 1: {
            if (isTimedSlot(category, item) == timed) {
                switch (item) {
                    case 0: {
                        GameState.slotTimers[1 << 2 | 0] -= elapsed;
                        // An expired timer ends the effect through endPowerUp, which disables
                        // the slot and drops its cells.
                        if (GameState.slotTimers[1 << 2 | 0] < 0) {
                            endPowerUp(1, 0);
                            break;
                        }
                        // In the last 10000 of the countdown, the selector is activated on every
                        // tick in which it exists and has no target.
                        if (GameState.slotTimers[1 << 2 | 0] < 10000 && GameState.selector != null && GameState.selector.target == -1) {
                            GameState.selector.activate(1, -1);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // setupSlot starts this timer at 0, so the first tick with a positive
                        // elapsed makes it negative. For example, 0 - 33 = -33, which runs the
                        // reset below.
                        GameState.slotTimers[1 << 2 | 1] -= elapsed;
                        if (GameState.slotTimers[1 << 2 | 1] < 0) {
                            // The loop runs up to itemStates.length but indexes unitStates, so
                            // unitStates must be at least that long. Each state that is not -1 is
                            // set to -1.
                            for (int i = 0; i < GameState.itemStates.length; ++i) {
                                if (GameState.unitStates[i] != -1) {
                                    GameState.unitStates[i] = -1;
                                }
                            }
                            // The recount starts at 7 and subtracts one for each of the first 7
                            // unit states still equal to 1.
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
                        GameState.slotTimers[1 << 2 | 2] -= elapsed;
                        if (GameState.slotTimers[1 << 2 | 2] < 0) {
                            endPowerUp(1, 2);
                            break;
                        }
                        if (GameState.slotTimers[1 << 2 | 2] < 10000 && GameState.selector != null && GameState.selector.target == -1) {
                            GameState.selector.activate(1, -1);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        // setupSlot starts this timer at 1, so any tick with elapsed of 2 or more
                        // ends the power-up. For example, 1 - 33 = -32 calls endPowerUp(1, 3).
                        // Item 3 is untimed, so it ticks only when timed is false.
                        GameState.slotTimers[1 << 2 | 3] -= elapsed;
                        if (GameState.slotTimers[1 << 2 | 3] < 0) {
                            endPowerUp(1, 3);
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
static Cell[] getRunCells() {
    // The run's start X, start Y, end X and end Y are passed in that order as from, to, fixed and
    // axis.
    return buildCells(GameState.runStartX, GameState.runStartY, GameState.runEndX, GameState.runEndY);
}
/**
 * Arguments are forwarded unchanged to PuzzleUtils.getCellRun.
 */
static Cell[] buildCells(final int from, final int to, final int fixed, final int axis) {
    return PuzzleUtils.getCellRun(from, to, fixed, axis);
}
static void finishPowerUpSequence(final int category, final int item) {
    // Every branch clears selectedIndex. Category 0 items 0 and 1, and category 1 items 0 and 2,
    // also queue pending action 0, which sets a 0x1F4 delay.
    switch (category) {
        case 0: {
            final int slot = (0 << 2) + item;
            switch (item) {
                case 0: {
                    setPendingAction(0, slot);
                    GameState.selectedIndex = -1;
                    break;
                }
                case 1: {
                    setPendingAction(0, slot);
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
            // Category 0 always switches to state 1, 0 and returns here.
            GameState.switchState(1, 0, false);
            return;
        }
        case 1: {
            final int slot = (1 << 2) + item;
            boolean switched = false;
            switch (item) {
                case 0: {
                    setPendingAction(0, slot);
                    GameState.selectedIndex = -1;
                    if (GameState.selector != null) {
                        // Item 0 also calls activate(-1, -1) on the selector when one exists.
                        GameState.selector.activate(-1, -1);
                    }
                    break;
                }
                case 1: {
                    GameState.selectedIndex = -1;
                    // Item 1 switches to state 2, 1 instead, and the flag keeps the default switch
                    // below from overriding it.
                    switched = true;
                    GameState.switchState(2, 1, false);
                    break;
                }
                case 2: {
                    setPendingAction(0, slot);
                    GameState.selectedIndex = -1;
                    break;
                }
                case 3: {
                    GameState.selectedIndex = -1;
                    break;
                }
            }
            if (!switched) {
                GameState.switchState(1, 0, false);
            }
            if (item == 3) {
                GameState.gridDirty = true;
                GameLogic.buildPathGrid();
                GameState.gridUpdated = true;
            }
            if (item == 1) {
                // After item 1, availableCount is recounted as 7 minus the number of the first 7
                // unit states equal to 1.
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
static void setupSlot(final int category, final int item) {
    switch (category) {
        case 0: {
            final int slot = (0 << 2) + item;
            switch (item) {
                case 2: {
                    // Category 0 item 2 plays sound 19 and ends the level; it creates no actors,
                    // cells or timer.
                    GameHelper.playSoundOnce(19);
                    GameState.endLevel(true);
                    break;
                }
                case 3: {
                    GameState.slotActors[slot] = new Actor[1];
                    GameState.slotActors[slot][0] = Actor.create(120, 160, 6, 30, 0, 5);
                    GameState.phase = 0;
                    break;
                }
            }
            break;
        }
        case 1: {
            final int slot = (1 << 2) + item;
            switch (item) {
                case 0: {
                    // Seven actor places are allocated but left null here. spawnCount and
                    // phaseTimer restart from 0.
                    GameState.slotActors[slot] = new Actor[7];
                    GameState.spawnCount = 0;
                    GameState.phaseTimer = 0;
                    GameState.slotTimers[slot] = 60000;
                    setSlotEnabled(1, 0, true);
                    break;
                }
                case 1: {
                    // One actor is created per selected unit, at that unit's screen position, and
                    // each selected unit's state is set to 0. The timer starts at 0, which
                    // tickSlotTimer ends on its first tick.
                    GameState.slotActors[slot] = new Actor[GameState.selectedUnits.length];
                    for (int i = 0; i < GameState.selectedUnits.length; ++i) {
                        final int[] unitScreenPos = GameScreen.unitScreenPos(GameState.selectedUnits[i]);
                        GameState.slotActors[slot][i] = Actor.create(unitScreenPos[0], unitScreenPos[1], 6, 25, 0, 5);
                        GameState.unitStates[GameState.selectedUnits[i]] = 0;
                    }
                    GameState.slotTimers[slot] = 0;
                    setSlotEnabled(1, 1, true);
                    break;
                }
                case 2: {
                    // Two passes over the grid are made: the first counts the cells that pass
                    // hasFlag(224) and the second fills an array of exactly that size. Both passes
                    // must use the same test, or the fill overruns or leaves nulls.
                    int count = 0;
                    for (int j = 0; j < GameState.cells.length; ++j) {
                        for (int k = 0; k < GameState.cells[j].length; ++k) {
                            if (GameState.cells[j][k] != null && GameState.cells[j][k].hasFlag(224)) {
                                ++count;
                            }
                        }
                    }
                    GameState.slotCells[slot] = new Cell[count];
                    int filled = 0;
                    for (int x = 0; x < GameState.cells.length; ++x) {
                        for (int y = 0; y < GameState.cells[x].length; ++y) {
                            if (GameState.cells[x][y] != null && GameState.cells[x][y].hasFlag(224)) {
                                GameState.slotCells[slot][filled++] = GameState.cells[x][y];
                            }
                        }
                    }
                    GameState.slotActors[slot] = new Actor[GameState.slotCells[slot].length];
                    for (int i = 0; i < GameState.slotCells[slot].length; ++i) {
                        final int fixedX = GameHelper.toFixedX(GameState.slotCells[slot][i].column, false);
                        final int fixedY = GameHelper.toFixedY(GameState.slotCells[slot][i].row, false);
                        GameState.slotActors[slot][i] = Actor.create(GameState.toScreen(fixedX), GameState.toScreen(fixedY), 6, 29, 0, 1);
                    }
                    GameState.slotTimers[slot] = 60000;
                    setSlotEnabled(1, 2, true);
                    break;
                }
                case 3: {
                    int count = 0;
                    // The visible range includes the min bounds and excludes the max bounds.
                    // Active cells of type 16 or 2048 are skipped in both passes.
                    for (int x = GameState.viewMinX; x < GameState.viewMaxX; ++x) {
                        for (int y = GameState.viewMinY; y < GameState.viewMaxY; ++y) {
                            if (GameState.cells[x][y] != null && GameState.cells[x][y].isActive() && GameState.cells[x][y].getType() != 16 && GameState.cells[x][y].getType() != 2048) {
                                ++count;
                            }
                        }
                    }
                    final Cell[] eligible = new Cell[count];
                    int filled = 0;
                    for (int x = GameState.viewMinX; x < GameState.viewMaxX; ++x) {
                        for (int y = GameState.viewMinY; y < GameState.viewMaxY; ++y) {
                            if (GameState.cells[x][y] != null && GameState.cells[x][y].isActive() && GameState.cells[x][y].getType() != 16 && GameState.cells[x][y].getType() != 2048) {
                                eligible[filled++] = GameState.cells[x][y];
                            }
                        }
                    }
                    // Picks 5% of the eligible cells, at least 1. Worked example: 43 cells →
                    // 215/100 = 2. With no eligible cells none is picked.
                    int pickCount = eligible.length * 5 / 100;
                    if (pickCount <= 0 && eligible.length > 0) {
                        pickCount = 1;
                    }
                    final int[] shuffledIndices = SaveManager.shuffledIndices(pickCount, 0, eligible.length - 1);
                    // Sorting the random indices keeps the picked cells in the same
                    // column-then-row order as the scan.
                    GameState.sortAscending(shuffledIndices);
                    final Cell[] picked = new Cell[pickCount];
                    for (int i = 0; i < picked.length; ++i) {
                        picked[i] = eligible[shuffledIndices[i]];
                    }
                    GameState.slotCells[slot] = picked;
                    GameState.slotActors[slot] = new Actor[GameState.slotCells[slot].length];
                    for (int i = 0; i < GameState.slotCells[slot].length; ++i) {
                        final int fixedX = GameHelper.toFixedX(GameState.slotCells[slot][i].column, false);
                        final int fixedY = GameHelper.toFixedY(GameState.slotCells[slot][i].row, false);
                        GameState.slotActors[slot][i] = Actor.create(GameState.toScreen(fixedX), GameState.toScreen(fixedY), 6, 23, 0, 1);
                    }
                    // A timer of 1 makes the next untimed tick with elapsed of 2 or more call
                    // endPowerUp(1, 3).
                    GameState.slotTimers[slot] = 1;
                    setSlotEnabled(1, 3, true);
                    break;
                }
            }
            break;
        }
    }
    // This enables every slot it reaches, including category 0 slots that never called
    // setSlotEnabled and category 0 item 2 after the level has ended.
    GameState.slotEnabled[(category << 2) + item] = true;
}
/**
 * The mission a script names next: bit `selection` (script ops 162, 163) of the mission flags.
 */
static int currentMissionBit() {
    return 1 << GameState.selection;
}
/**
 * Raises (or drops) the mission bits that hasMissionFlag tests.
 */
static void setMissionFlags(final int flags, final boolean raise) {
    if (raise) {
        GameState.missionFlags |= flags;
    } else {
        GameState.missionFlags &= ~flags;
    }
}
static void advanceMission() {
    // The current bit is cleared before selection moves on. Swapping the two steps would clear the
    // next mission's bit instead.
    clearMissionFlags(currentMissionBit());
    ++GameState.selection;
}
/**
 * The result timer ran out: a won campaign level is cleared (state 2), opens the next one (3), keeps its
 * best score and stars, and the progress is saved; then the results (16). A challenge keeps its score
 * in Game.endChallenge.
 */
static void finishLevel(final int outcome, final int value) {
    final int world = GameState.worldIndex;
    final int level = GameState.levelIndex;
    // Only a positive outcome outside game mode 2 updates levels, scores, stars and the save. The
    // results path below runs for every outcome.
    if (outcome > 0 && GameState.gameMode != 2) {
        GameState.levelStates[world][level] = 2;
        // level < 9 keeps level + 1 at 9 or below. The next level is opened only when its state is
        // 0 or less, so a level that is already open or cleared keeps its state.
        if (level < 9 && GameState.levelStates[world][level + 1] <= 0) {
            GameState.levelStates[world][level + 1] = 3;
        }
        GameState.levelScores[world][level] = Math.max(GameState.levelScores[world][level], value);
        // Stars are 1 + 3 * remaining / (levelParams[0] + 1), capped at 3 and never lower than the
        // stored value. For example, remaining 5 with levelParams[0] 9 gives 1 + 15/10 = 2, and
        // remaining 0 gives 1.
        GameState.levelStars[world][level] = (byte)Math.max(GameState.levelStars[world][level], Math.min(3, 1 + 3 * GameState.remaining / (GameState.levelParams[0] + 1)));
        SaveManager.saveProgress();
        // A world's last door won: the map and its selection move on to the next world that has map art.
        int nextWorld = world;
        // The loop has an empty body because the condition does all the work. It runs only when
        // the last door was won, and it steps nextWorld up while the world's sprite id is 0. For
        // example, from world 1, with world 2 at 0 and world 3 non-zero, it stops at 3; if no
        // world qualifies it reaches 5 and the guard below skips the move.
        while (level == GameState.doorCount - 1 && ++nextWorld < 5 && GameState.worldSpriteIds[nextWorld] == 0) {
        }
        if (nextWorld > world && nextWorld < 5) {
            // The chained assignment sets mapWorld, worldIndex and selectedWorld to the new world.
            // The local variable world still holds the finished world, so chapter is set from that
            // one.
            BoardUtils.loadWorldMap(GameState.mapWorld = GameState.worldIndex = GameState.selectedWorld = nextWorld);
            GameState.selectedDoor = GameState.selectedLevel = 0;
        }
    }
    GameState.chapter = world;
    // The results' Bonus row adds up the points of the rows above it.
    GameState.bonus = 5 * GameState.counters[1] + 100 * GameState.counters[2] + 250 * GameState.counters[3] + GameState.counters[4];
    GameState.resultStep = 0;
    GameState.menuTimer = 0;
    GameLogic.setResultStep(0);
    LoadingSteps.setNextState(16);
}
}
