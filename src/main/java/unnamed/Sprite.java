package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图上的人物。x 为左边，y 为脚底；facing 0 下、1 上、2 左、3 右。
 * 人物图为 2 列 (行走帧) x 4 行 (朝向)。
 */
public class Sprite implements Drawable {
    public byte id;
    public int x;
    public int y;
    public int width;
    public int height;
    public byte facing;
    public byte speed;
    public boolean active = true;
    /** 行走帧 0 或 1 */
    public byte frame = 0;
    private boolean visible = true;
    private boolean moved = false;
    private final Image image;

    public Sprite(byte id, int x, int y, byte facing) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.facing = facing;
        image = Assets.roleImage(id);
        width = image.getWidth() / 2;
        height = image.getHeight() / 4;
        speed = AudioManager.getStepLength(id);
    }

    /** Steps the walk frames while the sprite moves and stands still otherwise. */
    public void update() {
        if (!moved) {
            frame = 0;
        } else if (GameCanvas.tick % 4 == 0) {
            frame = (byte) (1 - frame);
        }
        moved = false;
    }

    /** Called after the position or facing was set: the walk goes on. */
    public final void updatePosition() {
        moved = true;
    }

    public void paint(Graphics g, int offsetX, int offsetY) {
        if (visible) {
            g.drawRegion(image, frame * width, facing * height, width, height, 0, x + offsetX, y + offsetY,
                    Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public final void show() {
        visible = true;
    }

    public final void hide() {
        visible = false;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final int getDepth() {
        return y;
    }

    /**
     * The rectangle {x0, y0, x1, y1} (end exclusive) that a step of d pixels in the facing
     * direction sweeps.
     */
    private int[] swept(int d) {
        switch (facing) {
        case 0:
            return new int[] {x, y, x + width, y + d};
        case 1:
            return new int[] {x, y - height - d, x + width, y - height};
        case 2:
            return new int[] {x - d, y - height, x, y};
        default:
            return new int[] {x + width, y - height, x + width + d, y};
        }
    }

    private static boolean intersects(int[] r, int x, int y, int w, int h) {
        return r[0] < x + w && x < r[2] && r[1] < y + h && y < r[3];
    }

    private static boolean blocked(short[][] grid, int mapWidth, int mapHeight, int px, int py) {
        if (px < 0 || py < 0 || px >= mapWidth || py >= mapHeight) {
            return true;
        }
        return grid != null && grid[py / 16][px / 16] != 0;
    }

    private static boolean blocked(short[][] grid, int mapWidth, int mapHeight, int[] r) {
        for (int py = r[1]; py < r[3] + 15; py += 16) {
            for (int px = r[0]; px < r[2] + 15; px += 16) {
                if (blocked(grid, mapWidth, mapHeight, px < r[2] ? px : r[2] - 1, py < r[3] ? py : r[3] - 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * -1 free; 4..7 a wall short of a full step below, above, left or right (snap to it); 0..3 a
     * slide down, up, left or right past a corner that overlaps by at most 8 pixels; 8 blocked.
     * A non-null grid is the collision layer: any non-zero tile blocks.
     */
    public final byte checkMove(byte mapKind, int mapWidth, int mapHeight, short[][] grid) {
        if (!blocked(grid, mapWidth, mapHeight, swept(speed))) {
            return -1;
        }
        int[] edge = swept(1);
        switch (facing) {
        case 0:
        case 1:
            if ((facing == 0 ? y : y - height) % 16 != 0) {
                return (byte) (4 + facing);
            }
            if (blocked(grid, mapWidth, mapHeight, x, edge[1]) && !blocked(grid, mapWidth, mapHeight, x + width - 1, edge[1])
                    && 16 - x % 16 <= 8) {
                return 3;
            }
            if (!blocked(grid, mapWidth, mapHeight, x, edge[1]) && blocked(grid, mapWidth, mapHeight, x + width - 1, edge[1])
                    && (x + width) % 16 <= 8) {
                return 2;
            }
            return 8;
        default:
            if ((facing == 2 ? x : x + width) % 16 != 0) {
                return (byte) (4 + facing);
            }
            if (blocked(grid, mapWidth, mapHeight, edge[0], y - height) && !blocked(grid, mapWidth, mapHeight, edge[0], y - 1)
                    && 16 - (y - height) % 16 <= 8) {
                return 0;
            }
            if (!blocked(grid, mapWidth, mapHeight, edge[0], y - height) && blocked(grid, mapWidth, mapHeight, edge[0], y - 1)
                    && y % 16 <= 8) {
                return 1;
            }
            return 8;
        }
    }

    /** -1 when a full step misses the NPC, else 4..7: the snap that stops flush against it. */
    public final byte checkNpcBlock(Npc npc) {
        if (intersects(swept(speed), npc.x, npc.y - npc.height, npc.width, npc.height)) {
            return (byte) (4 + facing);
        }
        return -1;
    }

    /** 面向 NPC 且相距不超过 4 像素 */
    public final boolean canInteract(Npc npc) {
        return intersects(swept(4), npc.x, npc.y - npc.height, npc.width, npc.height);
    }

    /** 面向 dir 且面前 4 像素内碰到区域 */
    public final boolean canOpen(Area area, byte dir) {
        return facing == dir && intersects(swept(4), area.x, area.y, area.width, area.height);
    }

    /** 脚下的点在区域内 */
    public final boolean isInside(Area area) {
        int px = x + width / 2;
        int py = y - 1;
        return px >= area.x && px < area.x + area.width && py >= area.y && py < area.y + area.height;
    }
}
