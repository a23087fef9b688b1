/*
 * Keeps every live visual actor in one shared list. The create and spawn factories all go through
 * the private constructor, which turns the pixel position into 8.8 fixed point and appends the
 * actor to the list. Each frame, updateAll moves every actor toward its optional target, ticks its
 * Selector animation and drops finished effects and labels. drawLayer then paints the non-letter
 * actors of one layer. Letter tiles stay in the list until dispose, release or releaseAll removes
 * them, and their owners draw them directly through draw.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A moving thing drawn in a layer: an effect (a sprite animation, finished when it has played or
 * its time is up), a text label, or a letter tile (props[2] = letter). Position fx/fy is in 8.8
 * fixed-point pixels; state 1 means finished for effects and labels, which then leave the list.
 */
final class Actor {
    /**
     * The kind decides how an actor ends and how it is drawn. Effects end when their animation is
     * done and labels when their life runs out. Update never ends or removes a letter.
     */
    private static final int EFFECT = 0, LABEL = 1, LETTER = 2;
    /**
     * One list shared by every actor. The constructor appends to it; update, dispose, release and
     * releaseAll are the only code that removes from it.
     */
    private static final Vector all = new Vector();
    /**
     * One array of eight ints under five names, so a write through any name is seen through all of
     * them. props[2] holds a letter tile's character, and the rack code sets props[3] to 1 for a
     * blank '*'.
     */
    final int[] props = new int[8], attributes = props, params = props, properties = props, values = props;
    final Selector anim, animator;
    private final int kind;
    Cell cell;
    /**
     * fx, fy, tx, ty, vx and vy are 8.8 fixed point: pixels times 256, with velocity per
     * millisecond. life counts milliseconds down, and 0 means no time limit.
     */
    int fx, fy, homeX, homeY, tx, ty, vx, vy, life, slot = -1, layer, flags, state, frame, dir, surface, font, anchor;
    boolean aim, large;
    String text;

    private Actor(int kind, int x, int y, int s, int a, int loops, int layer) {
        this.kind = kind;
        fx = homeX = x << 8;
        fy = homeY = y << 8;
        this.layer = layer;
        // A negative sprite index gives the Selector no sprite. Labels and letters are made this
        // way because they paint their own text.
        anim = animator = new Selector(s < 0 ? null : Game.sprites[s], x, y);
        anim.setAnimation(a, loops);
        all.addElement(this);
    }

    /** Effect of sprite s, animation a played loops times (0 = once, -1 = until finished by setState(1)). */
    static Actor create(int x, int y, int s, int a, int loops, int layer) {
        return new Actor(EFFECT, x, y, s, a, loops, layer);
    }

    static Actor spawnBurst(int x, int y, int s, int a, int loops, int layer) {
        return create(x, y, s, a, loops, layer);
    }

    static Actor spawnEffect(int x, int y, int s, int a, int loops, int layer) {
        return create(x, y, s, a, loops, layer);
    }

    static Actor spawnPath(int x, int y, int s, int a, int loops, int layer) {
        return create(x, y, s, a, loops, layer);
    }

    static Actor spawn(int x, int y, int s, int a, int layer) {
        return create(x, y, s, a, 0, layer);
    }

    static Actor spawnMarker(int x, int y, int s, int a, int layer) {
        return create(x, y, s, a, 0, layer);
    }

    /** Level actor record: position, sprite, animation, loops, layer. */
    static Actor spawn(int x, int y, int s, int a, int loops, int layer, int unused, int unused2) {
        return create(x, y, s, a, loops, layer);
    }

    /** Effect animation a of sprite 6. */
    static Actor spawnSpark(int a, int x, int y, int loops, int layer) {
        return create(x, y, 6, a, loops, layer);
    }

    static Actor spawnEffect(int a, int x, int y, int loops, int layer) {
        return create(x, y, 6, a, loops, layer);
    }

