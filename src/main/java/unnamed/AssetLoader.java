/*
 * Runs one battle screen as a key-driven state machine. setEnemies fills the three enemy slots and
 * background path; loadResources, on the loader thread, loads the background and item panel and
 * marks the battle fresh; enter then builds the fighter list and begins choosing, but only once
 * per loadResources. Each living fighter picks an attack target or an item in turn, and after the
 * last one resolveRound sorts every unit by speed and lets each act, calling finish after each
 * action. A key press on RESULT starts the next round, while WON or LOST hands the outcome to
 * CharacterLoader.endBattle.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗：队伍中活着的队员各选攻击 (及目标) 或物品，然后全体按行动力先后出手，敌人反击。
 * 胜利得经验和银两回地图，全灭回主菜单。0 键在购买后秒杀全部敌人。
 */
public final class AssetLoader extends BaseCanvas {
    /**
     * Created lazily by getInstance and reused for every battle.
     */
    private static AssetLoader instance;
    /** 选中的物品作用于全队，无需选择目标 */
    public static boolean warningShown = false;

    /**
     * CHOOSE picks a command, TARGET an enemy, ITEMS browses the panel and ITEM_TARGET picks a
     * member; RESULT, WON and LOST wait for any key.
     */
    private static final byte CHOOSE = 0, TARGET = 1, ITEMS = 2, ITEM_TARGET = 3, RESULT = 4, WON = 5, LOST = 6;
    /**
     * Index 0 is the attack command and 1 opens the items, the same values that command toggles
     * between in CHOOSE.
     */
    private static final String[] commands = {"\u653b\u51fb", "\u7269\u54c1"};

    /**
     * Always three slots; a null slot is skipped by nextLiving, speedOf, painting and the reward
     * count.
     */
    private final PlayerUnit[] enemies = new PlayerUnit[3];
    /**
     * Built by enter; paint indexes it, so enter has to run before the first paint.
     */
    private PlayerUnit[] fighters;
    private String background;
    private Image backImage;
    /**
     * Set by loadResources and consumed by enter.
     */
    private boolean fresh = false;
    private ItemListPanel items;
    private byte state;
    /**
     * Index into fighters of the member now choosing.
     */
    private int actor;
    private int command;
    /**
     * An enemy slot while in TARGET, a fighter index while in ITEM_TARGET.
     */
    private int target;
    /** 每个队员本回合的行动：攻击目标 (敌人号位)，或物品编号 (负数：-1 - 编号) 与其目标队员 */
    private int[] actionTargets;
    /**
     * 0 marks an attack; a negative value encodes an item index as -1 - index, e.g. index 2 is
     * stored as -3 and decoded as -1 - (-3) = 2 in resolveRound.
     */
    private int[] actionItems;

    private AssetLoader() {
    }

    public static AssetLoader getInstance() {
        if (instance == null) {
            instance = new AssetLoader();
        }
        return instance;
    }

    public void setEnemies(boolean scripted, String backgroundPath, PlayerUnit[] units) {
        // A null path falls back to a default background.
        background = backgroundPath == null ? "/c/b/0" : backgroundPath;
        // Copies exactly three entries, so units must hold at least three; absent enemies are
        // passed as null.
        System.arraycopy(units, 0, enemies, 0, 3);
    }

    /** 加载线程：背景图与物品面板 */
    public void loadResources(int arg) {
        try {
            // Goes through the Assets cache, so a background already loaded is not read again
            // until the cache is cleared.
            backImage = Assets.loadImage(background);
        } catch (IOException e) {
            // The failure is only logged; the panel is still created and the battle still becomes
            // ready.
            Logger.println("@<AssetLoader.loadResources> " + e);
        }
        items = new ItemListPanel();
        fresh = true;
    }

    /**
     * A prepared battle starts here; coming back from the store goes on with the one under way.
     */
    public void enter() {
        if (!fresh) {
            return;
        }
        fresh = false;
        // Two passes: the first counts active members with hp above 0 to size the array, the
        // second fills it in team order. Only the first maxTeamSize members are considered.
        int count = 0;
        for (int i = 0; i < GameData.allMembers.length && i < GameData.maxTeamSize; i++) {
            if (GameData.teamActive[i] && GameData.allMembers[i].hp > 0) {
                count++;
            }
        }
        fighters = new PlayerUnit[count];
        count = 0;
        for (int i = 0; i < GameData.allMembers.length && i < GameData.maxTeamSize; i++) {
            if (GameData.teamActive[i] && GameData.allMembers[i].hp > 0) {
                fighters[count++] = GameData.allMembers[i];
            }
        }
        // One action slot per fighter, indexed like fighters.
        actionTargets = new int[fighters.length];
        actionItems = new int[fighters.length];
        actor = 0;
        startTurn();
    }

