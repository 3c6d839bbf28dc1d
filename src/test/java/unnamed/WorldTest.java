/*
 * Runs JUnit tests of the first map through the Emulator helper. One new game is started for the
 * whole class. Before each test the team is moved back to map 0 if an earlier test left it
 * elsewhere, and the map timer, console mode and screen mode are switched off. Each test places
 * the leader, feeds key or pointer input, and advances frames with tick or hold. It then reads
 * public fields, or named private ones through Emulator.get and set. All tests share the
 * CharacterLoader and GameMap singletons, so any state a test changes, such as a recruited
 * follower, must be undone by that test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WorldTest {
    /**
     * Set once in newGame, so every test works on the same game and map instances.
     */
    static CharacterLoader game;
    static GameMap map;

    @BeforeClass
    public static void newGame() throws Exception {
        // The new game must exist before the singletons are fetched, so that these handles refer
        // to the instances it built.
        Emulator.newGame();
        game = CharacterLoader.getInstance();
        map = GameMap.getInstance();
    }

    @Before
    public void onTheVillageMap() throws Exception {
        // When another map is loaded, moveTeam targets map 0 with phase 2, then ticks run until
        // that map is ready.
        if (map.mapId != 0) {
            game.moveTeam(true, 0);
            game.setPhase(2);
            Emulator.tickUntilMapReady();
        }
        // Reset before every test because the zone, east-edge and debug tests switch these on.
        map.timerEnabled = false;
        Config.consoleMode = false;
        Config.screenMode = false;
    }

    static Sprite leader() {
        // Slot 0 of teams is the leader the player moves; slot 1 is the follower used in the trail
        // test.
        return game.teams[0];
    }

    @Test
    public void newGameShowsTheTeamAtTheMapStart() {
        GameData.current = 0;
        assertTrue(Emulator.screen() instanceof CharacterLoader);
        assertEquals("\u9752\u77f3\u6751", Emulator.get(map, "mapName"));
        assertTrue(leader().isVisible());
        assertFalse(game.teams[1].isVisible());
    }

    @Test
    public void walkingTurnsFirstThenStepsAndStopsAtWallsAndNpcs() {
        Emulator.place(240, 200, 0);
        GameCanvas.getInstance().keyPressed(-Emulator.RIGHT);
        Emulator.tick(1);
        // One tick of a held key only turns the leader to facing 3; x stays at 240.
        assertEquals(3, leader().facing);
        assertEquals(240, leader().x);
        Emulator.tick(2);
        GameCanvas.getInstance().keyReleased(-Emulator.RIGHT);
        // Each of the two later ticks moves by speed, so a speed of 4 would end at 248.
        assertEquals(240 + 2 * leader().speed, leader().x);
        // a later direction held over an earlier one wins, and releasing it gives the earlier back
        GameCanvas.getInstance().keyPressed(-Emulator.DOWN);
        GameCanvas.getInstance().keyPressed(-Emulator.UP);
        Emulator.tick(60);
        GameCanvas.getInstance().keyReleased(-Emulator.UP);
        // With UP held over DOWN for 60 ticks, the leader walks up until y stops at 16 plus its
        // height.
        assertEquals(16 + leader().height, leader().y);
        Emulator.tick(2);
        GameCanvas.getInstance().keyReleased(-Emulator.DOWN);
        assertEquals(0, leader().facing);
        // the elder stands at 112..128, so the leader stops flush at his left
        Emulator.place(64, 112, 3);
        Emulator.hold(Emulator.RIGHT, 20);
        // Holding right from x 64 for 20 ticks stops with the leader's right edge at the elder's
        // left side, 112.
        assertEquals(112 - leader().width, leader().x);
    }

    @Test
    public void followersTakeTheTrailAndTheViewScrolls() {
        GameData.setRecruited(1, true);
        game.teams[1].show();
        Emulator.place(40, 300, 3);
        Emulator.hold(Emulator.RIGHT, 60);
        assertEquals(leader().y, game.teams[1].y);
        // The follower trails the leader's path by five steps: it is on the same row, with x five
        // speeds behind.
        assertEquals(leader().x - 5 * leader().speed, game.teams[1].x);
        assertTrue(GameMap.offsetX < 0);
        // The view scrolls so the leader sits within 16 pixels of the horizontal centre, which
        // makes offsetX negative once the map moves left.
        assertEquals(Config.halfWidth, leader().x + GameMap.offsetX, 16);
        GameData.setRecruited(1, false);
        // Undoes the recruitment, since later tests run on the same game.
        game.teams[1].hide();
    }

    @Test
    public void fireByAnNpcTurnsItAndRunsItsScript() {
        // Index 1 of the map's npcs array is the talker; y 164 and one step down bring the leader
        // up against it.
        Npc talk = (Npc) ((Object[]) Emulator.get(map, "npcs"))[1];
        Emulator.place(64, 160 + 4, 0);
        Emulator.hold(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.tick(1);
        assertEquals(1, talk.facing);
        assertTrue(game.eventRunning);
        assertTrue(Emulator.messages(), Emulator.messages().indexOf("\u5ba2\u5b98") >= 0);
        // The second fire closes the message and ends the event.
        Emulator.press(Emulator.FIRE);
        Emulator.tick(2);
        assertFalse(game.eventRunning);
    }

    @Test
    public void aBoxOpensOnce() {
        // The size of the item list for (byte) 5 is compared at the end, so a second opening must
        // add nothing.
        int before = Initializer.itemsOf((byte) 5).size();
        Emulator.place(208, 108, 1);
        Emulator.hold(Emulator.UP, 1);
        Emulator.press(Emulator.FIRE);
        Emulator.tick(1);
        assertTrue(Emulator.messages().indexOf(ItemTable.getName(1)) >= 0);
        Emulator.press(Emulator.FIRE);
        Emulator.tick(2);
        assertFalse(game.eventRunning);
        // Masking with 0xFFFF keeps the low 16 bits of packed entry 0; comparing it after each
        // opening shows that the box gives its item only once.
        int count = Initializer.packedAt((byte) 5, 0) & 0xFFFF;
        Emulator.place(208, 108, 1);
        Emulator.hold(Emulator.UP, 1);
        Emulator.press(Emulator.FIRE);
        Emulator.tick(2);
        assertFalse(game.eventRunning);
        assertEquals(count, Initializer.packedAt((byte) 5, 0) & 0xFFFF);
        assertEquals(before, Initializer.itemsOf((byte) 5).size());
    }

    static TriggerZone zone(int i) {
        // Index 2 of the map's triggerZones array is the once-only wind zone that the zone test
        // edits.
        return ((TriggerZone[]) Emulator.get(map, "triggerZones"))[i];
    }

    @Test
    public void zonesFireAsTheirTypeSays() throws Exception {
        // type 1, the well: facing up inside it shows the prompt, fire runs it
        Emulator.place(296, 140, 0);
        Emulator.hold(Emulator.UP, 10);
        // promptShown is read by name through Emulator.get.
        assertTrue(((Boolean) Emulator.get(map, "promptShown")).booleanValue());
        assertFalse(game.eventRunning);
        Emulator.press(Emulator.FIRE);
        Emulator.tick(1);
        assertTrue(game.eventRunning);
        Emulator.finishScript();
        // type 3, the tablet: nothing until fire
        Emulator.place(104, 300, 1);
        Emulator.hold(Emulator.UP, 4);
        assertFalse(game.eventRunning);
        assertFalse(((Boolean) Emulator.get(map, "promptShown")).booleanValue());
        Emulator.press(Emulator.FIRE);
        Emulator.tick(1);
        assertTrue(game.eventRunning);
        Emulator.finishScript();
        // type 4, the save point: fire runs it only when facing its way (up)
        Emulator.place(200, 270, 1);
        // Holding left leaves the leader facing away from up, so fire does nothing here.
        Emulator.hold(Emulator.LEFT, 1);
        Emulator.press(Emulator.FIRE);
        Emulator.tick(1);
        assertFalse(game.eventRunning);
        // type 2, the wind, once: fire runs it before its delay, and neither fire nor the delay again
        Emulator.place(336, 360, 1);
        Emulator.hold(Emulator.UP, 2);
        assertFalse(game.eventRunning);
        Emulator.press(Emulator.FIRE);
        Emulator.tick(1);
        assertTrue(game.eventRunning);
        assertFalse(zone(2).enabled);
        Emulator.finishScript();
        Emulator.press(Emulator.FIRE);
        // Sleeping 2.1 seconds of real time lets the delay pass; the following tick shows that the
        // disabled zone does not start again.
        Thread.sleep(2100);
        Emulator.tick(1);
        assertFalse(game.eventRunning);
        // given two runs, fire before the delay runs it once and its timer does not run it again
        Emulator.set(zone(2), "count", Integer.valueOf(2));
        zone(2).enabled = true;
        Emulator.place(336, 360, 1);
        Emulator.hold(Emulator.UP, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.tick(1);
        assertTrue(game.eventRunning);
        Emulator.finishScript();
        Thread.sleep(2100);
        Emulator.tick(1);
        assertFalse(game.eventRunning);
    }

    @Test
    public void theEastEdgeLoadsTheMountainRoadAndTheCheatKeysStepMaps() throws Exception {
        Emulator.place(440, 250, 3);
        Emulator.hold(Emulator.RIGHT, 10);
        Emulator.tickUntilMapReady();
        assertEquals(1, map.mapId);
        assertEquals(1, GameData.current);
        // Crossing the edge places the leader at 32,144 on map 1.
        assertEquals(32, leader().x);
        assertEquals(144, leader().y);
        // a single image narrower than the screen's height is centred; up and down do nothing there
        assertEquals((Config.screenHeight - 160) / 2, GameMap.offsetY);
        Emulator.hold(Emulator.UP, 4);
        assertEquals(144, leader().y);
        // * steps to the next map only in console mode, and to the story's paid part only once bought
        Emulator.press(42);
        // Outside console mode, key 42 leaves map 1 as it is.
        Emulator.tick(2);
        assertEquals(1, map.mapId);
        Config.consoleMode = true;
        Emulator.press(42);
        Emulator.tick(1);
        // In console mode the key opens phase 6 with Goods_FullOpera selected, because the bonus
        // is not unlocked yet.
        assertEquals(Byte.valueOf((byte) 6), Emulator.get(game, "phase"));
        assertEquals(PayScreen.Goods_FullOpera, ((Byte) Emulator.get(PayScreen.getInstance(), "select")).intValue());
        // SOFT_R leaves the pay screen without buying, so map 1 stays loaded.
        Emulator.press(Emulator.SOFT_R);
        Emulator.tick(1);
        assertEquals(1, map.mapId);
        // Once the bonus is marked unlocked, the same key loads map 2.
        PayScreen.bonusUnlocked[0] = true;
        Emulator.press(42);
        Emulator.tickUntilMapReady();
        assertEquals(2, map.mapId);
        // a tiled map smaller than the screen is centred on both axes
        assertEquals((Config.screenWidth - 160) / 2, GameMap.offsetX);
        assertEquals((Config.screenHeight - 160) / 2, GameMap.offsetY);
        // Key code 35 steps back to map 1.
        Emulator.press(35);
        Emulator.tickUntilMapReady();
        assertEquals(1, map.mapId);
    }

    @Test
    public void debugViewFollowsThePointer() {
        Config.screenMode = true;
        Emulator.place(64, 200, 0);
        // The map point is the screen point minus the offsets: with offsets 0 and -20 the text
        // reads " ( 100 , 70 ) ".
        GameCanvas.getInstance().pointerPressed(100, 50);
        Emulator.tick(1);
        assertEquals(" ( " + (100 - GameMap.offsetX) + " , " + (50 - GameMap.offsetY) + " ) ", Emulator.get(map, "debugText"));
    }
}
