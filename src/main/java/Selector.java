/**
 * Plays one animation of a sprite at (x, y). Its statics hold the tile layers: per layer [0] tile
 * width, [1] tile height, [2] columns, [3] rows, [4] view width, [5] view height, [13] x offset,
 * [14] y offset, [15] 1 while a rebuild is pending.
 */
final class Selector {
    /**
     * layerInfo is the same array as layers, so either name reads the same layer data.
     */
    static int[][] layers = new int[1][16], layerInfo = layers;
    static byte[][] tiles = new byte[1][];
    static int soundSetting;

    ImageSprite sprite;
    /** Id of the playing animation, -1 = none (four names). */
    int animation = -1, current = -1, frame = -1, target = -1;
    int x, y, depth, time, loops;
    boolean done;

    Selector(ImageSprite sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    /** Starts animation a (-1 stops) for loops plays, -1 = forever; a frame of 0 ms holds. */
    void setAnimation(int a, int loops) {
        // All four ids take the same value.
        animation = current = frame = target = a;
        this.loops = loops;
        depth = time = 0;
        done = false;
    }

    void play(int a, int loops) {
        setAnimation(a, loops);
    }

    void setAnim(int a, int loops) {
        setAnimation(a, loops);
    }

    void activate(int a, int loops) {
        setAnimation(a, loops);
    }

    void setSprite(ImageSprite s) {
        sprite = s;
    }

    int frameCount() {
        return animation < 0 ? 0 : sprite.anims[animation].length / 3;
    }

    void update(int ms) {
        if (animation < 0 || done) return;
        int[] f = sprite.anims[animation];
        // A frame of 0 ms holds; leftover time carries over, so one long update can pass several
        // frames.
        for (time += ms; f[3 * depth + 2] > 0 && time >= f[3 * depth + 2]; ) {
            time -= f[3 * depth + 2];
            if (++depth == f.length / 3) {
                // loops counts plays and -1 never ends; after the last play the last frame stays
                // shown.
                if (loops >= 0 && --loops <= 0) {
                    depth--;
                    done = true;
                    return;
                }
                depth = 0;
            }
        }
    }

    boolean isDone() {
        return done;
    }

    boolean isAnimationDone() {
        return done;
    }

    boolean isFinished() {
        return done;
    }

    void draw() {
        if (animation >= 0) sprite.drawFrame(Game.graphics, sprite.frameIndex(animation, depth), x, y, 0, 0, 0);
    }

    void paint() {
        draw();
    }

    static void clearLayer(int l) {
        // A fresh array also clears the pending-rebuild flag at [15].
        layers[l] = new int[16];
        tiles[l] = null;
    }

    static void setViewport(int w, int h, int tileW, int tileH) {
        layers[0][0] = tileW;
        layers[0][1] = tileH;
        layers[0][4] = w;
        layers[0][5] = h;
    }

    static void initLayers(int w, int h, int tileW, int tileH) {
        setViewport(w, h, tileW, tileH);
    }

    /** Layer l from a header (columns, rows), a tile map (2 bytes per tile) and a flag map. */
    static void loadLayer(int l, byte[] header, byte[] map, byte[] flags, ImageSprite s, int a, int b, int c, int d, boolean e) {
        layers[l][2] = Game.readShort(header, 0);
        layers[l][3] = Game.readShort(header, 2);
        tiles[l] = map;
    }

    static int getTile(int l, int col, int row) {
        // Tiles are 2-byte values read unsigned, row by row; e.g. column 3, row 2 of 10 columns
        // reads bytes 46 and 47.
        return Game.readShort(tiles[l], 2 * (row * layers[l][2] + col)) & 0xFFFF;
    }

    /** Margins in 16-pixel tiles; left and top give the layer's pixel offset. */
    static void setMargins(int l, int left, int right, int top, int bottom, int unused) {
        // Shifting by 4 turns tiles into pixels: a left margin of 2 gives 32.
        layers[l][13] = left << 4;
        layers[l][14] = top << 4;
    }

    static int getOffsetY(int l) {
        return layers[l][14];
    }

    static void invalidate(int l) {
        layers[l][15] = 1;
    }

    /** Redraws the board background once after invalidate. */
    static void rebuild(Object g, int l, int x, int y) {
        if (layers[l][15] != 0) {
            // The flag is cleared first, so each invalidate asks for only one background redraw.
            layers[l][15] = 0;
            Game.redrawBackground = 1;
        }
    }
}
