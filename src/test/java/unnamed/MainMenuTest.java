/*
 * Walks the main menu on the emulator that Emulator.start boots once, with tests run in name order
 * because each continues from the menu the last one left. menu(state) forces the screen's private
 * state byte before a test presses keys; in these tests 2 is the sound prompt, 0 the carousel, 4
 * and 8 the two scrolling text pages, 16 the exit prompt and 64 a page reached from carousel item
 * 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.molyfun.engine._main.TheInnOfJustice;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    static final Vector messages = new Vector();

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.start();
        // Collects each message MicroEmulator shows, which is where platform requests such as
        // opening a link surface for test e.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
    }

    private static MainMenuScreen menu(int state) {
        MainMenuScreen menu = (MainMenuScreen) Emulator.screen();
        Emulator.set(menu, "state", Byte.valueOf((byte) state));
        return menu;
    }

    private static int state() {
        return ((Byte) Emulator.get(Emulator.screen(), "state")).intValue();
    }

    @Test
    public void a_startOpensTheSoundPromptWithTheMenuMusicLoaded() {
        assertEquals(2, state());
        assertTrue(MusicPlayer.musicEnabled);
    }

    @Test
    public void b_soundPromptFlipsAndConfirmSetsTheSetting() {
        // the prompt plays nothing until it is answered, and 打开 starts the music
        assertTrue(MusicPlayer.getPlayer().getState() != Player.STARTED);
        Emulator.press(Emulator.FIRE);
        assertTrue(MusicPlayer.musicEnabled);
        assertEquals(Player.STARTED, MusicPlayer.getPlayer().getState());
        // the page opened from the carousel shows the setting; 关闭 confirmed stops the music
        MainMenuScreen menu = menu(0);
        // Cursor 3 is the carousel item that opens the sound page; the LEFT press then moves its
        // choice to off.
        Emulator.set(menu, "cursor", Byte.valueOf((byte) 3));
        Emulator.press(Emulator.FIRE);
        assertEquals(Boolean.TRUE, Emulator.get(menu, "soundOn"));
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        assertFalse(MusicPlayer.musicEnabled);
        assertTrue(MusicPlayer.getPlayer().getState() != Player.STARTED);
        assertEquals(0, state());
        // Opening the page again shows the stored setting, now off.
        Emulator.press(Emulator.FIRE);
        assertEquals(Boolean.FALSE, Emulator.get(menu, "soundOn"));
        // soft-right leaves the sound page with the setting as it was
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.SOFT_R);
        assertFalse(MusicPlayer.musicEnabled);
        assertEquals(0, state());
    }

    @Test
    public void c_carouselWrapsBothWays() {
        MainMenuScreen menu = menu(0);
        Emulator.set(menu, "cursor", Byte.valueOf((byte) 0));
        Emulator.press(Emulator.LEFT);
        // Left from the first item wraps to 6 and right from there back to 0, so the carousel has
        // seven items.
        assertEquals(Byte.valueOf((byte) 6), Emulator.get(menu, "cursor"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(Byte.valueOf((byte) 0), Emulator.get(menu, "cursor"));
        // the item at 4 is help
        Emulator.set(menu, "cursor", Byte.valueOf((byte) 4));
        Emulator.press(Emulator.FIRE);
        assertEquals(8, state());
        Emulator.tick(1);
    }

    @Test
    public void d_helpAndAboutScrollAndReturn() {
        for (int page = 4; page <= 8; page += 4) {
            menu(page);
            // Scrolling starts from 0 for each page; each key press moves 22 pixels, and UP at the
            // top stays at 0.
            MainMenuScreen.resetScroll();
            Emulator.press(Emulator.UP);
            assertEquals(Short.valueOf((short) 0), Emulator.get(MainMenuScreen.class, "scrollOffset"));
            Emulator.press(Emulator.DOWN);
            Emulator.press(Emulator.DOWN);
            assertEquals(Short.valueOf((short) -44), Emulator.get(MainMenuScreen.class, "scrollOffset"));
            Emulator.tick(1);
            Emulator.press(Emulator.UP);
            assertEquals(Short.valueOf((short) -22), Emulator.get(MainMenuScreen.class, "scrollOffset"));
            for (int i = 0; i < 40; i++) {
                Emulator.press(Emulator.DOWN);
            }
            short end = ((Short) Emulator.get(MainMenuScreen.class, "scrollOffset")).shortValue();
            // Forty DOWN presses move less than 40 × 22 pixels, so scrolling stops at the end of
            // the text.
            assertTrue(end > -40 * 22);
            Emulator.press(Emulator.SOFT_R);
            assertEquals(0, state());
        }
    }

    @Test
    public void e_gameCenterAndFreeDownloadAskThePlatform() throws Exception {
        MainMenuScreen menu = menu(0);
        Emulator.set(menu, "cursor", Byte.valueOf((byte) 2));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_R);
        // Soft-right on the page from item 2 leads to state 64, whose tip text scrolls 2 pixels
        // per frame, 6 over three frames.
        assertEquals(64, state());
        int x = ((Integer) Emulator.get(menu, "tipScrollX")).intValue();
        Emulator.tick(3);
        assertEquals(x - 6, ((Integer) Emulator.get(menu, "tipScrollX")).intValue());
        Emulator.press(Emulator.SOFT_L);
        // Waits half a second before reading the collected messages, which must name the
        // game-centre address and the 240x320 series while the MIDlet keeps running.
        Thread.sleep(500);
        assertTrue(messages.toString(), messages.toString().indexOf("http://localhost/gamecenter") >= 0);
        assertTrue(messages.toString(), messages.toString().indexOf("series=240x320") >= 0);
        assertTrue(TheInnOfJustice.isRunning());
        Emulator.press(Emulator.SOFT_R);
        assertEquals(0, state());
    }

    @Test
    public void f_hiddenWindowPausesUntilAKey() {
        menu(0);
        GameCanvas.getInstance().hideNotify();
        // hideNotify pauses the canvas and any key press resumes it.
        assertEquals(Boolean.TRUE, Emulator.get(GameCanvas.getInstance(), "paused"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(Boolean.FALSE, Emulator.get(GameCanvas.getInstance(), "paused"));
        // Re-holds the game loop as Emulator.start left it, so frames stay driven by the test.
        TheInnOfJustice.setPaused(true);
    }

    @Test
    public void g_exitPromptReturnsOrEnds() {
        // Runs last by name because soft-left on the exit prompt ends the MIDlet; item 6 opens the
        // prompt and soft-right backs out to the carousel.
        MainMenuScreen menu = menu(0);
        Emulator.set(menu, "cursor", Byte.valueOf((byte) 6));
        Emulator.press(Emulator.FIRE);
        assertEquals(16, state());
        Emulator.press(Emulator.SOFT_R);
        assertEquals(0, state());
        menu(16);
        Emulator.press(Emulator.SOFT_L);
        assertFalse(TheInnOfJustice.isRunning());
    }
}
