package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.molyfun.engine._main.TheInnOfJustice;

/**
 * Starts MicroEmulator headless in this JVM with the game's MIDlet, then holds the game loop so
 * that a test drives frames and keys itself, as the loop and the device would.
 */
final class Emulator {
    static final int SOFT_L = 6, SOFT_R = 7, FIRE = 5, UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4;
    private static boolean started = false;
    private static Image frame;

    private Emulator() {
    }

    /** Boots once a JVM and returns at the main menu's sound prompt. */
    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Thread boot = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "game.jad",
                        "com.molyfun.engine._main.TheInnOfJustice"});
            }
        };
        boot.setDaemon(true);
        boot.start();
        long end = System.currentTimeMillis() + 60000;
        while (!(screen() instanceof MainMenuScreen && get(screen(), "state").equals(Byte.valueOf((byte) 2)))) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the main menu did not open; screen " + screen());
            }
            Thread.sleep(50);
        }
        TheInnOfJustice.setPaused(true);
        Thread.sleep(100);
        frame = Image.createImage(Config.screenWidth, Config.screenHeight);
        started = true;
    }

    /** From the sound prompt through the carousel's first item onto the start map. */
    static void newGame() throws Exception {
        start();
        press(FIRE);
        set(screen(), "cursor", Byte.valueOf((byte) 0));
        press(FIRE);
        tickUntil(CharacterLoader.class);
        tick(2);
    }

    /** Puts the team where a map change would, as CharacterLoader does on arrival. */
    static void place(int x, int y, int facing) {
        CharacterLoader game = CharacterLoader.getInstance();
        set(game, "targetPosition", new int[] {x, y, facing});
        game.onMapLoaded();
        tick(1);
    }

    /** Loads the map, again if it is the one up, as a map change does; encounters stay off. */
    static void loadMap(int id) throws InterruptedException {
        CharacterLoader.getInstance().moveTeam(true, id);
        CharacterLoader.getInstance().setPhase(2);
        tickUntilMapReady();
        GameMap.getInstance().timerEnabled = false;
    }

    /** Ticks through a map change until the new map is up, for at most 30 s. */
    static void tickUntilMapReady() throws InterruptedException {
        CharacterLoader game = CharacterLoader.getInstance();
        long end = System.currentTimeMillis() + 30000;
        tick(1);
        while (((Byte) get(game, "phase")).byteValue() == 2 || !((Boolean) get(GameMap.getInstance(), "mapReady")).booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the map did not load");
            }
            tick(1);
            Thread.sleep(10);
        }
        tick(1);
    }

    /** Closes each dialog with fire until the running script ends, for at most 30 s. */
    static void finishScript() throws InterruptedException {
        CharacterLoader game = CharacterLoader.getInstance();
        long end = System.currentTimeMillis() + 30000;
        while (game.eventRunning && System.currentTimeMillis() < end) {
            if (CharacterLoader.messages.visible) {
                press(FIRE);
            }
            tick(1);
            Thread.sleep(5);
        }
        if (game.eventRunning) {
            throw new IllegalStateException("the script did not end");
        }
        if (CharacterLoader.messages.visible) {
            press(FIRE);
        }
    }

    /** Stands there, steps or pushes once the way it faces, and presses fire. */
    static void fireAt(int x, int y, int facing) {
        place(x, y, facing);
        hold(new int[] {DOWN, UP, LEFT, RIGHT}[facing], 1);
        press(FIRE);
        tick(1);
    }

    static String messages() {
        return get(CharacterLoader.messages, "lines").toString();
    }

    static BaseCanvas screen() {
        Object canvas = get(GameCanvas.class, "instance");
        return canvas == null ? null : (BaseCanvas) get(canvas, "currentScreen");
    }

    /** One frame: the tick, the screen's update and a paint, as the game loop does. */
    static void tick(int frames) {
        for (int i = 0; i < frames; i++) {
            GameCanvas.tick++;
            if (GameCanvas.tick >= 1000) {
                GameCanvas.tick = 0;
            }
            screen().update();
            Graphics g = frame.getGraphics();
            GameCanvas.getInstance().paint(g);
        }
    }

    static void press(int key) {
        GameCanvas.getInstance().keyPressed(-key);
        GameCanvas.getInstance().keyReleased(-key);
    }

    /** Holds a key for some frames. */
    static void hold(int key, int frames) {
        GameCanvas.getInstance().keyPressed(-key);
        tick(frames);
        GameCanvas.getInstance().keyReleased(-key);
        tick(1);
    }

    /** Ticks until the screen is of the class, for at most 30 s. */
    static void tickUntil(Class screenClass) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!screenClass.isInstance(screen())) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("still on " + screen());
            }
            tick(1);
            Thread.sleep(10);
        }
    }

    static Object get(Object target, String name) {
        try {
            Class c = target instanceof Class ? (Class) target : target.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target instanceof Class ? null : target);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Class c = target instanceof Class ? (Class) target : target.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(target instanceof Class ? null : target, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
