/*
 * Loads and frees images, texts, music and map data from resource paths. loadImage caches each
 * image by path until clearCache, and load wraps it so a failed read gives a blank 16x16 image
 * instead of an exception. Menu, in-game and map images live in public static fields that the load
 * methods set and the matching release methods null. loadMapData parses one sectioned map text
 * into GameMap and keeps the tileset name that loadMapImages later uses, so loadMapData has to run
 * first for a tiled map.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * 图片、文字与地图资源的加载和释放
 */
public final class Assets {
    /** 瓦片值：低 12 位为瓦片号加一，12-14 位为翻转方式 */
    public static final int tileIdMask = 0x0FFF;
    /**
     * Masked and shifted down by tileTransformShift this gives the transform; e.g. 0x2005 gives
     * tile value 5, that is tile 4, and transform 2.
     */
    public static final int tileTransformMask = 0x7000;
    public static final int tileTransformShift = 12;
    /**
     * Recomputed as tileset width / 16 in loadMapImages.
     */
    public static int tilesetColumns = 8;
    public static Image tileset;
    public static Image mapImage;
    /** 地图的起点：x、y、朝向 */
    public static int[] mapStart = new int[3];

    /** 加载画面的提示：每行第 0 列为编号，其后为文字；第 0 行第 1 列为闪烁的提示 */
    public static String[][] texts;
    public static String[] helpText;
    public static String[] aboutText;

    public static Image titleImage;
    public static Image[] menuItemImages;
    public static Image arrowImage;
    public static Image settingArrowImage;

    public static Image cursor;
    public static Image[] promptImages;
    public static Image[] leftCornerImages;
    public static Image[] rightCornerImages;

    public static Image[] statIcons;
    public static Image[] digitImages;
    public static Image[] categoryIcons;
    public static Image[] itemIcons;
    public static Image[] portraits;
    public static Image barImage;
    public static Image panelImage;

    /**
     * Keyed by the full path, extension included; entries live until clearCache.
     */
    private static Hashtable cache = new Hashtable();

    private Assets() {
    }

    /**
     * A path without an extension gets ".png". Loaded images are kept until clearCache.
     */
    public static Image loadImage(String path) throws IOException {
        // Only a path with no dot gets the suffix, e.g. "/c/r/3" becomes "/c/r/3.png", which is
        // also the cache key.
        if (path.indexOf('.') < 0) {
            path = path + ".png";
        }
        Image img = (Image) cache.get(path);
        if (img == null) {
            // A failed createImage throws before the put, so a failing path is tried again on the
            // next call.
            img = Image.createImage(path);
            cache.put(path, img);
        }
        return img;
    }

