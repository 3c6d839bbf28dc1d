/*
 * Start-up screen kept as one lazily created instance: each update polls
 * ResourceLoaderThread.isLoaded() and, the first time it reports true, asks GameCanvas to switch
 * screens, while paint keeps drawing one fixed string whose top edge sits at mid-height, centred
 * across.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 启动画面：加载线程完成一次性加载后进入主菜单的音效提示
 */
public final class TitleScreen extends BaseCanvas {
    private static TitleScreen instance;
    /**
     * Set before the switch call so no later update asks for a second switch.
     */
    private boolean leaving = false;

    private TitleScreen() {
    }

    public static TitleScreen getInstance() {
        if (instance == null) {
            instance = new TitleScreen();
        }
        return instance;
    }

    public void update() {
        if (!leaving && ResourceLoaderThread.isLoaded()) {
            leaving = true;
            GameCanvas.getInstance().switchScreen((byte) 0, 2, 0);
        }
    }

    public void paint(Graphics g) {
        g.setColor(0xFFCC66);
        g.setFont(Fonts.titleFont);
        g.drawString("\u8f7d\u5165\u4e2d...", Config.halfWidth, Config.halfHeight, Graphics.TOP | Graphics.HCENTER);
    }

    public void enter() {
    }

    public void exit() {
    }

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void pointerPressed(int x, int y) {
    }

    public void loadResources(int arg) {
    }
}
