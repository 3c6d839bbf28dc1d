package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片、软键提示与多行文字的绘制
 */
public final class ImageRenderer {
    private static final String[] softKeyLabels = {"\u786e\u5b9a", "\u8fd4\u56de"};
    /** 软键提示是否绘制；黑屏时关闭 */
    private static boolean enabled = true;

    private ImageRenderer() {
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /**
     * A null image draws nothing. A transform other than 0 goes through drawRegion.
     */
    public static void drawImage(Image img, Graphics g, int x, int y, int anchor, int transform) {
        if (img == null) {
            return;
        }
        if (transform == 0) {
            g.drawImage(img, x, y, anchor);
        } else {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    /**
     * Soft key 0 ("确定") sits at leftX, soft key 1 ("返回") ends at rightX, both on bottomY.
     */
    public static void drawSoftKey(Graphics g, int color, byte key, int leftX, int rightX, int bottomY) {
        if (!enabled) {
            return;
        }
        g.setFont(Fonts.font);
        g.setColor(color);
        if (key == 0) {
            g.drawString(softKeyLabels[0], leftX, bottomY, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            g.drawString(softKeyLabels[1], rightX, bottomY, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draws lines[first..] one under the other, lineGap pixels apart. With shadow each line gets
     * a black copy one pixel down and right first.
     */
    public static void drawTextLines(Graphics g, boolean shadow, int color, int x, int y, int anchor,
            int lineGap, String[] lines, int first) {
        g.setFont(Fonts.font);
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        for (int i = first; i < lines.length; i++) {
            int lineY = y + (i - first) * (Fonts.lineHeight + lineGap);
            if (shadow) {
                g.setColor(0);
                g.drawString(lines[i], x + 1, lineY + 1, anchor);
            }
            g.setColor(color);
            g.drawString(lines[i], x, lineY, anchor);
        }
    }
}