    static Actor createAt(int x, int y, int s, int a, int unused, int loops, int layer) {
        return create(x, y, s, a, loops, layer);
    }

    static Actor spawnMoving(int x, int y, int s, int a, int loops, int layer, int unused) {
        return create(x, y, s, a, loops, layer);
    }

    /** Effect flying from (x1, y1) to (x2, y2) in 600 ms. */
    static Actor createPath(int x1, int y1, int x2, int y2, int s, int a, int loops, int layer) {
        return create(x1, y1, s, a, loops, layer).moveTo(x2, y2, 600);
    }

    static Actor createTrail(int x1, int y1, int x2, int y2, int s, int a, int loops, int layer) {
        return createPath(x1, y1, x2, y2, s, a, loops, layer);
    }

    /** Letter tile c, waiting (state -1). */
    static Actor createLetter(int x, int y, int w, int h, char c) {
        Actor r = new Actor(LETTER, x, y, -1, -1, 0, 0);
        r.props[2] = c;
        r.state = -1;
        return r;
    }

    /** Number label moving from (x1, y1) to (x2, y2) in ms, drawn with font sprite font. */
    static Actor createMoving(int x1, int y1, int x2, int y2, int ms, int font, int unused, int anchor, int value, int unused2, int icon, boolean unused3, int layer) {
        return label(x1, y1, x2, y2, ms, font, anchor, String.valueOf(value), layer);
    }

    static Actor createLabel(int x1, int y1, int x2, int y2, int ms, int style, int textId, int valueId, int font, int unused, int anchor, int icon, int value, int layer) {
        return label(x1, y1, x2, y2, ms, font, anchor, "+" + value, layer);
    }

    private static Actor label(int x1, int y1, int x2, int y2, int ms, int font, int anchor, String text, int layer) {
        Actor r = new Actor(LABEL, x1, y1, -1, -1, 0, layer);
        r.font = font;
        r.anchor = anchor;
        r.text = text;
        return r.moveTo(x2, y2, ms);
    }

    /**
     * Velocity is the 8.8 distance divided by the time, with the remainder dropped. From x 10 to x
     * 40 in 600 ms that is 7680 / 600 = 12 per ms. Setting the target first lets update snap the
     * actor onto it if it passes it, and life ends the move after ms.
     */
    private Actor moveTo(int x, int y, int ms) {
        setTarget(x << 8, y << 8);
        setVelocity(((x << 8) - fx) / ms, ((y << 8) - fy) / ms);
        life = ms;
        return this;
    }

    /** Moves, animates and retires every actor; the frame loop calls it once per frame. */
    static void updateAll(int ms) {
        // Walks from the end, so an actor that removes itself in update does not shift the indices
        // still to visit.
        for (int i = all.size(); --i >= 0; ) {
            ((Actor) all.elementAt(i)).update(ms);
        }
    }

    private void update(int ms) {
        fx += vx * ms;
        fy += vy * ms;
        // Each axis snaps to its target only once a step carries it past the target in its own
        // direction, and then that axis stops. An axis with zero velocity never snaps.
        if (aim && (vx > 0 && fx >= tx || vx < 0 && fx <= tx)) {
            fx = tx;
            vx = 0;
        }
        if (aim && (vy > 0 && fy >= ty || vy < 0 && fy <= ty)) {
            fy = ty;
            vy = 0;
        }
        anim.update(ms);
        // A timed actor of any kind finishes when life drops to 0 or below. An untimed effect
        // finishes when its animation reports done. Untimed labels and letters never finish here.
        if (life > 0 ? (life -= ms) <= 0 : kind == EFFECT && anim.isDone()) state = 1;
        if (state == 1 && kind != LETTER) all.removeElement(this);
    }

    static void drawLayer(int layer) {
        for (int i = 0; i < all.size(); i++) {
            Actor a = (Actor) all.elementAt(i);
            // Letter tiles are skipped here because the board and rack code draw them itself
            // through draw.
            if (a.layer == layer && a.kind != LETTER) a.draw(0, 0, true);
        }
    }

