import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite read from a pack entry (big-endian shorts):
 * image sprite: 0, palettes(byte), frames(short), per frame w, h, x offset, y offset (shorts),
 * animations(byte), per animation frames(byte), per frame: frame(byte), flag(byte), ms(short);
 * font: 1, size, style, line spacing, palettes (bytes), per palette an RGB colour (3 bytes).
 * Frames are placeholder boxes of their size (a grey outline); a font draws with the
 * device font in its palette colour, over a black shadow.
 */
final class ImageSprite {
    static int maxWidth, layout;
    int[] frames;
    int[][] anims;
    int palettes, pal, loaded, cached, align, spacing, anim;
    Image[][] cache;
    Font font;
    int[] colors;
    short[] charMap;
    byte[][] modules = new byte[1][];

    static ImageSprite createSprite(int entry, int paletteMask, boolean option, boolean cachePalettes) {
        return loadSprite(entry, paletteMask, option, cachePalettes);
    }

    static ImageSprite loadSprite(int entry, int paletteMask, boolean option, boolean cachePalettes) {
        byte[] d = Game.getPackData(entry);
        ImageSprite s = new ImageSprite();
        if (d[0] == 1) {
            // Font.getFont takes face, style, size, so the size byte d[1] goes last although it
            // comes first in the entry.
            s.font = Font.getFont(Font.FACE_SYSTEM, d[2], d[1]);
            s.spacing = d[3];
            s.colors = new int[s.palettes = d[4]];
            for (int i = 0; i < s.palettes; i++) {
                // Colours are 3 bytes each from offset 5, and & 255 undoes the byte sign; e.g.
                // bytes FF 80 00 give 0xFF8000.
                s.colors[i] = (d[5 + 3 * i] & 255) << 16 | (d[6 + 3 * i] & 255) << 8 | d[7 + 3 * i] & 255;
            }
        } else {
            s.palettes = d[1];
            // Four shorts per frame, kept flat: frame f's width, height, x offset and y offset sit
            // at 4*f to 4*f+3.
            s.frames = new int[4 * Game.readShort(d, 2)];
            for (int i = 0; i < s.frames.length; i++) {
                s.frames[i] = Game.readShort(d, 4 + 2 * i);
            }
            // Animations start after the 4-byte header and 2 bytes per frame short; e.g. 3 frames
            // give 4 + 24 = 28.
            int p = 4 + 2 * s.frames.length;
            s.anims = new int[d[p++] & 255][];
            for (int a = 0; a < s.anims.length; a++) {
                int[] f = s.anims[a] = new int[3 * (d[p++] & 255)];
                // Each animation frame takes 4 bytes but 3 ints: frame index unsigned, flag
                // signed, duration in ms.
                for (int i = 0; i < f.length; i += 3, p += 4) {
                    f[i] = d[p] & 255;
                    f[i + 1] = d[p + 1];
                    f[i + 2] = Game.readShort(d, p + 2);
                }
            }
        }
        // Keeps only mask bits that name an existing palette; e.g. 3 palettes and mask 0xFF give
        // 0b111.
        s.loaded = paletteMask & ((1 << s.palettes) - 1);
        s.cached = cachePalettes ? s.loaded : 0;
        return s;
    }

    static void setLayout(int anchor, boolean vcenter) {
        layout = anchor | (vcenter ? Graphics.VCENTER : 0);
    }

    int frameWidth(int f) {
        // A negative frame reads frame 0's size.
        return frames[4 * (f < 0 ? 0 : f)];
    }

    int frameHeight(int f) {
        return frames[4 * (f < 0 ? 0 : f) + 1];
    }

    int getFrameWidth(int f) {
        return frameWidth(f);
    }

    int getFrameHeight(int f) {
        return frameHeight(f);
    }

    int frameIndex(int a, int i) {
        return anims[a][3 * i];
    }

    int frameFlag(int a, int i) {
        return anims[a][3 * i + 1];
    }

