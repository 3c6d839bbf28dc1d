/*
 * Collects hint lines and draws the newest four of them, wrapped, in a box at the bottom of the
 * screen. show only adds a line and does not make the box visible, while setVisible(false) both
 * hides the box and empties the lines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 屏幕下方的提示框：show 添加一行，setVisible(false) 关闭并清空
 */
public final class MessageBox {
    public boolean visible = false;
    /**
     * Lines build up until setVisible(false). paint shows only the last four, but it keeps all of
     * them.
     */
    private final Vector lines = new Vector();

    public void show(String line) {
        lines.addElement(line);
    }

    public void setVisible(boolean on) {
        visible = on;
        if (!on) {
            lines.removeAllElements();
        }
    }

    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        StringBuffer text = new StringBuffer();
        // the newest four lines fit the box
        for (int i = lines.size() > 4 ? lines.size() - 4 : 0; i < lines.size(); i++) {
            text.append(lines.elementAt(i)).append('\n');
        }
        int h = 84;
        // The box is 84 pixels high and sits 4 pixels above the bottom edge, so a 320-pixel screen
        // puts its top at y 232.
        int y = Config.screenHeight - h - 4;
        // The clip is reset first so that a clip left by earlier drawing cannot cut off the box.
        BaseCanvas.resetClip(g);
        Background.drawBox(g, 4, y, Config.screenWidth - 8, h);
        TextScroller.drawWrapped(g, text.toString(), Background.textColor, 10, y, Config.screenWidth - 20, h);
    }
}
