import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's own sprite list. A draw call only registers an entry with its depth, the last
 * argument; MainCanvas.flushSprites sorts the first spriteCount entries of spriteOrder by
 * spriteDepth and draws each through renderSprite. Images are /<id>.png, loaded on first use and
 * kept.
 */
public final class SpriteDraw {
    /**
     * Entry kinds: 0 and 1 rectangles, 2 arc and 4 text come from the callers; 3 is an image
     * region.
     */
    private static final byte IMAGE = 3;
    private static final byte ARC = 2;
    private static final byte TEXT = 4;
    /**
     * Transform bytes 0 none, 1 mirrored left-right, 2 mirrored top-bottom, in MIDP terms.
     */
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180};
    /** The number of entries registered since the last flush. */
    static int spriteCount;
    /** The entries in drawing order. */
    static int[] spriteOrder = new int[512];
    /** The depth of each entry. */
    static int[] spriteDepth = new int[512];
    /** Each entry: kind, image id, x, y, w, h, source x, source y, anchor, transform, colour, fill, start angle, arc angle. */
    private static int[][] entries = new int[512][14];
    private static String[] texts = new String[512];
    private static Image[] images = new Image[73];

    public static Image getImage(int id) {
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/" + id + ".png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return images[id];
    }

    public static void releaseImage(int id) {
        images[id] = null;
    }

    /**
     * Drops every image held; each is loaded again when next drawn.
     */
    public static void clearSprites() {
        for (int idx = 0; idx < images.length; idx++) {
            images[idx] = null;
        }
    }

    public static void drawSprite(int id, int x, int y, int anchor, byte transform, int depth) {
        drawSpriteClip(id, x, y, 0, 0, getImage(id).getWidth(), getImage(id).getHeight(), anchor, transform, depth);
    }

    public static void drawSpriteRect(int id, int x, int y, int[] rect, int anchor, byte transform, int depth) {
        drawSpriteClip(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, depth);
    }

    public static void drawSpriteClip(int id, int x, int y, int sx, int sy, int w, int h, int anchor, byte transform, int depth) {
        int[] entry = register(IMAGE, x, y, w, h, anchor, depth);
        entry[1] = id;
        entry[6] = sx;
        entry[7] = sy;
        entry[9] = transform;
    }

    public static void fillRegion(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int colour, int depth) {
        drawShape(kind, x, y, w, h, 0, 360, fill, anchor, colour, depth);
    }

    public static void drawShape(byte kind, int x, int y, int w, int h, int start, int arc, boolean fill, int anchor, int colour, int depth) {
        int[] entry = register(kind, x, y, w, h, anchor, depth);
        entry[10] = colour;
        entry[11] = fill ? 1 : 0;
        entry[12] = start;
        entry[13] = arc;
    }

    public static void drawText(byte kind, String text, int x, int y, int anchor, int colour, int depth) {
        register(kind, x, y, 0, 0, anchor, depth)[10] = colour;
        texts[spriteCount - 1] = text;
    }

    private static int[] register(byte kind, int x, int y, int w, int h, int anchor, int depth) {
        if (spriteCount == spriteOrder.length) {
            int[] order = new int[spriteCount * 2];
            int[] depths = new int[spriteCount * 2];
            int[][] grown = new int[spriteCount * 2][];
            String[] strings = new String[spriteCount * 2];
            System.arraycopy(spriteOrder, 0, order, 0, spriteCount);
            System.arraycopy(spriteDepth, 0, depths, 0, spriteCount);
            System.arraycopy(entries, 0, grown, 0, spriteCount);
            System.arraycopy(texts, 0, strings, 0, spriteCount);
            for (int idx = spriteCount; idx < grown.length; idx++) {
                grown[idx] = new int[14];
            }
            spriteOrder = order;
            spriteDepth = depths;
            entries = grown;
            texts = strings;
        }
        int slot = spriteCount++;
        spriteOrder[slot] = slot;
        spriteDepth[slot] = depth;
        int[] entry = entries[slot];
        entry[0] = kind;
        entry[2] = x;
        entry[3] = y;
        entry[4] = w;
        entry[5] = h;
        entry[8] = anchor;
        return entry;
    }

    public static void renderSprite(Graphics g, int slot) {
        int[] entry = entries[slot];
        int x = entry[2];
        int y = entry[3];
        int w = entry[4];
        int h = entry[5];
        int anchor = entry[8];
        g.setColor(entry[10]);
        switch (entry[0]) {
            case IMAGE:
                g.drawRegion(getImage(entry[1]), entry[6], entry[7], w, h, TRANSFORMS[entry[9]], x, y, anchor);
                return;
            case TEXT:
                g.drawString(texts[slot], x, y, anchor);
                return;
        }
        // Shapes are placed by the same anchors as images: move x, y to the top-left corner.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        if (entry[0] == ARC) {
            if (entry[11] == 1) {
                g.fillArc(x, y, w, h, entry[12], entry[13]);
            } else {
                g.drawArc(x, y, w, h, entry[12], entry[13]);
            }
        } else if (entry[11] == 1) {
            g.fillRect(x, y, w, h);
        } else {
            g.drawRect(x, y, w, h);
        }
    }
}
