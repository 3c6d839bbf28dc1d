/*
 * A chest anchored by its bottom-left corner, with a two-frame strip image. It shows the closed
 * frame while interactive and the open frame once open clears that flag. Its trigger area covers
 * one frame above y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 宝箱：面向 triggerDir 走到 triggerArea 前按确定键打开，只能打开一次。图为 2 帧：关、开。
 */
public final class Box implements Drawable {
    public int boxId;
    public String script;
    public boolean interactive;
    public Area triggerArea;
    public byte triggerDir;
    private final int x;
    private final int y;
    private boolean visible = true;
    private final Image image;

    public Box(int boxId, int x, int y, byte triggerDir, String script, boolean opened) {
        this.boxId = boxId;
        this.x = x;
        this.y = y;
        this.triggerDir = triggerDir;
        this.script = script;
        this.interactive = !opened;
        image = Assets.boxImage();
        int w = image.getWidth() / 2;
        // With a 64x32 strip at (100, 200), the area gets 100, 168, 32, 32. That is one frame
        // ending at y, matching the BOTTOM|LEFT anchor used in paint.
        triggerArea = new Area(x, y - image.getHeight(), w, image.getHeight());
    }

    public void open() {
        interactive = false;
    }

    public void paint(Graphics g, int offsetX, int offsetY) {
        if (visible) {
            int w = image.getWidth() / 2;
            // Source x 0 picks the closed frame and w the open one, so the frame follows
            // interactive.
            g.drawRegion(image, interactive ? 0 : w, 0, w, image.getHeight(), 0, x + offsetX, y + offsetY,
                    Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public void show() {
        visible = true;
    }

    public void hide() {
        visible = false;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Depth is the bottom edge y, the point at which the frame is anchored.
     */
    public int getDepth() {
        return y;
    }
}
