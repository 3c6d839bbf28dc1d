/*
 * Contract for map objects that are drawn at a scroll offset, shown or hidden, and ordered by
 * depth.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 地图上可绘制的对象，按 getDepth 排序绘制
 */
public interface Drawable {
    void paint(Graphics g, int offsetX, int offsetY);

    void show();

    void hide();

    boolean isVisible();

    int getDepth();
}
