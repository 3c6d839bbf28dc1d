/*
 * Abstract screen contract with lifecycle, per-frame update and paint, and input handlers; two
 * static helpers restore the full-screen clip and fill the whole screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 所有画面的基类：GameCanvas 与加载线程按这些方法驱动画面
 */
public abstract class BaseCanvas {

    public abstract void enter();

    public abstract void exit();

    public abstract void update();

    public abstract void paint(Graphics g);

    public abstract void keyPressed(int keyCode);

    public abstract void keyReleased(int keyCode);

    public abstract void pointerPressed(int x, int y);

    /** 由 ResourceLoaderThread 在加载线程里调用 */
    public abstract void loadResources(int arg);

    public static void clearScreen(Graphics g, int color) {
        // The clip is reset first so that a clip left by earlier drawing cannot limit the fill to
        // part of the screen.
        resetClip(g);
        g.setColor(color);
        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
    }
}
