/*
 * Runs the whole game on one canvas: runLoop repeats update, repaint and serviceRepaints with a
 * 100 ms pause, while the platform's key events arrive in keyPressed and keyReleased. The state
 * field (TITLE, MAP, BOARD, BATTLE, DROPS, MENU) picks which branch of update, keyPressed and
 * paint runs, and while talking is set a dialog box is drawn over any state and takes every key.
 * On the map one hero walks over a tile layer that scrolls by whole 16-pixel tiles, and random
 * encounters switch to turn-based battle, whose victory passes through a dialog into a drop-pickup
 * screen. sceneIndex, sceneFlags and eventRunning are static, and save and load write and read
 * them together with the inventory and heroes, field by field in the same order. update, paint and
 * both key handlers are synchronized on the canvas, so the loop and key events never change game
 * state at the same time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主画布：标题、场景地图、对话、地图板、战斗、掉落和菜单
 */

public final class BattleCanvas extends Canvas {

    /**
     * Screen size in pixels; with 16-pixel tiles the view is 176/16 = 11 tiles wide and 208/16 =
     * 13 tiles high, which walk uses as its scroll limit.
     */
    static final int screenWidth = 176;
    static final int screenHeight = 208;
    // 一个汉字的宽度
    static final int charWidth = 12;
    /**
     * Several loops use a literal 3 in place of this constant (cast indexes heroes by its k < 3
     * loop), so the party size must stay 3.
     */
    static final int heroCount = 3;

    // 当前场景编号
    static int sceneIndex = 0;
    // 各场景的剧情标记（1~9 事件待发生）
    static byte[] sceneFlags = new byte[5];
    // 剧情事件进行中
    static boolean eventRunning = false;

    // 画面状态
    static final int TITLE = 0, MAP = 1, BOARD = 2, BATTLE = 3, DROPS = 4, MENU = 5;
    // 软键
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Used only to call exitApp from the title and settings pages.
     */
    private LegendMidlet midlet;
    /**
     * runLoop keeps going while this is true.
     */
    boolean running = true;
    // 音乐状态（0开，1关）
    byte soundMode = 0;
    /**
     * Stopped and restarted on every scene change and on the sound toggle, but only while
     * soundMode is 0.
     */
    MidiPlayer midiPlayer;
    /**
     * Shared source for encounters, enemy choice, targets, escape rolls and generated equipment;
     * each use takes Math.abs(nextInt() % n) to get a value from 0 to n-1.
     */
    Random random;
    SkillTable skillTable;
    /**
     * Holds one record store per save slot; save, load and drawSlots index it by slot 0 to 2.
     */
    RecordStores recordStores;
    NpcTable npcTable;
    ItemDrops itemDrops;
    SceneLoader sceneLoader;
    ColorText colorText;
    ChannelInfo channelInfo;
    /**
     * Stays null until newGame or the title's load option creates it, and the map, menu and board
     * paths dereference it, so it must exist before the game leaves TITLE.
     */
    InventoryScreen inventory;

    /**
     * Filled by createHeroes, which both newGame and load call, so the entries are null until one
     * of them has run.
     */
    Hero[] heroes = new Hero[heroCount];
    // 在地图上行走的主角
    int walkingHero = 0;

    /**
     * One of the six screen constants; each frame, key and paint is dispatched on it.
     */
    int state = TITLE;
    // 读档页由标题打开
    boolean fromTitle;

    // 背包页状态（0浏览，1操作菜单，2选择合成物品，3选择人物）
    int bagState = 0;
    // 合成时先选中的背包位置
    int selectedSlot = 0;
    // 魔法页首行
    int magicTopRow = 0;
    // 标题和设置页的光标
    byte choiceIndex = 0;
    // 存读档确认（0是，1否，-1显示结果）
    boolean confirmed = false;
    /**
     * 0 or 1 is the highlighted row of the yes/no box, and -1 means slotMessage is being shown.
     */
    byte confirmState = 0;
    /**
     * Result text returned by save or load and shown while confirmState is -1.
     */
    String slotMessage;
    // 地图板光标
    int boardCursor = 0;
    // 武器进化
    boolean weaponEvolved = false;

    // 对话
    boolean talking = false;
    /**
     * Stored by openDialog and acted on by advanceDialog only after the last page closes.
     */
    private int dialogNext;

    // 地图
    TileLayer tileLayer;
    /**
     * Loaded once on the first scene and reused by every later TileLayer.
     */
    private Image tileImage;
    private Image titleImage;
    /**
     * The first nodeCount entries are the scene's characters, the only ones talk checks; any
     * entries after them are choice actors added only while an event is running.
     */
    AnimatedActor[] actors = new AnimatedActor[0];
    /**
     * Game action of the direction key currently held; updateMap walks one step per frame while it
     * is non-zero, and startBattle and openMenu clear it so the hero does not keep walking
     * afterwards.
     */
    int heldAction = 0;
    /**
     * Last walking direction, used to pick standing frames when the hero stops and when the
     * walking hero is switched.
     */
    private int facing = DOWN;
    private boolean walking = false;
    /**
     * Counts only steps that were not blocked, in pixels, so the encounter roll happens once every
     * 16 pixels, that is every 8 steps.
     */
    private int walked = 0;

    // 战斗
    int enemyCount;
    /**
     * Per enemy slot, the row into npcTable.stats and names; the three-element arrays match the
     * largest enemyCount.
     */
    int[] enemyRows = new int[3];
    short[] enemyHp = new short[3];
    short[] enemyDefense = new short[3];
    /**
     * Set by an enemy-targeting status skill; enemyTurn skips that enemy's next attack and clears
     * the flag.
     */
    boolean[] enemySkip = new boolean[3];
    /**
     * Index of the hero whose turn it is; nextHero gives -1 when no living hero remains.
     */
    int actingHero;
    /**
     * Highlighted command: 0 attack, 1 magic, 2 escape, in the order drawBattle lists them.
     */
    int battleMenu;
    int target;
    boolean castMode;
    /**
     * Index into the acting hero's 30 skill slots, moved only to learned slots by nextSkill.
     */
    int skillChoice;
    /**
     * Two status lines at the bottom of the battle screen: the last hero action and the last enemy
     * action.
     */
    String battleText;
    String enemyText;

    // 掉落光标
    int dropX;
    int dropY;

    /**
     * 对象构造
     * @param midlet 主MIDlet
     */
    public BattleCanvas(final LegendMidlet midlet) {
        // Only the tables, players and helpers are built here; inventory and heroes stay null and
        // state stays TITLE until the player starts or loads a game.
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.random = new Random();
        this.skillTable = new SkillTable();
        this.midiPlayer = new MidiPlayer();
        this.recordStores = new RecordStores(this);
        this.npcTable = new NpcTable();
        this.itemDrops = new ItemDrops(this);
        // itemDrops must already exist, because the parsed item table is written into its
        // dropNames and dropData arrays.
        new TableParser().startParse(readText("/file/item.txt"), this.itemDrops.dropNames, this.itemDrops.dropData);
        this.sceneLoader = new SceneLoader();
        this.colorText = new ColorText();
        this.channelInfo = new ChannelInfo();
        // Started only after every field above is set, so the thread never sees a half-built
        // canvas.
        new GameThread(this).start();
    }

