/*
 * Runs the walkable map screen as one shared canvas object: it holds the loaded map's tile layers,
 * drawable objects, NPCs, boxes, trigger zones and random-encounter settings, which loaders fill
 * through the setters and which releaseMapSource clears again. bindGame must come before
 * loadResources, enter, update or paint, because all of them reach the party through the bound
 * game object. Each update advances NPCs and the party, turns the held direction into one step
 * through moveCharacter, then checks boxes and zones. That check leaves triggerState and an index
 * behind, and a fire key press or the delay timer acts on them. paint layers the background buffer
 * or image, objects merged by depth, overlays, border bars and prompts, all placed by the static
 * offsetX and offsetY that scrolling updates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap extends BaseCanvas {
    /**
     * The single object handed out by getInstance; releaseMapSource(true) drops it so the next
     * getInstance builds a fresh one.
     */
    private static GameMap instance;
    private CharacterLoader game;
    private EquipmentScreen menu;
    /**
     * While true, keys go to the equipment screen and paint draws it over the map.
     */
    private boolean dialogOpen = false;
    /**
     * -1 means no map is loaded, the value releaseMapSource restores.
     */
    public byte mapId = -1;
    public String mapName = "未知地图";
    private int mapWidth = 0;
    private int mapHeight = 0;
    /**
     * Values -1 to -3 select a map drawn as one whole image and scrolled only through offsetX and
     * offsetY. Other values use mapBuffer. Only 3 also draws tile layer 2 per tile, and negative
     * values ignore the up and down keys.
     */
    public byte mapKind = 3;
    public static MapBuffer mapBuffer;
    /**
     * True when the map is no wider than the screen; that axis is then centred and never scrolls.
     */
    public static boolean widthSmaller = false;
    public static boolean heightSmaller = false;
    /**
     * Set by setMapPosition for a scripted pan of an image map; drawBackground runs the pan one
     * step per frame until scrollToTarget reports both axes done.
     */
    private boolean scrolling = false;
    private byte scrollStep = 0;
    private byte scrollMode = 5;
    private int scrollTargetX = 0;
    private int scrollTargetY = 0;
    /**
     * Screen position of the map origin, shared by every draw call: zero or negative on a
     * scrolling axis, the centring margin on an axis that fits.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    /**
     * Indexed [layer][row][col]: layers 0 and 1 are baked into mapBuffer, layer 2 is drawn tile by
     * tile and passed to checkMove for collision.
     */
    private short[][][] tileData = null;
    public Drawable[] staticObjects = null;
    private Drawable[] staticRenderables = null;
    public Drawable[] overlayObjects = null;
    public Npc[] npcs = null;
    private Drawable[] renderList = null;
    public Box[] boxes = null;
    public TriggerZone[] triggerZones;
    public boolean timerEnabled = false;
    public String mapDescription;
    /**
     * Number of free steps between encounter rolls; triggerCountdown counts them down and
     * triggerChance is compared with a roll out of 1000.
     */
    private int triggerDelay;
    private int triggerCountdown;
    private short triggerChance;
    public PlayerUnit[] enemies = null;
    /**
     * Parallel to enemies: the level added to the first member's level for the enemy in the same
     * slot.
     */
    private byte[] enemyLevelOffsets = null;
    private Navigator navigator;
    private Node currentNode;
    /**
     * True while at least one direction key is held; update only moves the party while it is set.
     */
    private boolean pendingAction;
    /**
     * Index of the top entry of directionHistory, -1 when empty; it never goes past 3, the last
     * slot of the four-byte array.
     */
    private int historyCount;
    private byte[] directionHistory;
    /**
     * The direction the party walks in: the most recently pressed key that is still held.
     */
    private byte currentDirection;
    /**
     * Bits 128, 64, 32 and 16 mark down, up, left and right as held, so key repeats do not push
     * the same direction twice.
     */
    private byte keyMask;
    public int[] mapData;
    /**
     * Set when a delay-type zone starts its timer; triggerStartTime holds the start time in
     * milliseconds and triggerIndex the zone that fires.
     */
    private boolean triggerWaiting;
    private long triggerStartTime;
    private byte triggerIndex;
    /**
     * What a fire key press acts on: -1 nothing, 0 box boxIndex, 1 NPC npcIndex, 2 zone
     * eventIndex.
     */
    private byte triggerState;
    private byte npcIndex;
    private byte boxIndex;
    /**
     * Zone the leader was last found in; for immediate zones it also stops the same zone from
     * firing again until the leader has left all zones.
     */
    private byte eventIndex;
    private boolean promptShown;
    /**
     * An encounter is starting: input and movement stop, the map blinks, the progress bar fills,
     * and update clears the flag once the bar is full.
     */
    private boolean eventPending;
    private int progressWidth;
    /**
     * paint draws nothing until this is set by markMapReady, which enter and checkZoneTriggers
     * call.
     */
    private boolean mapReady;
    /**
     * Number of filled renderList slots; appendRenderObjects writes at this index and
     * loadResources sets it back to 0.
     */
    private int renderCount;
    public int renderCursor;
    /**
     * Visible tile window computed by drawTiles, with rows and columns as half-open ranges.
     */
    public int startRow;
    public int endRow;
    public int startCol;
    public int endCol;
    public int viewCols;
    public int viewRows;
    /**
     * Result codes of checkMove and checkNpcBlock: -1 means the way is free, 0 to 3 push the
     * leader back by 2 pixels, 4 to 7 snap the leader to the obstacle's edge; -100 means no check
     * has run yet.
     */
    public byte hitResult;
    public byte npcBlock;
    public byte blockingNpc;
    public byte moveDelta;
    /**
     * Last pointer position in map coordinates, shown by drawDebug when screenMode is on.
     */
    public int cursorOffsetX;
    public int cursorOffsetY;
    public byte textAlign;
    public String debugText;
    /**
     * Shared frame index of the two animated corner images.
     */
    public int animFrame;
    public boolean scrollXDone = false;
    public boolean scrollYDone = false;

    /**
     * Only getInstance calls this; directionHistory is allocated there and not here.
     */
    private GameMap() {
        this.triggerDelay = -1;
        this.triggerCountdown = -1;
        this.triggerChance = 0;
        this.keyMask = (byte)0;
        this.triggerWaiting = false;
        this.triggerStartTime = -1L;
        this.triggerIndex = -1;
        this.triggerState = -1;
        this.npcIndex = -1;
        this.boxIndex = -1;
        this.eventIndex = -1;
        this.promptShown = false;
        this.eventPending = false;
        this.progressWidth = 0;
        this.mapReady = false;
        this.renderCount = 0;
        this.renderCursor = 0;
        this.startRow = 0;
        this.endRow = 0;
        this.startCol = 0;
        this.endCol = 0;
        // Screen size in whole 16-pixel tiles, for example 240 / 16 = 15 columns; drawTiles adds
        // one more so that a partly visible tile is drawn.
        this.viewCols = Config.screenWidth / 16;
        this.viewRows = Config.screenHeight / 16;
        this.hitResult = (byte)-100;
        this.npcBlock = (byte)-100;
        this.blockingNpc = (byte)-1;
        this.moveDelta = (byte)0;
        this.cursorOffsetX = 0;
        this.cursorOffsetY = 0;
        this.textAlign = (byte)0;
        this.debugText = "";
        this.animFrame = 0;
        // The menu is fetched once here, so EquipmentScreen has to be usable by the time the first
        // GameMap is built.
        this.menu = EquipmentScreen.getInstance();
    }

    /**
     * Clears every per-map field so a new map can be loaded into the same object; it works on the
     * static instance, which therefore has to exist. renderCount is not touched here because
     * loadResources resets it. With terminate set, the map buffer, menu, key stack and the
     * instance itself go as well.
     */
    public static void releaseMapSource(boolean terminate) {
        instance.mapName = "未知地图";
        instance.mapId = -1;
        instance.mapKind = 3;
        instance.tileData = null;
        instance.staticObjects = null;
        instance.staticRenderables = null;
        instance.renderList = null;
        instance.overlayObjects = null;
        instance.npcs = null;
        instance.historyCount = -1;
        instance.pendingAction = false;
        instance.mapData = null;
        instance.boxes = null;
        instance.triggerZones = null;
        instance.timerEnabled = false;
        instance.triggerDelay = -1;
        instance.triggerChance = (short)0;
        // Each enemy is released and its slot nulled before the array is dropped, so the cached
        // battle units free what they hold.
        if(instance.enemies != null) {
            for(int i = 0; i < instance.enemies.length; ++i) {
                instance.enemies[i].release();
                instance.enemies[i] = null;
            }
        }

        instance.enemies = null;
        instance.enemyLevelOffsets = null;
        Assets.releaseMapSource(terminate);
        if(terminate) {
            releaseMapBuffer();
            instance.menu = null;
            instance.directionHistory = null;
            instance = null;
        }

        Logger.println("************   releaseMapSource ");
    }

    /**
     * Creates the object on first use and gives it the four-slot key stack that pushKey and popKey
     * rely on.
     */
    public static GameMap getInstance() {
        if(instance == null) {
            instance = new GameMap();
            instance.directionHistory = new byte[4];
        }

        return instance;
    }

    public final void setMapName(String name) {
        if(name != null) {
            this.mapName = name;
        }

    }

    /**
     * type 0, 1 or 2 selects staticObjects, staticRenderables or overlayObjects. targetId is first
     * tried as a direct index and accepted if that element's TextMarker value equals it; otherwise
     * the first element with that value is used. For example, targetId 5 with element 5 holding
     * value 7 falls back to the scan. Every element must be a TextMarker or the cast throws; no
     * match or another type changes nothing.
     */
    public final void activateObject(byte type, short targetId, boolean show) {
        byte index;
        switch(type) {
        case 0:
            if(this.staticObjects != null) {
                if(targetId > -1 && targetId < this.staticObjects.length && targetId == ((TextMarker)this.staticObjects[targetId]).value) {
                    if(show) {
                        this.staticObjects[targetId].show();
                    } else {
                        this.staticObjects[targetId].hide();
                    }

                    return;
                }

                for(index = 0; index < this.staticObjects.length; ++index) {
                    if(((TextMarker)this.staticObjects[index]).value == targetId) {
                        if(show) {
                            this.staticObjects[index].show();
                        } else {
                            this.staticObjects[index].hide();
                        }

                        return;
                    }
                }
            }
            break;
        case 1:
            if(this.staticRenderables != null) {
                if(targetId > -1 && targetId < this.staticRenderables.length && targetId == ((TextMarker)this.staticRenderables[targetId]).value) {
                    if(show) {
                        this.staticRenderables[targetId].show();
                    } else {
                        this.staticRenderables[targetId].hide();
                    }

                    return;
                }

                for(index = 0; index < this.staticRenderables.length; ++index) {
                    if(((TextMarker)this.staticRenderables[index]).value == targetId) {
                        if(show) {
                            this.staticRenderables[index].show();
                        } else {
                            this.staticRenderables[index].hide();
                        }

                        return;
                    }
                }
            }
            break;
        case 2:
            if(this.overlayObjects != null) {
                if(targetId > -1 && targetId < this.overlayObjects.length && targetId == ((TextMarker)this.overlayObjects[targetId]).value) {
                    if(show) {
                        this.overlayObjects[targetId].show();
                    } else {
                        this.overlayObjects[targetId].hide();
                    }

                    return;
                }

                for(index = 0; index < this.overlayObjects.length; ++index) {
                    if(((TextMarker)this.overlayObjects[index]).value == targetId) {
                        if(show) {
                            this.overlayObjects[index].show();
                        } else {
                            this.overlayObjects[index].hide();
                        }

                        return;
                    }
                }
            }
        }

    }

    /**
     * Size is taken from layer 0, so every layer has to share its shape: 20 rows of 30 tiles give
     * a map of 480 by 320 pixels.
     */
    public final void setTileData(short[][][] materials) {
        this.tileData = materials;
        this.setHeightInTiles(materials[0].length);
        this.setWidthInTiles(materials[0][0].length);
    }

    /**
     * Allocates count slots plus one per possible party member, then fills NPCs first and the
     * party after, skipping null entries. drawRenderList and sortByDepth call every slot, so all
     * slots have to be filled in the end.
     */
    public final void initRenderList(int count) {
        this.renderList = new Drawable[count + GameData.maxTeamSize];
        if(this.npcs != null) {
            this.appendRenderObjects(this.npcs);
        }

        // Needs bindGame to have run, since the party array comes from the game object.
        this.appendRenderObjects(this.game.teams);
    }

    /**
     * Appends the non-null entries of objects in order at renderCount. It throws
     * NullPointerException when renderList is missing or empty, and ArrayIndexOutOfBoundsException
     * once the list is full, so slots are never overwritten.
     */
    private void appendRenderObjects(Drawable[] objects) throws NullPointerException, ArrayIndexOutOfBoundsException {
        if(this.renderList != null && this.renderList.length >= 1) {
            for(int i = objects.length; i > 0; --i) {
                if(objects[objects.length - i] != null) {
                    if(this.renderCount >= this.renderList.length) {
                        throw new ArrayIndexOutOfBoundsException();
                    }

                    this.renderList[this.renderCount++] = objects[objects.length - i];
                }
            }

        } else {
            Logger.println(" appendRMobject \u6211\u629b\u51fa\u7684");
            throw new NullPointerException();
        }
    }

    /**
     * Grows renderList by exactly one slot for a single extra object; renderCount is not changed.
     * The log line casts the new entry to Sprite, so renderExtra has to be one.
     */
    public final void addRenderObject(Drawable renderExtra) {
        int index = this.renderList.length;
        Drawable[] newRenderList = new Drawable[index + 1];
        System.arraycopy(this.renderList, 0, newRenderList, 0, this.renderList.length);
        newRenderList[index] = renderExtra;
        this.renderList = newRenderList;
        Logger.println(" ********    addElement2Render  完成,新渲染器容量为" + newRenderList.length + "  newRenderManager[" + index + "]=" + ((Sprite)newRenderList[index]).id);
        System.gc();
    }

    private void setWidthInTiles(int widthTiles) {
        this.setWidthPixels(widthTiles * 16);
    }

    /**
     * Uses <=, so a map exactly as tall as the screen already counts as fitting: with a 320-pixel
     * screen a 20-row map (320 pixels) is centred and never scrolls vertically.
     */
    public final void setHeightPixels(int pixels) {
        this.mapHeight = pixels;
        heightSmaller = pixels <= Config.screenHeight;
    }

    public final void setWidthPixels(int pixels) {
        this.mapWidth = pixels;
        widthSmaller = pixels <= Config.screenWidth;
    }

    private void setHeightInTiles(int heightTiles) {
        this.setHeightPixels(heightTiles * 16);
    }

    /**
     * The countdown starts at the full delay, so the first roll comes only after delay free steps.
     */
    public final void setEnemies(int delay, short chance, PlayerUnit[] enemies, byte[] levelOffsets) {
        this.triggerDelay = delay;
        this.triggerCountdown = delay;
        this.triggerChance = chance;
        this.enemies = enemies;
        this.enemyLevelOffsets = levelOffsets;
    }

    /**
     * Sorted once here because drawRenderList merges against this array and needs it in ascending
     * depth.
     */
    public final void setOverlays(Drawable[] objects) {
        this.staticRenderables = objects;
        if(objects != null) {
            sortByDepth(this.staticRenderables);
        }

    }

    /**
     * Grows the array by one and appends. renderList is not updated, so a new NPC is drawn only if
     * it is also passed to addRenderObject or included by initRenderList.
     */
    public final void addNpc(Npc npc) {
        int index = 0;
        if(this.npcs != null) {
            index = this.npcs.length;
        }

        Npc[] newNpcs = new Npc[index + 1];
        if(index == 0) {
            newNpcs[0] = npc;
            this.npcs = newNpcs;
        } else {
            System.arraycopy(this.npcs, 0, newNpcs, 0, this.npcs.length);
            newNpcs[index] = npc;
            this.npcs = newNpcs;
            System.gc();
            Logger.println(" addNpc 完成,新NPC数组容量为" + newNpcs.length + "newNpcs[index]=" + newNpcs[index].id);
        }

    }

    /**
     * Same append-by-copy as addNpc; zones are checked in array order, so an earlier zone wins
     * when areas overlap.
     */
    public final void addTriggerZone(TriggerZone event) {
        int index = 0;
        if(this.triggerZones != null) {
            index = this.triggerZones.length;
        }

        TriggerZone[] newZones = new TriggerZone[index + 1];
        if(index == 0) {
            newZones[0] = event;
            this.triggerZones = newZones;
        } else {
            System.arraycopy(this.triggerZones, 0, newZones, 0, this.triggerZones.length);
            newZones[index] = event;
            this.triggerZones = newZones;
            System.gc();
            Logger.println(" addEvent 完成,新Event数组容量为" + newZones.length + "newallEvents[index]=" + newZones[index].eventName);
        }

    }

    public final void refreshTriggers() {
        this.checkZoneTriggers();
    }

    /**
     * Insertion sort by ascending getDepth. It stops at the first element whose depth is <=, so
     * equal depths keep their order and nothing flickers between frames. paint re-sorts renderList
     * every frame, and a list that is already nearly sorted costs close to one pass.
     */
    private static void sortByDepth(Drawable[] renderList) {
        for(int baseIndex = 1; baseIndex < renderList.length; ++baseIndex) {
            Drawable curObject = renderList[baseIndex];
            int compare = baseIndex;

            while(compare > 0) {
                if(renderList[compare - 1].getDepth() <= curObject.getDepth()) {
                    break;
                }

                renderList[compare] = renderList[compare - 1];
                --compare;
            }

            renderList[compare] = curObject;
        }

    }

    /**
     * Paints only the objects that report themselves visible, in array order.
     */
    private final void drawSprites(Graphics g, int recx, int recy) {
        if(this.staticObjects == null) {
            return;
        }
        for(int spritesCount = this.staticObjects.length; spritesCount > 0; --spritesCount) {
            if(this.staticObjects[this.staticObjects.length - spritesCount].isVisible()) {
                this.staticObjects[this.staticObjects.length - spritesCount].paint(g, recx, recy);
            }
        }

    }

    /**
     * Merges the moving objects in renderList with the depth-sorted staticRenderables so that
     * lower depth is drawn first. Before each static object, all remaining moving objects with a
     * strictly smaller depth are painted. At equal depth the static object goes first and the
     * moving one lands on top. Example: moving depths 10 and 30 with static depth 20 give the
     * order 10, 20, 30.
     */
    private void drawRenderList(Graphics g, int recx, int recy) {
        int sortedIndex;
        if(this.staticRenderables != null) {
            this.renderCursor = 0;
            for(sortedIndex = 0; sortedIndex < this.staticRenderables.length; ++sortedIndex) {
                while(this.renderCursor < this.renderList.length && this.renderList[this.renderCursor].getDepth() < this.staticRenderables[sortedIndex].getDepth()) {
                    this.renderList[this.renderCursor].paint(g, recx, recy);
                    ++this.renderCursor;
                }
                this.staticRenderables[sortedIndex].paint(g, recx, recy);
            }

            // Moving objects deeper than the last static object are painted after all of them.
            for(sortedIndex = this.renderCursor; sortedIndex < this.renderList.length; ++sortedIndex) {
                this.renderList[sortedIndex].paint(g, recx, recy);
            }

        } else {
            for(sortedIndex = 0; sortedIndex < this.renderList.length; ++sortedIndex) {
                this.renderList[sortedIndex].paint(g, recx, recy);
            }

        }
    }

    private final void drawOverlays(Graphics g, int recx, int recy) {
        if(this.overlayObjects == null) {
            return;
        }
        for(int overlayCount = this.overlayObjects.length; overlayCount > 0; --overlayCount) {
            this.overlayObjects[this.overlayObjects.length - overlayCount].paint(g, recx, recy);
        }

    }

    /**
     * Draws tile layer 2 on top, one 16-pixel tile at a time, limited to the visible window.
     */
    private final void drawTiles(Graphics g, int startX, int startY) {
        int tileSize = 16;
        // A negative origin means the map is scrolled: startX -40 gives column 2, whose last 8
        // pixels still show. An exact multiple such as -32 starts one column earlier, at 1.
        if(startX < 0) {
            if(-startX % 16 == 0) {
                this.startCol = -startX / 16 - 1;
            } else {
                this.startCol = -startX / 16;
            }
        } else {
            this.startCol = 0;
        }
        // endCol is capped at the map width in tiles; the row test below uses <= but also yields
        // the smaller of the two values.
        this.endCol = this.startCol + this.viewCols + 1 < this.mapWidth / 16?this.startCol + this.viewCols + 1:this.mapWidth / 16;
        if(startY < 0) {
            if(-startY % 16 == 0) {
                this.startRow = -startY / 16 - 1;
            } else {
                this.startRow = -startY / 16;
            }
        } else {
            this.startRow = 0;
        }
        this.endRow = this.startRow + this.viewRows + 1 <= this.mapHeight / 16?this.startRow + this.viewRows + 1:this.mapHeight / 16;
        for(int j = this.startRow; j < this.endRow; ++j) {
            for(int i = this.startCol; i < this.endCol; ++i) {
                // The stored value minus 1 is the tileset index; only results above 0 are drawn,
                // so stored values 0 and 1 leave the cell empty.
                int tileId = (this.tileData[2][j][i] & Assets.tileIdMask) - 1;
                if(tileId > 0) {
                    // Masked-out transform bits become the drawRegion transform; the tileset cell
                    // is found by index, for example index 13 with 8 columns is read from (80,
                    // 16).
                    int regionIndex = (this.tileData[2][j][i] & Assets.tileTransformMask) >>> Assets.tileTransformShift;
                    int rx = tileId % Assets.tilesetColumns * tileSize;
                    int ry = tileId / Assets.tilesetColumns * tileSize;
                    g.drawRegion(Assets.tileset, rx, ry, tileSize, tileSize, regionIndex, i * tileSize + startX, j * tileSize + startY, 0);
                }
            }
        }

    }

    private void drawBoxes(Graphics g, int recx, int recy) {
        if(this.boxes == null) {
            return;
        }
        for(int boxCount = 0; boxCount < this.boxes.length; ++boxCount) {
            this.boxes[boxCount].paint(g, recx, recy);
        }

    }

    /**
     * Switches images every four ticks: ticks 0 to 3 of each group of eight show image 1, ticks 4
     * to 7 show image 0.
     */
    private static void drawPrompt(Graphics g) {
        Image img;
        if(GameCanvas.tick % 8 > 3) {
            img = Assets.promptImages[0];
        } else {
            img = Assets.promptImages[1];
        }

        g.drawImage(img, Config.halfWidth, Config.halfHeight + 30, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Called when the map screen becomes active: all trigger, key and prompt state from an earlier
     * visit is reset before anything is checked.
     */
    public final void enter() {
        this.mapReady = false;
        this.triggerWaiting = false;
        this.triggerStartTime = -1L;
        this.triggerIndex = (byte)-1;
        this.triggerState = (byte)-1;
        this.npcIndex = (byte)-1;
        this.boxIndex = (byte)-1;
        this.eventIndex = (byte)-1;
        this.promptShown = false;
        this.eventPending = false;
        this.progressWidth = 0;
        this.historyCount = -1;
        this.pendingAction = false;
        this.keyMask = (byte)0;
        // A script still running from before (for example one that switched maps) is resumed and
        // the map shown at once.
        if(this.game.eventRunning) {
            CharacterLoader.continueEvent();
            markMapReady();
        }

        // Otherwise zones are checked once at the spawn point. checkZoneTriggers sets mapReady
        // except when it starts an immediate zone event.
        if(!this.game.eventRunning) {
            Logger.println(" ******  进入场景时没有在事件状态中,自动检测一次");
            this.refreshTriggers();
        }

        MusicPlayer.playMusic();
    }

    public static void markMapReady() {
        instance.mapReady = true;
    }

    /**
     * Moves the party one frame in moveDir. If the held direction differs from the leader's
     * facing, this frame only turns the leader. Otherwise the trail shifts, the leader's node
     * moves by the step or stop rule, and active members take their positions from teamPositions.
     */
    private final void moveCharacter(byte moveDir) {
        if(this.currentDirection != this.game.teams[0].facing) {
            this.game.teams[0].facing = moveDir;
            this.game.teamPositions[0].direction = moveDir;
            this.game.teams[0].updatePosition();
        } else {
            this.game.resetPending();
            // every trail node takes over the position of the one ahead of it
            for(this.currentNode = this.navigator.head; this.currentNode.next != null; this.currentNode = this.currentNode.next) {
                this.currentNode.direction = this.currentNode.next.direction;
                this.currentNode.x = this.currentNode.next.x;
                this.currentNode.y = this.currentNode.next.y;
            }

            // After the loop currentNode is the trail's last node, which is the one moved. Image
            // maps (mapKind -1 to -3) pass no tile layer, so collision uses only the bounds and
            // whatever checkMove does without tiles.
            this.hitResult = this.game.teams[0].checkMove(this.mapKind, this.mapWidth, this.mapHeight, this.mapKind > -1?this.tileData[2]:null);
            switch(this.hitResult) {
            case -1:
                // Only with the way free are NPCs checked; the scan stops at the first active NPC
                // that blocks. If that NPC can be talked to and is not already recorded,
                // triggerState 1 lets the fire key start its event.
                if(this.npcs != null) {
                    this.blockingNpc = -1;

                    for(byte npcSlot = 0; npcSlot < this.npcs.length; ++npcSlot) {
                        if(!this.npcs[npcSlot].active) {
                            this.npcBlock = -1;
                        } else {
                            this.npcBlock = this.game.teams[0].checkNpcBlock(this.npcs[npcSlot]);
                            if(this.npcBlock > -1) {
                                if(this.game.teams[0].canInteract(this.npcs[npcSlot]) && this.npcIndex != npcSlot) {
                                    Logger.println(" NPC 触发事件检测成功~!  " + AudioManager.getName(this.npcs[npcSlot].id) + " 触发点碰撞中");
                                    this.triggerState = 1;
                                    this.npcIndex = npcSlot;
                                }

                                this.blockingNpc = npcSlot;
                                break;
                            }
                        }
                    }
                } else {
                    this.npcBlock = -1;
                }

                // -1 takes a full step and counts toward an encounter; 0 to 3 push back 2 pixels;
                // 4 to 7 move just far enough to touch the NPC.
                switch(this.npcBlock) {
                case -1:
                    this.stepCharacter(this.game.teams[0].facing);
                    this.checkAutoTriggers();
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                    this.nudgeCharacter(this.npcBlock);
                    break;
                case 4:
                    // Gap between the leader's bottom edge (y) and the NPC's top edge (y minus
                    // height): NPC at y 80 with height 16 and leader at y 60 give 4.
                    this.moveDelta = (byte)(this.npcs[this.blockingNpc].y - this.npcs[this.blockingNpc].height - this.game.teams[0].y);
                    this.scrollMap((byte)0, this.currentNode.y, this.moveDelta);
                    this.currentNode.y += this.moveDelta;
                    break;
                case 5:
                    this.moveDelta = (byte)(this.game.teams[0].y - this.game.teams[0].height - this.npcs[this.blockingNpc].y);
                    this.scrollMap((byte)1, this.currentNode.y, this.moveDelta);
                    this.currentNode.y -= this.moveDelta;
                    break;
                case 6:
                    this.moveDelta = (byte)(this.game.teams[0].x - this.npcs[this.blockingNpc].x - this.npcs[this.blockingNpc].width);
                    this.scrollMap((byte)2, this.currentNode.x, this.moveDelta);
                    this.currentNode.x -= this.moveDelta;
                    break;
                case 7:
                    this.moveDelta = (byte)(this.npcs[this.blockingNpc].x - this.game.teams[0].x - this.game.teams[0].width);
                    this.scrollMap((byte)3, this.currentNode.x, this.moveDelta);
                    this.currentNode.x += this.moveDelta;
                    break;
                default:
                    break;
                }
                break;
            case 0:
            case 1:
            case 2:
            case 3:
                this.nudgeCharacter(this.hitResult);
                break;
            case 4:
                // Snaps down to the next tile line: y 37 gives (2 + 1) * 16 - 37 = 11, so y
                // becomes 48.
                this.moveDelta = (byte)((this.currentNode.y / 16 + 1) * 16 - this.currentNode.y);
                this.scrollMap((byte)0, this.currentNode.y, this.moveDelta);
                this.currentNode.y += this.moveDelta;
                break;
            case 5:
                // Snaps the top edge up to a tile line: y 37 with height 16 has its top at 21, 21
                // - 16 = 5, so y becomes 32.
                this.moveDelta = (byte)(this.currentNode.y - this.game.teams[0].height - (this.currentNode.y - this.game.teams[0].height) / 16 * 16);
                this.scrollMap((byte)1, this.currentNode.y, this.moveDelta);
                this.currentNode.y -= this.moveDelta;
                break;
            case 6:
                // Snaps left to a tile line: x 37 gives 37 - 32 = 5, so x becomes 32.
                this.moveDelta = (byte)(this.currentNode.x - this.currentNode.x / 16 * 16);
                this.scrollMap((byte)2, this.currentNode.x, this.moveDelta);
                this.currentNode.x -= this.moveDelta;
                break;
            case 7:
                // Snaps the right edge to the next tile line: x 37 and width 16 put the right edge
                // at 53, and 64 - 53 = 11.
                this.moveDelta = (byte)(((this.currentNode.x + this.game.teams[0].width) / 16 + 1) * 16 - this.currentNode.x - this.game.teams[0].width);
                this.scrollMap((byte)3, this.currentNode.x, this.moveDelta);
                this.currentNode.x += this.moveDelta;
            }

            // Active members take consecutive teamPositions entries, so an inactive member leaves
            // no gap in the line.
            byte aliveIndex = 0;

            for(byte memberIndex = 0; memberIndex < 3; ++memberIndex) {
                if(GameData.teamActive[memberIndex]) {
                    this.game.teams[memberIndex].facing = (byte)this.game.teamPositions[aliveIndex].direction;
                    this.game.teams[memberIndex].x = this.game.teamPositions[aliveIndex].x;
                    this.game.teams[memberIndex].y = this.game.teamPositions[aliveIndex].y;
                    this.game.teams[memberIndex].updatePosition();
                    ++aliveIndex;
                }
            }

        }
    }

    /**
     * Moves the leader's node by its speed; scrollMap gets the coordinate before the move, so the
     * view decides from where the leader stood.
     */
    private void stepCharacter(byte facing) {
        byte step;
        switch(facing) {
        case 0:
            step = this.game.teams[0].speed;
            this.scrollMap((byte)0, this.currentNode.y, step);
            this.currentNode.y += step;
            break;
        case 1:
            step = this.game.teams[0].speed;
            this.scrollMap((byte)1, this.currentNode.y, step);
            this.currentNode.y -= step;
            break;
        case 2:
            step = this.game.teams[0].speed;
            this.scrollMap((byte)2, this.currentNode.x, step);
            this.currentNode.x -= step;
            break;
        case 3:
            step = this.game.teams[0].speed;
            this.scrollMap((byte)3, this.currentNode.x, step);
            this.currentNode.x += this.game.teams[0].speed;
        }

    }

    /**
     * Pushes the leader 2 pixels away from an obstacle, clamped to the map: y, the bottom edge,
     * never below height, and x never past mapWidth minus width. scrollMap gets the already
     * clamped coordinate.
     */
    private void nudgeCharacter(byte blockDir) {
        switch(blockDir) {
        case 0:
            this.currentNode.y = this.currentNode.y + 2 < this.mapHeight?this.currentNode.y + 2:this.mapHeight;
            this.scrollMap((byte)0, this.currentNode.y, 2);
            break;
        case 1:
            this.currentNode.y = this.currentNode.y - 2 > this.game.teams[0].height?this.currentNode.y - 2:this.game.teams[0].height;
            this.scrollMap((byte)1, this.currentNode.y, 2);
            break;
        case 2:
            this.currentNode.x = this.currentNode.x - 2 > 0?this.currentNode.x - 2:0;
            this.scrollMap((byte)2, this.currentNode.x, 2);
            break;
        case 3:
            this.currentNode.x = this.currentNode.x + 2 < this.mapWidth - this.game.teams[0].width?this.currentNode.x + 2:this.mapWidth - this.game.teams[0].width;
            this.scrollMap((byte)3, this.currentNode.x, 2);
        }

    }

    /**
     * Starts the same blink and progress-bar sequence as an encounter; update then calls
     * startMenu.
     */
    public final void requestEvent() {
        this.eventPending = true;
    }

    /**
     * Runs once per free step. When the countdown reaches 0 a roll out of 1000 is compared with
     * triggerChance, so a chance of 150 wins for 150 of the 1000 possible values. The countdown is
     * reloaded whether or not the roll wins.
     */
    private void checkAutoTriggers() {
        if(this.timerEnabled) {
            --this.triggerCountdown;
            if(this.triggerCountdown <= 0) {
                if(ResourceReader.randomInt(1000) < this.triggerChance) {
                    this.eventPending = true;
                    // Clearing the key stack stops the party from walking on into the battle.
                    this.clearKeyHistory();
                    this.runRandomEvent();
                }

                this.triggerCountdown = this.triggerDelay;
            }
        }

    }

    /**
     * Mode 1, 2 or 3 picks the enemy layout: one enemy in the middle slot, the outer two slots, or
     * all three. Each enemy's level is the first member's level plus the per-piece offset in
     * enemyLevelOffsets.
     */
    private void runRandomEvent() {
        // Mode is 1, 2 or 3; each slot is drawn independently from the whole enemies array, so the
        // same kind can come up more than once.
        int mode = ResourceReader.randomInt(3) + 1;
        PlayerUnit enemy1 = null;
        PlayerUnit enemy2 = null;
        PlayerUnit enemy3 = null;
        int firstSlot;
        int secondSlot;
        int thirdSlot;
        byte secondLevel;
        byte thirdLevel;
        switch(mode) {
        case 1:
            firstSlot = ResourceReader.randomInt(this.enemies.length);
            enemy2 = this.enemies[firstSlot];
            enemy2.setLevel((byte)(GameData.allMembers[0].level + this.enemyLevelOffsets[firstSlot]));
            enemy2.fullRestore();
            break;
        case 2:
            firstSlot = ResourceReader.randomInt(this.enemies.length);
            byte firstLevel = (byte)(GameData.allMembers[0].level + this.enemyLevelOffsets[firstSlot]);
            enemy1 = this.enemies[firstSlot];
            enemy1.setLevel(firstLevel);
            enemy1.fullRestore();
            thirdSlot = ResourceReader.randomInt(this.enemies.length);
            thirdLevel = (byte)(GameData.allMembers[0].level + this.enemyLevelOffsets[thirdSlot]);
            // The same slot drawn twice gets a copy at the new level, so two battle positions
            // never share one unit object.
            if(thirdSlot == firstSlot) {
                enemy3 = enemy1.duplicate(thirdLevel);
            } else {
                enemy3 = this.enemies[thirdSlot];
                enemy3.setLevel(thirdLevel);
                enemy3.fullRestore();
            }
            break;
        case 3:
            firstSlot = ResourceReader.randomInt(this.enemies.length);
            enemy1 = this.enemies[firstSlot];
            enemy1.setLevel((byte)(GameData.allMembers[0].level + this.enemyLevelOffsets[firstSlot]));
            enemy1.fullRestore();
            secondSlot = ResourceReader.randomInt(this.enemies.length);
            secondLevel = (byte)(GameData.allMembers[0].level + this.enemyLevelOffsets[secondSlot]);
            if(secondSlot == firstSlot) {
                enemy2 = enemy1.duplicate(secondLevel);
            } else {
                enemy2 = this.enemies[secondSlot];
                enemy2.setLevel(secondLevel);
                enemy2.fullRestore();
            }

            thirdSlot = ResourceReader.randomInt(this.enemies.length);
            thirdLevel = (byte)(GameData.allMembers[0].level + this.enemyLevelOffsets[thirdSlot]);
            // The third slot is compared with the second before the first, so the copy is made
            // from enemy2 when all three match.
            if(thirdSlot == secondSlot) {
                enemy3 = enemy2.duplicate(thirdLevel);
            } else if(thirdSlot == firstSlot) {
                enemy3 = enemy1.duplicate(thirdLevel);
            } else {
                enemy3 = this.enemies[thirdSlot];
                enemy3.setLevel(thirdLevel);
                enemy3.fullRestore();
            }
        }

        // Battle starts with the empty layout slots passed as null, then a load of kind 2 is
        // queued on the loader thread.
        this.game.startBattle(false, null, enemy1, enemy2, enemy3);
        ResourceLoaderThread.requestLoad((byte)2, 0);
    }

    /**
     * Called by update once the encounter progress bar is full.
     */
    private void startMenu() {
        GameCanvas.frameDelay = 30;
        this.game.setPhase(1);
    }

    /**
     * Stops walking from outside; does nothing when no map object exists.
     */
    public static void updateIfPresent() {
        if(instance != null) {
            instance.clearKeyHistory();
        }

    }

    /**
     * Pushes the direction onto the held-key stack and makes it current. The four keyMask bits
     * allow at most four pushes while keys stay held, which fits directionHistory.
     */
    private void pushKey(byte direction) {
        if(!this.pendingAction) {
            this.pendingAction = true;
        }

        if(this.historyCount < 3) {
            this.directionHistory[++this.historyCount] = direction;
        }

        this.currentDirection = direction;
    }

    /**
     * Empties the stack and the held bits, so the party stops until a key is pressed again, and
     * resets the game's event state.
     */
    private void clearKeyHistory() {
        this.historyCount = -1;
        this.keyMask = (byte)0;
        this.pendingAction = false;
        this.game.resetEventState();
    }

    /**
     * Removes the released key and falls back to the newest direction still held. Example: hold
     * down (0), then left (2), so the stack is [0, 2]. Releasing left leaves [0] and walks down
     * again; releasing down first moves 2 into slot 0 and keeps walking left. Releasing the only
     * held key clears everything.
     */
    private void popKey(byte key) {
        switch(this.historyCount) {
        case 0:
            this.clearKeyHistory();
            break;
        case 1:
            --this.historyCount;
            if(key == this.directionHistory[0]) {
                this.directionHistory[0] = this.directionHistory[1];
            }

            this.currentDirection = this.directionHistory[0];
            break;
        case 2:
            --this.historyCount;
            if(key == this.directionHistory[1]) {
                this.directionHistory[1] = this.directionHistory[2];
            } else if(key == this.directionHistory[0]) {
                this.directionHistory[0] = this.directionHistory[1];
                this.directionHistory[1] = this.directionHistory[2];
            }

            this.currentDirection = this.directionHistory[1];
            break;
        case 3:
            --this.historyCount;
            if(key == this.directionHistory[2]) {
                this.directionHistory[2] = this.directionHistory[3];
            } else if(key == this.directionHistory[1]) {
                this.directionHistory[1] = this.directionHistory[2];
                this.directionHistory[2] = this.directionHistory[3];
            } else if(key == this.directionHistory[0]) {
                this.directionHistory[0] = this.directionHistory[1];
                this.directionHistory[1] = this.directionHistory[2];
                this.directionHistory[2] = this.directionHistory[3];
            }

            this.currentDirection = this.directionHistory[2];
        }

    }

    public static void setDialogOpen(boolean open) {
        instance.dialogOpen = open;
    }

    /**
     * Ignored entirely while a script runs or an encounter is starting.
     */
    public final void keyPressed(int keyCode) {
        if(!this.game.eventRunning && !this.eventPending) {
            if(this.dialogOpen) {
                this.menu.keyPressed(keyCode);
                return;
            }

            // The fire key acts on whatever the last update left in triggerState.
            if(keyCode == Config.fireKey || keyCode == 103) {
                boolean scanNpcs = false;
                switch(this.triggerState) {
                case -1:
                    scanNpcs = true;
                    break;
                case 0:
                    // Box event: the box is opened at once, so the trigger state is dropped.
                    this.game.showEventDialog("BOX事件:" + this.boxes[this.boxIndex].boxId, this.boxes[this.boxIndex].script, this.boxes[this.boxIndex].boxId, (byte)0, null);
                    this.boxes[this.boxIndex].open();
                    this.game.eventRunning = true;
                    this.triggerState = (byte)-1;
                    this.boxIndex = (byte)-1;
                    break;
                case 1:
                    // Reach is checked again because the leader may have moved since the NPC was
                    // recorded.
                    if(this.game.teams[0].canInteract(this.npcs[this.npcIndex]) && this.npcs[this.npcIndex].interactive) {
                        this.npcs[this.npcIndex].faceTo(this.game.teams[0].facing);
                        this.game.showEventDialog("NPC事件:" + this.npcs[this.npcIndex].id, this.npcs[this.npcIndex].eventScript, this.npcs[this.npcIndex].id, (byte)1, this.npcs[this.npcIndex].eventArgs);
                        this.game.eventRunning = true;
                    }

                    this.triggerState = (byte)-1;
                    this.npcIndex = (byte)-1;
                    scanNpcs = true;
                    break;
                case 2:
                    // A delay zone that its timer used up while the leader stood still does not
                    // run again, and one that fire runs before its delay stops its timer.
                    if(!this.triggerZones[this.eventIndex].enabled) {
                        this.triggerState = (byte)-1;
                        break;
                    }
                    if(this.triggerIndex == this.eventIndex) {
                        this.triggerWaiting = false;
                    }
                    this.game.showEventDialog(String.valueOf(this.triggerZones[this.eventIndex].eventId) + "-" + this.triggerZones[this.eventIndex].eventName, this.triggerZones[this.eventIndex].script, -1, (byte)2, this.triggerZones[this.eventIndex].args);
                    this.game.eventRunning = true;
                    // When consumeTrigger returns 0 the zone is disabled and skipped by later
                    // checks.
                    if(this.triggerZones[this.eventIndex].consumeTrigger() == 0) {
                        this.triggerZones[this.eventIndex].enabled = false;
                    }

                    this.triggerState = (byte)-1;
                    if(this.promptShown) {
                        this.promptShown = false;
                    }
                }

                // no box or zone event took the key: talk to the first NPC in reach
                if(scanNpcs && this.npcs != null) {
                    for(byte npcSlot = 0; npcSlot < this.npcs.length; ++npcSlot) {
                        if(!this.npcs[npcSlot].active) {
                            this.npcBlock = -1;
                        } else if(this.game.teams[0].canInteract(this.npcs[npcSlot])) {
                            Logger.println(" NPC 触发事件检测成功~!  " + this.npcs[npcSlot].id + " 触发点  直接触发!");
                            if(this.npcs[npcSlot].interactive) {
                                this.npcs[npcSlot].faceTo(this.game.teams[0].facing);
                                this.game.showEventDialog("NPC事件:" + this.npcs[npcSlot].id, this.npcs[npcSlot].eventScript, this.npcs[npcSlot].id, (byte)1, this.npcs[npcSlot].eventArgs);
                                this.game.eventRunning = true;
                            }

                            break;
                        }
                    }
                }
            }

            // Opens the equipment screen; from then on keys go to the menu until dialogOpen is
            // cleared.
            if(keyCode == Config.softLeftKey) {
                this.dialogOpen = true;
                this.menu.enter();
            }

            if(keyCode == Config.softRightKey) {
                this.game.setPhase(6);
            }

            // Debug keys take effect only when consoleMode is on.
            switch(keyCode) {
            case 35:
                if(Config.consoleMode) {
                    this.game.moveTeam(false, -1);
                    this.game.setPhase(2);
                }
                break;
            case 42:
                if(Config.consoleMode) {
                    this.game.moveTeam(false, 1);
                    this.game.setPhase(2);
                }
                break;
            case 109:
                if(Config.consoleMode) {
                    this.eventPending = true;
                    this.clearKeyHistory();
                    this.runRandomEvent();
                }
                break;
            case 114:
                if(Config.consoleMode) {
                    GameData.runCheat();
                }
            }

            // Vertical keys are ignored on image maps and return before any later check.
            if(keyCode == Config.downKey || keyCode == 98) {
                if(this.mapKind < 0) {
                    return;
                }

                // The held bit blocks repeat events from pushing the same direction again.
                if((this.keyMask & 128) == 0) {
                    this.keyMask = (byte)(this.keyMask | 128);
                    this.pushKey((byte)0);
                }
            }

            if(keyCode == Config.upKey || keyCode == 116) {
                if(this.mapKind < 0) {
                    return;
                }

                if((this.keyMask & 64) == 0) {
                    this.keyMask = (byte)(this.keyMask | 64);
                    this.pushKey((byte)1);
                }
            }

            if((keyCode == Config.leftKey || keyCode == 102) && (this.keyMask & 32) == 0) {
                this.keyMask = (byte)(this.keyMask | 32);
                this.pushKey((byte)2);
            }

            if((keyCode == Config.rightKey || keyCode == 104) && (this.keyMask & 16) == 0) {
                this.keyMask = (byte)(this.keyMask | 16);
                this.pushKey((byte)3);
            }

        }
    }

    /**
     * Releases are handled even during events, so the held bits and stack stay in step with the
     * keys.
     */
    public final void keyReleased(int keyCode) {
        if(this.dialogOpen) {
            this.menu.keyReleased(keyCode);
        } else {
            if(keyCode == Config.downKey || keyCode == 98) {
                if(this.mapKind < 0) {
                    return;
                }

                // -129 is the complement of 128, so only the down bit is cleared; -65, -33 and -17
                // below do the same for up, left and right.
                this.keyMask = (byte)(this.keyMask & -129);
                this.popKey((byte)0);
            }

            if(keyCode == Config.upKey || keyCode == 116) {
                if(this.mapKind < 0) {
                    return;
                }

                this.keyMask = (byte)(this.keyMask & -65);
                this.popKey((byte)1);
            }

            if(keyCode == Config.leftKey || keyCode == 102) {
                this.keyMask = (byte)(this.keyMask & -33);
                this.popKey((byte)2);
            }

            if(keyCode == Config.rightKey || keyCode == 104) {
                this.keyMask = (byte)(this.keyMask & -17);
                this.popKey((byte)3);
            }

        }
    }

    /**
     * Stores the tap in map coordinates. The anchor points the label toward the screen centre:
     * TOP|LEFT (0) in the top-left quarter, BOTTOM|LEFT (36), TOP|RIGHT (24) and BOTTOM|RIGHT (40)
     * elsewhere.
     */
    public final void pointerPressed(int x, int y) {
        this.cursorOffsetX = x - offsetX;
        this.cursorOffsetY = y - offsetY;
        if(x < Config.halfWidth) {
            this.textAlign = (byte)(y < Config.halfHeight?0:36);
        } else {
            this.textAlign = (byte)(y < Config.halfHeight?24:40);
        }

        this.debugText = new String(" ( " + this.cursorOffsetX + " , " + this.cursorOffsetY + " ) ");
    }

    /**
     * Adds the current offset back, so the marker stays on the tapped map point while the map
     * scrolls.
     */
    private void drawDebug(Graphics g) {
        g.setColor(16724736);
        g.setFont(Fonts.debugFont);
        g.fillRect(this.cursorOffsetX + offsetX, this.cursorOffsetY + offsetY, 2, 2);
        g.drawString(this.debugText, this.cursorOffsetX + offsetX, this.cursorOffsetY + offsetY, this.textAlign);
    }

    /**
     * Outlines every zone in map space with its id; disabled zones, the current eventIndex zone
     * and the rest each get their own colour.
     */
    private void drawTriggerZones(Graphics g) {
        for(byte i = 0; i < this.triggerZones.length; ++i) {
            if(!this.triggerZones[i].enabled) {
                g.setColor(13421772);
            } else if(i == this.eventIndex) {
                g.setColor(65280);
            } else {
                g.setColor(16711680);
            }

            g.drawRect(this.triggerZones[i].area.x + offsetX, this.triggerZones[i].area.y + offsetY, this.triggerZones[i].area.width, this.triggerZones[i].area.height);
            g.setFont(Fonts.smallFont);
            g.drawString(this.triggerZones[i].eventId, this.triggerZones[i].area.x + offsetX + 2, this.triggerZones[i].area.y + offsetY + 2, 0);
        }

    }

    public final void exit() {
    }

    /**
     * Draws nothing until the map is ready and no transition is running.
     */
    public final void paint(Graphics g) {
        if(this.mapReady && !this.game.transitioning) {
            // While an encounter is pending, the map layers are skipped on every third tick, which
            // makes the map blink under the progress bar.
            if(!this.eventPending || GameCanvas.tick % 3 != 0) {
                this.drawBackground(g, offsetX, offsetY);
                this.drawSprites(g, offsetX, offsetY);
                this.drawBoxes(g, offsetX, offsetY);
                // Depth can change as objects move, so renderList is re-sorted before every merge.
                sortByDepth(this.renderList);
                this.drawRenderList(g, offsetX, offsetY);
                this.drawOverlays(g, offsetX, offsetY);
                this.drawMapBorders(g);
                switch(this.mapKind) {
                case 3:
                    // Only mapKind 3 draws tile layer 2, and it does so after the borders, so it
                    // covers every earlier layer.
                    this.drawTiles(g, offsetX, offsetY);
                    break;
                default:
                    break;
                }

                if(GameCanvas.tick % 3 == 0) {
                    // Advances the corner animation every third tick and wraps to 0 after the last
                    // image.
                    this.animFrame = this.animFrame + 1 < Assets.leftCornerImages.length?this.animFrame + 1:0;
                }

                g.drawImage(Assets.leftCornerImages[this.animFrame], 4, Config.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(Assets.rightCornerImages[this.animFrame], Config.screenWidth - 4, Config.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
            }

            if(this.promptShown) {
                drawPrompt(g);
            }

            if(this.eventPending) {
                this.drawProgressBar(g);
            }

            if(this.dialogOpen) {
                this.menu.paint(g);
            }

            if(Config.screenMode) {
                this.drawTriggerZones(g);
                this.drawDebug(g);
                g.setColor(65280);
                g.setFont(Fonts.smallFont);
                g.drawString(String.valueOf(this.mapName) + " ID:" + this.mapId, 4, 4, 0);
            }

        }
    }

    /**
     * Grows by 40 pixels per frame. When isBusy() is false the bar stops 40 pixels short of the
     * screen width; only while it returns true can the bar reach full width, the value update
     * waits for.
     */
    private void drawProgressBar(Graphics g) {
        g.setColor(65280);
        if(!ResourceLoaderThread.isBusy()) {
            this.progressWidth = this.progressWidth + 40 < Config.screenWidth - 40?this.progressWidth + 40:Config.screenWidth - 40;
        } else {
            this.progressWidth = this.progressWidth + 40 < Config.screenWidth?this.progressWidth + 40:Config.screenWidth;
        }

        g.fillRect(0, Config.screenHeight - 8, this.progressWidth, 6);
    }

    /**
     * Per-frame logic. The encounter finishes first, then NPCs and the party update, then movement
     * and trigger checks run, and the zone delay timer comes last.
     */
    public final void update() {
        if(this.progressWidth >= Config.screenWidth) {
            this.progressWidth = 0;
            this.eventPending = false;
            this.startMenu();
        }

        int index;
        if(this.npcs != null) {
            for(index = 0; index < this.npcs.length; ++index) {
                this.npcs[index].update();
            }
        }

        for(index = 0; index < this.game.teams.length; ++index) {
            if(this.game.teams[index] != null) {
                this.game.teams[index].update();
            }
        }

        // Movement needs a held key, no running script, an active leader and no pending encounter.
        // The box check runs after the NPC check in moveCharacter and the zone check runs last, so
        // a zone overrides a box and a box overrides an NPC as the fire-key target.
        if(this.pendingAction && !this.game.eventRunning && this.game.teams[0].active && !this.eventPending) {
            this.moveCharacter(this.currentDirection);
            this.checkBoxTriggers();
            this.checkZoneTriggers();
        }

        // Elapsed time is counted in whole seconds by integer division. Example: 1999 ms counts as
        // 1 s. triggerIndex keeps the delayed zone until it fires, even if the leader walks out;
        // fire running it first stops the timer.
        if(this.triggerWaiting && (System.currentTimeMillis() - this.triggerStartTime) / 1000L >= this.triggerZones[this.triggerIndex].delaySeconds && !this.game.eventRunning) {
            this.clearKeyHistory();
            this.triggerStartTime = -1L;
            this.triggerWaiting = false;
            this.game.showEventDialog(String.valueOf(this.triggerZones[this.triggerIndex].eventId) + "-" + this.triggerZones[this.triggerIndex].eventName, this.triggerZones[this.triggerIndex].script, -1, (byte)2, this.triggerZones[this.triggerIndex].args);
            this.game.eventRunning = true;
            if(this.triggerZones[this.triggerIndex].consumeTrigger() == 0) {
                this.triggerZones[this.triggerIndex].enabled = false;
            }

            this.triggerIndex = (byte)-1;
        }

    }

    /**
     * A negative id leaves the current map as it is. createMapBuffer uses tileData, mapKind and
     * the map size, so it comes after both loads.
     */
    public final void loadResources(int mapId) {
        if(mapId < 0) {
            return;
        }

        this.renderCount = 0;
        Assets.clearCache();
        Assets.loadMapData(mapId);
        Assets.loadMapImages(mapId);
        createMapBuffer();
        this.game.onMapLoaded();
    }

    /**
     * Must run before any other use: movement, drawing and triggers all reach the party, its trail
     * and its positions through game.
     */
    public final void bindGame(CharacterLoader game) {
        this.game = game;
        this.navigator = game.navigator;
        this.currentNode = this.navigator.head;
    }

    /**
     * The first interactive box the leader can open becomes the fire-key target. An interactive
     * box that cannot be opened drops a box target set earlier, so the target disappears once the
     * leader walks away.
     */
    private final void checkBoxTriggers() {
        if(this.boxes != null) {
            for(byte boxSlot = 0; boxSlot < this.boxes.length; ++boxSlot) {
                if(this.boxes[boxSlot].interactive) {
                    if(this.game.teams[0].canOpen(this.boxes[boxSlot].triggerArea, this.boxes[boxSlot].triggerDir)) {
                        this.triggerState = (byte)0;
                        this.boxIndex = boxSlot;
                        Logger.println("宝箱触发检测成功!  宝箱索引为" + this.boxIndex);
                        return;
                    }

                    if(this.triggerState == 0) {
                        this.triggerState = (byte)-1;
                        this.boxIndex = (byte)-1;
                    }
                }
            }
        }

    }

    /**
     * Finds the first enabled zone containing the leader and applies its triggerType. 0 fires at
     * once, 2 starts the delay timer, 1 and 5 show the prompt and wait for fire, 3 waits for fire,
     * and 1 and 4 also need the leader facing the zone's direction. When no zone claims the
     * leader, the zone target and prompt are cleared.
     */
    private void checkZoneTriggers() {
        if(this.triggerZones != null) {
            int clearIndex = 1;
            byte zoneSlot = 0;

            while(true) {
                if(zoneSlot >= this.triggerZones.length) {
                    // clearIndex stays 1 unless an immediate zone was found again; keeping
                    // eventIndex then stops that zone from repeating on every step inside it.
                    if(clearIndex != 0) {
                        this.eventIndex = (byte)-1;
                    }

                    if(this.triggerState == 2) {
                        this.triggerState = (byte)-1;
                        if(this.promptShown) {
                            this.promptShown = false;
                        }
                    }
                    break;
                }

                if(this.triggerZones[zoneSlot].enabled && this.game.teams[0].isInside(this.triggerZones[zoneSlot].area)) {
                    this.triggerState = (byte)2;
                    switch(this.triggerZones[zoneSlot].triggerType) {
                    case 0:
                        Logger.println("自动立即触发类型");
                        // Fires only on entering: a leader still standing in the zone it last
                        // fired does not fire it again.
                        if(this.eventIndex != zoneSlot) {
                            this.eventIndex = zoneSlot;
                            Logger.println("事件碰撞检测成功!  事件ID为" + this.triggerZones[zoneSlot].eventId + " 事件名称为" + this.triggerZones[zoneSlot].eventName);
                            this.game.showEventDialog(String.valueOf(this.triggerZones[this.eventIndex].eventId) + "-" + this.triggerZones[this.eventIndex].eventName, this.triggerZones[this.eventIndex].script, -1, (byte)2, this.triggerZones[this.eventIndex].args);
                            this.game.eventRunning = true;
                            if(this.triggerZones[this.eventIndex].consumeTrigger() == 0) {
                                this.triggerZones[this.eventIndex].enabled = false;
                            }

                            return;
                        }

                        Logger.println("上次事件为:" + this.triggerZones[this.eventIndex].eventName + " 重复事件忽略本次! ");
                        clearIndex = 0;
                        break;
                    case 1:
                        if(!this.mapReady) {
                            markMapReady();
                        }

                        this.eventIndex = zoneSlot;
                        Logger.println("事件碰撞检测成功!  事件ID为" + this.triggerZones[zoneSlot].eventId + " 事件名称为" + this.triggerZones[zoneSlot].eventName);
                        // Wrong facing leaves triggerState 2 and eventIndex set but lets the scan
                        // go on; if nothing else matches, the end of the scan clears both.
                        if(this.game.teams[0].facing == this.triggerZones[zoneSlot].direction) {
                            Logger.println("判断方向并要求按下 提示5键,触发类型 ,人物方向正确等待5键");
                            if(!this.promptShown) {
                                this.promptShown = true;
                            }

                            return;
                        }

                        Logger.println("判断方向并要求按下 提示5键,触发类型 ,人物方向错误! 检测无效");
                        break;
                    case 2:
                        if(!this.mapReady) {
                            markMapReady();
                        }

                        this.eventIndex = zoneSlot;
                        Logger.println("事件碰撞检测成功!  事件ID为" + this.triggerZones[zoneSlot].eventId + " 事件名称为" + this.triggerZones[zoneSlot].eventName);
                        // Only one delay timer runs at a time; while one waits, other delay zones
                        // are ignored.
                        if(!this.triggerWaiting) {
                            Logger.println("延时触发,触发类型,延时" + this.triggerZones[zoneSlot].delaySeconds + "秒");
                            this.triggerWaiting = true;
                            this.triggerIndex = this.eventIndex;
                            this.triggerStartTime = System.currentTimeMillis();
                            return;
                        }

                        Logger.println("上次延时触发事件未执行完毕! ,忽略本次事件检测");
                        break;
                    case 3:
                        if(!this.mapReady) {
                            markMapReady();
                        }

                        this.eventIndex = zoneSlot;
                        Logger.println("事件碰撞检测成功!  事件ID为" + this.triggerZones[zoneSlot].eventId + " 事件名称为" + this.triggerZones[zoneSlot].eventName);
                        Logger.println(" 按下5键,触发类型 ,等待5键");
                        return;
                    case 4:
                        if(!this.mapReady) {
                            markMapReady();
                        }

                        this.eventIndex = zoneSlot;
                        Logger.println("事件碰撞检测成功!  事件ID为" + this.triggerZones[zoneSlot].eventId + " 事件名称为" + this.triggerZones[zoneSlot].eventName);
                        if(this.game.teams[0].facing == this.triggerZones[zoneSlot].direction) {
                            Logger.println("判断方向并要求按下5键,触发类型 ,人物方向正确 等待5键");
                            return;
                        }

                        Logger.println("判断方向并要求按下5键,触发类型 ,人物方向错误! 检测无效");
                        break;
                    case 5:
                        if(!this.mapReady) {
                            markMapReady();
                        }

                        this.eventIndex = zoneSlot;
                        Logger.println("事件碰撞检测成功!  事件ID为" + this.triggerZones[zoneSlot].eventId + " 事件名称为" + this.triggerZones[zoneSlot].eventName);
                        if(!this.promptShown) {
                            this.promptShown = true;
                        }

                        Logger.println(" 按下5键,触发类型 ,提示按键 , 等待5键");
                        return;
                    }
                }

                ++zoneSlot;
            }
        }

        // Reached on every path without a return, including a map without zones, so the map is
        // shown after the check.
        if(!this.mapReady) {
            markMapReady();
        }

    }

    /**
     * Image maps (mapKind -1 to -3) need no buffer. Tile maps get a buffer no larger than the
     * screen; an axis that fits is centred, for example a 160-pixel map on a 240-pixel screen gets
     * offsetX 40.
     */
    private void createMapBuffer() {
        String message;
        switch(this.mapKind) {
        case -3:
        case -2:
        case -1:
            releaseMapBuffer();
            message = "**********  Map one piece be created";
            break;
        default:
            int bufferWidth;
            if(this.mapWidth > Config.screenWidth) {
                bufferWidth = Config.screenWidth;
            } else {
                bufferWidth = this.mapWidth;
                widthSmaller = true;
                offsetX = (Config.screenWidth - this.mapWidth) / 2;
            }

            int bufferHeight;
            if(this.mapHeight > Config.screenHeight) {
                bufferHeight = Config.screenHeight;
            } else {
                bufferHeight = this.mapHeight;
                heightSmaller = true;
                offsetY = (Config.screenHeight - this.mapHeight) / 2;
            }

            // An existing buffer is reused when its size matches, which saves a new allocation on
            // each map change.
            if(mapBuffer == null || mapBuffer.width != bufferWidth || mapBuffer.height != bufferHeight) {
                mapBuffer = MapBuffer.create(bufferWidth, bufferHeight, (byte)0);
            }

            Logger.print("game==null");
            Logger.println(this.game == null);
            Logger.print("game.teams[0] == null");
            Logger.println(this.game.teams[0] == null);
            Logger.print("game.teams[0].getID()=");
            Logger.println(this.game.teams[0].id);
            Logger.println("************************************************************");
            Logger.println("game.teams[0].getID()=" + this.game.teams[0].id);
            Logger.println(" StepLength=" + AudioManager.getStepLength(this.game.teams[0].id));
            // Layers 0 and 1 are baked into the buffer; the last value is the step length that
            // AudioManager returns for the leader's id.
            mapBuffer.build(Assets.tileset, this.tileData[0], this.tileData[1], null, 0, 0, AudioManager.getStepLength(this.game.teams[0].id));
            message = "**********  Map Buffer be created";
        }

        Logger.println(message);
    }

    private static void releaseMapBuffer() {
        mapBuffer = null;
        System.gc();
    }

    /**
     * Image maps run the scripted pan one step per frame and resume the waiting script once it
     * ends. Tile-map axes that scroll pass 0 because the buffer holds the view; axes that fit pass
     * their centring offset.
     */
    private void drawBackground(Graphics g, int startX, int startY) {
        switch(this.mapKind) {
        case -3:
        case -2:
        case -1:
            if(this.scrolling && this.scrollToTarget()) {
                this.scrolling = false;
                CharacterLoader.continueEvent();
            }

            g.drawImage(Assets.mapImage, offsetX, offsetY, 0);
            break;
        default:
            if(!widthSmaller) {
                startX = 0;
            }

            if(!heightSmaller) {
                startY = 0;
            }

            mapBuffer.paint(g, startX, startY);
        }

    }

    /**
     * Centres the view on (Tx, Ty). For image maps, isNpc true jumps at once, while false starts a
     * pan of moveLen pixels per frame, with firstDir 4 meaning vertical first. Tile maps use the
     * buffer's centerOn or scrollTo instead.
     */
    public final void setMapPosition(boolean isNpc, int firstDir, int moveLen, int Tx, int Ty) {
        Logger.println(" firstdir:" + firstDir);
        Logger.println(" wid=" + this.mapWidth + " widless=" + widthSmaller);
        Logger.println(" hei=" + this.mapHeight + " heiless=" + heightSmaller);
        Logger.println(" Tx=" + Tx + " Ty=" + Ty);
        switch(this.mapKind) {
        case -3:
        case -2:
        case -1:
            int mapxp;
            if(!widthSmaller) {
                // The target puts Tx at the screen centre, clamped to the map. With screen 240,
                // map 480 and Tx 400, -400 + 120 = -280 is past the limit 240 - 480 = -240, so
                // -240 is used.
                if(-Tx + Config.halfWidth <= Config.screenWidth - this.mapWidth) {
                    mapxp = Config.screenWidth - this.mapWidth;
                } else if(-Tx + Config.halfWidth >= 0) {
                    mapxp = 0;
                } else {
                    mapxp = -Tx + Config.halfWidth;
                }
            } else {
                mapxp = (Config.screenWidth - this.mapWidth) / 2;
            }

            int mapyp = 0;
            if(!heightSmaller) {
                if(-Ty + Config.halfHeight <= Config.screenHeight - this.mapHeight) {
                    mapyp = Config.screenHeight - this.mapHeight;
                } else if(-Ty + Config.halfHeight >= 0) {
                    mapyp = 0;
                } else {
                    mapyp = -Ty + Config.halfHeight;
                }
            } else {
                mapyp = (Config.screenHeight - this.mapHeight) / 2;
            }

            if(isNpc) {
                offsetX = mapxp;
                offsetY = mapyp;
            } else {
                Logger.println(" mapxp=" + mapxp);
                Logger.println(" mapyp=" + mapyp);
                this.scrollXDone = false;
                this.scrollYDone = false;
                this.scrollTargetX = mapxp;
                this.scrollTargetY = mapyp;
                this.scrolling = true;
                this.scrollStep = (byte)moveLen;
                this.scrollMode = (byte)firstDir;
            }
            break;
        default:
            if(isNpc) {
                mapBuffer.centerOn(Tx, Ty);
                if(!widthSmaller) {
                    offsetX = -mapBuffer.viewX;
                }

                if(!heightSmaller) {
                    offsetY = -mapBuffer.viewY;
                }
            } else {
                mapBuffer.scrollTo(Tx, Ty, (byte)firstDir, (byte)moveLen);
            }
        }

        Logger.println("居中地图至新位置执行完毕!");
    }

    /**
     * position is the leader's coordinate on the moving axis and step is the step length. The view
     * follows only once the leader is past the screen centre in the direction of travel. It is clamped so no
     * space beyond the map edge shows. Axes where the map fits on screen never scroll.
     */
    public final void scrollMap(byte direction, int position, int step) {
        // Directions are 0 down, 1 up, 2 left, 3 right. Example for an image map moving right:
        // with offsetX -100, halfWidth 120 and position 250, 150 >= 120, so offsetX drops by step
        // but not below screenWidth minus mapWidth.
        switch(this.mapKind) {
        case -3:
        case -2:
        case -1:
            switch(direction) {
            case 0:
                if(!heightSmaller) {
                    if(position + offsetY >= Config.halfHeight) {
                        if(offsetY - step >= Config.screenHeight - this.mapHeight) {
                            offsetY -= step;
                        } else {
                            offsetY = Config.screenHeight - this.mapHeight;
                        }
                    }
                }
                break;
            case 1:
                if(!heightSmaller) {
                    if(position + offsetY < Config.halfHeight) {
                        offsetY = offsetY + step >= 0?0:offsetY + step;
                    }
                }
                break;
            case 2:
                if(!widthSmaller) {
                    if(position + offsetX < Config.halfWidth) {
                        offsetX = offsetX + step >= 0?0:offsetX + step;
                    }
                }
                break;
            case 3:
                if(!widthSmaller) {
                    if(position + offsetX >= Config.halfWidth) {
                        if(offsetX - step >= Config.screenWidth - this.mapWidth) {
                            offsetX -= step;
                        } else {
                            offsetX = Config.screenWidth - this.mapWidth;
                        }
                    }
                }
            }

            return;
        default:
            // Tile maps let the buffer move and clamp its view, then copy the negated view
            // position into the shared offsets.
            switch(direction) {
            case 0:
                if(!heightSmaller) {
                    if(position + offsetY >= Config.halfHeight) {
                        mapBuffer.scrollBy(0, step);
                        offsetY = -mapBuffer.viewY;
                    }
                }
                break;
            case 1:
                if(!heightSmaller) {
                    if(position + offsetY < Config.halfHeight) {
                        mapBuffer.scrollBy(0, -step);
                        offsetY = -mapBuffer.viewY;
                    }
                }
                break;
            case 2:
                if(!widthSmaller) {
                    if(position + offsetX < Config.halfWidth) {
                        mapBuffer.scrollBy(-step, 0);
                        offsetX = -mapBuffer.viewX;
                    }
                }
                break;
            case 3:
                if(!widthSmaller) {
                    if(position + offsetX >= Config.halfWidth) {
                        mapBuffer.scrollBy(step, 0);
                        offsetX = -mapBuffer.viewX;
                    }
                }
            }

        }
    }

    /**
     * Rewrites bytes in place, each one passed through UiFlags.transform with the same key.
     */
    public static final void transformBytes(byte key, byte[] bytes) {
        for(int i = 0; i < bytes.length; ++i) {
            bytes[i] = UiFlags.transform(key, bytes[i]);
        }

    }

    /**
     * Moves one axis fully, then the other: Y first for scrollMode 4, X first for any other mode.
     * An axis counts as done once a step reaches or passes its target, with no snap back; offset 0
     * moving to -30 with step 8 ends at -32. Returns true only when both axes are done.
     */
    private boolean scrollToTarget() {
        switch(this.scrollMode) {
        case 4:
            Logger.println("mapyp=" + offsetY);
            if(!this.scrollYDone) {
                if(offsetY < this.scrollTargetY) {
                    offsetY += this.scrollStep;
                    if(offsetY >= this.scrollTargetY) {
                        this.scrollYDone = true;
                    }
                } else if(offsetY > this.scrollTargetY) {
                    offsetY -= this.scrollStep;
                    if(offsetY <= this.scrollTargetY) {
                        this.scrollYDone = true;
                    }
                } else {
                    this.scrollYDone = true;
                }
            }

            if(this.scrollYDone && !this.scrollXDone) {
                if(offsetX < this.scrollTargetX) {
                    offsetX += this.scrollStep;
                    if(offsetX < this.scrollTargetX) {
                        break;
                    }
                } else if(offsetX > this.scrollTargetX) {
                    offsetX -= this.scrollStep;
                    if(offsetX > this.scrollTargetX) {
                        break;
                    }
                }

                this.scrollXDone = true;
            }
            break;
        default:
            Logger.println("mapxp=" + offsetX);
            if(!this.scrollXDone) {
                if(offsetX < this.scrollTargetX) {
                    offsetX += this.scrollStep;
                    if(offsetX >= this.scrollTargetX) {
                        this.scrollXDone = true;
                    }
                } else if(offsetX > this.scrollTargetX) {
                    offsetX -= this.scrollStep;
                    if(offsetX <= this.scrollTargetX) {
                        this.scrollXDone = true;
                    }
                } else {
                    this.scrollXDone = true;
                }
            }

            if(this.scrollXDone && !this.scrollYDone) {
                if(offsetY < this.scrollTargetY) {
                    offsetY += this.scrollStep;
                    if(offsetY >= this.scrollTargetY) {
                        this.scrollYDone = true;
                    }
                } else if(offsetY > this.scrollTargetY) {
                    offsetY -= this.scrollStep;
                    if(offsetY <= this.scrollTargetY) {
                        this.scrollYDone = true;
                    }
                } else {
                    this.scrollYDone = true;
                }
            }
        }

        if(this.scrollXDone && this.scrollYDone) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only axes that scroll take the new offset; an axis that fits keeps its centring margin.
     */
    public static void setOffset(int offx, int offy) {
        if(!widthSmaller) {
            offsetX = offx;
        }

        if(!heightSmaller) {
            offsetY = offy;
        }

    }

    /**
     * The clip is reset first so the bars can cover the whole screen. Both bars on an axis are as
     * wide as the centring offset; with screen 240 and map 160 they cover 0 to 40 and 200 to 240.
     */
    private final void drawMapBorders(Graphics g) {
        BaseCanvas.resetClip(g);
        g.setColor(0);
        if(widthSmaller) {
            g.fillRect(0, 0, offsetX, Config.screenHeight);
            g.fillRect(offsetX + this.mapWidth, 0, offsetX, Config.screenHeight);
        }

        if(heightSmaller) {
            g.fillRect(0, 0, Config.screenWidth, offsetY);
            g.fillRect(0, offsetY + this.mapHeight, Config.screenWidth, offsetY);
        }

    }
}