    public void exit() {
        // Drops the image and panel; the next battle's loadResources creates them again.
        backImage = null;
        items = null;
    }

    public void update() {
    }

    private void startTurn() {
        // The command cursor goes back to attack for the new actor.
        state = CHOOSE;
        command = 0;
    }

    private int nextLiving(PlayerUnit[] units, int from, int step) {
        for (int n = 0; n < units.length; n++) {
            // Steps around the array circularly; adding units.length keeps the modulo non-negative
            // when stepping back, e.g. 3 slots, from 0, step -1 gives (0 - 1 + 3) % 3 = 2. From -1
            // with step 1 starts the scan at 0. Returns -1 when every slot is null or dead, which
            // finish uses to detect the end.
            from = (from + step + units.length) % units.length;
            if (units[from] != null && units[from].alive) {
                return from;
            }
        }
        return -1;
    }

    /** The next living member chooses; after the last one the round is fought. */
    private void nextActor() {
        // Dead fighters are skipped forward only; once past the end every choice is made and the
        // round is resolved at once.
        int next = actor + 1;
        while (next < fighters.length && !fighters[next].alive) {
            next++;
        }
        if (next < fighters.length) {
            actor = next;
            startTurn();
        } else {
            resolveRound();
        }
    }

    public void keyPressed(int keyCode) {
        // Any key dismisses a result screen before it could be read as a command.
        if (state == RESULT || state == WON || state == LOST) {
            CharacterLoader.messages.setVisible(false);
            if (state == RESULT) {
                // The first living fighter chooses in the next round.
                actor = nextLiving(fighters, -1, 1);
                startTurn();
            } else {
                CharacterLoader.getInstance().endBattle(state == WON);
            }
            return;
        }
        // Key code 48 is the 0 key: when unlocked it sets every enemy's hp to 0 and lets finish
        // award the win; otherwise it selects the auto-kill goods on the pay screen and moves
        // CharacterLoader to phase 6.
        if (keyCode == 48) {
            if (UiFlags.unlocked) {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null) {
                        enemies[i].setHp(0);
                    }
                }
                finish();
            } else {
                PayScreen.getInstance().setSelection(1, PayScreen.Goods_AutoKill);
                CharacterLoader.getInstance().setPhase(6);
            }
            return;
        }
        // The soft left key confirms like fire and only the soft right key backs out; left or up
        // give -1, right or down give 1, any other key 0.
        boolean fire = keyCode == Config.fireKey || keyCode == Config.softLeftKey;
        boolean back = keyCode == Config.softRightKey;
        int step = keyCode == Config.leftKey || keyCode == Config.upKey ? -1
                : (keyCode == Config.rightKey || keyCode == Config.downKey ? 1 : 0);
        switch (state) {
        case CHOOSE:
            if (step != 0) {
                // With two commands, any direction flips between 0 and 1.
                command = 1 - command;
            } else if (fire && command == 0) {
                // The cursor starts on the first living enemy.
                target = nextLiving(enemies, -1, 1);
                state = TARGET;
            } else if (fire) {
                items.open();
                state = ITEMS;
            }
            break;
        case TARGET:
            if (step != 0) {
                // Moves to the next living enemy in that direction, wrapping at both ends.
                target = nextLiving(enemies, target, step);
            } else if (fire) {
                actionTargets[actor] = target;
                actionItems[actor] = 0;
                nextActor();
            } else if (back) {
                state = CHOOSE;
            }
            break;
        case ITEMS:
            items.onKey(keyCode);
            // Closing the panel returns to the command choice; a non-negative selectedIndex means
            // an item was picked.
            if (!items.active) {
                state = CHOOSE;
            } else if (items.selectedIndex >= 0) {
                // With warningShown set the item goes to the whole party without a target;
                // otherwise the member cursor starts on the actor.
                if (warningShown) {
                    useItem(-1);
                } else {
                    target = actor;
                    state = ITEM_TARGET;
                }
            }
            break;
        case ITEM_TARGET:
            if (step != 0) {
                // Cycles over all fighters, dead ones included, wrapping at both ends.
                target = (target + step + fighters.length) % fighters.length;
            } else if (fire) {
                useItem(target);
            } else if (back) {
                // Clearing the pick keeps the ITEMS branch from choosing the same item again on
                // the next key.
                items.selectedIndex = -1;
                state = ITEMS;
            }
            break;
        }
    }

    /** The item leaves the bag now; it works when the member's turn comes. -1: the whole party. */
    private void useItem(int member) {
        actionItems[actor] = -1 - items.selectedIndex;
        actionTargets[actor] = member;
        // Removes one of the item from the panel's selected slot before the round is fought.
        Initializer.takeItem(5, items.selectedSlot, 1);
        // Closing the panel keeps ITEMS from reacting to this pick again.
        items.active = false;
        nextActor();
    }

    private static void applyItem(PlayerUnit unit, int id) {
        if (ItemTable.getLevelBonus(id) > 0) {
            unit.setLevel(unit.level + ItemTable.getLevelBonus(id));
        }
        // Flat and percentage restores add up, e.g. maxHp 200, flat 30 and 10 percent give 30 +
        // 200 * 10 / 100 = 50 more hp.
        unit.setHp(unit.hp + ItemTable.getHpRestore(id) + unit.maxHp * ItemTable.getHpPercent(id) / 100);
        unit.setMp(unit.mp + ItemTable.getMpRestore(id) + unit.maxMp * ItemTable.getMpPercent(id) / 100);
    }

    /**
     * Hit chance is the attacker's hit less the target's evade, at least 5 in 100; damage is
     * attack less half the defense, at least 1, doubled on a crit. Returns -1 on a miss.
     */
    static int strike(UnitBase attacker, UnitBase defender) {
        int chance = attacker.hit - defender.evade;
        // A roll at or above the chance misses; e.g. hit 70 against evade 80 gives -10, raised to
        // 5, so only rolls below 5 hit.
        if (ResourceReader.randomInt(100) >= (chance > 5 ? chance : 5)) {
            return -1;
        }
        // Defense is halved with integer division: attack 20 against defense 15 gives 20 - 7 = 13;
        // attack 5 against defense 30 gives -10, raised to 1.
        int damage = attacker.attack - defender.defense / 2;
        damage = damage > 0 ? damage : 1;
        if (ResourceReader.randomInt(100) < attacker.crit) {
            damage *= 2;
        }
        defender.setHp(defender.hp - damage);
        return damage;
    }

    private void report(UnitBase attacker, UnitBase defender, int damage) {
        // A negative damage prints as a miss, matching strike's -1.
        CharacterLoader.messages.show(AudioManager.getName(attacker.unitId) + "\u2192" + AudioManager.getName(defender.unitId)
                + (damage < 0 ? " miss" : " -" + damage));
    }

    /** Every living fighter and enemy acts once, the fastest first. */
    private void resolveRound() {
        // Fighters first, then the enemy slots; null enemy slots sort with speed -1 and are
        // skipped when acting.
        PlayerUnit[] order = new PlayerUnit[fighters.length + enemies.length];
        System.arraycopy(fighters, 0, order, 0, fighters.length);
        System.arraycopy(enemies, 0, order, fighters.length, enemies.length);
        // Insertion sort by speed, fastest first; the strict comparison keeps equal speeds in
        // their order, so a fighter goes before an enemy of the same speed.
        for (int i = 1; i < order.length; i++) {
            for (int k = i; k > 0 && speedOf(order[k]) > speedOf(order[k - 1]); k--) {
                PlayerUnit t = order[k];
                order[k] = order[k - 1];
                order[k - 1] = t;
            }
        }
        // Stops as soon as finish sets WON or LOST, so units after the deciding action do not act.
        for (int i = 0; i < order.length && state != WON && state != LOST; i++) {
            PlayerUnit unit = order[i];
            if (unit == null || !unit.alive) {
                continue;
            }
            // A unit not found among the fighters is an enemy.
            int f = indexOf(fighters, unit);
            if (f < 0) {
                // An enemy starts from a random index and attacks the next living fighter after
                // it.
                int t = nextLiving(fighters, ResourceReader.randomInt(fighters.length), 1);
                report(unit, fighters[t], strike(unit, fighters[t]));
            } else if (actionItems[f] < 0) {
                int id = -1 - actionItems[f];
                for (int m = 0; m < fighters.length; m++) {
                    // A negative stored target applies the item to every fighter, living or dead;
                    // otherwise only to the chosen member.
                    if (actionTargets[f] < 0 || actionTargets[f] == m) {
                        applyItem(fighters[m], id);
                    }
                }
                CharacterLoader.messages.show(AudioManager.getName(unit.unitId) + ": " + ItemTable.getName(id));
            } else {
                // If the chosen enemy fell earlier in the round, the attack goes to the first
                // living enemy.
                int t = enemies[actionTargets[f]].alive ? actionTargets[f] : nextLiving(enemies, -1, 1);
                report(unit, enemies[t], strike(unit, enemies[t]));
            }
            // Checked after every action so the round ends the moment one side falls.
            finish();
        }
        if (state != WON && state != LOST) {
            state = RESULT;
        }
        // Shows the round's reports; the next key moves on.
        CharacterLoader.messages.setVisible(true);
    }

    private static int speedOf(PlayerUnit unit) {
        // Null slots get -1 so they sort last.
        return unit == null ? -1 : unit.speed;
    }

    private static int indexOf(PlayerUnit[] units, PlayerUnit unit) {
        for (int i = 0; i < units.length; i++) {
            // Compares references, not contents.
            if (units[i] == unit) {
                return i;
            }
        }
        return -1;
    }

    /** Won when every enemy is down: exp and gold for the living; lost when the party is down. */
    private void finish() {
        // Victory when no living enemy remains: each non-null enemy slot adds level * 8 exp and
        // the gold is half of that, e.g. levels 3 and 5 give 64 exp and 32 gold.
        if (nextLiving(enemies, -1, 1) < 0) {
            int exp = 0;
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    exp += enemies[i].level * 8;
                }
            }
            GameData.addGold(exp / 2);
            CharacterLoader.messages.show("\u7ecf\u9a8c+" + exp + " \u94f6\u4e24+" + exp / 2);
            // Every living fighter gains the full exp, not a share.
            for (int i = 0; i < fighters.length; i++) {
                if (fighters[i].alive) {
                    int level = fighters[i].level;
                    fighters[i].gainExp(exp);
                    if (GameData.allMembers[fighters[i].unitId].level > level) {
                        CharacterLoader.messages.show(AudioManager.getName(fighters[i].unitId) + " \u5347\u7ea7!");
                    }
                }
            }
            state = WON;
            CharacterLoader.messages.setVisible(true);
        } else if (nextLiving(fighters, -1, 1) < 0) {
            CharacterLoader.messages.show("\u5168\u519b\u8986\u6ca1");
            state = LOST;
            CharacterLoader.messages.setVisible(true);
        }
    }

    public void paint(Graphics g) {
        // The fill comes first, so without a background image the screen is a plain colour.
        g.setColor(0x203040);
        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        ImageRenderer.drawImage(backImage, g, 0, 0, 0, 0);
        g.setFont(Fonts.small);
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && enemies[i].alive) {
                // Enemy slots sit at quarter widths: with width 240, slots 0, 1 and 2 are centred
                // at 60, 120 and 180.
                int x = Config.screenWidth * (i + 1) / 4;
                g.drawImage(Assets.roleImage(enemies[i].unitId), x, 100, Graphics.BOTTOM | Graphics.HCENTER);
                g.setColor(state == TARGET && target == i ? Background.highlightColor : Background.textColor);
                g.drawString(AudioManager.getName(enemies[i].unitId) + " " + enemies[i].hp, x, 104, Graphics.TOP | Graphics.HCENTER);
            }
        }
        for (int i = 0; i < fighters.length; i++) {
            // Party rows are 20 pixels apart, starting at y 140.
            int y = 140 + i * 20;
            // Highlights the actor while choosing, or the member under the cursor while picking an
            // item's target.
            boolean current = (state == CHOOSE || state == TARGET || state == ITEMS) && i == actor
                    || state == ITEM_TARGET && i == target;
            g.setColor(current ? Background.highlightColor : Background.textColor);
            g.drawString(AudioManager.getName(fighters[i].unitId) + " Lv" + fighters[i].level + "  " + fighters[i].hp + "/"
                    + fighters[i].maxHp + "  " + fighters[i].mp + "/" + fighters[i].maxMp, 8, y, Graphics.TOP | Graphics.LEFT);
        }
        if (state == CHOOSE) {
            for (int i = 0; i < commands.length; i++) {
                if (i == command) {
                    // Command boxes are stacked 26 pixels apart from y 200, 70 pixels in from the
                    // right edge.
                    Background.drawFocusBox(false, g, Config.screenWidth - 70, 200 + i * 26, 60, 24);
                } else {
                    Background.drawBox(g, Config.screenWidth - 70, 200 + i * 26, 60, 24);
                }
                Background.drawLabel(g, commands[i], i == command ? Background.highlightColor : Background.textColor,
                        Config.screenWidth - 70, 200 + i * 26, 60, 24);
            }
        } else if (state == ITEMS) {
            // The item panel draws over the battle only while it is being browsed.
            items.paint(g);
        }
    }

    public void keyReleased(int keyCode) {
    }

    public void pointerPressed(int x, int y) {
    }
}
