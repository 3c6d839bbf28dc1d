/*
 * Maps script keywords to short event codes through one flat array of alternating keyword and code
 * strings. lookupCode scans the keyword slots in order, logs a match and parses the slot after it;
 * a miss is logged with the rejected text and returns a sentinel.
 */
package unnamed;

public final class ScriptKeywordTable {
    /**
     * Even indices hold keywords and odd indices their code text. The codes rise in blocks (1000s,
     * 1100s, 1200s, 1300s, 1500s, 1600s, 2000s), but the linear lookup does not depend on that
     * order. The largest code, 2006, is well inside short range, so parseShort never overflows
     * here.
     */
    public static final String[] eventTable = {
        "\u5df2\u53d1\u751f\u4e8b\u4ef6", "1000",
        "\u672a\u53d1\u751f\u4e8b\u4ef6", "1001",
        "\u8bb0\u5f55\u4e8b\u4ef6", "1002",
        "\u5df2\u63a5\u4efb\u52a1", "1003",
        "\u672a\u63a5\u4efb\u52a1", "1004",
        "\u6253\u5f00\u4efb\u52a1", "1005",
        "\u5173\u95ed\u4efb\u52a1", "1006",
        "\u8f7d\u5165\u4e8b\u4ef6", "1007",
        "\u8bb0\u5f55\u5b9d\u7bb1", "1008",
        "\u914d\u7f6e\u654c\u4eba", "1009",
        "\u5bf9\u8bdd", "1100",
        "\u751f\u6210\u9009\u9879", "1101",
        "\u9009\u62e9", "1102",
        "\u672a\u9009\u62e9", "1103",
        "\u5355\u6761\u63d0\u793a", "1104",
        "\u591a\u6761\u63d0\u793a", "1105",
        "\u591a\u884c\u63d0\u793a", "1106",
        "\u7ae0\u56de\u4f53", "1107",
        "\u6253\u5f00\u5546\u5e97", "1200",
        "\u62e5\u6709\u88c5\u5907", "1201",
        "\u83b7\u5f97\u88c5\u5907", "1202",
        "\u79fb\u9664\u88c5\u5907", "1203",
        "\u62e5\u6709\u9053\u5177", "1204",
        "\u83b7\u5f97\u9053\u5177", "1205",
        "\u79fb\u9664\u9053\u5177", "1206",
        "\u62e5\u6709\u91d1\u94b1", "1207",
        "\u83b7\u5f97\u91d1\u94b1", "1208",
        "\u6263\u9664\u91d1\u94b1", "1209",
        "\u7b49\u7ea7\u9ad8\u4e8e", "1210",
        "\u66f4\u6539\u7b49\u7ea7", "1211",
        "\u589e\u51cf\u7b49\u7ea7", "1212",
        "\u56de\u590d\u5c5e\u6027", "1213",
        "\u7b49\u7ea7\u4f4e\u4e8e", "1214",
        "\u91d1\u94b1\u4e0d\u8db3", "1215",
        "\u9053\u5177\u4e0d\u8db3", "1216",
        "\u88c5\u5907\u4e0d\u8db3", "1217",
        "\u62e5\u6709\u4e66\u7c4d", "1220",
        "\u83b7\u5f97\u4e66\u7c4d", "1221",
        "\u79fb\u9664\u4e66\u7c4d", "1222",
        "\u83b7\u5f97\u7126\u70b9", "1300",
        "\u4eba\u7269\u79fb\u52a8\u5230", "1301",
        "\u65b9\u5411\u79fb\u52a8", "1302",
        "\u961f\u4f0d\u79fb\u52a8\u5230", "1303",
        "\u8f6c\u5411", "1304",
        "\u5bf9\u7126\u81f3\u5730\u56fe", "1305",
        "\u955c\u5934\u79fb\u52a8\u81f3\u5730\u56fe", "1306",
        "\u4eba\u7269\u5f52\u4f4d", "1307",
        "\u6062\u590d\u72b6\u6001", "1308",
        "\u79fb\u9664\u7126\u70b9", "1309",
        "\u5bf9\u7126\u81f3\u4eba\u7269", "1310",
        "\u955c\u5934\u79fb\u52a8\u81f3\u4eba\u7269", "1311",
        "\u9690\u85cf\u4eba\u7269", "1312",
        "\u663e\u793a\u4eba\u7269", "1313",
        "\u4eba\u7269\u72b6\u6001", "1314",
        "\u8bb0\u5f55\u72b6\u6001", "1315",
        "\u4eba\u7269\u6296\u52a8", "1316",
        "\u8f7d\u5165\u4eba\u7269", "1317",
        "\u9ad8\u5ea6\u53d8\u5316", "1318",
        "\u4eba\u7269\u77ac\u79fb", "1319",
        "\u77ac\u79fb\u5f52\u4f4d", "1320",
        "\u961f\u4f0d\u77ac\u79fb", "1321",
        "\u9ed1\u5c4f", "1500",
        "\u4eae\u5c4f", "1501",
        "\u7b49\u5f85", "1504",
        "\u8df3\u8f6c\u8bed\u53e5", "1505",
        "\u8f7d\u5165\u5143\u7d20", "1508",
        "\u9690\u85cf\u5143\u7d20", "1509",
        "\u663e\u793a\u5143\u7d20", "1510",
        "\u52a0\u5165\u961f\u4f0d", "1511",
        "\u79bb\u5f00\u961f\u4f0d", "1512",
        "\u5207\u6362\u573a\u666f", "1513",
        "\u7ed3\u675f\u672c\u53e5", "1514",
        "\u7ed3\u675f\u811a\u672c", "1515",
        "\u6296\u5c4f", "1516",
        "\u64ad\u653eCG", "1518",
        "\u7ed8\u5236\u56fe\u7247", "1519",
        "\u5b58\u50a8\u6e38\u620f", "1520",
        "\u8fd4\u56de\u83dc\u5355", "1521",
        "\u5185\u5d4c\u6e38\u620f", "1523",
        "\u6b63\u5f0f\u5f00\u573a", "1530",
        "\u6218\u6597", "1600",
        "\u6218\u6597\u80dc\u5229", "1601",
        "\u6218\u6597\u5931\u8d25", "1602",
        "\u67e5\u8be2\u56de\u5408", "1620",
        "\u9000\u51fa\u6218\u6597", "1621",
        "\u4eba\u7269\u5fd7", "2005",
        "\u8367\u5e55\u6548\u679c", "2006"
    };

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ScriptKeywordTable() {
    }

    // entries are keyword/code pairs; returns -99 for an unknown keyword
    public static final short lookupCode(String keyword) {
        // Stepping by two visits only keywords, and the bound length - 1 keeps i + 1 in range, so
        // a trailing keyword with no code would be skipped. The first match wins if a keyword
        // repeats. A null keyword throws NullPointerException on equals, and matching is exact, so
        // surrounding spaces cause a miss.
        for (int i = 0; i < eventTable.length - 1; i += 2) {
            if (keyword.equals(eventTable[i])) {
                Logger.log(new StringBuffer("\u8bed\u6cd5\u5173\u952e\u5b57:").append(eventTable[i]).toString());
                // The keyword at index 20, for example, returns parseShort of index 21, which is
                // 1100.
                return Short.parseShort(eventTable[i + 1]);
            }
        }
        // -99 lies outside every code in the table, so callers can tell a miss from a real code.
        Logger.log(new StringBuffer("***** \u811a\u672c\u8bed\u6cd5\u6709\u8bef,\u68c0\u6d4b\u5185\u5bb9=>").append(keyword).append("<=\u4e0d\u5728\u5df2\u77e5\u5173\u952e\u5b57\u8303\u56f4\u5185~!").toString());
        return (short) -99;
    }
}
