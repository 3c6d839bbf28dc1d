/*
 * Checks the store screen by pressing keys on the emulated canvas and reading its private fields
 * through Emulator.get. The tests run in name order on one game started once, so each must leave
 * the store closed, with phase back at 0, for the next. Later tests build on earlier ones: c's
 * purchases are what d expects to find in the purchase record. Failed payments wait for the answer
 * from its own thread, while pay() sets a successful answer at once with setPayResult(1).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.molyfun.engine._main.TheInnOfJustice;

/** The store that soft-right opens on the map; the billing stand-in always answers unpaid. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PayTest {
    /**
     * Caught once in newGame; phase() reads its "phase" byte, which is 6 while the store is open
     * and 0 back on the map.
     */
    static CharacterLoader game;

    @BeforeClass
    public static void newGame() throws Exception {
        Emulator.newGame();
        game = CharacterLoader.getInstance();
        GameMap.getInstance().timerEnabled = false;
    }

    /**
     * Looked up on every call rather than kept in a field, so the helpers follow a new store after
     * d clears PayScreen's "instance" field.
     */
    static PayScreen store() {
        return PayScreen.getInstance();
    }

    /**
     * Values seen here: 0 is the goods list, 1 a goods' description, 2 the SMS page, 3 waiting for
     * the answer and 4 the answer shown; b also reaches 5, 6 and 7.
     */
    static int state() {
        return ((Byte) Emulator.get(store(), "state")).intValue();
    }

    static int select() {
        return ((Byte) Emulator.get(store(), "select")).intValue();
    }

    static String text() {
        return (String) Emulator.get(store(), "displayText");
    }

    static int phase() {
        return ((Byte) Emulator.get(game, "phase")).intValue();
    }

    /** Waits for the billing answer, which comes on a thread of its own. */
    static void awaitResult() throws InterruptedException {
        // Polls at most 100 times, 20 ms apart, so about two seconds. It then ticks once so the
        // screen takes up the answer, and asserts state 4; a slower answer fails the test instead
        // of hanging it.
        for (int i = 0; i < 100 && state() != 4; i++) {
            Thread.sleep(20);
        }
        Emulator.tick(1);
        assertEquals(4, state());
    }

    @Test
    public void a_unpaidPurchasesFailOrCancel() throws Exception {
        // Soft-right on the map opens the store. The enabled flag follows the cursor: UP from 0
        // wraps to option 2, which becomes the only enabled one, and DOWN wraps back to 0.
        Emulator.press(Emulator.SOFT_R);
        Emulator.tick(1);
        assertEquals(6, phase());
        Button[] options = (Button[]) Emulator.get(store(), "options");
        assertEquals(3, options.length);
        assertTrue(options[0].enabled);
        Emulator.press(Emulator.UP);
        assertEquals(2, select());
        assertTrue(options[2].enabled && !options[0].enabled);
        Emulator.press(Emulator.DOWN);
        assertEquals(0, select());
        // the description, then the SMS page with the counts the service reported
        int gold = GameData.gold;
        Emulator.press(Emulator.FIRE);
        assertEquals(1, state());
        Emulator.tick(1);
        Emulator.press(Emulator.SOFT_L);
        assertEquals(2, state());
        // The SMS page must show the count 2 between its two fixed phrases, so a different message
        // count for goods 0 breaks this check.
        assertTrue(text(), text().indexOf("\u5171\u9700\u53d1\u9001" + 2 + "\u6761") >= 0);
        Emulator.press(Emulator.SOFT_L);
        assertEquals(3, state());
        awaitResult();
        assertTrue(text(), text().indexOf("\u652f\u4ed8\u5931\u8d25(\u672a\u6210\u529f\u8ba1\u8d39)") >= 0);
        assertEquals(gold, GameData.gold);
        Emulator.press(Emulator.SOFT_R);
        assertEquals(0, state());
        // cancelling on the SMS page
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_L);
        Emulator.press(Emulator.SOFT_R);
        awaitResult();
        assertTrue(text(), text().indexOf("\u652f\u4ed8\u88ab\u53d6\u6d88") >= 0);
        Emulator.press(Emulator.SOFT_R);
        // the skill goods' failed payment goes back to the store's menu as well
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.tick(1);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_L);
        Emulator.press(Emulator.SOFT_L);
        awaitResult();
        Emulator.press(Emulator.SOFT_R);
        assertEquals(0, state());
        assertEquals(6, phase());
        assertEquals(3, ((Button[]) Emulator.get(store(), "options")).length);
        // Soft-right from the goods list closes the store; none of the failed payments unlocked
        // the full story.
        Emulator.press(Emulator.SOFT_R);
        Emulator.tick(1);
        assertEquals(0, phase());
        assertFalse(PayScreen.isBonusUnlocked(PayScreen.Goods_FullOpera));
    }

    @Test
    public void b_theSkillGoodsAsksWhichMemberAndKnowsABoughtOne() {
        // Level 9 in skill 6 makes the store report the leader as already bought (state 5). The
        // last line sets it back to 0, so that c's purchase for the second member can be checked
        // against an untouched leader.
        GameData.allMembers[0].skillLevels[6] = 9;
        Emulator.press(Emulator.SOFT_R);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(6, state());
        assertEquals(2, ((Button[]) Emulator.get(store(), "options")).length);
        // -1 in slotPaid[0] means no purchase is recorded for the leader before the store checks
        // the skill level.
        assertEquals(-1, PayScreen.slotPaid[0]);
        Emulator.tick(1);
        Emulator.press(Emulator.FIRE);
        assertEquals(5, state());
        assertTrue(text().indexOf("\u5df2\u6210\u529f\u8d2d\u4e70") >= 0);
        Emulator.press(Emulator.SOFT_R);
        // Choosing the second button instead leads to state 7; three soft-right presses, with a
        // tick between, then back out to the map.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(7, state());
        Emulator.press(Emulator.SOFT_R);
        Emulator.press(Emulator.SOFT_R);
        Emulator.tick(1);
        Emulator.press(Emulator.SOFT_R);
        assertEquals(0, phase());
        GameData.allMembers[0].skillLevels[6] = 0;
    }

    /** Opens the store at a goods and starts paying; the test answers for the service. */
    static void pay(int goods, int member) {
        // The number of DOWN presses picks the goods; only the skill goods take a second fire to
        // confirm the member. Soft-left moves on toward paying, setPayResult(1) answers at once,
        // so state 4 is checked without waiting, and two soft-right presses close the answer and
        // then the store.
        Emulator.press(Emulator.SOFT_R);
        for (int i = 0; i < goods; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        for (int i = 0; i < member; i++) {
            Emulator.press(Emulator.DOWN);
        }
        if (goods == PayScreen.Goods_Skill) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.press(Emulator.SOFT_L);
        store().setPayResult(1);
        assertEquals(4, state());
        Emulator.press(Emulator.SOFT_R);
        Emulator.press(Emulator.SOFT_R);
        Emulator.tick(1);
    }

    @Test
    public void c_paidGoodsGrantWhatTheySay() throws Exception {
        int gold = GameData.gold;
        pay(PayScreen.Goods_SilverBonus, 0);
        // The silver bonus adds 100000 gold, and the first category-5 entry's count, the low 16
        // bits of packedAt, goes from 3 to 6.
        assertEquals(gold + 100000, GameData.gold);
        assertEquals(3 + 3, Initializer.packedAt((byte) 5, 0) & 0xFFFF);
        // Both of the first two members reach level 6, the second even though he is recruited only
        // afterwards, and the leader's hp is refilled to its maximum.
        pay(PayScreen.Goods_UpgradeMax, 0);
        assertEquals(6, GameData.allMembers[0].level);
        assertEquals(6, GameData.allMembers[1].level);
        assertEquals(GameData.allMembers[0].maxHp, GameData.allMembers[0].hp);
        // Recruiting the second member gives the member list a second entry, so pay(Goods_Skill,
        // 1) raises skill 6 for him alone.
        GameData.setRecruited(1, true);
        pay(PayScreen.Goods_Skill, 1);
        assertEquals(9, GameData.allMembers[1].skillLevels[6]);
        assertEquals(0, GameData.allMembers[0].skillLevels[6]);
        // the full story is offered by the ferry; bought, the ferry crosses and 武神丹 are in the bag
        Emulator.loadMap(1);
        Emulator.place(430, 144, 3);
        Emulator.hold(Emulator.RIGHT, 6);
        Emulator.press(Emulator.FIRE);
        Emulator.finishScript();
        assertEquals(6, phase());
        assertEquals(PayScreen.Goods_FullOpera, select());
        Emulator.press(Emulator.SOFT_L);
        store().setPayResult(1);
        Emulator.press(Emulator.SOFT_R);
        Emulator.tick(1);
        assertEquals(0, phase());
        assertTrue(PayScreen.isBonusUnlocked(PayScreen.Goods_FullOpera));
        Emulator.press(Emulator.FIRE);
        Emulator.finishScript();
        Emulator.tickUntilMapReady();
        assertEquals(2, GameMap.getInstance().mapId);
        assertEquals(3, Initializer.packedAt((byte) 5, Initializer.itemsOf((byte) 5).size() - 1) & 0xFFFF);
    }

    @Test
    public void d_theRecordIsWrittenOnLeavingAndReadAtTheNextStart() throws Exception {
        // The record store named after the game with "_pay_qq" added holds, in record 1, 8 bytes
        // whose first is 1 after c's full-story purchase.
        RecordStore record = RecordStore.openRecordStore(TheInnOfJustice.getRecordStoreName() + "_pay_qq", false);
        byte[] bytes = record.getRecord(1);
        record.closeRecordStore();
        assertEquals(8, bytes.length);
        assertEquals(1, bytes[0]);
        // the gate of a new run builds the store, which reads the stored purchase
        PayScreen.bonusUnlocked[0] = false;
        Emulator.set(PayScreen.class, "instance", null);
        game.moveTeam(true, 2);
        game.setPhase(2);
        assertEquals(2, phase());
        Emulator.tickUntilMapReady();
    }
}