    void draw(int color, int theme, boolean enabled) {
        // The drawn y is raised by the surface height. A letter that sits on no cell is raised 10
        // more pixels while the rack is lifted for selecting.
        int x = fx >> 8, y = (fy >> 8) - surface - (kind == LETTER && cell == null && Game.selectingUnit && Game.slotRaised ? 10 : 0);
        anim.x = x;
        anim.y = y;
        anim.draw();
        if (kind == LETTER) drawBadge(x, y, (char) props[2], theme, enabled);
        else if (kind == LABEL) Game.sprites[font].drawText(Game.graphics, text, null, x, y, 0, 999, anchor, -1);
    }

    /** Letter c centred on (x, y), greyed when disabled. */
    static void drawBadge(int x, int y, char c, int theme, boolean enabled) {
        Game.sprites[33].drawText(Game.graphics, String.valueOf(c), null, x, y, 0, 1, Graphics.HCENTER | Graphics.VCENTER, enabled ? 0 : 1);
    }

    static int getCharWidth(char c) {
        return Game.sprites[33].font.charWidth(c);
    }

    /** Screen offset of layer l, with the board camera when view is set. */
    static int offsetX(int l, boolean view) {
        // Column 13 of the layer's row, plus the camera position negated and converted out of
        // fixed point. A camera at 64 px therefore adds -64.
        return Selector.layers[l][13] + (view ? Game.fromFixed(-Game.cameraX) : 0);
    }

    static int offsetY(int l, boolean view) {
        return Selector.getOffsetY(l) + (view ? Game.fromFixed(-Game.cameraY) : 0);
    }

    static void releaseAll() {
        all.removeAllElements();
    }

    void dispose() {
        all.removeElement(this);
    }

    void release() {
        dispose();
    }

    int getState() {
        return state;
    }

    int getStatus() {
        return state;
    }

    void setState(int s) {
        state = s;
    }

    void setMode(int s) {
        state = s;
    }

    int getX() {
        return fx >> 8;
    }

    int getY() {
        return fy >> 8;
    }

    void setTarget(int x, int y) {
        tx = x;
        ty = y;
        aim = true;
    }

    void setVelocity(int x, int y) {
        vx = x;
        vy = y;
    }

    void clearPath() {
        aim = false;
    }

    void halt() {
        vx = vy = 0;
        aim = false;
    }

    void stop() {
        halt();
    }

    /** One spawn step: faces dir and moves offset pixels down. */
    void step(int dir, int offset) {
        this.dir = dir;
        fy += offset << 8;
    }

    void reset() {
        surface = dir = 0;
        large = false;
    }

    int getAnimation() {
        return anim.animation;
    }

    void playAnimation(int s, int a, int loops) {
        anim.setSprite(Game.sprites[s]);
        anim.setAnimation(a, loops);
    }

    void stopAnimation() {
        anim.setAnimation(-1, -1);
    }

    void setFrame(int f) {
        frame = f;
    }

    void refresh(int f) {
        frame = f;
    }

    void setLayer(int l) {
        layer = l;
    }

    void setFlag(int m) {
        flags |= m;
    }

    void addFlag(int m) {
        flags |= m;
    }

    void clearFlag(int m) {
        flags &= ~m;
    }

    void removeFlag(int m) {
        flags &= ~m;
    }

    boolean hasFlag(int m) {
        return (flags & m) != 0;
    }

    void leaveCell() {
        // Clears the cell's back link first, so the cell no longer reports this letter as its
        // occupant.
        if (cell != null) cell.occupant = null;
        cell = null;
    }

    void setSurfaceHeight(int h) {
        surface = h;
    }

    void setDirection(int d) {
        dir = d;
    }

    void setLargeTiles(boolean b) {
        large = b;
    }
}
