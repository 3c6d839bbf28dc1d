/*
 * Caches map tile layers 0 and 1 for the current view in an offscreen image. build sets the layers
 * and the starting view. scrollBy and centerOn move the view within the map's bounds and mark the
 * cache dirty. paint advances any scrollTo camera move by one step per frame, redraws the cache
 * only when dirty, and then blits it. When a scroll reaches its target, paint hands control back
 * to CharacterLoader's waiting event.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 瓦片地图第 0、1 层画在一张与视口同大的缓冲图上；视口 (viewX, viewY) 移动时重画。
 * scrollTo 的镜头移动每次绘制走一步，到达后恢复等待中的脚本。
 */
public final class MapBuffer {
    public final int width;
    public final int height;
    public int viewX;
    public int viewY;
    private final Image buffer;
    private Image tileset;
    private short[][] layer0;
    private short[][] layer1;
    private int mapWidth;
    private int mapHeight;
    /**
     * Set whenever the view or the layers change, and cleared by redraw. It keeps an unchanged
     * view from being re-rendered on each frame.
     */
    private boolean dirty = true;
    private boolean scrolling = false;
    private int targetX;
    private int targetY;
    private byte scrollMode;
    private byte scrollStep;

    private MapBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        buffer = Image.createImage(width, height);
    }

    /**
     * The third argument is ignored.
     */
    public static MapBuffer create(int width, int height, byte unused) {
        return new MapBuffer(width, height);
    }

    /**
     * Takes tile layers 0 and 1 and shows the view at (startX, startY). Layer 2 is drawn by
     * GameMap over the sprites, so the buffer leaves it out; the step length is not needed.
     */
    public void build(Image tiles, short[][] ground, short[][] cover, short[][] extra, int startX, int startY, int stepLength) {
        tileset = tiles;
        layer0 = ground;
        layer1 = cover;
        // The map's pixel size comes from layer 0 at 16 pixels per tile. Layer 1 is indexed with
        // layer 0's bounds, so it must be at least as large.
        mapHeight = ground.length * 16;
        mapWidth = ground[0].length * 16;
        scrolling = false;
        viewX = clampX(startX);
        viewY = clampY(startY);
        dirty = true;
    }

    private int clampX(int vx) {
        // Example: with a 320-pixel-wide map and a 176-pixel view, 200 becomes 144. A map narrower
        // than the view makes any vx of 0 or more give the negative value mapWidth - width.
        return vx < 0 ? 0 : (vx > mapWidth - width ? mapWidth - width : vx);
    }

    private int clampY(int vy) {
        return vy < 0 ? 0 : (vy > mapHeight - height ? mapHeight - height : vy);
    }

    public void centerOn(int tx, int ty) {
        // This is written as a delta so that scrollBy clamps the result and marks the cache dirty
        // only when the view really moves.
        scrollBy(tx - width / 2 - viewX, ty - height / 2 - viewY);
    }

    public void scrollBy(int dx, int dy) {
        int vx = clampX(viewX + dx);
        int vy = clampY(viewY + dy);
        if (vx != viewX || vy != viewY) {
            viewX = vx;
            viewY = vy;
            dirty = true;
        }
    }

    /** Mode 4 moves vertically first, any other mode horizontally first. */
    public void scrollTo(int tx, int ty, byte mode, byte step) {
        // The target is the clamped top-left corner that would put (tx, ty) in the centre of the
        // view.
        targetX = clampX(tx - width / 2);
        targetY = clampY(ty - height / 2);
        scrollMode = mode;
        // A step of zero or less falls back to 4 pixels per frame.
        scrollStep = step > 0 ? step : 4;
        scrolling = true;
    }

    private static int approach(int from, int to, int step) {
        // Moves by step without overshooting. For example, from 10 towards 20 with step 4 gives
        // 14, and from 18 it gives 20.
        return from < to ? (from + step < to ? from + step : to) : (from - step > to ? from - step : to);
    }

    public void paint(Graphics g, int x, int y) {
        if (scrolling) {
            // Only one axis moves per frame. Mode 4 moves vertically until viewY reaches its
            // target. Any other mode moves horizontally until viewX reaches its target, then
            // vertically.
            boolean vertical = scrollMode == 4 ? viewY != targetY : viewX == targetX;
            if (vertical) {
                scrollBy(0, approach(viewY, targetY, scrollStep) - viewY);
            } else {
                scrollBy(approach(viewX, targetX, scrollStep) - viewX, 0);
            }
            // GameMap gets the negated view so that sprites line up with the scrolled tiles.
            GameMap.setOffset(-viewX, -viewY);
            if (viewX == targetX && viewY == targetY) {
                // scrolling is cleared before continueEvent, so the event resumes once and is not
                // called again on later frames.
                scrolling = false;
                CharacterLoader.continueEvent();
            }
        }
        if (dirty) {
            redraw();
        }
        g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void redraw() {
        Graphics bg = buffer.getGraphics();
        bg.setColor(0);
        bg.fillRect(0, 0, width, height);
        // Drawing starts from the tile that holds the view's top-left corner. A tile that is only
        // partly visible gets a negative draw offset.
        int firstCol = viewX / 16;
        int firstRow = viewY / 16;
        for (int row = firstRow; row < layer0.length && row * 16 < viewY + height; row++) {
            for (int col = firstCol; col < layer0[0].length && col * 16 < viewX + width; col++) {
                drawTile(bg, layer0[row][col], col * 16 - viewX, row * 16 - viewY);
                drawTile(bg, layer1[row][col], col * 16 - viewX, row * 16 - viewY);
            }
        }
        dirty = false;
    }

    private void drawTile(Graphics g, short value, int x, int y) {
        // A masked value of 0 gives -1, which is an empty cell, and nothing is drawn.
        int tileId = (value & Assets.tileIdMask) - 1;
        if (tileId >= 0) {
            int transform = (value & Assets.tileTransformMask) >>> Assets.tileTransformShift;
            // Tiles are read from a grid with Assets.tilesetColumns per row. With 8 columns,
            // tileId 10 comes from (32, 16).
            g.drawRegion(tileset, tileId % Assets.tilesetColumns * 16, tileId / Assets.tilesetColumns * 16, 16, 16,
                    transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
