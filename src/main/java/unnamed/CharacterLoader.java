package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏场景 (GameCanvas 的画面 2)：队伍、阶段切换和事件脚本。
 * 阶段：0 地图，1 战斗，2 场景切换的加载画面，3 存档菜单，6 商城。
 */
public final class CharacterLoader extends BaseCanvas {
    private static CharacterLoader instance;
    /** 跟随者之间相隔的足迹结点数 */
    private static final int GAP = 5;
    public static MessageBox messages = new MessageBox();
    /** 读档得到的位置：x、y、朝向 */
    private static int[] loadedPosition;

    public Sprite[] teams;
    public Node[] teamPositions;
    public Navigator navigator;
    /** 加载线程在场景中加载的画面 (类型 1)：地图 */
    public BaseCanvas screen;
    public boolean eventRunning = false;
    /** 脚本的黑屏 */
    public boolean transitioning = false;
    /** 非 0 时下一帧整屏清黑 */
    public int fullScreenChanged = 0;
    private byte phase = 0;
    private GameMap map;

    private String[] scriptLines;
    private String[] scriptArgs;
    private int scriptLine;
    /** 脚本在等待：按键、镜头、计时、战斗、加载或存档 */
    private boolean waiting = false;
    private long waitUntil = -1;
    private int targetMap;
    private int[] targetPosition;

    public CharacterLoader() {
        instance = this;
    }

    public static CharacterLoader getInstance() {
        return instance;
    }

    static void clearInstance() {
        instance = null;
    }

    /**
     * Builds the team on a fresh trail, one sprite for each slot with the inactive ones hidden,
     * binds the map and starts in the given phase.
     */
    public void load(int startPhase) {
        phase = (byte) startPhase;
        map = GameMap.getInstance();
        screen = map;
        teams = new Sprite[GameData.maxTeamSize];
        teamPositions = new Node[GameData.maxTeamSize];
        navigator = new Navigator(GAP * (GameData.maxTeamSize - 1) + 1);
        for (int i = 0; i < teams.length; i++) {
            teamPositions[i] = navigator.positionOf(i, GAP);
            teams[i] = new Sprite((byte) i, 0, 0, (byte) 0);
            if (!GameData.teamActive[i]) {
                teams[i].hide();
            }
        }
        map.bindGame(this);
    }

    /** 加载线程：读入地图 */
    public void loadResources(int mapId) {
        map.loadResources(mapId);
    }

    /**
     * Places the team at the loaded save's position, the map change's target or the map's start,
     * and centres the view on the leader.
     */
    public void onMapLoaded() {
        int[] p = loadedPosition != null ? loadedPosition : (targetPosition != null ? targetPosition : Assets.mapStart);
        loadedPosition = null;
        targetPosition = null;
        navigator.placeAll(p[0], p[1], p[2]);
        for (int i = 0; i < teams.length; i++) {
            teams[i].x = p[0];
            teams[i].y = p[1];
            teams[i].facing = (byte) p[2];
        }
        GameData.current = map.mapId;
        map.setMapPosition(true, 0, 0, p[0], p[1]);
    }

    public void enter() {
        if (phase == 2) {
            GameCanvas.resources.exit();
            // the next load through switchScreen ends in restoreScreen again
            LoadingScene.setStage((byte) -1, false);
        }
        phase = 0;
        screen = map;
        map.enter();
    }

    public void exit() {
        map.exit();
    }

    public void update() {
        switch (phase) {
        case 0:
            map.update();
            runScript();
            break;
        case 1:
            AssetLoader.getInstance().update();
            break;
        case 2:
            GameCanvas.resources.update();
            break;
        case 3:
            SaveManager.getInstance().update();
            break;
        case 6:
            PayScreen.getInstance().update();
            break;
        }
    }

    public void paint(Graphics g) {
        if (fullScreenChanged != 0) {
            clearScreen(g, 0);
            fullScreenChanged = 0;
        }
        switch (phase) {
        case 0:
            map.paint(g);
            messages.paint(g);
            break;
        case 1:
            AssetLoader.getInstance().paint(g);
            messages.paint(g);
            break;
        case 2:
            GameCanvas.resources.paint(g);
            break;
        case 3:
            SaveManager.getInstance().paint(g);
            break;
        case 6:
            PayScreen.getInstance().paint(g);
            break;
        }
    }

