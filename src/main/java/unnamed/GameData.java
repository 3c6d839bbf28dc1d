/*
 * Holds the party and the gold as static state shared by the whole game. init builds the party
 * from the /b/5 resource, and load rebuilds it from a save stream. Both go through setRecruited,
 * which keeps maxPartySize equal to the number of recruited members. save and load must agree
 * field by field on the stream layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 队伍与金钱。allMembers 按角色编号存放全部队员，recruited 为已入队者，teamActive 为地图与战斗中的队伍。
 */
public final class GameData {
    /**
     * The three arrays run in parallel: member i is allMembers[i], recruited[i] and teamActive[i].
     */
    public static PlayerUnit[] allMembers;
    public static boolean[] recruited;
    public static boolean[] teamActive;
    public static final int maxTeamSize = 3;
    /** 已入队人数，菜单的队伍数组按此大小建立 */
    public static int maxPartySize;
    /** 当前地图编号 */
    public static int current;
    public static int gold;

    private GameData() {
    }

    /**
     * A new game from /b/5: [start] MAP and GOLD, [party] rows "id=level|item ids|recruited".
     * Story records are cleared with it.
     */
    public static void init() {
        try {
            String text = ResourceReader.readText("/b/5");
            String start = ResourceReader.getSection(text, "start");
            // Both keys must be present, because getValue returns "" for a missing key and
            // parseInt then throws a NumberFormatException, which this catch does not handle.
            current = Integer.parseInt(ResourceReader.getValue(start, "MAP"));
            gold = Integer.parseInt(ResourceReader.getValue(start, "GOLD"));
            String[][] rows = ResourceReader.splitTable(ResourceReader.getSection(text, "party"), '=', '|');
            allMembers = new PlayerUnit[rows.length];
            recruited = new boolean[rows.length];
            teamActive = new boolean[rows.length];
            for (int i = 0; i < rows.length; i++) {
                // The member number is the row's position in the table, not the id in column 0.
                // The columns are id, level, item ids and the recruited flag.
                allMembers[i] = new PlayerUnit(Byte.parseByte(rows[i][0]), Short.parseShort(rows[i][1]),
                        EquipmentTable.parseShorts(rows[i][2]));
                // setRecruited recounts maxPartySize on each call, so after the loop it equals the
                // number of rows marked "1".
                setRecruited(i, rows[i][3].equals("1"));
            }
        } catch (IOException e) {
            Logger.println("@<GameData.init> " + e);
        }
        // Story flags are cleared even when reading /b/5 failed.
        ExtraSaveData.clear();
    }

    /**
     * Drops the scene of the last play, its message and its open menu, so that the next game
     * builds its scene anew. The party, loaded or new, stays.
     */
    public static void reset() {
        // setVisible(false) also empties the message lines. setDialogOpen is only called while a
        // scene instance still exists.
        CharacterLoader.messages.setVisible(false);
        if (CharacterLoader.getInstance() != null) {
            GameMap.setDialogOpen(false);
        }
        CharacterLoader.clearInstance();
    }

    /** 加入或离开队伍 */
    public static void setRecruited(int member, boolean in) {
        recruited[member] = in;
        teamActive[member] = in;
        // The count is rebuilt from scratch rather than adjusted, so calling this twice with the
        // same value leaves it correct.
        maxPartySize = 0;
        for (int i = 0; i < recruited.length; i++) {
            if (recruited[i]) {
                maxPartySize++;
            }
        }
    }

    /** 战斗中的单位即队员本身，升级后记为该队员 */
    public static void syncPlayer(int member, PlayerUnit unit) {
        allMembers[member] = unit;
    }

    public static void addGold(int amount) {
        gold += amount;
    }

    /** 提升等级并完全恢复 */
    public static void raiseLevel(int member, int levels) {
        // setLevel gets the new absolute level, for example level 5 raised by 2 becomes 7, and the
        // member is then fully restored.
        allMembers[member].setLevel(allMembers[member].level + levels);
        allMembers[member].fullRestore();
    }

    /** 调试：全员完全恢复 */
    public static void runCheat() {
        for (int i = 0; i < allMembers.length; i++) {
            allMembers[i].fullRestore();
        }
    }

    /** x is where the text ends, so it stays left of the soft-right label. */
    public static void drawGold(Graphics g, int x, int y) {
        g.setFont(Fonts.small);
        g.setColor(Background.textColor);
        // Anchoring at BOTTOM|RIGHT makes x the right end of the text.
        g.drawString("\u94f6\u4e24 " + gold, x, y, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Writes gold and every member; returns the member's level and gold for the slot summary.
     */
    public static String save(DataOutputStream out) throws IOException {
        // Stream layout: int gold, byte member count, then for each member a byte id, short level,
        // int exp, int hp, int mp, the item shorts, the raw skill-level bytes and two booleans.
        // load reads the fields in exactly this order.
        out.writeInt(gold);
        // load reads the count back with the signed readByte, so the party must stay under 128
        // members.
        out.writeByte(allMembers.length);
        for (int i = 0; i < allMembers.length; i++) {
            PlayerUnit p = allMembers[i];
            out.writeByte(p.unitId);
            out.writeShort(p.level);
            out.writeInt(p.exp);
            out.writeInt(p.hp);
            out.writeInt(p.mp);
            // load always reads back five shorts, so the layout lines up only while itemIds holds
            // five entries.
            for (int k = 0; k < p.itemIds.length; k++) {
                out.writeShort(p.itemIds[k]);
            }
            // No length is written; load fills the skillLevels array of a newly built unit, so
            // both arrays must be the same length.
            out.write(p.skillLevels);
            out.writeBoolean(recruited[i]);
            out.writeBoolean(teamActive[i]);
        }
        // The summary always uses member 0's level, for example " Lv12 " followed by the gold
        // label and the gold amount.
        return " Lv" + allMembers[0].level + " \u94f6\u4e24" + gold;
    }

    public static void load(DataInputStream in) throws IOException {
        gold = in.readInt();
        int count = in.readByte();
        allMembers = new PlayerUnit[count];
        recruited = new boolean[count];
        teamActive = new boolean[count];
        for (int i = 0; i < count; i++) {
            byte id = in.readByte();
            short level = in.readShort();
            int exp = in.readInt();
            int hp = in.readInt();
            int mp = in.readInt();
            short[] items = new short[5];
            for (int k = 0; k < items.length; k++) {
                items[k] = in.readShort();
            }
            PlayerUnit p = new PlayerUnit(id, level, items);
            // The bytes overwrite the skill array that the constructor created. exp, hp and mp are
            // then set afterwards, replacing whatever the constructor gave.
            in.readFully(p.skillLevels);
            p.exp = exp;
            p.setHp(hp);
            p.setMp(mp);
            allMembers[i] = p;
            // setRecruited copies the recruited flag into teamActive, so the saved teamActive has
            // to be read and applied after it, not before.
            setRecruited(i, in.readBoolean());
            teamActive[i] = in.readBoolean();
        }
    }
}
