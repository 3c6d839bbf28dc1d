/*
 * A mutable rectangle whose four public int fields hold its position and size.
 */
package unnamed;

/**
 * 地图上的矩形区域
 */
public final class Area {
    public int x;
    public int y;
    public int width;
    public int height;

    public Area(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
