package com.molyfun.engine._main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.ResourceLoaderThread;

/**
 * The MIDlet: the first start shows the game canvas and starts the resource loader.
 */
public class TheInnOfJustice extends MIDlet {
    private static TheInnOfJustice instance;
    private static boolean running = false;
    private static boolean paused = false;

    public TheInnOfJustice() {
        instance = this;
    }

    protected void startApp() {
        paused = false;
        if (!running) {
            running = true;
            getDisplay().setCurrent(GameCanvas.getInstance());
            ResourceLoaderThread.startLoader();
        } else {
            // a restore after pauseApp wakes the loop as a show does
            GameCanvas.getInstance().showNotify();
        }
    }

    /** The host pauses without hiding the canvas: pause as a hide does. */
    protected void pauseApp() {
        paused = true;
        GameCanvas.getInstance().hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public static TheInnOfJustice getInstance() {
        return instance;
    }

    public static Display getDisplay() {
        return Display.getDisplay(instance);
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void setPaused(boolean pause) {
        paused = pause;
    }

    /** 退出游戏 */
    public static void exit() {
        running = false;
        instance.notifyDestroyed();
    }

    /** 存档所用的记录库名 */
    public static String getRecordStoreName() {
        return "rpg_save";
    }
}
