/*
 * Holds a role table read once from /b/1 into parallel arrays indexed by row. Each getter turns an
 * id into its row with ResourceReader.indexOf and reads that row, so no getter works before init
 * has succeeded. Base stats grow linearly with level, and the exp needed for the next level is the
 * row's exp base times the level.
 */
package unnamed;

import java.io.IOException;

/**
 * 角色信息表 (/b/1)：队员、敌人与 NPC 的名称、步长、各级基础属性、升级经验和武功
 */
public final class AudioManager {
    private static byte[] ids;
    private static String[] names;
    private static byte[] stepLengths;
    /** [row]: attack, defense, speed, hit, evade, crit, hp, mp at level 1 */
    private static short[][] bases;
    /** [row]: the same eight, added for each level above 1 */
    private static short[][] growths;
    private static short[] expBases;
    private static byte[][] skillIds;
    private static byte[][] skillLevels;

    private AudioManager() {
    }

    /**
     * The row lookup every getter shares.
     */
    private static int row(int id) {
        return ResourceReader.indexOf(id, ids);
    }

    public static String getName(int id) {
        return names[row(id)];
    }

    public static byte getStepLength(int id) {
        return stepLengths[row(id)];
    }

    private static int base(int id, int level, int stat) {
        int r = row(id);
        // Linear growth: base 10 with growth 3 at level 5 gives 10 + 3 * 4 = 22.
        return bases[r][stat] + growths[r][stat] * (level - 1);
    }

    public static int getBaseAttack(int id, int level) { return base(id, level, 0); }
    public static int getBaseDefense(int id, int level) { return base(id, level, 1); }
    public static int getBaseSpeed(int id, int level) { return base(id, level, 2); }
    public static int getBaseHit(int id, int level) { return base(id, level, 3); }
    public static int getBaseEvade(int id, int level) { return base(id, level, 4); }
    public static int getBaseCrit(int id, int level) { return base(id, level, 5); }
    public static int getBaseHp(int id, int level) { return base(id, level, 6); }
    public static int getBaseMp(int id, int level) { return base(id, level, 7); }

    /** 升到下一级所需经验 */
    public static int getExpToNext(int id, int level) {
        // E.g. an exp base of 50 at level 4 needs 200.
        return expBases[row(id)] * level;
    }

    public static byte[] getSkillIds(int id) {
        return skillIds[row(id)];
    }

    public static byte[] getSkillLevels(int id) {
        return skillLevels[row(id)];
    }

    /**
     * Loads the table once. The columns are id, name, step length, base values, growth values
     * (each "a,d,s,h,e,c,hp,mp"), exp base, skill ids and skill levels.
     */
    public static void init() {
        // ids is assigned last, so it marks a finished load; a failed read leaves it null and the
        // next call tries again.
        if (ids != null) {
            return;
        }
        String[][] rows;
        try {
            rows = ResourceReader.splitTable(ResourceReader.getSection(ResourceReader.readText("/b/1"), "roles"), '=', '|');
        } catch (IOException e) {
            Logger.println("@<AudioManager.init> " + e);
            return;
        }
        byte[] newIds = new byte[rows.length];
        names = new String[rows.length];
        stepLengths = new byte[rows.length];
        bases = new short[rows.length][];
        growths = new short[rows.length][];
        expBases = new short[rows.length];
        skillIds = new byte[rows.length][];
        skillLevels = new byte[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            newIds[i] = Byte.parseByte(rows[i][0]);
            names[i] = rows[i][1];
            stepLengths[i] = Byte.parseByte(rows[i][2]);
            bases[i] = EquipmentTable.parseShorts(rows[i][3]);
            growths[i] = EquipmentTable.parseShorts(rows[i][4]);
            expBases[i] = Short.parseShort(rows[i][5]);
            skillIds[i] = toBytes(EquipmentTable.parseShorts(rows[i][6]));
            skillLevels[i] = toBytes(EquipmentTable.parseShorts(rows[i][7]));
        }
        ids = newIds;
        Logger.println("roles: " + rows.length);
    }

    private static byte[] toBytes(short[] values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The narrowing cast keeps only the low 8 bits of each value.
            result[i] = (byte) values[i];
        }
        return result;
    }
}