    /**
     * On the map a shown message takes the key first; during a script the key closes the dialog
     * and the script goes on.
     */
    public void keyPressed(int keyCode) {
        switch (phase) {
        case 0:
            if (messages.visible) {
                messages.setVisible(false);
                if (eventRunning) {
                    continueEvent();
                }
                return;
            }
            map.keyPressed(keyCode);
            break;
        case 1:
            AssetLoader.getInstance().keyPressed(keyCode);
            break;
        case 3:
            SaveManager.getInstance().onKeyPressed(keyCode);
            break;
        case 6:
            PayScreen.getInstance().keyPressed(keyCode);
            break;
        }
    }

    public void keyReleased(int keyCode) {
        if (phase == 0) {
            map.keyReleased(keyCode);
        }
    }

    public void pointerPressed(int x, int y) {
        if (phase == 0) {
            map.pointerPressed(x, y);
        }
    }

    /**
     * 1 battle, 2 map change through the loading scene, 3 the save menu, 6 the store; 0 goes
     * back to the map, where a waiting script goes on. A map change past the bought story opens
     * the store instead.
     */
    public void setPhase(int next) {
        byte last = phase;
        // the loop updates and paints no phase while the next one is set up
        phase = -1;
        if (last == 6 && next != 6) {
            PayScreen.getInstance().exit();
        }
        if (next == 2 && storyLocked()) {
            next = 6;
        }
        switch (next) {
        case 0:
            map.enter();
            break;
        case 1:
            AssetLoader.getInstance().enter();
            break;
        case 2:
            LoadingScene.setStage((byte) -1, true);
            screen = map;
            GameCanvas.resources.enter();
            ResourceLoaderThread.requestLoad((byte) 1, targetMap);
            break;
        case 3:
            SaveManager.setMenuMode((byte) 2);
            SaveManager.setSimpleMode(false);
            SaveManager.getInstance().init();
            break;
        case 6:
            PayScreen store = PayScreen.getInstance();
            store.game = this;
            store.loadResources(0);
            store.enter();
            break;
        }
        phase = (byte) next;
    }

    /**
     * The next map: an absolute id, or one relative to the current map. A map that does not
     * exist keeps the current one.
     */
    public void moveTeam(boolean absolute, int value) {
        targetMap = absolute ? value : GameData.current + value;
        if (getClass().getResourceAsStream("/d/" + targetMap) == null) {
            targetMap = GameData.current;
        }
    }

    /** 遇敌或脚本战斗：敌人放入 1 到 3 号位，由加载线程准备战斗 */
    public void startBattle(boolean scripted, String background, PlayerUnit left, PlayerUnit middle, PlayerUnit right) {
        AssetLoader.getInstance().setEnemies(scripted, background, new PlayerUnit[] {left, middle, right});
    }

    /** 战斗结束：胜利回地图 (脚本战斗回到脚本)，失败回主菜单 */
    public void endBattle(boolean won) {
        if (won) {
            setPhase(0);
        } else {
            returnToMenu();
        }
    }

    private static void returnToMenu() {
        GameData.reset();
        Initializer.clearAll();
        GameCanvas.getInstance().switchScreen((byte) 0, 0, -1);
    }

    /** 走动时关闭残留的提示 */
    public void resetPending() {
        if (!eventRunning) {
            messages.setVisible(false);
        }
    }

    /** 队伍停下：行走帧回到站立 */
    public void resetEventState() {
        for (int i = 0; i < teams.length; i++) {
            teams[i].frame = 0;
        }
    }

    public static void setFullScreen(boolean changed) {
        if (instance != null) {
            instance.fullScreenChanged = changed ? 1 : 0;
        }
    }

    /** 存档菜单返回地图，脚本继续 */
    public static void returnFromSaveMenu() {
        instance.setPhase(0);
    }

    /** 等待中的脚本在下一帧继续 */
    public static void continueEvent() {
        if (instance != null) {
            instance.waiting = false;
            instance.waitUntil = -1;
        }
    }

    /**
     * Starts a script: lines of a keyword and its arguments, where %0, %1 ... stand for args.
     * It runs from the next update on.
     */
    public void showEventDialog(String title, String script, int id, byte type, String[] args) {
        Logger.println("event " + title + " id=" + id + " type=" + type);
        scriptLines = ResourceReader.lines(script == null ? "" : script);
        scriptArgs = args;
        scriptLine = 0;
        waiting = false;
        eventRunning = true;
    }

