/*
 * Plays one scenario end to end: it makes story progress and sets distinctive leader values, saves
 * to the first slot at the village's save point, leaves for the main menu and loads that slot into
 * the new game it sets up. Before leaving it records the leader's position and facing and the last
 * packed entry of each of the seven bag categories, with -1 for an empty one. These are compared
 * after the load, so any field the save skips shows up as a mismatch.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.molyfun.engine._main.TheInnOfJustice;

/** A save at the village's save point, then a load from the main menu into a fresh game. */
public class SaveTest {
    static CharacterLoader game;

    @BeforeClass
    public static void newGame() throws Exception {
        Emulator.newGame();
        game = CharacterLoader.getInstance();
        GameMap.getInstance().timerEnabled = false;
    }

    static int phase() {
        return ((Byte) Emulator.get(game, "phase")).intValue();
    }

    /**
     * Values seen here: 0 is the slot list, 1 a prompt (overwrite question or empty-slot notice),
     * 2 saving and 3 the saved message.
     */
    static int saveState() {
        return ((Byte) Emulator.get(SaveManager.getInstance(), "state")).intValue();
    }

    @Test
    public void aSlotSavedInGameLoadsEverythingFromTheMainMenu() throws Exception {
        // the elder's talk: two quests, a second member, story flag 1; the box: box 0 and its item
        Emulator.fireAt(96, 112, 3);
        Emulator.finishScript();
        Emulator.fireAt(208, 108, 1);
        Emulator.finishScript();
        PlayerUnit hero = GameData.allMembers[0];
        // Values unlike a new game's, so that the load check can tell a restored field from a
        // default one.
        hero.setLevel(4);
        hero.exp = 17;
        hero.setHp(33);
        hero.setMp(7);
        hero.itemIds[4] = 4;
        hero.skillLevels[3] = 2;
        GameData.gold = 321;
        Initializer.takeItem(4, 0, 1);
        // the save point opens the save menu; the first slot is empty and saves at once
        Emulator.fireAt(200, 280, 1);
        Emulator.press(Emulator.FIRE);
        Emulator.tick(1);
        assertEquals(3, phase());
        // Fire on an empty slot saves without asking: state 2, then 3 after one tick. The summary
        // joins the map's name, the level and the gold, here Lv4 and 321.
        Emulator.press(Emulator.FIRE);
        assertEquals(2, saveState());
        Emulator.tick(1);
        assertEquals(3, saveState());
        String summary = ((String[]) Emulator.get(SaveManager.getInstance(), "slotSummaries"))[0];
        assertEquals("\u9752\u77f3\u6751 Lv4 \u94f6\u4e24321", summary);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, saveState());
        // an occupied slot asks first
        Emulator.press(Emulator.FIRE);
        assertEquals(1, saveState());
        Emulator.press(Emulator.SOFT_R);
        assertEquals(0, saveState());
        Emulator.press(Emulator.SOFT_R);
        Emulator.tick(1);
        assertEquals(0, phase());
        assertTrue(Emulator.messages().indexOf("\u7ee7\u7eed\u4e0a\u8def") >= 0);
        Emulator.finishScript();
        int x = game.teams[0].x, y = game.teams[0].y, facing = game.teams[0].facing;
        int[] items = new int[7];
        for (byte g = 0; g < 7; g++) {
            items[g] = Initializer.itemsOf(g).size() == 0 ? -1 : Initializer.packedAt(g, Initializer.itemsOf(g).size() - 1);
        }
        // After the save the game's record store holds 4 records.
        RecordStore store = RecordStore.openRecordStore(TheInnOfJustice.getRecordStoreName(), false);
        assertEquals(4, store.getNumRecords());
        store.closeRecordStore();

        // back to the main menu, which sets up a new game; then 读取进度
        Emulator.press(Emulator.SOFT_L);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.tickUntil(MainMenuScreen.class);
        // The new game's 500 gold shows that the main menu reset the data before the load.
        assertEquals(500, GameData.gold);
        Emulator.set(Emulator.screen(), "cursor", Byte.valueOf((byte) 1));
        Emulator.press(Emulator.FIRE);
        assertEquals(Byte.valueOf((byte) 1), Emulator.get(Emulator.screen(), "state"));
        // an empty slot says so and takes a key
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, saveState());
        assertFalse(((Boolean) Emulator.get(SaveManager.getInstance(), "busy")).booleanValue());
        Emulator.press(Emulator.FIRE);
        assertEquals(0, saveState());
        // Loading the first slot goes through CharacterLoader; the instance is fetched again after
        // the map is ready.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.tickUntil(CharacterLoader.class);
        Emulator.tickUntilMapReady();
        game = CharacterLoader.getInstance();

        assertEquals(0, GameMap.getInstance().mapId);
        assertEquals(x, game.teams[0].x);
        assertEquals(y, game.teams[0].y);
        assertEquals(facing, game.teams[0].facing);
        assertTrue(game.teams[1].isVisible());
        assertEquals(321, GameData.gold);
        hero = GameData.allMembers[0];
        assertEquals(4, hero.level);
        assertEquals(17, hero.exp);
        assertEquals(33, hero.hp);
        assertEquals(7, hero.mp);
        // Slots 0 to 4 all worn give back uniformKind true, as in the save.
        assertArrayEquals(new short[] {0, 1, 2, 3, 4}, hero.itemIds);
        assertTrue(hero.uniformKind);
        assertEquals(2, hero.skillLevels[3]);
        assertTrue(GameData.recruited[1]);
        for (byte g = 0; g < 7; g++) {
            assertEquals(items[g], Initializer.itemsOf(g).size() == 0 ? -1 : Initializer.packedAt(g, Initializer.itemsOf(g).size() - 1));
        }
        assertEquals(2, Initializer.quests().size());
        assertTrue(ExtraSaveData.hasEvent(1));
        assertTrue(ExtraSaveData.isBoxOpened(0));
        // Event 2 was never set before saving, so it must stay unset after the load.
        assertFalse(ExtraSaveData.hasEvent(2));
    }
}
