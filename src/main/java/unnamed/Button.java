/*
 * Draws a box at an anchored position with a label, optionally led by an icon. While enabled it
 * uses the focus box and the highlight colour. Each update then moves its offset one step per
 * period and reverses each axis at its bounds, until release puts it back at rest.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 商城的按钮：enabled 为选中，选中的按钮按 setMotion 的幅度来回晃动
 */
public final class Button {
    public boolean enabled = false;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int anchor;
    private int rangeX, rangeY, stepX, stepY, period;
    private int offsetX, offsetY;
    private long lastMove = 0;
    private Image icon;
    private String label;
    private Font font;
    private int labelX, labelY;

    /** (x, y) is the anchor point relative to the offset given to paint. */
    public Button(int x, int y, int width, int height, int anchor, char frame) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.anchor = anchor;
    }

    /** 选中时每 period 毫秒走一步 (stepX, stepY)，走到 (rangeX, rangeY) 或 0 时折返 */
    public void setMotion(int rangeX, int rangeY, int stepX, int stepY, int period) {
        this.rangeX = rangeX;
        this.rangeY = rangeY;
        this.stepX = stepX;
        this.stepY = stepY;
        this.period = period;
    }

    /** The label is drawn at (dx, dy) from the button's top-left corner, after the icon if any. */
    public void setLabel(Image icon, String text, Font font, char style, int dx, int dy, int flags) {
        this.icon = icon;
        this.label = text;
        this.font = font;
        this.labelX = dx;
        this.labelY = dy;
    }

    public void update() {
        // A disabled button holds still. Otherwise a step happens only after period milliseconds
        // have passed since the last one, so the motion is timed by the clock rather than by
        // frames.
        if (!enabled || System.currentTimeMillis() - lastMove < period) {
            return;
        }
        lastMove = System.currentTimeMillis();
        offsetX += stepX;
        offsetY += stepY;
        // The step flips after it is applied. With rangeX 4 and stepX 2, offsetX goes 2, 4 (flip),
        // 2, 0 (flip), 2, and so on.
        if (offsetX >= rangeX || offsetX <= 0) {
            stepX = -stepX;
        }
        if (offsetY >= rangeY || offsetY <= 0) {
            stepY = -stepY;
        }
    }

    /** 回到原位 */
    public void release() {
        offsetX = 0;
        offsetY = 0;
        // Steps are made positive again so the next motion starts outward from the rest position.
        stepX = stepX < 0 ? -stepX : stepX;
        stepY = stepY < 0 ? -stepY : stepY;
    }

    public void paint(Graphics g, int originX, int originY) {
        int left = originX + x + offsetX;
        int top = originY + y + offsetY;
        // Only HCENTER and RIGHT shift the box horizontally. Vertically, y plus the offset is
        // always the top edge.
        if ((anchor & Graphics.HCENTER) != 0) {
            left -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left -= width;
        }
        if (enabled) {
            Background.drawFocusBox(false, g, left, top, width, height);
        } else {
            Background.drawBox(g, left, top, width, height);
        }
        int textX = left + labelX;
        if (icon != null) {
            // The icon is centred vertically in the box and pushes the label right by its own
            // width.
            g.drawImage(icon, textX, top + height / 2, Graphics.VCENTER | Graphics.LEFT);
            textX += icon.getWidth();
        }
        g.setFont(font);
        g.setColor(enabled ? Background.highlightColor : Background.textColor);
        // The label is centred vertically using the font height, then moved down by labelY.
        g.drawString(label, textX, top + labelY + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }
}
