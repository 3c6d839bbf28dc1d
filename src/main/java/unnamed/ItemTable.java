/*
 * Stores the usable-item table as parallel static arrays, one entry per row of the loaded text.
 * Each getter finds the row by id with a linear search and reads its own column from that row.
 * ItemTable objects themselves are inventory stacks in group 5.
 */
package unnamed;

/**
 * 道具信息表。类别：0 特殊物品（不能使用），1 和 5 单体使用，2 和 6 全队使用
 */
public final class ItemTable extends ItemSlot {

    /**
     * Every array shares the same row index. A given id maps to the same row in all of them.
     */
    private static byte[] ids;
    private static String[] names;
    private static byte[] categories;
    private static byte[] levelBonuses;
    private static short[] hpRestores;
    private static byte[] hpPercents;
    private static short[] mpRestores;
    private static byte[] mpPercents;
    private static String[] descriptions;

    public ItemTable(int id, int count) {
        super((byte) 5, id, count);
    }

    private static int row(int id) {
        // An id missing from the table gives -1 here, and each getter then throws
        // ArrayIndexOutOfBoundsException.
        return ResourceReader.indexOf(id, ids);
    }

    public static String getName(int id) {
        return names[row(id)];
    }

    public static byte getCategory(int id) {
        return categories[row(id)];
    }

    public static byte getLevelBonus(int id) {
        return levelBonuses[row(id)];
    }

    public static int getHpRestore(int id) {
        return hpRestores[row(id)];
    }

    public static int getHpPercent(int id) {
        return hpPercents[row(id)];
    }

    public static int getMpRestore(int id) {
        return mpRestores[row(id)];
    }

    public static int getMpPercent(int id) {
        return mpPercents[row(id)];
    }

    public static String getDescription(int id) {
        return descriptions[row(id)];
    }

    /**
     * The columns are id, name, category, level bonus, hp, hp %, mp, mp % and description.
     */
    public static void load(String data) {
        // Every row must have at least nine columns, and byte columns such as the id must fit in
        // -128 to 127.
        String[][] rows = ResourceReader.splitTable(data, '=', '|');
        ids = new byte[rows.length];
        names = new String[rows.length];
        categories = new byte[rows.length];
        levelBonuses = new byte[rows.length];
        hpRestores = new short[rows.length];
        hpPercents = new byte[rows.length];
        mpRestores = new short[rows.length];
        mpPercents = new byte[rows.length];
        descriptions = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ids[i] = Byte.parseByte(rows[i][0]);
            names[i] = rows[i][1];
            categories[i] = Byte.parseByte(rows[i][2]);
            levelBonuses[i] = Byte.parseByte(rows[i][3]);
            hpRestores[i] = Short.parseShort(rows[i][4]);
            hpPercents[i] = Byte.parseByte(rows[i][5]);
            mpRestores[i] = Short.parseShort(rows[i][6]);
            mpPercents[i] = Byte.parseByte(rows[i][7]);
            descriptions[i] = rows[i][8];
        }
        Logger.println("useitems: " + rows.length);
    }
}
