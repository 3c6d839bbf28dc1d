/*
 * A static equipment table that load fills from text into parallel arrays, one entry per row.
 * Every getter maps an id to its row through ResourceReader.indexOf and reads that row's column.
 * The stat getters read fixed positions 0 to 7 of the row's value arrays. The constructor only
 * passes slot, id and count on to ItemSlot.
 */
package unnamed;

/**
 * 装备信息表。部位 0 武器、1 帽子、2 衣服、3 鞋、4 法宝；同一套装的装备 type 相同，
 * 五件同套时各件再加套装值。
 */
public final class EquipmentTable extends ItemSlot {

    /**
     * Index i of every array describes the same row, so load rebuilds all of them together at the
     * same length.
     */
    private static byte[] ids;
    private static String[] names;
    private static byte[] slots;
    private static byte[] types;
    private static byte[] owners;
    private static byte[] requiredLevels;
    /** [row][stat]: attack, defense, speed, hit, evade, crit, hp, mp */
    private static short[][] values;
    private static short[][] setValues;
    private static String[] descriptions;

    public EquipmentTable(byte slot, int id, int count) {
        super(slot, id, count);
    }

    private static int row(int id) {
        // The row comes from searching ids, so the getters need load to have run and the id to be
        // present in the table.
        return ResourceReader.indexOf(id, ids);
    }

    public static String getName(int id) {
        return names[row(id)];
    }

    /** 装备部位 0-4 */
    public static byte getSlot(int id) {
        return slots[row(id)];
    }

    /** 套装类别 */
    public static byte getType(int id) {
        return types[row(id)];
    }

    /** 专用角色，-1 为任何人可用 */
    public static byte getOwner(int id) {
        return owners[row(id)];
    }

    public static byte getRequiredLevel(int id) {
        return requiredLevels[row(id)];
    }

    public static String getDescription(int id) {
        return descriptions[row(id)];
    }

    /**
     * Each getter reads one fixed position of the row's array, so a row whose list has fewer than
     * eight numbers throws ArrayIndexOutOfBoundsException on the missing ones.
     */
    public static int getAttack(int id) { return values[row(id)][0]; }
    public static int getDefense(int id) { return values[row(id)][1]; }
    public static int getSpeed(int id) { return values[row(id)][2]; }
    public static int getHit(int id) { return values[row(id)][3]; }
    public static int getEvade(int id) { return values[row(id)][4]; }
    public static int getCrit(int id) { return values[row(id)][5]; }
    public static int getHp(int id) { return values[row(id)][6]; }
    public static int getMp(int id) { return values[row(id)][7]; }

    public static int getSetAttack(int id) { return setValues[row(id)][0]; }
    public static int getSetDefense(int id) { return setValues[row(id)][1]; }
    public static int getSetSpeed(int id) { return setValues[row(id)][2]; }
    public static int getSetHit(int id) { return setValues[row(id)][3]; }
    public static int getSetEvade(int id) { return setValues[row(id)][4]; }
    public static int getSetCrit(int id) { return setValues[row(id)][5]; }
    public static int getSetHp(int id) { return setValues[row(id)][6]; }
    public static int getSetMp(int id) { return setValues[row(id)][7]; }

    /**
     * The columns are id, name, slot, set type, owner, required level, the eight values, the
     * eight set values (each group "a,d,s,h,e,c,hp,mp") and the description.
     */
    public static void load(String data) {
        // splitTable receives '=' and '|' as the two separators. Each resulting row must have at
        // least nine columns, which are read by position below.
        String[][] rows = ResourceReader.splitTable(data, '=', '|');
        ids = new byte[rows.length];
        names = new String[rows.length];
        slots = new byte[rows.length];
        types = new byte[rows.length];
        owners = new byte[rows.length];
        requiredLevels = new byte[rows.length];
        values = new short[rows.length][];
        setValues = new short[rows.length][];
        descriptions = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // Ids, slots, types, owners and levels are parsed as bytes. A value outside -128 to
            // 127 throws NumberFormatException and stops the whole load.
            ids[i] = Byte.parseByte(rows[i][0]);
            names[i] = rows[i][1];
            slots[i] = Byte.parseByte(rows[i][2]);
            types[i] = Byte.parseByte(rows[i][3]);
            owners[i] = Byte.parseByte(rows[i][4]);
            requiredLevels[i] = Byte.parseByte(rows[i][5]);
            // For example, the column "5,2,0,0,0,0,10,0" becomes {5, 2, 0, 0, 0, 0, 10, 0}, so
            // getAttack returns 5 and getHp returns 10.
            values[i] = parseShorts(rows[i][6]);
            setValues[i] = parseShorts(rows[i][7]);
            descriptions[i] = rows[i][8];
        }
        Logger.println("equipments: " + rows.length);
    }

    /**
     * Splits a comma list and parses each trimmed part as a short, so spaces around the commas are
     * accepted. The result has one entry per part.
     */
    static short[] parseShorts(String list) {
        String[] parts = ResourceReader.split(list, ',');
        short[] result = new short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Short.parseShort(parts[i].trim());
        }
        return result;
    }
}