    private void runScript() {
        if (waitUntil > 0 && System.currentTimeMillis() >= waitUntil) {
            continueEvent();
        }
        while (eventRunning && !waiting && phase == 0) {
            if (scriptLine >= scriptLines.length) {
                endScript();
                return;
            }
            runLine(scriptLines[scriptLine++]);
        }
    }

    private void endScript() {
        eventRunning = false;
        waiting = false;
        transitioning = false;
        GameMap.markMapReady();
        map.setMapPosition(true, 0, 0, teams[0].x, teams[0].y);
    }

    /** A false condition skips to the line after the next 结束本句. */
    private void skipBlock() {
        while (scriptLine < scriptLines.length && ScriptKeywordTable.lookupCode(keyword(scriptLines[scriptLine++])) != 1514) {
        }
    }

    private static String keyword(String line) {
        int space = line.indexOf(' ');
        return space < 0 ? line : line.substring(0, space);
    }

    private static int number(String[] a, int i) {
        return Integer.parseInt(a[i]);
    }

    private Sprite spriteOf(int id) {
        if (id < teams.length) {
            return teams[id];
        }
        for (int i = 0; i < map.npcs.length; i++) {
            if (map.npcs[i].id == id) {
                return map.npcs[i];
            }
        }
        return teams[0];
    }

    private void runLine(String line) {
        String keyword = keyword(line);
        String rest = line.length() > keyword.length() ? line.substring(keyword.length() + 1).trim() : "";
        for (int i = 0; scriptArgs != null && i < scriptArgs.length; i++) {
            int at;
            while ((at = rest.indexOf("%" + i)) >= 0) {
                rest = rest.substring(0, at) + scriptArgs[i] + rest.substring(at + 2);
            }
        }
        String[] a = ResourceReader.split(rest, ' ');
        Sprite s;
        switch (ScriptKeywordTable.lookupCode(keyword)) {
        case 1100: // 对话
            messages.show(rest);
            messages.setVisible(true);
            waiting = true;
            break;
        case 1000: // 已发生事件
            if (!ExtraSaveData.hasEvent(number(a, 0))) {
                skipBlock();
            }
            break;
        case 1001: // 未发生事件
            if (ExtraSaveData.hasEvent(number(a, 0))) {
                skipBlock();
            }
            break;
        case 1215: // 金钱不足: the block runs only while gold is short of the sum
            if (GameData.gold >= number(a, 0)) {
                skipBlock();
            }
            break;
        case 1002:
            ExtraSaveData.recordEvent(number(a, 0));
            break;
        case 1008:
            ExtraSaveData.recordBox(number(a, 0));
            break;
        case 1005:
            Initializer.openQuest(number(a, 0));
            break;
        case 1006:
            Initializer.closeQuest(number(a, 0));
            break;
        case 1205: // 获得道具
            gain(5, number(a, 0), number(a, 1), ItemTable.getName(number(a, 0)));
            break;
        case 1206:
            Initializer.removeItem(5, number(a, 0), number(a, 1));
            break;
        case 1202: // 获得装备
            gain(EquipmentTable.getSlot(number(a, 0)), number(a, 0), number(a, 1), EquipmentTable.getName(number(a, 0)));
            break;
        case 1203:
            Initializer.removeItem(EquipmentTable.getSlot(number(a, 0)), number(a, 0), number(a, 1));
            break;
        case 1221: // 获得书籍
            gain(6, number(a, 0), number(a, 1), SkillbookTable.getName(number(a, 0)));
            break;
        case 1222:
            Initializer.removeItem(6, number(a, 0), number(a, 1));
            break;
        case 1208:
            GameData.addGold(number(a, 0));
            break;
        case 1209:
            GameData.addGold(-number(a, 0));
            break;
        case 1511: // 加入队伍
            join(number(a, 0));
            break;
        case 1512: // 离开队伍
            GameData.setRecruited(number(a, 0), false);
            teams[number(a, 0)].hide();
            break;
        case 1508: // 载入元素
        case 1510: // 显示元素
            map.activateObject((byte) number(a, 0), (short) number(a, 1), true);
            break;
        case 1509:
            map.activateObject((byte) number(a, 0), (short) number(a, 1), false);
            break;
        case 1305: // 对焦至地图 x y
            map.setMapPosition(true, 0, 0, number(a, 0), number(a, 1));
            break;
        case 1306: // 镜头移动至地图 mode step x y
            map.setMapPosition(false, number(a, 0), number(a, 1), number(a, 2), number(a, 3));
            waiting = true;
            break;
        case 1312: // 隐藏人物 id: hidden, the character no longer blocks or talks
            s = spriteOf(number(a, 0));
            s.hide();
            s.active = false;
            break;
        case 1310: // 对焦至人物 id
            s = spriteOf(number(a, 0));
            map.setMapPosition(true, 0, 0, s.x + s.width / 2, s.y - s.height / 2);
            break;
        case 1311: // 镜头移动至人物 mode step id
            s = spriteOf(number(a, 2));
            map.setMapPosition(false, number(a, 0), number(a, 1), s.x + s.width / 2, s.y - s.height / 2);
            waiting = true;
            break;
        case 1500: // 黑屏
            transitioning = true;
            break;
        case 1501: // 亮屏
            transitioning = false;
            GameMap.markMapReady();
            break;
        case 1504: // 等待 ms
            waitUntil = System.currentTimeMillis() + number(a, 0);
            waiting = true;
            break;
        case 1513: // 切换场景 map x y facing
            changeMap(a);
            break;
        case 1600: // 战斗 role level [role level [role level]]
            battle(a);
            break;
        case 1520: // 存储游戏
            waiting = true;
            setPhase(3);
            break;
        case 1521: // 返回菜单
            eventRunning = false;
            returnToMenu();
            break;
        case 1515: // 结束脚本
            scriptLine = scriptLines.length;
            break;
        default: // 结束本句, and keywords the shipped maps do not use
            break;
        }
    }

