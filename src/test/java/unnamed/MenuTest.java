package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu that soft-left opens on the map, page by page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static EquipmentScreen menu;
    static PlayerUnit hero;

    @BeforeClass
    public static void newGame() throws Exception {
        Emulator.newGame();
        GameMap.getInstance().timerEnabled = false;
        GameData.setRecruited(1, true);
        menu = EquipmentScreen.getInstance();
        hero = GameData.allMembers[0];
    }

    /** Opens the menu on the given page's list, with no message left. */
    static void open(int page) {
        Emulator.press(Emulator.SOFT_L);
        for (int i = 0; i < page; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.tick(1);
        Emulator.press(Emulator.FIRE);
        Emulator.tick(1);
    }

    @After
    public void close() {
        CharacterLoader.messages.setVisible(false);
        if (((Boolean) Emulator.get(GameMap.getInstance(), "dialogOpen")).booleanValue()) {
            Emulator.set(menu, "mode", Byte.valueOf((byte) 0));
            Emulator.press(Emulator.SOFT_R);
        }
        assertFalse(((Boolean) Emulator.get(GameMap.getInstance(), "dialogOpen")).booleanValue());
    }

    static int mode() {
        return ((Byte) Emulator.get(menu, "mode")).intValue();
    }

    static int index(String field) {
        return ((Number) Emulator.get(menu, field)).intValue();
    }

    static void keys(int key, int times) {
        for (int i = 0; i < times; i++) {
            Emulator.press(key);
        }
        Emulator.tick(1);
    }

    static String shown() {
        String text = Emulator.messages();
        CharacterLoader.messages.setVisible(false);
        return text;
    }

    @Test
    public void a_partyPageSwitchesMembersAndTabsWrap() {
        open(0);
        assertTrue(((Boolean) Emulator.get(GameMap.getInstance(), "dialogOpen")).booleanValue());
        assertEquals(1, mode());
        keys(Emulator.RIGHT, 1);
        assertEquals(1, index("partyIndex"));
        keys(Emulator.RIGHT, 1);
        assertEquals(0, index("partyIndex"));
        keys(Emulator.LEFT, 1);
        assertEquals(1, index("partyIndex"));
        keys(Emulator.SOFT_R, 1);
        keys(Emulator.LEFT, 1);
        assertEquals(5, index("state"));
        keys(Emulator.RIGHT, 1);
        assertEquals(0, index("state"));
    }

    @Test
    public void b_equipmentRulesAndSetBonus() {
        open(1);
        // the compare of the first member's worn 铁剑 (id 0, slot 0) with the bag's 铁剑
        keys(Emulator.FIRE, 2);
        assertEquals(3, mode());
        assertEquals(hero.attack, index("statCurrent"));
        keys(Emulator.SOFT_R, 1);
        // the empty amulet slot opens the bag's amulets at once; the fifth piece of set 1 completes it
        keys(Emulator.DOWN, 4);
        keys(Emulator.FIRE, 1);
        assertEquals(3, mode());
        keys(Emulator.FIRE, 1);
        assertTrue(shown().indexOf("\u88c5\u5907\u6210\u529f") >= 0);
        assertEquals(4, hero.itemIds[4]);
        assertEquals(0, Initializer.itemsOf((byte) 4).size());
        assertTrue(hero.uniformKind);
        assertEquals(PlayerUnit.computeAttack(hero.unitId, hero.level, hero.itemIds, true), hero.maxAttack);
        assertTrue(hero.maxAttack > PlayerUnit.computeAttack(hero.unitId, hero.level, hero.itemIds, false));
        // another member's hairpin is refused
        keys(Emulator.DOWN, 1);
        keys(Emulator.FIRE, 3);
        assertTrue(shown().indexOf("\u4e13\u7528\u4eba\u7269\u9650\u5236") >= 0);
        assertEquals(1, hero.itemIds[1]);
        // a level-3 sword is refused at level 1 and taken at level 3, the old sword going to the bag
        keys(Emulator.SOFT_R, 1);
        keys(Emulator.UP, 1);
        keys(Emulator.FIRE, 2);
        keys(Emulator.DOWN, 1);
        keys(Emulator.FIRE, 1);
        assertTrue(shown().indexOf("\u7b49\u7ea7\u9650\u5236") >= 0);
        hero.setLevel(3);
        keys(Emulator.FIRE, 1);
        assertTrue(shown().indexOf("\u88c5\u5907\u6210\u529f") >= 0);
        assertEquals(5, hero.itemIds[0]);
        assertFalse(hero.uniformKind);
        assertEquals(2, Initializer.packedAt((byte) 0, 0));
        // removing puts it back in the bag
        int bag = Initializer.itemsOf((byte) 0).size();
        keys(Emulator.FIRE, 1);
        keys(Emulator.DOWN, 1);
        keys(Emulator.FIRE, 1);
        assertTrue(shown().indexOf("\u5378\u8f7d\u6210\u529f") >= 0);
        assertEquals(-1, hero.itemIds[0]);
        assertEquals(bag + 1, Initializer.itemsOf((byte) 0).size());
        assertEquals(PlayerUnit.computeAttack(hero.unitId, hero.level, hero.itemIds, false), hero.maxAttack);
        // wearing 铁剑 again raises the attack the battle strikes with, and the list opened again
        // compares the bag's other 铁剑 with what is worn now
        keys(Emulator.FIRE, 1);
        keys(Emulator.FIRE, 1);
        assertTrue(shown().indexOf("\u88c5\u5907\u6210\u529f") >= 0);
        assertEquals(hero.maxAttack, hero.attack);
        keys(Emulator.FIRE, 2);
        assertEquals(3, mode());
        assertEquals(hero.attack, index("statCurrent"));
    }

    /** Item slot i of category 5: use it on the member at the cursor. */
    static void use(int slot) {
        keys(Emulator.DOWN, slot);
        keys(Emulator.FIRE, 3);
    }

    @Test
    public void c_itemsHealRaiseAndDiscard() {
        open(2);
        keys(Emulator.UP, 1);
        keys(Emulator.FIRE, 1);
        assertEquals(2, mode());
        // 大还丹 on the first member
        hero.setHp(10);
        use(0);
        assertTrue(shown().indexOf("\u5355\u4f53\u4f7f\u7528\u6210\u529f") >= 0);
        assertEquals(110, hero.hp);
        assertEquals(2, Initializer.packedAt((byte) 5, 0) & 0xFFFF);
        // 金创药 heals the whole party
        PlayerUnit second = GameData.allMembers[1];
        hero.setHp(1);
        second.setHp(1);
        use(1);
        assertTrue(shown().indexOf("\u961f\u4f0d") >= 0);
        assertEquals(61, hero.hp);
        assertEquals(61, second.hp);
        // the token is special
        keys(Emulator.DOWN, 2);
        keys(Emulator.FIRE, 2);
        assertTrue(shown().indexOf("\u7279\u6b8a\u7269\u54c1\u4e0d\u80fd\u4f7f\u7528") >= 0);
        assertEquals(2, mode());
        // 升级丹 raises the level first
        int level = hero.level;
        use(3);
        shown();
        assertEquals(level + 1, hero.level);
        assertEquals(3, Initializer.itemsOf((byte) 5).size());
        // discard both 大还丹 after choosing the count
        keys(Emulator.FIRE, 1);
        keys(Emulator.DOWN, 1);
        keys(Emulator.FIRE, 1);
        keys(Emulator.RIGHT, 1);
        assertEquals(2, index("quantity"));
        keys(Emulator.RIGHT, 1);
        assertEquals(1, index("quantity"));
        keys(Emulator.LEFT, 1);
        keys(Emulator.FIRE, 2);
        assertTrue(shown().indexOf("\u4e22\u5f03\u6210\u529f") >= 0);
        assertEquals(2, Initializer.itemsOf((byte) 5).size());
        assertEquals(2, Initializer.slotAt((byte) 5, 0).index);
    }

    @Test
    public void d_martialArtsLearnOneLevelAtATime() {
        open(3);
        assertEquals(1, mode());
        // the detail text of the first listed skill
        keys(Emulator.FIRE, 1);
        keys(Emulator.DOWN, 1);
        keys(Emulator.FIRE, 1);
        assertEquals(4, mode());
        assertTrue(((String) Emulator.get(TextScroller.class, "text")).startsWith(MapLoader.getName(2)));
        keys(Emulator.SOFT_R, 1);
        // books 上, 中, 下 of 太祖长拳 (skill 2, at level 1)
        keys(Emulator.FIRE, 2);
        assertEquals(5, mode());
        keys(Emulator.FIRE, 1);
        assertTrue(shown().indexOf("\u65e0\u9700\u91cd\u590d\u5b66\u4e60") >= 0);
        keys(Emulator.DOWN, 2);
        keys(Emulator.FIRE, 1);
        assertTrue(shown().indexOf(SkillbookTable.getName(1)) >= 0);
        keys(Emulator.UP, 1);
        keys(Emulator.FIRE, 2);
        assertTrue(shown().indexOf("\u5b66\u4e60\u6210\u529f") >= 0);
        assertEquals(2, hero.skillLevels[2]);
        assertEquals(2, Initializer.itemsOf((byte) 6).size());
        // another member does not know the art
        keys(Emulator.SOFT_R, 1);
        keys(Emulator.RIGHT, 1);
        keys(Emulator.FIRE, 2);
        keys(Emulator.FIRE, 1);
        assertTrue(shown().indexOf("\u6b64\u4eba\u4e0d\u64c5\u672c\u6b66\u827a") >= 0);
    }

    @Test
    public void e_questsShowTheirText() {
        Initializer.openQuest(1);
        Initializer.openQuest(0);
        // the quest page opens with soft-left, as every page does
        Emulator.press(Emulator.SOFT_L);
        keys(Emulator.RIGHT, 4);
        keys(Emulator.SOFT_L, 1);
        assertEquals(1, mode());
        String text = (String) Emulator.get(TextScroller.class, "text");
        assertTrue(text, text.startsWith(QuestInfo.title(1) + ":\n" + QuestInfo.description(1)));
        assertTrue(text.endsWith(QuestInfo.reward(1)));
        keys(Emulator.DOWN, 1);
        assertTrue(((String) Emulator.get(TextScroller.class, "text")).startsWith(QuestInfo.title(0)));
    }

    @Test
    public void f_systemSoundAndHelp() {
        open(5);
        keys(Emulator.FIRE, 1);
        boolean soundOn = ((Boolean) Emulator.get(menu, "soundOn")).booleanValue();
        assertEquals(MusicPlayer.musicEnabled, soundOn);
        keys(Emulator.LEFT, 1);
        keys(Emulator.FIRE, 1);
        assertEquals(!soundOn, MusicPlayer.musicEnabled);
        assertEquals(1, mode());
        keys(Emulator.DOWN, 1);
        keys(Emulator.FIRE, 1);
        MainMenuScreen.resetScroll();
        keys(Emulator.DOWN, 1);
        assertEquals(Short.valueOf((short) -22), Emulator.get(MainMenuScreen.class, "scrollOffset"));
        keys(Emulator.SOFT_R, 1);
        assertEquals(1, mode());
    }

    @Test
    public void g_backToTheMainMenu() throws Exception {
        Player mapMusic = MusicPlayer.getPlayer();
        open(5);
        keys(Emulator.UP, 1);
        keys(Emulator.FIRE, 2);
        Emulator.tickUntil(MainMenuScreen.class);
        // the map's player is closed as the game is left
        assertEquals(Player.CLOSED, mapMusic.getState());
        // the main menu sets up a new game
        assertTrue(GameData.allMembers[0] != hero);
        assertEquals(0, Initializer.quests().size());
        Emulator.set(Emulator.screen(), "cursor", Byte.valueOf((byte) 0));
        Emulator.press(Emulator.FIRE);
        Emulator.tickUntil(CharacterLoader.class);
        Emulator.tick(2);
        assertEquals(0, GameMap.getInstance().mapId);
        assertFalse(((Boolean) Emulator.get(GameMap.getInstance(), "dialogOpen")).booleanValue());
        menu = EquipmentScreen.getInstance();
    }
}