    Image createFrameImage(int f, int p) {
        int w = frameWidth(f), h = frameHeight(f);
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            // Only border pixels are set; the inside stays 0, which is fully transparent since
            // alpha is processed.
            if (i < w || i >= px.length - w || i % w == 0 || i % w == w - 1) px[i] = 0xFF9098A8;
        }
        return Image.createRGBImage(px, w, h, true);
    }

    Image cacheFrame(int p, int f, int unused) {
        if (cache == null) cache = new Image[palettes][];
        if (cache[p] == null) cache[p] = new Image[frames.length / 4];
        // Each palette and frame image is made once, then reused until unloadPalette or free drops
        // the cache.
        if (cache[p][f] == null) cache[p][f] = createFrameImage(f, p);
        return cache[p][f];
    }

    void cacheFrame(int f) {
        cacheFrame(pal, f, -1);
    }

    void loadFrame(int f) {
        cacheFrame(pal, f, -1);
    }

    void drawFrame(Graphics g, int f, int x, int y, int flags, int dx, int dy) {
        if (f < 0) return;
        // The frame's stored offsets shift it from (x, y), and it is always drawn top-left
        // anchored.
        g.drawImage(cacheFrame(pal, f, -1), x + frames[4 * f + 2] + dx, y + frames[4 * f + 3] + dy, Graphics.TOP | Graphics.LEFT);
    }

    void startAnimation(int channel, int a, int loops) {
        anim = a;
    }

    int getPalette() {
        return pal;
    }

    void setPalette(int p) {
        pal = p;
    }

    void unloadPalette(int p, int unused) {
        loaded &= ~(1 << p);
        // Dropping the palette's images makes cacheFrame build them again if the palette is drawn
        // later.
        if (cache != null) cache[p] = null;
    }

    boolean isPaletteLoaded(int p) {
        return (loaded >> p & 1) != 0;
    }

    boolean isPaletteCached(int p) {
        return (cached >> p & 1) != 0;
    }

    void free() {
        cache = null;
        loaded = cached = 0;
    }

    void setModuleMapping(int m, byte[] map) {
        modules[m] = map;
    }

    void setCharMap(short[] map) {
        charMap = map;
    }

    /** Line height of the font. */
    int getLineHeight() {
        return font.getHeight();
    }

    /** Gap between two lines of the font. */
    int getLineSpacing() {
        return spacing;
    }

    void setAlignment(int a) {
        align = a;
    }

    /** Sets maxWidth to the width of the widest line of s. */
    void prepareString(String s, Object unused) {
        short[] lines = wrapText(s, Integer.MAX_VALUE, false);
        maxWidth = 0;
        for (int i = 0; i < lines[0]; i++) {
            maxWidth = Math.max(maxWidth, font.substringWidth(s, lines[2 * i + 1], lines[2 * i + 2] - lines[2 * i + 1]));
        }
    }

    /** Breaks s at spaces and newlines into lines of at most width pixels: [0] count, then start and end of each line. */
    short[] wrapText(String s, int width, boolean unused) {
        int len = s.length(), count = 0, start = 0, space = -1;
        // At most len + 1 lines, each a start and an end, plus the count: 2 * len + 3 shorts.
        short[] r = new short[2 * len + 3];
        for (int i = 0; i <= len; i++) {
            char c = i < len ? s.charAt(i) : '\n';
            if (c == '\n' || c == ' ') space = i;
            // A line's first character is always taken, so a word wider than width still gets a
            // line of its own.
            if (c != '\n' && (i == start || font.substringWidth(s, start, i + 1 - start) <= width)) continue;
            // Breaks at the last space or newline seen after start, or else right at the character
            // that overflowed.
            int end = c == '\n' || space <= start ? i : space;
            r[++count * 2 - 1] = (short) start;
            r[count * 2] = (short) end;
            // A line cut inside a word goes on with the overflowing character; otherwise the space
            // or newline is skipped.
            start = end == i && c != '\n' && c != ' ' ? i : end + 1;
            space = -1;
        }
        r[0] = (short) count;
        return r;
    }

    /** Draws lines first.. of s (as split by wrapText, or at newlines when lines is null) in palette p (-1: current). */
    void drawText(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor, int p) {
        if (lines == null) lines = wrapText(s, Integer.MAX_VALUE, false);
        // The static layout and this sprite's alignment are added to every call's anchor.
        anchor |= layout | align;
        int drawn = Math.min(lines[0] - first, count), step = font.getHeight() + spacing;
        // Block height is lines times step less the last gap; e.g. 3 lines of 12 px with gap 2
        // give 40, so VCENTER moves up 20.
        if ((anchor & Graphics.VCENTER) != 0) y -= (drawn * step - spacing) / 2;
        else if ((anchor & Graphics.BOTTOM) != 0) y -= drawn * step - spacing;
        g.setFont(font);
        for (int i = first; i < first + drawn; i++, y += step) {
            int start = lines[2 * i + 1], len = lines[2 * i + 2] - start, w = font.substringWidth(s, start, len);
            int left = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
            g.setColor(0);
            // The black copy goes one pixel down and right first, so the coloured text is drawn
            // over its shadow.
            g.drawSubstring(s, start, len, left + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(colors[p < 0 ? pal : p]);
            g.drawSubstring(s, start, len, left, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