    private void gain(int group, int id, int count, String name) {
        Initializer.addItem(group, id, count);
        messages.show("\u83b7\u5f97 " + name + " x" + count);
        messages.setVisible(true);
    }

    private void join(int member) {
        GameData.setRecruited(member, true);
        teams[member].x = teams[0].x;
        teams[member].y = teams[0].y;
        teams[member].show();
    }

    /**
     * A target map whose PART is above 1 lies past the story's first part: until the full story
     * is bought, the store opens at that goods instead of any map change, and a script ends.
     */
    private boolean storyLocked() {
        String part;
        try {
            part = ResourceReader.getValue(ResourceReader.getSection(ResourceReader.readText("/d/" + targetMap), "map"), "PART");
        } catch (IOException e) {
            return false;
        }
        if (part.length() == 0 || Integer.parseInt(part) < 2) {
            return false;
        }
        // the first store built reads the purchase stored by an earlier run
        PayScreen store = PayScreen.getInstance();
        if (PayScreen.isBonusUnlocked(PayScreen.Goods_FullOpera)) {
            return false;
        }
        store.setSelection(1, PayScreen.Goods_FullOpera);
        targetPosition = null;
        endScript();
        return true;
    }

    private void changeMap(String[] a) {
        moveTeam(true, number(a, 0));
        targetPosition = new int[] {number(a, 1), number(a, 2), number(a, 3)};
        waiting = true;
        setPhase(2);
    }

    /** One enemy takes the middle place, two the outer places, three all of them. */
    private void battle(String[] a) {
        PlayerUnit[] enemies = new PlayerUnit[a.length / 2];
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new PlayerUnit((byte) number(a, 2 * i), (short) number(a, 2 * i + 1), null);
        }
        switch (enemies.length) {
        case 1:
            startBattle(true, null, null, enemies[0], null);
            break;
        case 2:
            startBattle(true, null, enemies[0], null, enemies[1]);
            break;
        default:
            startBattle(true, null, enemies[0], enemies[1], enemies[2]);
            break;
        }
        ResourceLoaderThread.requestLoad((byte) 2, 0);
        map.requestEvent();
        waiting = true;
    }

    /**
     * Writes the map id and the leader's place; returns the map name for the slot summary.
     */
    public static String save(DataOutputStream out) throws IOException {
        out.writeInt(GameData.current);
        out.writeInt(instance.teams[0].x);
        out.writeInt(instance.teams[0].y);
        out.writeByte(instance.teams[0].facing);
        return GameMap.getInstance().mapName;
    }

    /** The next game starts on the saved map at the saved place. */
    public static void load(DataInputStream in) throws IOException {
        GameData.current = in.readInt();
        loadedPosition = new int[] {in.readInt(), in.readInt(), in.readByte()};
    }
}
