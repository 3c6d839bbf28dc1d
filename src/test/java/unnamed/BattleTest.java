/*
 * Drives battles end to end on one emulated new game, with tests run in name order because each
 * starts where the last one left the map, the party and any open battle. phase() and state() read
 * private bytes of CharacterLoader and AssetLoader by reflection; the tests treat phase 1 as in
 * battle and 0 as back on the map, and state 5 as won and 6 as lost.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static CharacterLoader game;
    static GameMap map;
    static PlayerUnit hero;

    @BeforeClass
    public static void newGame() throws Exception {
        Emulator.newGame();
        game = CharacterLoader.getInstance();
        map = GameMap.getInstance();
        hero = GameData.allMembers[0];
    }

    static int phase() {
        return ((Byte) Emulator.get(game, "phase")).intValue();
    }

    static int state() {
        return ((Byte) Emulator.get(AssetLoader.getInstance(), "state")).intValue();
    }

    static PlayerUnit[] enemies() {
        return (PlayerUnit[]) Emulator.get(AssetLoader.getInstance(), "enemies");
    }

    /** Walks until the next step draws an encounter, and waits for the battle to open. */
    static void encounter() throws Exception {
        // Countdown 1 and chance 1000 make the very next step draw an encounter, and the timer is
        // switched off again once the battle is up so later walking draws none.
        map.timerEnabled = true;
        Emulator.set(map, "triggerCountdown", Integer.valueOf(1));
        Emulator.set(map, "triggerChance", Short.valueOf((short) 1000));
        Emulator.place(240, 200, 3);
        Emulator.hold(Emulator.RIGHT, 1);
        assertTrue(((Boolean) Emulator.get(map, "eventPending")).booleanValue());
        // Polls for at most 600 frames, sleeping 2 ms each, until the phase turns to battle.
        for (int i = 0; i < 600 && phase() != 1; i++) {
            Emulator.tick(1);
            Thread.sleep(2);
        }
        assertEquals(1, phase());
        map.timerEnabled = false;
    }

    /** Every living enemy: this many hp, and no harm to the party. */
    static void weaken(int hp) {
        for (int i = 0; i < 3; i++) {
            PlayerUnit e = enemies()[i];
            if (e != null) {
                // maxHp goes first because setHp clamps to it: with maxHp 100, weaken(500) would
                // otherwise leave 100 hp.
                e.maxHp = hp;
                e.setHp(hp);
                e.attack = 0;
                e.hit = 0;
            }
        }
    }

    @Test
    public void a_anEncounterWinsWithALevelUpAndWalksOn() throws Exception {
        hero.level = 2;
        encounter();
        int count = 0, exp = 0;
        for (int i = 0; i < 3; i++) {
            PlayerUnit e = enemies()[i];
            if (e != null) {
                count++;
                // Expected reward is 8 experience per enemy level, so one level-2 and one level-3
                // enemy give 40.
                exp += e.level * 8;
                assertTrue(e.unitId == 3 ? e.level == 2 : e.unitId == 4 && e.level == 3);
            }
        }
        assertTrue(count >= 1 && count <= 3);
        weaken(1);
        hero.hit = 1000;
        // One point short of a level, so the win levels the hero up and, by the later checks,
        // refills hp and leaves the gained experience minus one.
        hero.exp = hero.expToNext - 1;
        hero.setHp(5);
        int gold = GameData.gold;
        int x = game.teams[0].x;
        // Two fire presses per enemy, plus one more whenever the battle sits in state 4 between
        // them.
        for (int i = 0; i < count; i++) {
            Emulator.press(Emulator.FIRE);
            Emulator.press(Emulator.FIRE);
            if (state() == 4) {
                Emulator.press(Emulator.FIRE);
            }
        }
        assertEquals(5, state());
        assertEquals(3, GameData.allMembers[0].level);
        assertEquals(GameData.allMembers[0].maxHp, GameData.allMembers[0].hp);
        assertEquals(exp - 1, GameData.allMembers[0].exp);
        // Gold rises by half the experience: 40 experience pays 20.
        assertEquals(gold + exp / 2, GameData.gold);
        Emulator.press(Emulator.FIRE);
        Emulator.tick(2);
        assertEquals(0, phase());
        assertEquals(x, game.teams[0].x);
        // Re-reads the first member so later tests act on whatever object the array holds now.
        hero = GameData.allMembers[0];
    }

    @Test
    public void b_itemsInBattle() throws Exception {
        encounter();
        weaken(500);
        hero.setHp(10);
        // The low 16 bits of the packed slot hold the stack count: (1 << 16) | 3 gives 3.
        int stack = Initializer.packedAt((byte) 5, 0) & 0xFFFF;
        // the token (third in the bag) is refused, 大还丹 (first) goes on the hero
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(Short.valueOf((short) -1), Emulator.get(Emulator.get(AssetLoader.getInstance(), "items"), "selectedIndex"));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        // an enemy may still land a blow of 1
        assertTrue(hero.hp + "", hero.hp > 106 && hero.hp <= 110);
        assertEquals(stack - 1, Initializer.packedAt((byte) 5, 0) & 0xFFFF);
        assertEquals(4, state());
        int hp = hero.hp;
        // 金创药 is for the whole party and takes no target
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(hero.hp + "", hero.hp > hp + 56 && hero.hp <= hp + 60);
        assertEquals(4, state());
    }

    @Test
    public void c_keyZeroOpensTheStoreUntilBoughtThenKillsAll() throws Exception {
        Emulator.press(Emulator.FIRE);
        // 48 is the raw code of the 0 key; while UiFlags.unlocked is false it opens phase 6
        // instead of ending the battle.
        Emulator.press(48);
        assertEquals(6, phase());
        Emulator.press(Emulator.SOFT_R);
        Emulator.tick(1);
        assertEquals(1, phase());
        assertEquals(0, state());
        UiFlags.unlocked = true;
        Emulator.press(48);
        // Cleared right after the press so later tests see the flag as it was.
        UiFlags.unlocked = false;
        assertEquals(5, state());
        Emulator.press(Emulator.FIRE);
        assertEquals(0, phase());
    }

    @Test
    public void d_aLostBattleEndsAtTheMainMenu() throws Exception {
        encounter();
        weaken(500);
        for (int i = 0; i < 3; i++) {
            if (enemies()[i] != null) {
                // Overwhelming, sure blows against 1 hp make the loss certain once the enemies
                // act.
                enemies()[i].attack = 9999;
                enemies()[i].hit = 1000;
            }
        }
        hero.setHp(1);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(6, state());
        Emulator.press(Emulator.FIRE);
        Emulator.tickUntil(MainMenuScreen.class);
    }
}
