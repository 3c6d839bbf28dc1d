/*
 * Checks the start-up loaders without the emulator: the key=value and [section] text format, then
 * the values Config and the tables read from the shipped resources, and last the state a fresh
 * GameData and Initializer set up. Tables are loaded once for the class in the order of load().
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text formats and the tables the start-up loads, read as ResourceLoaderThread reads them. */
public class DataTest {
    @BeforeClass
    public static void load() {
        Config.load();
        ItemSlot.loadItemTables();
        MapLoader.load();
        QuestInfo.init();
        AudioManager.init();
    }

    @Test
    public void sectionsValuesAndTablesParse() {
        // The header inside "x=[b]" is not taken as a section start, so a header must open its own
        // line; getSection returns everything after the header up to the next one, newlines
        // included, and an unknown name gives an empty string.
        String text = "x=[b]\n[a]\nK = 1 \n\n[b]\n2=n|v|w\n 3=m\n[c]\nK=3";
        assertEquals("\n2=n|v|w\n 3=m\n", ResourceReader.getSection(text, "b"));
        assertEquals("\nK=3", ResourceReader.getSection(text, "c"));
        assertEquals("", ResourceReader.getSection(text, "d"));
        // getValue trims the key and the value, so "K = 1 " reads as 1, and a missing key also
        // gives an empty string.
        assertEquals("1", ResourceReader.getValue(ResourceReader.getSection(text, "a"), "K"));
        assertEquals("", ResourceReader.getValue(ResourceReader.getSection(text, "a"), "L"));
        // Each row splits its key off at '=' and its fields at '|', with the leading space of "
        // 3=m" gone; split keeps empty fields.
        String[][] rows = ResourceReader.splitTable(ResourceReader.getSection(text, "b"), '=', '|');
        assertArrayEquals(new String[] {"2", "n", "v", "w"}, rows[0]);
        assertArrayEquals(new String[] {"3", "m"}, rows[1]);
        assertArrayEquals(new String[] {"a", "", "b"}, ResourceReader.split("a,,b", ','));
        assertEquals(-1, ResourceReader.indexOf(9, new byte[] {1, 2}));
    }

    @Test
    public void configSetsTheScreenAndKeys() {
        assertEquals(240, Config.screenWidth);
        assertEquals(320, Config.screenHeight);
        // The half sizes are the screen size divided by two: 240 and 320 give 120 and 160.
        assertEquals(120, Config.halfWidth);
        assertEquals(160, Config.halfHeight);
        assertEquals(240, Config.bufferWidth);
        assertEquals(5, Config.fireKey);
        assertEquals(7, Config.softRightKey);
        assertFalse(Config.consoleMode);
        assertFalse(Config.screenMode);
    }

    @Test
    public void tablesLoadTheirColumns() {
        assertEquals("\u5927\u8fd8\u4e39", ItemTable.getName(1));
        assertEquals(2, ItemTable.getCategory(2));
        assertEquals(1, ItemTable.getLevelBonus(4));
        assertEquals(100, ItemTable.getHpRestore(1));
        assertEquals(50, ItemTable.getHpPercent(3));
        assertEquals(0, EquipmentTable.getOwner(5));
        assertEquals(8, EquipmentTable.getRequiredLevel(6));
        assertEquals(2, EquipmentTable.getSlot(8));
        assertEquals(1, EquipmentTable.getType(0));
        assertEquals(8, EquipmentTable.getAttack(0));
        assertEquals(2, EquipmentTable.getSetAttack(0));
        assertEquals(6, SkillbookTable.getTier(4));
        assertEquals(2, SkillbookTable.getSubTier(4));
        assertEquals(300, SkillbookTable.getPrice(4));
        assertEquals("\u592a\u7956\u957f\u62f3", MapLoader.getName(2));
        assertEquals("\u5c71\u8d3c", AudioManager.getName(3));
        assertEquals(14 + 3 * 2, AudioManager.getBaseAttack(0, 3));
        assertEquals(60 * 3, AudioManager.getExpToNext(0, 3));
        assertArrayEquals(new byte[] {0, 1, 6, 7, 8, 9, 32}, AudioManager.getSkillIds(1));
        assertEquals("\u4e95\u4e2d\u4fe1\u7269", QuestInfo.title(0));
    }

    @Test
    public void newGameHasTheStartPartyAndInventory() {
        GameData.init();
        Initializer.init();
        assertEquals(500, GameData.gold);
        assertEquals(0, GameData.current);
        assertTrue(GameData.recruited[0]);
        assertFalse(GameData.recruited[1]);
        assertEquals(1, GameData.maxPartySize);
        assertEquals(1, GameData.allMembers[0].level);
        assertEquals(0, GameData.allMembers[0].itemIds[0]);
        // -1 marks an empty item slot, so the first member starts with an item in slot 0 and none
        // in slot 4.
        assertEquals(-1, GameData.allMembers[0].itemIds[4]);
        // The packed slot keeps 1 in its high 16 bits and a count of 3 in its low ones, 65539 in
        // all.
        assertEquals((1 << 16) | 3, Initializer.packedAt((byte) 5, 0));
        assertEquals(3, Initializer.itemsOf((byte) 6).size());
    }
}
