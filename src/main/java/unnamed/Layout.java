/*
 * Centres a 176x204 panel on the screen. It creates a single lazy instance that reads Config's
 * screen size on first use.
 */
package unnamed;

/**
 * 176x204 面板在屏幕中央的位置，及其中 120x120 弹出框的大小
 */
public final class Layout {
    private static Layout instance;
    public final byte originX;
    public final byte originY;
    public final int width = 120;
    public final int height = 120;

    private Layout() {
        // Example: a 240x320 screen gives originX 32 and originY 58. Offsets above 127 wrap when
        // cast to byte.
        originX = (byte) ((Config.screenWidth - 176) / 2);
        originY = (byte) ((Config.screenHeight - 204) / 2);
    }

    public static Layout getInstance() {
        if (instance == null) {
            instance = new Layout();
        }
        return instance;
    }
}