    /** 按列、行切分帧 */
    public static Image[] splitFrames(Image strip, int columns, int rows, int transform) {
        // Frames are equal cells and integer division drops leftover pixels; e.g. a 70x10 strip
        // with 7 columns and 1 row gives 10x10 frames, frame i taken at column i % columns and row
        // i / columns.
        int w = strip.getWidth() / columns;
        int h = strip.getHeight() / rows;
        Image[] frames = new Image[columns * rows];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Image.createImage(strip, i % columns * w, i / columns * h, w, h, transform);
        }
        return frames;
    }

    private static Image load(String path) {
        try {
            return loadImage(path);
        } catch (IOException e) {
            Logger.println("@<Assets> " + path + " " + e);
            // Logs and returns a new blank 16x16 image so drawing can go on.
            return Image.createImage(16, 16);
        }
    }

    /** 角色的行走图 */
    public static Image roleImage(int id) {
        return load("/c/r/" + id);
    }

    public static Image boxImage() {
        return load("/c/box");
    }

    public static void clearCache() {
        cache.clear();
    }

    /** 加载画面开始：读入提示文字 */
    public static void prepare() {
        if (texts == null) {
            // Parsed only on the first call; later calls keep the table.
            texts = ResourceReader.splitTable(ResourceReader.getSection(readTexts(), "tips"), '=', '|');
        }
    }

    /** 加载画面结束：放开缓存的图片 */
    public static void release() {
        // Clears the whole cache, not only the load screen's images; images still held in fields
        // stay usable, but the next loadImage of any path reads it again.
        clearCache();
    }

    private static String readTexts() {
        try {
            return ResourceReader.readText("/t/1");
        } catch (IOException e) {
            Logger.println("@<Assets.readTexts> " + e);
            // The error is logged and not rethrown.
            return "";
        }
    }

    private static void loadMusic(String path) {
        // A missing resource leaves the music unchanged.
        InputStream in = Assets.class.getResourceAsStream(path);
        if (in != null) {
            MusicPlayer.loadMusic(in);
        }
    }

    public static void loadMenuResources() {
        String text = readTexts();
        helpText = ResourceReader.lines(ResourceReader.getSection(text, "help"));
        aboutText = ResourceReader.lines(ResourceReader.getSection(text, "about"));
        titleImage = load("/h/title");
        menuItemImages = splitFrames(load("/h/menu"), 7, 1, 0);
        arrowImage = load("/i/arrow");
        // The settings arrow shares the one arrow image.
        settingArrowImage = arrowImage;
        loadMusic("/m/0.mid");
    }

    public static void releaseMenuResources() {
        // arrowImage is kept here, since the game screens load and use it too.
        titleImage = null;
        menuItemImages = null;
        settingArrowImage = null;
        helpText = null;
        aboutText = null;
    }

    public static void resetMenuResources() {
        releaseMenuResources();
    }

    /** 游戏画面共用的图片 */
    public static void loadAll() {
        cursor = load("/i/cursor");
        arrowImage = load("/i/arrow");
        promptImages = splitFrames(load("/i/prompt"), 2, 1, 0);
        Image[] corners = splitFrames(load("/i/corner"), 4, 1, 0);
        // The first two corner frames are the left corners, the last two the right.
        leftCornerImages = new Image[] {corners[0], corners[1]};
        rightCornerImages = new Image[] {corners[2], corners[3]};
    }

    /** 游戏内菜单的图片 */
    public static void loadImages() {
        // the system page shows the help that the main menu released on leaving
        if (helpText == null) {
            helpText = ResourceReader.lines(ResourceReader.getSection(readTexts(), "help"));
        }
        statIcons = splitFrames(load("/i/stat"), 8, 1, 0);
        digitImages = splitFrames(load("/i/digit"), 10, 1, 0);
        categoryIcons = splitFrames(load("/i/category"), 6, 1, 0);
        itemIcons = splitFrames(load("/i/head"), 3, 1, 0);
        portraits = splitFrames(load("/i/portrait"), 3, 1, 0);
        barImage = load("/i/bar");
        panelImage = load("/i/panel");
    }

    public static void releaseImages() {
        statIcons = null;
        digitImages = null;
        categoryIcons = null;
        itemIcons = null;
        portraits = null;
        barImage = null;
        panelImage = null;
    }

    /** 地图图片：瓦片图，或单张地图图 (负的地图类型) 及其大小 */
    public static void loadMapImages(int id) {
        GameMap map = GameMap.getInstance();
        // A negative kind uses one whole map image, which also sets the map's pixel size;
        // otherwise a tileset with 16-pixel columns, named by the last loadMapData.
        if (map.mapKind < 0) {
            mapImage = load("/c/m/" + id);
            map.setWidthPixels(mapImage.getWidth());
            map.setHeightPixels(mapImage.getHeight());
        } else {
            tileset = load("/c/t/" + mapTileset);
            // E.g. a 128-pixel-wide tileset gives 8 columns.
            tilesetColumns = tileset.getWidth() / 16;
        }
    }

    /**
     * Set by loadMapData from the TILESET value and read by loadMapImages.
     */
    private static String mapTileset;

    public static void releaseMapSource(boolean terminate) {
        tileset = null;
        mapImage = null;
        // terminate also drops the shared game-screen images set by loadAll.
        if (terminate) {
            cursor = null;
            promptImages = null;
            leftCornerImages = null;
            rightCornerImages = null;
        }
    }

    private static short[][] readLayer(String text, String name) {
        String[][] rows = ResourceReader.splitTable(ResourceReader.getSection(text, name), '=', ',');
        short[][] layer = new short[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            // Column 0 of each row is the row key, so it is skipped and each layer row keeps the
            // remaining values, trimmed and parsed as shorts.
            layer[r] = new short[rows[r].length - 1];
            for (int c = 0; c < layer[r].length; c++) {
                layer[r][c] = Short.parseShort(rows[r][c + 1].trim());
            }
        }
        return layer;
    }

    private static String[] args(String list) {
        // An empty argument column gives null rather than an empty array.
        return list.length() == 0 ? null : ResourceReader.split(list, ',');
    }

    /**
     * Reads the map file /d/id into GameMap: [map] NAME, KIND, TILESET, MUSIC, DESC, START
     * "x,y,facing", ENCOUNTER "steps,chance" (PART, the story part, is read by CharacterLoader's
     * map change); tile layers [layer0] to [layer2] (kind 3), rows "r=v,v,..."; [npcs]
     * "role=x|y|facing|script|args|interactive"; [boxes] "id=x|y|dir|script"; [zones]
     * "id=name|x|y|w|h|type|dir|delay|count|script|args"; [objects]
     * "value=layer|x|y|anchor|yOffset|image|visible"; [enemies] "role=level offset". A script
     * column names a section [script NAME] of the same file.
     */
    public static void loadMapData(int id) {
        // The previous map's sources are released before reading, so a failed read leaves the map
        // cleared and returns.
        GameMap.releaseMapSource(false);
        GameMap map = GameMap.getInstance();
        String text;
        try {
            text = ResourceReader.readText("/d/" + id);
        } catch (IOException e) {
            Logger.println("@<Assets.loadMapData> " + e);
            return;
        }
        String head = ResourceReader.getSection(text, "map");
        map.mapId = (byte) id;
        map.setMapName(ResourceReader.getValue(head, "NAME"));
        map.mapDescription = ResourceReader.getValue(head, "DESC");
        map.mapKind = Byte.parseByte(ResourceReader.getValue(head, "KIND"));
        mapTileset = ResourceReader.getValue(head, "TILESET");
        short[] start = EquipmentTable.parseShorts(ResourceReader.getValue(head, "START"));
        // Takes the first three START values as x, y and facing.
        mapStart = new int[] {start[0], start[1], start[2]};
        loadMusic(ResourceReader.getValue(head, "MUSIC"));
        // Tile layers are read only for non-negative kinds; the single-image kind has none.
        if (map.mapKind >= 0) {
            map.setTileData(new short[][][] {readLayer(text, "layer0"), readLayer(text, "layer1"), readLayer(text, "layer2")});
        }

        String[][] rows = ResourceReader.splitTable(ResourceReader.getSection(text, "npcs"), '=', '|');
        for (int i = 0; i < rows.length; i++) {
            map.addNpc(new Npc(Byte.parseByte(rows[i][0]), Integer.parseInt(rows[i][1]), Integer.parseInt(rows[i][2]),
                    Byte.parseByte(rows[i][3]), script(text, rows[i][4]), args(rows[i][5]), rows[i][6].equals("1")));
        }
        rows = ResourceReader.splitTable(ResourceReader.getSection(text, "boxes"), '=', '|');
        // null when the map has no boxes; each box's opened state comes from the save data by its
        // id.
        map.boxes = rows.length == 0 ? null : new Box[rows.length];
        for (int i = 0; i < rows.length; i++) {
            int boxId = Integer.parseInt(rows[i][0]);
            map.boxes[i] = new Box(boxId, Integer.parseInt(rows[i][1]), Integer.parseInt(rows[i][2]),
                    Byte.parseByte(rows[i][3]), script(text, rows[i][4]), ExtraSaveData.isBoxOpened(boxId));
        }
        rows = ResourceReader.splitTable(ResourceReader.getSection(text, "zones"), '=', '|');
        for (int i = 0; i < rows.length; i++) {
            map.addTriggerZone(new TriggerZone(rows[i][0], rows[i][1],
                    new Area(Integer.parseInt(rows[i][2]), Integer.parseInt(rows[i][3]), Integer.parseInt(rows[i][4]), Integer.parseInt(rows[i][5])),
                    Byte.parseByte(rows[i][6]), Byte.parseByte(rows[i][7]), Integer.parseInt(rows[i][8]), Integer.parseInt(rows[i][9]),
                    script(text, rows[i][10]), args(rows[i][11])));
        }
        loadObjects(map, ResourceReader.splitTable(ResourceReader.getSection(text, "objects"), '=', '|'));

        rows = ResourceReader.splitTable(ResourceReader.getSection(text, "enemies"), '=', '|');
        if (rows.length > 0) {
            short[] encounter = EquipmentTable.parseShorts(ResourceReader.getValue(head, "ENCOUNTER"));
            PlayerUnit[] enemies = new PlayerUnit[rows.length];
            byte[] offsets = new byte[rows.length];
            for (int i = 0; i < rows.length; i++) {
                // Enemies are built at level 1 and their level offsets are kept in a parallel
                // array.
                enemies[i] = new PlayerUnit(Byte.parseByte(rows[i][0]), (short) 1, null);
                offsets[i] = Byte.parseByte(rows[i][1]);
            }
            map.setEnemies(encounter[0], encounter[1], enemies, offsets);
            // The encounter timer is enabled only when the map lists enemies.
            map.timerEnabled = true;
        }
        // The render list is sized by the NPC count, 0 without NPCs.
        map.initRenderList(map.npcs == null ? 0 : map.npcs.length);
    }

    private static String script(String text, String name) {
        return ResourceReader.getSection(text, "script " + name);
    }

    private static void loadObjects(GameMap map, String[][] rows) {
        // Two passes: count the objects per layer, allocate exact arrays (null for an empty
        // layer), then reset the counts and reuse them as fill positions.
        int[] counts = new int[3];
        for (int i = 0; i < rows.length; i++) {
            counts[Integer.parseInt(rows[i][1])]++;
        }
        Drawable[][] layers = new Drawable[3][];
        for (int layer = 0; layer < 3; layer++) {
            layers[layer] = counts[layer] == 0 ? null : new Drawable[counts[layer]];
            counts[layer] = 0;
        }
        for (int i = 0; i < rows.length; i++) {
            int layer = Integer.parseInt(rows[i][1]);
            TextMarker marker = new TextMarker(Byte.parseByte(rows[i][0]), Integer.parseInt(rows[i][2]), Integer.parseInt(rows[i][3]),
                    Byte.parseByte(rows[i][4]), Byte.parseByte(rows[i][5]), (byte) 0);
            marker.image = load(rows[i][6]);
            // A visible column of "0" hides the marker; any other value leaves it shown.
            if (rows[i][7].equals("0")) {
                marker.hide();
            }
            layers[layer][counts[layer]++] = marker;
        }
        // Layer 0 holds static objects, layer 1 the overlays and layer 2 the overlay objects.
        map.staticObjects = layers[0];
        map.setOverlays(layers[1]);
        map.overlayObjects = layers[2];
    }
}
