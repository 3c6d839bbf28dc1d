/*
 * Runs the shipped maps' scripts by placing the leader, walking and firing, then checks what they
 * change: dialog text, quests, recruits, gold, bag contents, map objects, the camera, a scripted
 * battle, map changes and the store. The tests run in name order on one game and depend on one
 * another: a recruits the second member whom e sees leave, a's quest and token are settled in c,
 * and f and g rely on the maps reached before them. The map timer is switched off before every
 * test rather than once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shipped maps' scripts, run as the map hands them to CharacterLoader. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    static CharacterLoader game;
    /**
     * The GameMap singleton, kept for reading mapId, npcs and private fields.
     */
    static GameMap map;

    @BeforeClass
    public static void newGame() throws Exception {
        Emulator.newGame();
        game = CharacterLoader.getInstance();
        map = GameMap.getInstance();
    }

    @Before
    public void noEncounters() {
        map.timerEnabled = false;
    }

    /**
     * Loads only when another map is shown, so a map's objects keep their state between tests; f
     * goes to map 0 first to force a fresh load of map 1.
     */
    static void toMap(int id) throws Exception {
        if (map.mapId != id) {
            Emulator.loadMap(id);
        }
    }

    static int phase() {
        return ((Byte) Emulator.get(game, "phase")).intValue();
    }

    @Test
    public void a_dialogFlagsQuestsAndJoining() throws Exception {
        // The dialog stops the script: five ticks without a key leave the quests still empty, and
        // only finishScript lets the rest run.
        Emulator.fireAt(96, 112, 3);
        assertTrue(game.eventRunning);
        assertEquals("[\u6751\u957f\uff1a\u5c11\u4fa0\uff0c\u5c71\u4e2d\u6709\u8d3c\u4eba\u51fa\u6ca1\u3002]", Emulator.messages());
        // the dialog holds the script until a key
        Emulator.tick(5);
        assertTrue(Initializer.quests().isEmpty());
        Emulator.finishScript();
        assertEquals(2, Initializer.quests().size());
        assertTrue(GameData.recruited[1]);
        assertTrue(game.teams[1].isVisible());
        assertTrue(ExtraSaveData.hasEvent(1));
        // the second talk takes the 已发生事件 block and ends there
        Emulator.fireAt(96, 112, 3);
        assertEquals("[\u6751\u957f\uff1a\u5c11\u4fa0\u4e00\u8def\u5c0f\u5fc3\u3002]", Emulator.messages());
        Emulator.finishScript();
        assertEquals(2, Initializer.quests().size());
        // an unknown keyword is skipped
        int gold = GameData.gold;
        // The first line's keyword is unknown and the second grants 5 gold; the 5 gold proves the
        // first line is passed over and the second still runs.
        game.showEventDialog("test", "\u65e0\u6b64\u547d\u4ee4 1\n\u83b7\u5f97\u91d1\u94b1 5", -1, (byte) 2, null);
        Emulator.finishScript();
        assertEquals(gold + 5, GameData.gold);
    }

    @Test
    public void b_goldItemsAndEquipment() throws Exception {
        // With 150 gold the smith's trade costs 100, adds an armour of index 8 and leaves no
        // weapon of index 0 in the bag; with only 50 left the second visit just shows a message.
        GameData.gold = 150;
        Emulator.fireAt(144, 176, 3);
        Emulator.finishScript();
        assertEquals(50, GameData.gold);
        assertEquals(8, Initializer.slotAt((byte) 2, Initializer.itemsOf((byte) 2).size() - 1).index);
        for (int i = 0; i < Initializer.itemsOf((byte) 0).size(); i++) {
            assertTrue(Initializer.slotAt((byte) 0, i).index != 0);
        }
        // short of gold, the smith only says so
        int armours = Initializer.itemsOf((byte) 2).size();
        Emulator.fireAt(144, 176, 3);
        assertTrue(Emulator.messages().indexOf("\u4e0d\u591f") > 0);
        Emulator.finishScript();
        assertEquals(50, GameData.gold);
        assertEquals(armours, Initializer.itemsOf((byte) 2).size());
    }

    @Test
    public void c_objectsAndTheCamera() throws Exception {
        // The first static and overlay objects of map 0 are the sign and the glow.
        TextMarker sign = (TextMarker) ((Drawable[]) Emulator.get(map, "staticObjects"))[0];
        TextMarker glow = (TextMarker) ((Drawable[]) Emulator.get(map, "overlayObjects"))[0];
        assertFalse(sign.isVisible());
        // the tablet: the camera travels to the map point, the script waits for it, then shows both
        Emulator.place(104, 300, 1);
        Emulator.hold(Emulator.UP, 4);
        int x = GameMap.offsetX, y = GameMap.offsetY;
        Emulator.press(Emulator.FIRE);
        Emulator.tick(2);
        assertTrue(game.eventRunning);
        assertFalse(CharacterLoader.messages.visible);
        // Waits up to 200 ticks for the message, which shows only after the camera has moved; the
        // offsets must have fallen below their earlier values.
        for (int i = 0; i < 200 && !CharacterLoader.messages.visible; i++) {
            Emulator.tick(1);
        }
        assertTrue(CharacterLoader.messages.visible);
        assertTrue(GameMap.offsetX < x && GameMap.offsetY < y);
        Emulator.finishScript();
        assertTrue(sign.isVisible());
        assertTrue(glow.isVisible());
        // After the script the camera is centred on the leader again: offsetY equals halfHeight
        // minus the leader's y.
        assertEquals(Config.halfHeight - game.teams[0].y, GameMap.offsetY);
        // the glow shows in front of the well, which hides it once
        Emulator.place(296, 140, 1);
        Emulator.hold(Emulator.UP, 10);
        // The glow's top-left pixel must be on the frame at map point (304, 104) moved by the
        // camera offsets, so it is drawn in front of the well.
        assertEquals(pixel(glow.image, 0, 0), pixel((Image) Emulator.get(Emulator.class, "frame"), 304 + GameMap.offsetX, 104 + GameMap.offsetY));
        Emulator.press(Emulator.FIRE);
        Emulator.finishScript();
        assertFalse(glow.isVisible());
        assertTrue(ExtraSaveData.hasEvent(2));
        // the tablet read again does not show the glow at the emptied well
        Emulator.place(104, 300, 1);
        Emulator.hold(Emulator.UP, 4);
        Emulator.press(Emulator.FIRE);
        Emulator.finishScript();
        assertFalse(glow.isVisible());
        // the elder takes the token back for the quest's reward, once
        int gold = GameData.gold;
        int tokens = tokens();
        Emulator.fireAt(96, 112, 3);
        Emulator.finishScript();
        assertEquals(gold + 200, GameData.gold);
        assertEquals(1, Initializer.quests().size());
        assertEquals(tokens - 1, tokens());
        Emulator.fireAt(96, 112, 3);
        Emulator.finishScript();
        assertEquals(gold + 200, GameData.gold);
        // the wind: black screen through the wait, lit again after
        Emulator.place(336, 360, 1);
        Emulator.hold(Emulator.UP, 2);
        // The wait is timed by the clock, not by ticks: 2.1 s in, the screen is still black, and
        // 0.9 s later it is lit again.
        Thread.sleep(2100);
        Emulator.tick(2);
        assertTrue(game.transitioning);
        Thread.sleep(900);
        Emulator.tick(2);
        assertFalse(game.transitioning);
        Emulator.finishScript();
        // its one run is used up: fire where the leader stands does not run it again
        Emulator.press(Emulator.FIRE);
        Emulator.tick(1);
        assertFalse(game.eventRunning);
    }

    /**
     * Reads one ARGB pixel into a one-element array, with scan length 1.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /**
     * Count of the category-5 entry whose index is 0, or 0 when there is none.
     */
    static int tokens() {
        for (int i = 0; i < Initializer.itemsOf((byte) 5).size(); i++) {
            if (Initializer.slotAt((byte) 5, i).index == 0) {
                return Initializer.slotAt((byte) 5, i).quantity;
            }
        }
        return 0;
    }

    @Test
    public void d_saveMenuAndBattleGoBackToTheScript() throws Exception {
        // Leaving the save menu that a script opened goes back to that script, whose next message
        // then shows.
        Emulator.fireAt(200, 280, 1);
        Emulator.press(Emulator.FIRE);
        Emulator.tick(2);
        assertEquals(3, phase());
        Emulator.press(Emulator.SOFT_R);
        Emulator.tick(2);
        assertEquals(0, phase());
        assertTrue(Emulator.messages().indexOf("\u7ee7\u7eed\u4e0a\u8def") >= 0);
        Emulator.finishScript();
        // the bandit camp: prompt, fire, a scripted battle with one enemy in the middle
        Emulator.place(392, 140, 1);
        Emulator.hold(Emulator.UP, 4);
        assertTrue(((Boolean) Emulator.get(map, "promptShown")).booleanValue());
        Emulator.press(Emulator.FIRE);
        Emulator.tick(1);
        Emulator.press(Emulator.FIRE);
        // The battle starts asynchronously, so this polls up to 500 ticks for phase 1. The
        // scripted battle places its one enemy, unit 5 at level 2, in slot 1 and leaves slot 0
        // empty.
        for (int i = 0; i < 500 && phase() != 1; i++) {
            Emulator.tick(1);
            Thread.sleep(2);
        }
        assertEquals(1, phase());
        PlayerUnit[] enemies = (PlayerUnit[]) Emulator.get(AssetLoader.getInstance(), "enemies");
        assertEquals(5, enemies[1].unitId);
        assertEquals(2, enemies[1].level);
        assertEquals(null, enemies[0]);
        // With UiFlags.unlocked set only for these two presses, key code 48 and then fire end the
        // battle, and the script resumes with its closing message.
        UiFlags.unlocked = true;
        Emulator.press(48);
        Emulator.press(Emulator.FIRE);
        UiFlags.unlocked = false;
        Emulator.tick(2);
        assertEquals(0, phase());
        assertTrue(Emulator.messages(), Emulator.messages().indexOf("\u843d\u8352\u800c\u9003") >= 0);
        Emulator.finishScript();
        assertTrue(ExtraSaveData.hasEvent(4));
        // map 0 loaded again has the camp's zone whole, but the bandit has fled for good
        Emulator.loadMap(0);
        Emulator.place(392, 140, 1);
        Emulator.hold(Emulator.UP, 4);
        Emulator.press(Emulator.FIRE);
        Emulator.tick(2);
        assertFalse(game.eventRunning);
        assertEquals(0, phase());
    }

    /** Walks right from the road's start until the leader stops. */
    static void walkTheRoad() {
        // Holds RIGHT through the canvas's own key methods, passing the negated key code, and
        // ticks in steps of 2 until x stops changing; x starts at -1, so the loop always runs at
        // least once.
        GameCanvas.getInstance().keyPressed(-Emulator.RIGHT);
        for (int x = -1; x != game.teams[0].x; ) {
            x = game.teams[0].x;
            Emulator.tick(2);
        }
        GameCanvas.getInstance().keyReleased(-Emulator.RIGHT);
        Emulator.tick(1);
    }

    @Test
    public void e_leavingTheParty() throws Exception {
        toMap(1);
        GameData.gold = 0;
        walkTheRoad();
        // The road stops the leader at x 224, where firing runs the parting script.
        assertEquals(224, game.teams[0].x);
        Emulator.press(Emulator.FIRE);
        Emulator.finishScript();
        // The parting takes the second member, clears the quests, leaves 200 gold and a category-6
        // entry of index 3, and hides npc 0.
        assertFalse(GameData.recruited[1]);
        assertFalse(game.teams[1].isVisible());
        assertEquals(200, GameData.gold);
        assertEquals(0, Initializer.quests().size());
        assertEquals(3, Initializer.slotAt((byte) 6, Initializer.itemsOf((byte) 6).size() - 1).index);
        assertFalse(map.npcs[0].isVisible());
    }

    @Test
    public void f_theRoadStaysOpenToTheFerryThatAsksForTheFullStory() throws Exception {
        toMap(0);
        toMap(1);
        walkTheRoad();
        // npc 0 stays hidden after a fresh load of map 1. The ferry opens the store, and closing
        // it unpaid leaves the team on map 1.
        assertFalse(map.npcs[0].isVisible());
        Emulator.press(Emulator.FIRE);
        Emulator.finishScript();
        assertEquals(6, phase());
        assertEquals(1, map.mapId);
        Emulator.press(Emulator.SOFT_R);
        Emulator.tick(1);
        assertEquals(0, phase());
        assertEquals(1, map.mapId);
    }

    @Test
    public void g_theLastZoneReturnsToTheMenu() throws Exception {
        // The store is built before its first bonus flag is set by hand; the script in map 2's
        // last zone then ends by returning to the main menu.
        PayScreen.getInstance();
        PayScreen.bonusUnlocked[0] = true;
        toMap(2);
        Emulator.fireAt(72, 68, 1);
        Emulator.finishScript();
        Emulator.tickUntil(MainMenuScreen.class);
    }
}