    /**
     * 读取UTF-8资源（保留换行）
     * @param filename 资源路径
     * @return 文本
     */
    private String readText(final String filename) {
        // Bytes are collected first and decoded as UTF-8 in a single call, so multi-byte Chinese
        // characters are never split; on an IOException the result is an empty string.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = this.getClass().getResourceAsStream(filename);
            int n;
            while ((n = in.read()) != -1) {
                out.write(n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 游戏主循环（每秒约10次）
     */
    final void runLoop() {
        // serviceRepaints waits until paint has finished, so each update and paint alternate, and
        // the 100 ms sleep gives about ten frames per second; the dialog therefore reveals about
        // ten characters per second.
        while (this.running) {
            this.update();
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    // ================================================================
    //  绘图工具
    // ================================================================

    /**
     * 绘制图片的一部分，transform 非0时水平翻转
     */
    static void drawClipped(final Graphics g, final Image img, final int sx, final int sy, final int w, final int h,
                            final int transform, final int x, final int y) {
        // Any non-zero transform becomes a horizontal mirror; the scene element table passes its
        // flag straight through as this argument.
        g.drawRegion(img, sx, sy, w, h, transform == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Plain pass-through to drawClipped with the same arguments.
     */
    static void drawRegion(final Graphics g, final Image img, final int sx, final int sy, final int w, final int h,
                           final int transform, final int x, final int y) {
        drawClipped(g, img, sx, sy, w, h, transform, x, y);
    }

    /**
     * 按品质设置物品名称的颜色（0普通，1~3优秀，4以上套装）
     */
    static void setQualityColor(final short quality, final Graphics g) {
        // Checked from the highest value down, so any quality of 4 or more gets the set colour and
        // zero or a negative value falls through to grey.
        if (quality >= 4) {
            g.setColor(80, 210, 80);
        } else if (quality == 3) {
            g.setColor(235, 130, 40);
        } else if (quality == 2) {
            g.setColor(230, 200, 60);
        } else if (quality == 1) {
            g.setColor(58, 158, 217);
        } else {
            g.setColor(187, 187, 183);
        }
    }

    /**
     * 列表第 index 行（行距20）的光标条
     */
    static void drawMenuCursor(final int x, final int y, final int w, final int index, final Graphics g) {
        // Rows are 20 pixels apart and the bar is 18 high with a 6-pixel top margin; for example
        // index 2 with y 15 puts the bar's top at 15 + 6 + 40 = 61.
        g.setColor(89, 72, 62);
        g.fillRect(x, y + 6 + index * 20, w, 18);
    }

    /**
     * 物品在背包中的名称（套装加“(套)”）
     */
    static String bagName(final String name, final short quality) {
        // The suffix check keeps an item whose name already carries the set mark from getting it
        // twice.
        if (quality >= 4 && !name.endsWith("(套)")) {
            return name + "(套)";
        }
        return name;
    }

    /**
     * 面板边框
     */
    final void drawFrame(final int x, final int y, final int w, final int h, final Graphics g) {
        // drawRect covers w pixels when given w - 1, so the outer line fills exactly the w by h
        // box and the inner line sits one pixel inside it.
        g.setColor(129, 94, 53);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(62, 41, 21);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /**
     * 面板底色和边框
     */
    private void drawBox(final int x, final int y, final int w, final int h, final Graphics g) {
        // Fills first and then draws the frame, so the border stays on top of the fill.
        g.setColor(44, 26, 14);
        g.fillRect(x, y, w, h);
        this.drawFrame(x, y, w, h, g);
    }

    /**
     * 装备页选择模式下列出背包中该部位的物品
     */
    final void drawEquipmentOverlay(final Graphics g) {
        // pageMode 1 is the part-picking step that menuFire opens on the equipment page; in any
        // other mode nothing is drawn.
        if (this.inventory.pageMode != 1) {
            return;
        }
        this.drawBox(40, 40, 132, 88, g);
        drawMenuCursor(42, 38, 128, this.inventory.stashCursor, g);
        // Shows at most 4 rows from stashTop and stops at index 25 so the row never runs past the
        // stash arrays; column 21 of each stash row sets the name colour.
        for (int row = 0; row < 4 && this.inventory.stashTop + row < 25; row++) {
            String name = this.inventory.stashNames[this.inventory.stashTop + row];
            setQualityColor(this.inventory.stashStats[this.inventory.stashTop + row][21], g);
            g.drawString(name == null ? "空" : name, 48, 46 + row * 20, 0);
        }
    }

    /**
     * 存档和读档页
     */
    final void drawSlots(final Graphics g) {
        // Row indexes 0 to 2 are the three save slots and index 3 is the back row at y 84 (15 + 6
        // + 60 = 81 for the bar's top).
        drawMenuCursor(0, 15, screenWidth + 1, this.choiceIndex, g);
        g.setColor(182, 171, 151);
        for (int i = 0; i < 3; i++) {
            g.drawString("记录" + (i + 1), 6, 24 + i * 20, 0);
            // Anchor 24 is TOP | RIGHT, so the status text ends 10 pixels from the right edge.
            g.drawString(this.recordStores.hasRecords(i) ? "有记录" : "空", screenWidth - 10, 24 + i * 20, 24);
        }
        g.drawString("返回", 6, 84, 0);
        // The yes/no box is drawn while confirmed is set, and the result message only once
        // confirmed is cleared and confirmState is -1; settingIndex 0 means the page is saving,
        // otherwise loading.
        if (this.confirmed) {
            this.drawBox(48, 110, 80, 70, g);
            drawMenuCursor(50, 126, 76, this.confirmState, g);
            g.setColor(232, 232, 228);
            g.drawString(this.inventory.settingIndex == 0 ? "存档?" : "读档?", 58, 114, 0);
            g.drawString("是", 80, 135, 0);
            g.drawString("否", 80, 155, 0);
        } else if (this.confirmState == -1) {
            this.drawBox(38, 120, 100, 36, g);
            g.setColor(232, 232, 228);
            // Anchor 17 is TOP | HCENTER, centring the result text on the screen.
            g.drawString(this.slotMessage, screenWidth / 2, 130, 17);
        }
    }

    /**
     * 背包变化后整理物品
     */
    final void refreshItems() {
        // Called after any change to the bag so the compacted slots and the filtered stash list
        // agree before the next paint or selection.
        this.inventory.compactSlots();
        this.inventory.savedCount = 0;
        this.inventory.filterStash();
    }

    // ================================================================
    //  游戏流程
    // ================================================================

    /**
     * 建立三位主角
     */
    private void createHeroes() {
        // Builds new Hero objects each time, so load calling this wipes positions and any other
        // state the save does not hold.
        this.heroes[0] = new Hero("莱昂", 0, 0, 0, 8, 62, (byte) 2, (byte) 1, (byte) 2, (byte) 1, (byte) 1);
        this.heroes[1] = new Hero("德克", 1, 0, 0, 68, 62, (byte) 2, (byte) 0, (byte) 3, (byte) 1, (byte) 1);
        this.heroes[2] = new Hero("缇娜", 2, 0, 0, 128, 62, (byte) 1, (byte) 3, (byte) 1, (byte) 1, (byte) 2);
    }

    /**
     * 开始新游戏
     */
    final void newGame() {
        // A fresh inventory comes first because startScene and the menu depend on it.
        this.inventory = new InventoryScreen(this);
        this.createHeroes();
        Hero leon = this.heroes[0];
        leon.equipNames[0] = "龙骨刺";
        leon.equipDescriptions[0] = "龙骨磨成的短刺";
        leon.equipStatTexts[0] = "攻击+5";
        // Writes the starting weapon's stat row directly into slot 0, and computeTotals then folds
        // it into the hero's totals.
        leon.equipStats[0][3] = 5;
        leon.equipStats[0][15] = 1;
        leon.equipStats[0][19] = 1;
        leon.equipStats[0][20] = 1;
        leon.computeTotals();
        // Scenes 0, 2 and 4 start with flag 1, which the field comment marks as an event still to
        // happen.
        sceneFlags = new byte[]{1, 0, 1, 0, 1};
        sceneIndex = 0;
        this.walkingHero = 0;
        // The scene is loaded before switching to MAP so the first updateMap already has a tile
        // layer and actors.
        this.startScene();
        this.state = MAP;
    }

    /**
     * 载入当前场景
     */
    final void startScene() {
        // loadScene must finish first, because everything below reads its start position, tiles,
        // node tables and music path.
        SceneLoader scene = this.sceneLoader;
        scene.loadScene();
        try {
            if (this.tileImage == null) {
                this.tileImage = Image.createImage("/map/tile.png");
            }
        } catch (IOException e) {
            System.out.println("tile load error");
        }
        // The start position is passed to the constructor and also written to the offsets, so the
        // view begins at that tile position.
        this.tileLayer = new TileLayer(scene.startPos[0], scene.startPos[1], this.tileImage, scene.mapTiles);
        this.tileLayer.offsetX = scene.startPos[0];
        this.tileLayer.offsetY = scene.startPos[1];
        // All three heroes are placed, but only the walking hero gets the flag set, and each
        // starts on its standing-down frames.
        for (int i = 0; i < heroCount; i++) {
            this.heroes[i].position.setPosition(scene.rolePositions[i][0], scene.rolePositions[i][1]);
            this.heroes[i].position.setFlag(i == this.walkingHero);
            this.heroes[i].position.setData(this.heroes[i].standDownFrames);
        }
        this.facing = DOWN;
        this.walking = false;
        this.walked = 0;
        this.heldAction = 0;
        // Choice actors are only built while an event is running, so outside events the array
        // holds just the scene's characters.
        int choices = eventRunning ? scene.choiceCount : 0;
        this.actors = new AnimatedActor[scene.nodeCount + choices];
        for (int i = 0; i < scene.nodeCount; i++) {
            this.actors[i] = new AnimatedActor(this, scene.nodePaths[i], scene.nodeNames[i], scene.nodeBounds[i][2],
                    scene.nodeBounds[i][3], this.random, scene.nodeBounds[i][0], scene.nodeBounds[i][1],
                    scene.nodeFrames[i] == 1, scene.nodeWeights[i]);
        }
        for (int i = 0; i < choices; i++) {
            this.actors[scene.nodeCount + i] = new AnimatedActor(this, scene.choicePaths[i], scene.choiceNames[i],
                    scene.choiceBounds[i][2], scene.choiceBounds[i][3], this.random, scene.choiceBounds[i][0],
                    scene.choiceBounds[i][1], scene.choiceFrames[i] == 1, scene.choiceWeights[i]);
        }
        // With sound off the previous scene's music is not touched and no new music starts.
        if (this.soundMode == 0) {
            this.midiPlayer.stop();
            this.midiPlayer.playResource(scene.musicPath);
            this.midiPlayer.start();
        }
    }

    /**
     * 打开对话框
     * @param lines 各页文字（遇到空行结束）
     * @param next  关闭后的处理（0无，1剧情结束，2回到标题，3掉落，4回到地图）
     */
    final void openDialog(final String[] lines, final int next) {
        // Returns without opening anything when there is no first page, so dialogNext is not
        // stored and its follow-up never runs.
        if (lines == null || lines.length == 0 || lines[0] == null) {
            return;
        }
        // Copies at most pendingText.length pages; any buffer slot past the given lines is set to
        // null, which advanceDialog reads as the end.
        for (int i = 0; i < this.colorText.pendingText.length; i++) {
            this.colorText.pendingText[i] = i < lines.length ? lines[i] : null;
        }
        this.colorText.pageIndex = 0;
        this.colorText.reset();
        this.colorText.nextText();
        // The walking hero's portrait is loaded and used as the dialog icon whoever is speaking.
        this.heroes[this.walkingHero].loadPortrait();
        this.colorText.icon = this.heroes[this.walkingHero].portrait;
        this.dialogNext = next;
        this.talking = true;
    }

    final void showMessage(final String text) {
        this.openDialog(new String[]{text}, 0);
    }

    /**
     * 对话框确认键：显示整页，或翻到下一页，或关闭
     */
    private void advanceDialog() {
        // FIRE does one of three things: completes a page still being revealed, moves to the next
        // non-null page, or closes the dialog and runs the follow-up. For two pages, FIRE during
        // page 0's reveal shows it whole, the next FIRE shows page 1, and the third closes.
        ColorText text = this.colorText;
        if (text.charIndex < text.textLength) {
            text.charIndex = text.textLength;
            return;
        }
        text.pageIndex++;
        if (text.pageIndex < text.pendingText.length && text.pendingText[text.pageIndex] != null) {
            text.nextText();
            return;
        }
        // Cleared before the switch so a follow-up that opens a new dialog (endEvent's
        // showMessage) sets talking again and is not hidden.
        this.talking = false;
        switch (this.dialogNext) {
            case 1:
                this.endEvent();
                break;
            case 2:
                this.state = TITLE;
                this.choiceIndex = 0;
                break;
            case 3:
                // The pickup cursor starts at the drop icons' origin each time the drop screen
                // opens.
                this.dropX = ItemDrops.originX;
                this.dropY = ItemDrops.originY;
                this.state = DROPS;
                break;
            case 4:
                this.state = MAP;
                break;
        }
    }

    /**
     * 剧情结束：记录标记，进化龙骨武器
     */
    final void endEvent() {
        // Flag 10 marks the scene's event as done, outside the 1 to 9 range the field comment
        // gives for pending events.
        sceneFlags[sceneIndex] = 10;
        eventRunning = false;
        // holder stays -2 when no dragon weapon is found, becomes -1 when one is only in the bag,
        // or takes the index of the hero who has it in equipment slot 0, the last such hero
        // winning.
        byte holder = -2;
        for (byte i = 0; i < heroCount; i++) {
            if (this.heroes[i].equipNames[0] != null && InventoryScreen.isDragonWeapon(this.heroes[i].equipNames[0])) {
                holder = i;
            }
        }
        // The bag is scanned only when no hero holds the weapon, because the loop condition stops
        // once holder has changed.
        for (int i = 0; holder == -2 && i < 25; i++) {
            if (this.inventory.names[i] != null && InventoryScreen.isDragonWeapon(this.inventory.names[i])) {
                holder = -1;
            }
        }
        if (holder == -2) {
            return;
        }
        this.inventory.weaponHolder = holder;
        // The upgrade uses the current scene's level; the message is shown only if weaponEvolved
        // has been set by then, and the flag is cleared for the next event.
        this.inventory.upgradeDragonWeapon(this.sceneLoader.level);
        if (this.weaponEvolved) {
            this.weaponEvolved = false;
            this.showMessage("龙骨武器进化为" + InventoryScreen.dragonWeaponName(this.sceneLoader.level));
        }
    }

    // ================================================================
    //  每帧更新
    // ================================================================

    final synchronized void update() {
        // The dialog reveals one character per frame whatever the state, so text also advances
        // over battle and menu screens.
        if (this.talking && this.colorText.charIndex < this.colorText.textLength) {
            this.colorText.charIndex++;
        }
        switch (this.state) {
            case MAP:
                this.updateMap();
                break;
            case DROPS:
                // The drop screen returns to the map on its own once no dialog is open and every
                // drop has been picked up.
                if (!this.talking && !this.hasDrops()) {
                    this.state = MAP;
                }
                break;
        }
    }

    private int viewX() {
        // The layer offset is in tiles, so shifting by 4 gives pixels; offsetX 3 puts the view's
        // left edge at map x 48.
        return this.tileLayer.offsetX << 4;
    }

    private int viewY() {
        return this.tileLayer.offsetY << 4;
    }

    private void updateMap() {
        SceneLoader scene = this.sceneLoader;
        // Every actor gets the view origin and its largest allowed x, the map's pixel width minus
        // its own frame width, before its frame advances.
        for (int i = 0; i < this.actors.length; i++) {
            this.actors[i].updateBehavior(this.viewX(), this.viewY(), scene.mapWidth * 16 - this.actors[i].frameWidth);
            this.actors[i].advanceFrame();
        }
        Hero hero = this.heroes[this.walkingHero];
        // The event's cue dialog opens with follow-up 1, whose endEvent clears eventRunning, so it
        // appears once instead of every frame.
        if (eventRunning && !this.talking && scene.cueTexts != null) {
            this.openDialog(scene.cueTexts, 1);
        }
        // Walking only happens with a key held and no dialog or event; otherwise a hero that was
        // walking is switched back once to standing frames for the last direction.
        if (this.heldAction != 0 && !this.talking && !eventRunning) {
            this.walk(hero, this.heldAction);
        } else if (this.walking) {
            this.walking = false;
            hero.position.setData(this.sequence(hero, this.facing, false));
        }
        // Advanced every frame, walking or not, so the current frame sequence keeps animating.
        hero.position.buffer.advance();
    }

    /**
     * 各方向的站立和行走帧序列
     */
    private byte[] sequence(final Hero hero, final int action, final boolean walk) {
        // Any action other than LEFT, RIGHT or UP, including DOWN, uses the down-facing frames.
        switch (action) {
            case LEFT:
                return walk ? hero.walkLeftFrames : hero.standLeftFrames;
            case RIGHT:
                return walk ? hero.walkRightFrames : hero.standRightFrames;
            case UP:
                return walk ? hero.walkUpFrames : hero.standUpFrames;
            default:
                return walk ? hero.walkDownFrames : hero.standDownFrames;
        }
    }

    /**
     * 主角行走一步（2像素），视野按整格移动
     */
    private void walk(final Hero hero, final int action) {
        // Frames are reset only when walking starts or the direction changes, so holding one key
        // lets the walk cycle continue instead of restarting every step.
        if (!this.walking || this.facing != action) {
            this.walking = true;
            this.facing = action;
            hero.position.setData(this.sequence(hero, action, true));
        }
        int dx = action == LEFT ? -2 : (action == RIGHT ? 2 : 0);
        int dy = action == UP ? -2 : (action == DOWN ? 2 : 0);
        // The step is made first and undone if it collides, so blocked only ever tests the
        // position being moved into.
        hero.position.movePosition(dx, dy);
        if (this.blocked(hero)) {
            hero.position.movePosition(-dx, -dy);
            return;
        }
        TileLayer layer = this.tileLayer;
        SceneLoader scene = this.sceneLoader;
        // Once the hero passes x 128 (176 - 48) and the view's right edge is still inside the map,
        // the view moves one tile and the hero moves back 16 pixels, so the map position is
        // unchanged. With mapWidth 20 and offsetX 8, 8 + 11 = 19 < 20 allows a scroll to 9; at 9,
        // 20 is not below 20 and scrolling stops.
        if (hero.position.getPosX() > screenWidth - 48 && layer.offsetX + screenWidth / 16 < scene.mapWidth) {
            layer.offsetX++;
            hero.position.movePosition(-16, 0);
        } else if (hero.position.getPosX() < 28 && layer.offsetX > 0) {
            layer.offsetX--;
            hero.position.movePosition(16, 0);
        }
        // The same rule vertically, with a 152 pixel threshold (208 - 56) and a 13-tile view
        // height.
        if (hero.position.getPosY() > screenHeight - 56 && layer.offsetY + screenHeight / 16 < scene.mapHeight) {
            layer.offsetY++;
            hero.position.movePosition(0, -16);
        } else if (hero.position.getPosY() < 28 && layer.offsetY > 0) {
            layer.offsetY--;
            hero.position.movePosition(0, 16);
        }
        this.walked += 2;
        // Encounters are checked every 16 walked pixels, only in scenes of level 1 or more and
        // outside events, with a 1 in 10 chance of starting a battle.
        if (this.walked % 16 == 0 && scene.level >= 1 && !eventRunning && Math.abs(this.random.nextInt() % 10) == 0) {
            this.startBattle();
        }
    }

    /**
     * 地图边缘、障碍、场景元素和人物挡住主角；碰到出口打开地图板
     */
    private boolean blocked(final Hero hero) {
        SceneLoader scene = this.sceneLoader;
        // Converts the hero's screen position to map pixels; the hero's box is taken as 20 by 30,
        // so the step is refused if any part would leave the map.
        int mapX = hero.position.getPosX() + this.viewX();
        int mapY = hero.position.getPosY() + this.viewY();
        if (mapX < 0 || mapY < 0 || mapX + 20 > scene.mapWidth * 16 || mapY + 30 > scene.mapHeight * 16) {
            return true;
        }
        // Scans every table entry, including the scene elements that drawMap reads past
        // tableCount, so elements block as well.
        for (int i = 0; i < scene.tableEntries.length; i++) {
            int[] entry = scene.tableEntries[i];
            if (hero.collidesWith(entry[1] - this.viewX(), entry[2] - this.viewY(), entry[3], entry[4])) {
                // An entry of type 1 is an exit: it switches to the scene board with the cursor on
                // the current scene, still returns true so the step is undone, and clears
                // heldAction so walking stops.
                if (entry[0] == 1) {
                    this.boardCursor = sceneIndex;
                    this.heldAction = 0;
                    this.state = BOARD;
                }
                return true;
            }
        }
        // Every actor blocks, choice actors included.
        for (int i = 0; i < this.actors.length; i++) {
            AnimatedActor actor = this.actors[i];
            if (hero.collidesWith(actor.x - this.viewX(), actor.y - this.viewY(), actor.frameWidth, actor.frameHeight)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 与身旁的人物对话
     */
    private void talk() {
        // Only the first nodeCount actors have dialog texts, so choice actors cannot be talked to;
        // the first actor that rectTouch reports for the hero's 20 by 30 box is used.
        Hero hero = this.heroes[this.walkingHero];
        for (int i = 0; i < this.sceneLoader.nodeCount; i++) {
            AnimatedActor actor = this.actors[i];
            if (TileLayer.rectTouch(hero.position.getPosX(), hero.position.getPosY(), 20, 30, actor.x - this.viewX(),
                    actor.y - this.viewY(), actor.frameWidth, actor.frameHeight)) {
                this.openDialog(this.sceneLoader.dialogTexts[i], 0);
                return;
            }
        }
    }

    // ================================================================
    //  战斗
    // ================================================================

    /**
     * 遇敌：按场景等级选出1~3个敌人
     */
    final void startBattle() {
        // When the scene level has no eligible enemies, the method returns without fighting and
        // the game stays on the map.
        this.npcTable.collectEligible(this.sceneLoader.level);
        int count = this.npcTable.countEligible();
        if (count == 0) {
            return;
        }
        // Gives 1 to 3 enemies; each is picked independently, so the same kind may appear more
        // than once.
        this.enemyCount = 1 + Math.abs(this.random.nextInt() % 3);
        for (int i = 0; i < this.enemyCount; i++) {
            // Eligible ids are stored one higher than table rows, hence the minus 1.
            int row = this.npcTable.eligibleIds[Math.abs(this.random.nextInt() % count)] - 1;
            this.enemyRows[i] = row;
            // HP and defense are copied into per-battle arrays, so damage and defense loss never
            // change the npcTable rows.
            this.enemyHp[i] = this.npcTable.stats[row][1];
            this.enemyDefense[i] = this.npcTable.stats[row][3];
            this.enemySkip[i] = false;
        }
        this.actingHero = this.nextHero(-1);
        this.target = 0;
        this.battleMenu = 0;
        this.castMode = false;
        this.battleText = "遭遇敌人";
        this.enemyText = null;
        this.heldAction = 0;
        this.state = BATTLE;
    }

    /**
     * Slots at or past enemyCount count as dead, so values left from an earlier larger battle are
     * ignored.
     */
    private boolean enemyAlive(final int i) {
        return i < this.enemyCount && this.enemyHp[i] > 0;
    }

    /**
     * 下一位活着的主角，没有时为-1
     */
    private int nextHero(final int from) {
        // Searches strictly after from, so nextHero(-1) gives the first living hero and
        // nextHero(i) the next one after i; index 5 of totalStats is the HP that drawBattle shows.
        for (int i = from + 1; i < heroCount; i++) {
            if (this.heroes[i].totalStats[5] > 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 按方向选择下一个活着的敌人
     */
    private void moveTarget(final int step) {
        // Tries offsets 1, 2 and 3 wrapping round 3 slots, with +3 keeping the value non-negative
        // for step -1. From target 0 with step -1 it tries 2, then 1, then 0 itself; if none is
        // alive the target stays as it was.
        for (int i = 1; i <= 3; i++) {
            int next = (this.target + step * i + 3) % 3;
            if (this.enemyAlive(next)) {
                this.target = next;
                return;
            }
        }
    }

    /**
     * 下一个已学会的魔法
     */
    private int nextSkill(final Hero hero, final int from, final int step) {
        // The same wrap over 30 slots, with +30 for negative steps, so from 0 with step -1 the
        // first slot tried is 29; nextSkill(hero, -1, 1) finds the first learned slot from 0, and
        // -1 means nothing is learned.
        for (int i = 1; i <= 30; i++) {
            int index = (from + step * i + 30) % 30;
            if (hero.skillIds[index] != -1) {
                return index;
            }
        }
        return -1;
    }

    private void attack() {
        Hero hero = this.heroes[this.actingHero];
        short[] enemy = this.npcTable.stats[this.enemyRows[this.target]];
        // Uses the target's current defense from enemyDefense, so defense lowered by skills
        // counts; HP may drop below zero, which enemyAlive treats as dead.
        short damage = TableParser.damage(hero.totalStats[3], this.enemyDefense[this.target], hero.totalStats[14], enemy[0]);
        this.enemyHp[this.target] -= damage;
        this.battleText = hero.roleName + "攻击" + this.npcTable.names[this.enemyRows[this.target]] + ",伤害" + damage;
        this.endHeroTurn();
    }

    /**
     * 施放选中的魔法（消耗5点魔法）
     */
    private void cast() {
        Hero hero = this.heroes[this.actingHero];
        // With too little MP the message is set and the turn is not ended, so the hero can choose
        // again.
        if (hero.totalStats[7] < 5) {
            this.battleText = "魔法不足";
            return;
        }
        hero.totalStats[7] -= 5;
        byte id = hero.skillIds[this.skillChoice];
        byte level = hero.skillLevelFor(id);
        // An upgraded skill hits every valid target; otherwise it hits only the selected enemy, or
        // for friendly skills only the caster.
        boolean all = hero.skillUpgraded[this.skillChoice] == 1;
        byte[] rule = this.skillTable.skillRules[id];
        boolean onEnemy = rule[5] == 1;
        for (int k = 0; k < 3; k++) {
            // && binds tighter than ||, so a slot is skipped when it is dead, or when the skill is
            // not upgraded and the slot is not the chosen one; for friendly skills k is a hero
            // index, which is why the loop runs to 3.
            if (onEnemy ? !this.enemyAlive(k) || !all && k != this.target
                    : this.heroes[k].totalStats[5] <= 0 || !all && k != this.actingHero) {
                continue;
            }
            // A positive rule[1] is scaled by skill level: rule[1] 10 at level 3 deals or restores
            // 30. Skill 6 restores MP capped at index 8, any other friendly skill restores HP
            // capped at index 6.
            if (rule[1] > 0) {
                if (onEnemy) {
                    this.enemyHp[k] -= rule[1] * level;
                } else if (id == 6) {
                    this.heroes[k].totalStats[7] = (short) Math.min(this.heroes[k].totalStats[7] + rule[1] * level, this.heroes[k].totalStats[8]);
                } else {
                    this.heroes[k].totalStats[5] = (short) Math.min(this.heroes[k].totalStats[5] + rule[1] * level, this.heroes[k].totalStats[6]);
                }
            } else if (rule[2] > 0) {
                if (onEnemy) {
                    this.enemyDefense[k] -= 5 * level;
                } else {
                    this.heroes[k].totalStats[rule[2]] += 5 * level;
                }
            } else if (onEnemy) {
                this.enemySkip[k] = true;
            } else {
                this.heroes[k].statusFlags[0] = 1;
            }
        }
        this.battleText = hero.roleName + "使用" + hero.skillNames[this.skillChoice];
        this.castMode = false;
        this.endHeroTurn();
    }

    /**
     * 逃跑：敏捷不低于所有敌人时成功，否则一半机会
     */
    private void escape() {
        // Escape succeeds outright when no living enemy's index-4 stat is above the hero's index-9
        // stat, and otherwise on a 1 in 2 roll; success returns straight to the map without a
        // victory or drops.
        Hero hero = this.heroes[this.actingHero];
        boolean success = true;
        for (int i = 0; i < this.enemyCount; i++) {
            if (this.enemyAlive(i) && this.npcTable.stats[this.enemyRows[i]][4] > hero.totalStats[9]) {
                success = false;
            }
        }
        if (success || Math.abs(this.random.nextInt() % 2) == 0) {
            this.state = MAP;
            return;
        }
        this.battleText = "逃跑失败";
        this.endHeroTurn();
    }

    /**
     * 一位主角行动完毕：全部敌人倒下则胜利，主角都行动过则敌人反击
     */
    private void endHeroTurn() {
        // Victory is checked first, so the last hit ends the battle before any retargeting or
        // enemy turn.
        boolean left = false;
        for (int i = 0; i < this.enemyCount; i++) {
            left |= this.enemyAlive(i);
        }
        if (!left) {
            this.victory();
            return;
        }
        // Moves the cursor off a dead target so the next attack does not hit an empty slot.
        if (!this.enemyAlive(this.target)) {
            this.moveTarget(1);
        }
        this.actingHero = this.nextHero(this.actingHero);
        // When every living hero has acted, enemies strike back and the round starts again from
        // the first living hero; if none is left after the enemy turn, the party is wiped out and
        // the dialog returns to the title.
        if (this.actingHero == -1) {
            this.enemyTurn();
            this.actingHero = this.nextHero(-1);
        }
        if (this.actingHero == -1) {
            this.openDialog(new String[]{"全军覆没"}, 2);
        }
    }

    /**
     * 每个活着的敌人攻击一位随机的活着的主角
     */
    private void enemyTurn() {
        // Dead enemies are skipped, and a skip flag is used up instead of attacking.
        for (int i = 0; i < this.enemyCount; i++) {
            if (!this.enemyAlive(i)) {
                continue;
            }
            if (this.enemySkip[i]) {
                this.enemySkip[i] = false;
                continue;
            }
            // Living heroes are counted again for each enemy, because an earlier enemy in the same
            // turn may have killed one.
            int living = 0;
            for (int k = 0; k < heroCount; k++) {
                living += this.heroes[k].totalStats[5] > 0 ? 1 : 0;
            }
            if (living == 0) {
                return;
            }
            // Picks uniformly among living heroes: k starts at the first living one and moves
            // forward pick times. With hero 0 dead and heroes 1 and 2 alive, pick 1 gives k = 1
            // and then nextHero(1) = 2.
            int pick = Math.abs(this.random.nextInt() % living);
            int k = this.nextHero(-1);
            for (; pick > 0; pick--) {
                k = this.nextHero(k);
            }
            Hero hero = this.heroes[k];
            short[] enemy = this.npcTable.stats[this.enemyRows[i]];
            // A dodge flag set by a friendly status skill makes this attack miss and is cleared.
            if (hero.statusFlags[0] == 1) {
                hero.statusFlags[0] = 0;
                this.enemyText = this.npcTable.names[this.enemyRows[i]] + "攻击落空";
                continue;
            }
            short damage = TableParser.damage(enemy[2], hero.totalStats[4], enemy[0], hero.totalStats[14]);
            // HP is clamped at zero; only the last enemy's message stays in enemyText.
            hero.totalStats[5] = (short) Math.max(0, hero.totalStats[5] - damage);
            this.enemyText = this.npcTable.names[this.enemyRows[i]] + "攻击" + hero.roleName + ",伤害" + damage;
        }
    }

    /**
     * 胜利：经验、升级、复活倒下的主角，然后掉落
     */
    private void victory() {
        // Experience is the sum of every enemy's index-5 stat.
        int exp = 0;
        for (int i = 0; i < this.enemyCount; i++) {
            exp += this.npcTable.stats[this.enemyRows[i]][5];
        }
        // Room for the header line plus one level-up line per hero.
        String[] lines = new String[4];
        lines[0] = "战斗胜利,获得经验" + exp;
        int count = 1;
        for (byte i = 0; i < heroCount; i++) {
            Hero hero = this.heroes[i];
            // Fallen heroes come back with 1 HP but get no experience from this fight.
            if (hero.totalStats[5] <= 0) {
                hero.totalStats[5] = 1;
                continue;
            }
            // At most one level per victory: leftover experience carries over and the threshold
            // doubles. With 8 of 10 and 5 gained the hero reaches 13, goes up a level, keeps 3 and
            // needs 20 next.
            hero.baseStats[15] += exp;
            if (hero.baseStats[15] >= hero.baseStats[16]) {
                hero.baseStats[14]++;
                hero.baseStats[15] -= hero.baseStats[16];
                hero.baseStats[16] *= 2;
                hero.applyBonuses();
                hero.computeTotals();
                this.inventory.applySetBonus(i);
                lines[count++] = hero.roleName + "升级到" + hero.baseStats[14] + "级";
            }
        }
        byte level = this.sceneLoader.level;
        // Drops are rolled for the scene level; each of the 6 slots whose index 16 lies from 1 to
        // 5 gets generated equipment, which replaces the label with its base name and adds its
        // four bonuses to fields 12, 11, 13 and 14 in that order.
        this.itemDrops.rollSlots(level);
        for (int j = 0; j < 6; j++) {
            short[] drop = this.itemDrops.dropStats[j];
            if (this.itemDrops.dropLabels[j][0] != null && drop[16] >= 1 && drop[16] <= 5) {
                Equipment equipment = new Equipment();
                equipment.generate(this.itemDrops.dropLabels[j][0], drop[0], (short) 0, (short) 0, (short) 0, (short) 0, drop[17], this.random);
                this.itemDrops.dropLabels[j][0] = equipment.baseName;
                drop[12] += equipment.statBonuses[0];
                drop[11] += equipment.statBonuses[1];
                drop[13] += equipment.statBonuses[2];
                drop[14] += equipment.statBonuses[3];
            }
        }
        // Follow-up 3 opens the drop screen once the player has read the results.
        this.openDialog(lines, 3);
    }

    private boolean hasDrops() {
        for (int j = 0; j < 6; j++) {
            if (this.itemDrops.dropLabels[j][0] != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 拾取光标下的掉落
     */
    private void pickUp() {
        for (byte j = 0; j < 6; j++) {
            // Each slot's icon is offset from the origin by 4 pixels per slot in x and 2 in y; the
            // first slot hit by the 15-pixel cursor is taken.
            if (this.itemDrops.hitTest(j, this.dropX, this.dropY, 15, ItemDrops.originX + (j << 2), ItemDrops.originY + (j << 1), 16)) {
                int held = this.bagCount();
                this.inventory.generateItem(this.itemDrops.dropStats[j], this.itemDrops.dropLabels[j]);
                // A pick-up that leaves the bag count unchanged means the bag was full, and the
                // drop stays on screen; drops with index 16 of -3 skip this check.
                if (this.itemDrops.dropStats[j][16] != -3 && this.bagCount() == held) {
                    this.showMessage("背包已满");
                    return;
                }
                this.showMessage("获得" + this.itemDrops.dropLabels[j][0]);
                // Only a successful pick-up clears the slot, which is what lets update leave the
                // drop screen once all six are empty.
                this.itemDrops.clearSlot(j);
                return;
            }
        }
    }

    /**
     * 背包中物品的件数
     */
    private int bagCount() {
        // Sums the count column over all 25 slots, so a stack of 3 counts as 3; pickUp, equip and
        // combine compare this before and after adding to detect a full bag.
        int n = 0;
        for (int i = 0; i < 25; i++) {
            n += this.inventory.slotStats[i][19];
        }
        return n;
    }

    // ================================================================
    //  菜单
    // ================================================================

    /**
     * 打开菜单（背包页）
     */
    private void openMenu(final int mode, final boolean title) {
        // Resets every sub-step of the menu so a page always opens at its top level; mode 0 is the
        // bag, 1 equipment and 4 settings, as menuFire uses them.
        this.inventory.mode = mode;
        this.fromTitle = title;
        this.bagState = 0;
        this.inventory.pageMode = 0;
        this.confirmed = false;
        this.confirmState = 0;
        this.choiceIndex = 0;
        this.heldAction = 0;
        this.state = MENU;
    }

    private void closeMenu() {
        // Goes back to whichever screen opened the menu.
        this.state = this.fromTitle ? TITLE : MAP;
        this.choiceIndex = 0;
    }

    /**
     * 右软键：退回一步，或关闭菜单
     */
    private void menuBack() {
        // Checked from the innermost step outward, so each right soft key press undoes one step:
        // hero choice back to the action popup, popup or combine choice back to browsing, part
        // list back to the equipment page, then the yes/no box, then the result message, and only
        // then the menu closes.
        InventoryScreen inv = this.inventory;
        if (inv.mode == 0 && this.bagState == 3) {
            this.bagState = 1;
        } else if (inv.mode == 0 && this.bagState != 0) {
            this.bagState = 0;
        } else if (inv.mode == 1 && inv.pageMode == 1) {
            inv.pageMode = 0;
        } else if (inv.mode == 4 && this.confirmed) {
            this.confirmed = false;
        } else if (inv.mode == 4 && this.confirmState == -1) {
            this.confirmState = 0;
        } else {
            this.closeMenu();
        }
    }

    private void menuFire() {
        InventoryScreen inv = this.inventory;
        // The cursor row plus the scroll offset gives the absolute bag slot.
        int slot = inv.listCursor + inv.scrollOffset;
        switch (inv.mode) {
            case 0:
                // Bag flow: FIRE on a non-empty slot opens the popup; popup row 0 (use) leads to
                // choosing a hero, row 1 (combine) remembers this slot and waits for a second, row
                // 2 (discard) removes one piece.
                if (this.bagState == 0 && inv.slotStats[slot][19] != 0) {
                    this.bagState = 1;
                    inv.popupCursor = 0;
                } else if (this.bagState == 1) {
                    if (inv.popupCursor == 0) {
                        this.bagState = 3;
                    } else if (inv.popupCursor == 1) {
                        this.bagState = 2;
                        this.selectedSlot = slot;
                    } else {
                        this.removeOne(slot);
                        this.bagState = 0;
                    }
                    inv.popupCursor = 0;
                } else if (this.bagState == 3) {
                    // In the hero-choice step popupCursor holds the hero index.
                    this.useItem((byte) inv.popupCursor, slot);
                    this.bagState = 0;
                } else if (this.bagState == 2) {
                    this.combine(this.selectedSlot, slot);
                }
                break;
            case 1:
                // The first FIRE opens the list of bag items for the current part, refreshing the
                // stash first so it matches the bag.
                if (inv.pageMode == 0) {
                    inv.pageMode = 1;
                    this.refreshItems();
                    inv.stashTop = 0;
                    inv.stashCursor = 0;
                } else if (inv.stashNames[inv.stashTop + inv.stashCursor] != null) {
                    // 第 n 件该部位的物品
                    int n = inv.stashTop + inv.stashCursor;
                    // Turns the list row n back into a bag slot by counting slots whose kind
                    // equals subTab + 1; the post-decrement matches when n reaches 0, so row 1
                    // picks the second matching slot.
                    for (int i = 0; i < 25; i++) {
                        if (inv.slotStats[i][15] == inv.subTab + 1 && n-- == 0) {
                            this.equip(inv.selected, inv.subTab, i);
                            break;
                        }
                    }
                    inv.pageMode = 0;
                }
                break;
            case 4:
                this.settingsFire();
                break;
        }
    }

    /**
     * 背包中某物品减少一个
     */
    private void removeOne(final int slot) {
        // Decrements before testing, and a count of zero or less clears the slot.
        if (--this.inventory.slotStats[slot][19] <= 0) {
            this.inventory.clearSlot(slot);
        }
        this.refreshItems();
    }

    /**
     * 使用物品：装备，或把属性点加给主角
     */
    private void useItem(final byte hero, final int slot) {
        // Kinds 1 to 5 are equipment for part kind - 1; any other item adds its fields 0 to 13 to
        // the hero's base stats and is used up.
        InventoryScreen inv = this.inventory;
        short kind = inv.slotStats[slot][15];
        if (kind >= 1 && kind <= 5) {
            this.equip(hero, kind - 1, slot);
            return;
        }
        for (int k = 0; k <= 13; k++) {
            this.heroes[hero].baseStats[k] += inv.slotStats[slot][k];
        }
        // Totals are recomputed before the set bonus is applied, which in turn comes before the
        // bag is refreshed.
        this.heroes[hero].computeTotals();
        inv.applySetBonus(hero);
        this.removeOne(slot);
    }

    /**
     * 把背包中的物品装备到主角的某部位，换下的装备放回背包
     */
    final void equip(final byte hero, final int part, final int slot) {
        InventoryScreen inv = this.inventory;
        Hero h = this.heroes[hero];
        short[] row = new short[22];
        // The row and texts are copied out first because removeOne may clear the slot and
        // refreshItems compacts the bag; the equipped piece always counts as 1.
        System.arraycopy(inv.slotStats[slot], 0, row, 0, 22);
        row[19] = 1;
        String name = inv.names[slot];
        String source = inv.descriptions[slot];
        String statText = inv.statTexts[slot];
        String skillText = inv.skillTexts[slot];
        this.removeOne(slot);
        // The old piece goes back to the bag; if the count is unchanged it did not fit, so the
        // removed piece is counted back and nothing is swapped.
        if (h.equipNames[part] != null) {
            int held = this.bagCount();
            inv.addItem(h.equipNames[part], h.equipDescriptions[part], h.equipStats[part], (short) 1);
            if (this.bagCount() == held) {
                // 背包已满：换下的装备放不回去，这次不换
                inv.slotStats[slot][19]++;
                this.showMessage("背包已满");
                return;
            }
        }
        h.equipStats[part] = row;
        h.equipNames[part] = name;
        h.equipDescriptions[part] = source;
        h.equipStatTexts[part] = statText;
        h.equipSkillTexts[part] = skillText;
        // Fields 16 to 18 each name a skill to raise; zero means none.
        for (int k = 16; k <= 18; k++) {
            if (row[k] != 0) {
                inv.addSkillLevel(hero, (byte) row[k]);
            }
        }
        h.computeTotals();
        inv.applySetBonus(hero);
        this.refreshItems();
    }

    /**
     * 合成：两件同级物品换一件高一级（负级物品低一级）的物品
     */
    final void combine(final int first, final int second) {
        InventoryScreen inv = this.inventory;
        short[][] stats = inv.slotStats;
        // Refuses an empty second slot, items of different level (field 20), or the same slot
        // picked twice with fewer than 2 pieces.
        if (stats[second][19] == 0 || stats[second][20] != stats[first][20] || first == second && stats[first][19] < 2) {
            return;
        }
        short level = stats[first][20];
        int held = this.bagCount();
        stats[first][19]--;
        stats[second][19]--;
        if (stats[first][19] <= 0) {
            inv.clearSlot(first);
        }
        if (stats[second][19] <= 0) {
            inv.clearSlot(second);
        }
        this.refreshItems();
        // The result is one level further from zero: level 2 gives 3, level -1 gives -2, level 0
        // gives -1.
        this.itemDrops.rollDrop((short) (level > 0 ? level + 1 : level - 1));
        inv.generateItem(this.itemDrops.currentStats, this.itemDrops.currentNames);
        // Two pieces were used and one added, so a full bag leaves the count below held - 1 (10
        // held, 8 after use, 9 expected); the used counts are then put back.
        if (this.bagCount() < held - 1) {
            // 背包已满：两件都没有用掉
            stats[first][19]++;
            stats[second][19]++;
            this.showMessage("背包已满");
        } else {
            this.showMessage("合成得到" + this.itemDrops.currentNames[0]);
        }
        // Only a combine that gets past the checks returns to browsing; after a refusal the bag
        // stays in the combine step.
        this.bagState = 0;
    }

    /**
     * 设置页的确认键
     */
    private void settingsFire() {
        // settingIndex 0 saves and 1 loads, while 2 and above show the options list. FIRE steps
        // through choosing a slot, the yes/no box, running save or load on yes, showing the
        // result, and clearing it; row 3 is the back entry.
        if (this.inventory.settingIndex < 2) {
            if (this.confirmState == -1) {
                this.confirmState = 0;
            } else if (this.confirmed) {
                this.confirmed = false;
                if (this.confirmState == 0) {
                    this.slotMessage = this.inventory.settingIndex == 0 ? this.save(this.choiceIndex) : this.load(this.choiceIndex);
                    this.confirmState = -1;
                }
            } else if (this.choiceIndex == 3) {
                this.closeMenu();
            } else {
                this.confirmed = true;
                this.confirmState = 0;
            }
            return;
        }
        // Options are 0 sound toggle, 1 back to the title, 2 switch the walking hero, 3 exit.
        switch (this.choiceIndex) {
            case 0:
                this.soundMode = (byte) (1 - this.soundMode);
                if (this.soundMode == 1) {
                    this.midiPlayer.stop();
                } else {
                    this.midiPlayer.playResource(this.sceneLoader.musicPath);
                    this.midiPlayer.start();
                }
                break;
            case 1:
                this.state = TITLE;
                this.choiceIndex = 0;
                break;
            case 2:
                // The new walking hero takes the old one's screen position and facing, so the
                // party does not jump when switched.
                Hero old = this.heroes[this.walkingHero];
                old.position.setFlag(false);
                this.walkingHero = (this.walkingHero + 1) % heroCount;
                Hero hero = this.heroes[this.walkingHero];
                hero.position.setPosition(old.position.getPosX(), old.position.getPosY());
                hero.position.setFlag(true);
                hero.position.setData(this.sequence(hero, this.facing, false));
                break;
            case 3:
                this.midlet.exitApp();
                break;
        }
    }

    private static void writeText(final DataOutputStream out, final String text) throws IOException {
        // writeUTF cannot take null, so null is written as an empty string; readText turns empty
        // strings back into null, so an empty text never round-trips.
        out.writeUTF(text == null ? "" : text);
    }

    private static String readText(final DataInputStream in) throws IOException {
        String text = in.readUTF();
        return text.length() == 0 ? null : text;
    }

    /**
     * 存档到第 n 个记录集
     */
    final String save(final int n) {
        // The write order here must match load exactly, since the data has no field markers.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            InventoryScreen inv = this.inventory;
            out.writeInt(sceneIndex);
            out.write(sceneFlags);
            out.writeInt(this.walkingHero);
            out.writeInt(inv.gold);
            for (int s = 0; s < 25; s++) {
                writeText(out, inv.names[s]);
                writeText(out, inv.descriptions[s]);
                writeText(out, inv.statTexts[s]);
                writeText(out, inv.skillTexts[s]);
                for (int k = 0; k < 22; k++) {
                    out.writeShort(inv.slotStats[s][k]);
                }
            }
            for (int i = 0; i < heroCount; i++) {
                Hero hero = this.heroes[i];
                for (int k = 0; k < 22; k++) {
                    out.writeShort(hero.baseStats[k]);
                }
                for (int p = 0; p < 5; p++) {
                    for (int k = 0; k < 22; k++) {
                        out.writeShort(hero.equipStats[p][k]);
                    }
                    writeText(out, hero.equipNames[p]);
                    writeText(out, hero.equipDescriptions[p]);
                    writeText(out, hero.equipStatTexts[p]);
                    writeText(out, hero.equipSkillTexts[p]);
                }
                for (int k = 0; k < 30; k++) {
                    out.writeByte(hero.skillIds[k]);
                    out.writeShort(hero.skillLevels[k]);
                    out.writeByte(hero.skillUpgraded[k]);
                    writeText(out, hero.skillNames[k]);
                    writeText(out, hero.skillLabels[k]);
                }
            }
            byte[] data = bytes.toByteArray();
            // Each slot's store keeps a single record: record id 1 is overwritten when present,
            // otherwise the first record is added.
            RecordStore store = this.recordStores.stores[n];
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            return "存档成功";
        } catch (Exception e) {
            e.printStackTrace();
            return "存档失败";
        }
    }

    /**
     * 从第 n 个记录集读档
     */
    final String load(final int n) {
        // An empty store returns a message without touching the current game.
        if (!this.recordStores.hasRecords(n)) {
            return "无记录";
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.recordStores.stores[n].getRecord(1)));
            InventoryScreen inv = this.inventory;
            sceneIndex = in.readInt();
            sceneFlags = new byte[5];
            in.readFully(sceneFlags);
            this.walkingHero = in.readInt();
            inv.gold = in.readInt();
            for (int s = 0; s < 25; s++) {
                inv.names[s] = readText(in);
                inv.descriptions[s] = readText(in);
                inv.statTexts[s] = readText(in);
                inv.skillTexts[s] = readText(in);
                for (int k = 0; k < 22; k++) {
                    inv.slotStats[s][k] = in.readShort();
                }
            }
            // Heroes are rebuilt before their saved fields are read, so anything not in the save
            // starts from createHeroes' defaults.
            this.createHeroes();
            for (byte i = 0; i < heroCount; i++) {
                Hero hero = this.heroes[i];
                for (int k = 0; k < 22; k++) {
                    hero.baseStats[k] = in.readShort();
                }
                for (int p = 0; p < 5; p++) {
                    for (int k = 0; k < 22; k++) {
                        hero.equipStats[p][k] = in.readShort();
                    }
                    hero.equipNames[p] = readText(in);
                    hero.equipDescriptions[p] = readText(in);
                    hero.equipStatTexts[p] = readText(in);
                    hero.equipSkillTexts[p] = readText(in);
                }
                for (int k = 0; k < 30; k++) {
                    hero.skillIds[k] = in.readByte();
                    hero.skillLevels[k] = in.readShort();
                    hero.skillUpgraded[k] = in.readByte();
                    hero.skillNames[k] = readText(in);
                    hero.skillLabels[k] = readText(in);
                }
                // Totals and set bonuses are recomputed from the loaded rows rather than stored.
                hero.computeTotals();
                this.inventory.applySetBonus(i);
            }
            this.refreshItems();
            // The scene is restarted from the loaded sceneIndex, and fromTitle is cleared so
            // closing the menu goes to the map instead of the title.
            this.startScene();
            this.fromTitle = false;
            return "读档成功";
        } catch (Exception e) {
            e.printStackTrace();
            return "读档失败";
        }
    }

    // ================================================================
    //  按键
    // ================================================================

    protected final synchronized void keyPressed(final int keyCode) {
        // Soft keys are mapped to action 0 so getGameAction is never asked about them; any
        // direction is stored as heldAction in every state, though only the map uses it.
        int action = keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT ? 0 : this.getGameAction(keyCode);
        if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
            this.heldAction = action;
        }
        // An open dialog takes all keys, and only FIRE acts on it.
        if (this.talking) {
            if (action == FIRE) {
                this.advanceDialog();
            }
            return;
        }
        switch (this.state) {
            case TITLE:
                if (action == UP || action == DOWN) {
                    // Adding 2 modulo 3 moves up one row; from row 0 it wraps to row 2.
                    this.choiceIndex = (byte) ((this.choiceIndex + (action == UP ? 2 : 1)) % 3);
                } else if (action == FIRE && this.choiceIndex == 0) {
                    this.newGame();
                } else if (action == FIRE && this.choiceIndex == 1) {
                    // Loading from the title needs an inventory to draw the settings page and
                    // receive the save, so one is created here with the page set to loading.
                    this.inventory = new InventoryScreen(this);
                    this.inventory.settingIndex = 1;
                    this.openMenu(4, true);
                } else if (action == FIRE) {
                    this.midlet.exitApp();
                }
                break;
            case MAP:
                if (action == FIRE && !eventRunning) {
                    this.talk();
                } else if (keyCode == SOFT_LEFT) {
                    this.openMenu(0, false);
                }
                break;
            case BOARD:
                // The cursor covers the five scenes, 0 to 4, and FIRE loads the chosen one.
                if (action == UP && this.boardCursor > 0) {
                    this.boardCursor--;
                } else if (action == DOWN && this.boardCursor < 4) {
                    this.boardCursor++;
                } else if (action == FIRE) {
                    sceneIndex = this.boardCursor;
                    this.startScene();
                    this.state = MAP;
                } else if (keyCode == SOFT_RIGHT) {
                    this.state = MAP;
                }
                break;
            case BATTLE:
                Hero hero = this.heroes[this.actingHero];
                if (action == LEFT || action == RIGHT) {
                    this.moveTarget(action == LEFT ? -1 : 1);
                } else if ((action == UP || action == DOWN) && this.castMode) {
                    // In cast mode up and down cycle through learned skills instead of the
                    // commands.
                    this.skillChoice = this.nextSkill(hero, this.skillChoice, action == UP ? -1 : 1);
                } else if (action == UP || action == DOWN) {
                    this.battleMenu = (this.battleMenu + (action == UP ? 2 : 1)) % 3;
                } else if (action == FIRE && this.castMode) {
                    this.cast();
                } else if (action == FIRE && this.battleMenu == 0) {
                    this.attack();
                } else if (action == FIRE && this.battleMenu == 1) {
                    // Cast mode is entered only when the hero has a learned skill; otherwise the
                    // message says so.
                    this.skillChoice = this.nextSkill(hero, -1, 1);
                    this.castMode = this.skillChoice != -1;
                    this.battleText = this.castMode ? null : "没有魔法";
                } else if (action == FIRE) {
                    this.escape();
                } else if (keyCode == SOFT_RIGHT) {
                    this.castMode = false;
                }
                break;
            case DROPS:
                if (action == LEFT || action == RIGHT) {
                    this.dropX += action == LEFT ? -4 : 4;
                } else if (action == UP || action == DOWN) {
                    this.dropY += action == UP ? -4 : 4;
                } else if (action == FIRE) {
                    this.pickUp();
                } else if (keyCode == SOFT_RIGHT) {
                    this.state = MAP;
                }
                break;
            case MENU:
                // The left soft key cycles the five menu pages, except when opened from the title,
                // which is limited to loading.
                if (keyCode == SOFT_LEFT && !this.fromTitle) {
                    this.openMenu((this.inventory.mode + 1) % 5, false);
                } else if (keyCode == SOFT_RIGHT) {
                    this.menuBack();
                } else if ((action == LEFT || action == RIGHT) && !this.fromTitle) {
                    this.inventory.handleKey(action == RIGHT ? 1 : 2);
                } else if (action == UP || action == DOWN) {
                    this.inventory.moveCursor(action == UP ? 3 : 4);
                } else if (action == FIRE) {
                    this.menuFire();
                }
                break;
        }
    }

    protected final synchronized void keyReleased(final int keyCode) {
        // Only releasing the key for the held direction stops walking, so with a second direction
        // pressed, letting go of the first keeps the hero moving.
        if (keyCode != SOFT_LEFT && keyCode != SOFT_RIGHT && this.getGameAction(keyCode) == this.heldAction) {
            this.heldAction = 0;
        }
    }

    // ================================================================
    //  绘制
    // ================================================================

    protected final synchronized void paint(final Graphics g) {
        // Clears to black each frame before the state's own drawing.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        switch (this.state) {
            case TITLE:
                this.drawTitle(g);
                break;
            case MAP:
                this.drawMap(g);
                break;
            case BOARD:
                this.inventory.drawBoard(g);
                break;
            case BATTLE:
                this.drawBattle(g);
                break;
            case DROPS:
                // Reuses the battle screen, which skips its command box outside BATTLE, then draws
                // the drop icons and a 16 by 16 cursor (drawRect 15 covers 16 pixels) with a hover
                // description.
                this.drawBattle(g);
                this.itemDrops.drawIcons(g, ItemDrops.originX, ItemDrops.originY, 0, 0);
                g.setColor(255, 255, 0);
                g.drawRect(this.dropX, this.dropY, 15, 15);
                this.itemDrops.drawHover(this.dropX, this.dropY, 15, 0, 0, g);
                break;
            case MENU:
                this.inventory.paint(g);
                this.drawBagPopup(g);
                break;
        }
        // Drawn last so the dialog covers whichever screen is under it.
        if (this.talking) {
            this.drawDialog(g);
        }
    }

    private void drawTitle(final Graphics g) {
        try {
            // The image is loaded once; if that fails only a message is printed and the menu is
            // still drawn over black.
            if (this.titleImage == null) {
                this.titleImage = Image.createImage("/sysBG.png");
            }
            g.drawImage(this.titleImage, 0, 0, 0);
        } catch (IOException e) {
            System.out.println("System BackGround Load Error");
        }
        drawMenuCursor(30, 91, screenWidth - 60, this.choiceIndex, g);
        g.setColor(232, 232, 228);
        g.drawString("开始游戏", screenWidth / 2, 100, 17);
        g.drawString("读取进度", screenWidth / 2, 120, 17);
        g.drawString("退出游戏", screenWidth / 2, 140, 17);
    }

    /**
     * Layered from the bottom: tiles, scene elements, actors, then the walking hero on top.
     */
    private void drawMap(final Graphics g) {
        SceneLoader scene = this.sceneLoader;
        this.tileLayer.drawRegion(0, g);
        for (int i = 0; i < scene.elementCount; i++) {
            // Scene elements follow the first tableCount table entries; each takes its x from the
            // entry, its y from elementY and its mirror flag from entry[5].
            int[] entry = scene.tableEntries[scene.tableCount + i];
            Image image = scene.elementImages[scene.elementImageIndex[i]];
            drawClipped(g, image, 0, 0, image.getWidth(), image.getHeight(), entry[5], entry[1] - this.viewX(),
                    scene.elementY[i] - this.viewY());
        }
        for (int i = 0; i < this.actors.length; i++) {
            this.actors[i].paint(g, this.viewX(), this.viewY());
        }
        this.heroes[this.walkingHero].drawSprites(g);
    }

    private void drawBattle(final Graphics g) {
        g.setColor(40, 28, 20);
        g.fillRect(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < this.enemyCount; i++) {
            if (!this.enemyAlive(i)) {
                continue;
            }
            // Enemies sit in 58-pixel columns, and the target frame is drawn only during command
            // input.
            int x = 2 + i * 58;
            if (i == this.target && this.state == BATTLE) {
                this.drawFrame(x, 2, 56, 40, g);
            }
            g.setColor(232, 232, 228);
            g.drawString(this.npcTable.names[this.enemyRows[i]], x + 4, 6, 0);
            g.drawString("HP" + this.enemyHp[i], x + 4, 22, 0);
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        for (int i = 0; i < heroCount; i++) {
            Hero hero = this.heroes[i];
            // Portraits are requested on every paint, and a hero without one is drawn with text
            // only; dead heroes' text is grey.
            hero.loadPortrait();
            if (hero.portrait != null) {
                g.drawImage(hero.portrait, hero.battleX, hero.battleY, 0);
            }
            if (i == this.actingHero && this.state == BATTLE) {
                this.drawFrame(hero.battleX - 2, hero.battleY - 2, 44, 44, g);
            }
            g.setColor(hero.totalStats[5] > 0 ? 0xe8e8e4 : 0x808080);
            g.drawString(hero.roleName, hero.battleX, hero.battleY + 42, 0);
            g.drawString("HP" + hero.totalStats[5] + "/" + hero.totalStats[6], hero.battleX, hero.battleY + 56, 0);
            g.drawString("MP" + hero.totalStats[7] + "/" + hero.totalStats[8], hero.battleX, hero.battleY + 70, 0);
        }
        // The small font is used only for the hero panels and is reset before the command box.
        g.setFont(Font.getDefaultFont());
        if (this.state != BATTLE) {
            return;
        }
        this.drawBox(0, 144, screenWidth, 64, g);
        g.setColor(232, 232, 228);
        // Cast mode replaces the command row with the chosen skill's name and level.
        if (this.castMode) {
            Hero hero = this.heroes[this.actingHero];
            g.drawString("魔法:" + hero.skillNames[this.skillChoice] + " " + hero.skillLevels[this.skillChoice] + "级", 8, 148, 0);
        } else {
            String[] items = {"攻击", "魔法", "逃跑"};
            for (int i = 0; i < 3; i++) {
                if (i == this.battleMenu) {
                    g.setColor(252, 250, 107);
                } else {
                    g.setColor(182, 171, 151);
                }
                g.drawString(items[i], 12 + i * 56, 148, 0);
            }
        }
        g.setColor(182, 171, 151);
        if (this.battleText != null) {
            g.drawString(this.battleText, 6, 168, 0);
        }
        if (this.enemyText != null) {
            g.drawString(this.enemyText, 6, 186, 0);
        }
    }

    /**
     * 背包页的操作菜单和人物选择
     */
    private void drawBagPopup(final Graphics g) {
        // Shown only on the bag page during the action popup or hero choice; the same box lists
        // either the actions or the heroes' names.
        if (this.inventory.mode != 0 || (this.bagState != 1 && this.bagState != 3)) {
            return;
        }
        this.drawBox(110, 30, 60, 70, g);
        drawMenuCursor(112, 28, 56, this.inventory.popupCursor, g);
        g.setColor(232, 232, 228);
        for (int i = 0; i < 3; i++) {
            String text = this.bagState == 1 ? (i == 0 ? "使用" : (i == 1 ? "合成" : "丢弃")) : this.heroes[i].roleName;
            g.drawString(text, 122, 37 + i * 20, 0);
        }
    }

    /**
     * 对话框：逐字显示，颜色码不显示而改变颜色
     */
    private void drawDialog(final Graphics g) {
        ColorText text = this.colorText;
        int top = screenHeight - 64;
        // A 64-pixel box at the bottom, with the text starting at x 52 to the right of the icon.
        this.drawBox(0, top, screenWidth, 64, g);
        if (text.icon != null) {
            g.drawImage(text.icon, 6, top + 12, 0);
        }
        int left = 52;
        text.cursorX = left;
        text.cursorY = top + 6;
        // Colour code 'z' is applied before any text, so each repaint starts from the same colour.
        text.applyColor('z', g);
        Font font = g.getFont();
        // Only the characters revealed so far are laid out, and this happens again on every paint;
        // colour codes change the colour and take no width.
        for (int i = 0; i < text.charIndex; i++) {
            char c = text.textBuffer[i];
            if (ColorText.isColorCode(c)) {
                text.applyColor(c, g);
                continue;
            }
            int w = font.charWidth(c);
            // Wraps when the next character would pass x 170 (176 - 6); there is no vertical
            // limit, so a long page can run past the box.
            if (text.cursorX + w > screenWidth - 6) {
                text.cursorX = left;
                text.cursorY += font.getHeight();
            }
            g.drawChar(c, text.cursorX, text.cursorY, 0);
            text.cursorX += w;
        }
    }
}
