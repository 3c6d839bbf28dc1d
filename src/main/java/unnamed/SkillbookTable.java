/*
 * Holds skillbook data as parallel static arrays filled by load, one row per book: id, name, tier,
 * sub-tier, price and description. Each getter reads one column of a row, and tier and sub-tier
 * share one packed short. load must run before any getter.
 */
package unnamed;

/**
 * 技能书信息表
 */
public final class SkillbookTable extends ItemSlot {

	private static byte[] ids;
	private static String[] names;
	private static short[] packedInfo;
	private static short[] prices;
	private static String[] descriptions;
	
	/**
	 * Indexed by rank 0 to 11; any other rank makes getRankLabel throw.
	 */
	private static String[] rankLabels = {"未领悟", "1重", "2重", "3重", "4重", "5重", "6重", "7重", "8重", "9重", "顶级", "未知"};

	public SkillbookTable(int id, int count) {
		super((byte) 6, id, count);
	}

	/**
	 * Every lookup resolves id to a row through ids, the first column of each row.
	 */
	public static byte getTier(int id) {
		// Tier is in bits 8 to 15. Example: tier 3 and sub-tier 2 pack to 3·256 + 2·16 = 800, and
		// 800 >>> 8 gives 3.
		return (byte) ((packedInfo[ResourceReader.indexOf(id, ids)] >>> 8) & 0xff);
	}

	/**
	 * 返回相同功用技能书的等级
	 */
	public static byte getSubTier(int id) {
		// Sub-tier is in bits 4 to 7: for the same row, (800 >>> 4) & 0xf = 50 & 15 = 2.
		return (byte) ((packedInfo[ResourceReader.indexOf(id, ids)] >>> 4) & 0xf);
	}

	/**
	 * 获得名称
	 */
	public static String getName(int id) {
		return names[ResourceReader.indexOf(id, ids)];
	}

	/**
	 * 获取售价
	 */
	public final static int getPrice(int id) {
		return prices[ResourceReader.indexOf(id, ids)] * 100;
	}

	/**
	 * 获取描述
	 */
	public static String getDescription(int id) {
		return descriptions[ResourceReader.indexOf(id, ids)];
	}
	
	/**
	 * 获取重数描述
	 */
	public static String getRankLabel(int rank) {
		return rankLabels[rank];
	}

	/**
	 * 读取本部分信息
	 */
	public static void load(String data) throws NumberFormatException {
		String[][] subs = ResourceReader.splitTable(data, '=', '|');

		Logger.println(subs.length + " : " + subs[0].length);

		if (Config.consoleMode) {
			for (int i = 0; i < subs.length; i++) {
				for (int k = 0; k < subs[i].length; k++) {
					if (subs[i][k] != null)
						Logger.print(subs[i][k] + "\t|\t");
				}
				Logger.println();
			}
			Logger.println();
		}

		// 生成各个信息区域
		ids = new byte[subs.length];
		names = new String[subs.length];
		packedInfo = new short[subs.length];
		prices = new short[subs.length];
		descriptions = new String[subs.length];

		int m;
		for (int i = m = 0; i < subs.length; ++i, ++m) {
			// The new arrays start at zero, so these |= work as plain stores. ids and tier keep
			// their low 8 bits, sub-tier its low 4.
			ids[m] |= (byte) Integer.parseInt(subs[i][0]) & 0xff;
			Logger.print((Integer.parseInt(subs[i][0]) & 0xff) + " | ");
			names[m] = subs[i][1];
			Logger.print(names[m] + " | ");
			packedInfo[m] |= (Integer.parseInt(subs[i][2]) & 0xff) << 8;
			Logger.print(((byte) Integer.parseInt(subs[i][2]) & 0xff) + " | ");
			packedInfo[m] |= (Byte.parseByte(subs[i][3]) & 0xf) << 4;
			Logger.print((Byte.parseByte(subs[i][3]) & 0xf) + " | ");
			prices[m] = Short.parseShort(subs[i][4]);
			// The listed price must fit a short and is kept in hundreds with the remainder
			// dropped; getPrice multiplies it back, so 1250 reads as 1200.
			prices[m] /= 100;
			descriptions[m] = subs[i][5];
			
			Logger.println();
		}

		Logger.println();
	}
}
