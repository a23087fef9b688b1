/**
 * A board cell. Types are single bits: 2 floor, 8 goal, 16 start, 32-256 bonus squares, 512/1024
 * signals, 2048 hole, 4096 switch, 8192 and 65536 walls, 16384 start arrow, 131072 unlock.
 * State: -1 none, 0/1 linked off/on, 2 goal open, 3 blocks the path, 5 highlighted.
 */
final class Cell {
    private static final int BONUS = 32 | 64 | 128 | 256;
    private final int type;
    /**
     * column, col and x hold the same value, and row and y the same value. They are final, so they
     * cannot drift apart.
     */
    final int column, col, x, row, y;
    /**
     * kind starts equal to type but can be changed, while type is final. state -1 means none and
     * itemId -1 means no item.
     */
    int kind, status, state = -1, flags, variant, frame, itemId = -1, linkDirs;
    boolean locked, alwaysDraw;
    /**
     * ' ' means no fixed letter; hasLetter compares against it.
     */
    char letter = ' ';
    Actor occupant;
    Cell link;
    Selector marker;

    Cell(int type, int column, int row) {
        this.type = kind = type;
        this.column = col = x = column;
        this.row = y = row;
    }

    int getType() {
        return type;
    }

    int type() {
        return type;
    }

    void setState(int s) {
        state = s;
    }

    void setHighlight(int s) {
        state = s;
    }

    /** Type bits (a power-up picks the bonus squares 32|64|128 by them). */
    boolean hasFlag(int m) {
        return (type & m) != 0;
    }

    void removeFlag(int m) {
        flags &= ~m;
    }

    void clearFlags(int m) {
        flags &= ~m;
    }

    void clearMark(int m) {
        flags &= ~m;
    }

    /** The occupant's letter, else the fixed letter; ' ' = none. */
    char getLetter(boolean unused) {
        // A placed tile wins over the fixed letter.
        return occupant != null ? (char) occupant.props[2] : letter;
    }

    boolean hasLetter(boolean unused) {
        return getLetter(unused) != ' ';
    }

    /** A letter laid this turn: the word played is the line with more than one (GameLogic). */
    boolean isFilled() {
        // A letter of an earlier turn is locked, so it is not counted as filled.
        return hasLetter(false) && !locked;
    }

    /** A floor that can hold a letter; a switch a chain revealed (status 2) is floor. */
    boolean isPlayable() {
        // A non-zero status stands in for the type. State 3 blocks the cell whatever its type.
        int t = status != 0 ? status : type;
        return t != 4 && t != 4096 && t != 8192 && t != 65536 && state != 3;
    }

    /** A cell of the words laid so far (PuzzleUtils' rack targets). */
    /** A floor with no letter yet. */
    boolean isEmptyFloor() {
        return isPlayable() && !hasLetter(false);
    }

    boolean isActive() {
        return isPlayable();
    }

    boolean isBusy() {
        // Busy only while the marker plays a real animation (> -1) that has not finished.
        return marker != null && marker.animation > -1 && !marker.isDone();
    }

    void addLink(int dir) {
        // One bit per direction, so dir must lie in 0..31.
        linkDirs |= 1 << dir;
    }

    int getSurfaceHeight() {
        return variant;
    }

    /** Goal and start frames (renderScene's drawCell leaves them out), the state marker, then a letter as a rack tile. */
    void drawContents(int x, int y, int tick, int unused, boolean enabled) {
        if (type == 8 || type == 16) {
            Game.sprites[Game.tileSpriteIds[tick]].drawFrame(Game.graphics, frameFor(type), x - 16, y - 16, 0, 0, 0);
        }
        if (marker != null) {
            marker.x = x;
            marker.y = y;
            marker.draw();
        }
        if (!hasLetter(false)) return;
        Game.sprites[1].drawFrame(Game.graphics, 11, x, y, 0, 0, 0);
        Actor.drawBadge(x, y, getLetter(false), 0, enabled);
    }

    /** Marker sprite of a cell state, -1 = no marker. */
    static int spriteFor(int state) {
        // States 0, 1, 3 and 5 use marker sprite 6. State 2 (goal open) and -1 have no marker.
        return state == 0 || state == 1 || state == 3 || state == 5 ? 6 : -1;
    }

    static int animFor(int state, boolean large) {
        // Two animations per state, the second for large tiles. State 3 on large tiles gives 50 +
        // 6 + 1 = 57.
        return 50 + 2 * state + (large ? 1 : 0);
    }

    static boolean hasFlag(int flags, int m) {
        return (flags & m) != 0;
    }

    static boolean isTarget(int type) {
        // Bonus squares are bits 32 to 256.
        return (type & BONUS) != 0;
    }

    static boolean isCollectible(int type) {
        return (type & (BONUS | 131072)) != 0;
    }

    static boolean isHighlightable(int type) {
        return (type & (BONUS | 2)) != 0;
    }

    /** Tileset sprite of a drawn type, -1 = ground only. */
    static int spriteFor(int type, int tick, boolean large) {
        return type != 0 ? Game.tileSpriteIds[tick] : -1;
    }

    /** Tileset frame of a type: 4 (ground) for floor 2, else 5 + its bit number. */
    static int frameFor(int type) {
        int bit = 0;
        while (type >>> bit > 1) bit++;
        // Floor (bit 1) would give frame 6 but is drawn as ground frame 4.
        return type == 2 ? 4 : 5 + bit;
    }
}
