/*
 * Runs one level of a side-scrolling tile game. It loads every level map from a packed resource,
 * decodes each map cell into terrain or a spawn for the pooled allies and enemies, and paints the
 * map, sprites, bottom HUD and dialog box from a clamped camera. The canvas calls update once per
 * tick and paint on repaint, and update moves from a closing-curtain phase through story dialog
 * into play, where it checks the level goal against counts of live entities. Sprites call back
 * into blockingTypeAt, hitTest, moveEntities, throwGrenade, scrollCamera and the sound methods.
 * Two dirty flags let paint redraw only the map band or only the HUD, and saveState and
 * restoreState share one field order.
 */
package JalroRen;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {

    /**
     * Set when loadLevel runs past the last level or when showMessage is called with endOfLevel
     * true; update returns true while it holds.
     */
    private boolean finished = false;
    /**
     * True while a level is loading, during the story, and while victory lines show; exposed
     * through isInDialog.
     */
    private boolean inDialog = true;
    private Sound soundStart;
    private Sound soundHit;
    private Sound soundAlarm;
    /**
     * Tone data handed to the Sound constructor with type 1 in the constructor; each array feeds
     * exactly one Sound.
     */
    byte[] alarmTone = {2, 74, 58, 64, 4, 0, 21, 28, 78, -124, 32, 66, -120, 49, 66, 16, 33, 68, -106, -96, 0};
    byte[] hitTone = {2, 74, 58, 64, 4, 0, 17, 38, 70, 36, 98, 70, -124, 32, 66, -120, 35, 0, 0};
    byte[] startTone = {2, 74, 58, 64, 4, 0, 17, 28, -126, 44, 39, 2, -112, 45, 3, 16, 55, 0, 0};
    private Font font;
    private Random random = new Random();
    protected Image background;
    protected Image tileImage;
    protected Image blockImage;
    /**
     * Raised by scrollCamera, requestRedraw and any entity update that reports a change, and
     * cleared only at the start of paint's map branch.
     */
    private boolean dirty;   //地图区域重绘
    private boolean hudDirty;  //底部信息区域重绘标志
    /**
     * Computed once in the constructor so the view band plus the 24-pixel HUD row sit centred,
     * e.g. screenHeight 208 gives (208 - 24 - 100) / 2 = 42.
     */
    static int marginY;
    static int viewHeight = 100;  //游戏区域的高度

    static int levelIndex = 0;
    static int tileSize = 24;   //图块大小
    /**
     * Map size in pixels (tiles times tileSize), set by loadLevel and restoreState and used for
     * camera clamping and bounds tests.
     */
    static int mapWidth;
    static int mapHeight;
    /**
     * One-based number of the furthest level reached; only loadLevel's advance branch raises it,
     * never lowers it.
     */
    static int maxLevel = 0;

    /**
     * Added to world coordinates to get screen x; scrollCamera clamps it so the map's left and
     * right edges stay on screen where the map is wide enough.
     */
    private int cameraX;  //世界坐标到屏幕的X偏移
    private int cameraY;  //世界坐标到屏幕的Y偏移
    private int firstCol;  //当前视野第一个瓦片列号
    private int firstRow;  //当前视野第一个瓦片行号
    /**
     * lastCol and lastRow are exclusive bounds, clamped to the grid size by updateViewport.
     */
    private int lastCol;
    private int lastRow;
    /**
     * Width or height of each black curtain bar; loadLevel sets only one of the two nonzero, which
     * picks side bars or top and bottom bars.
     */
    private int curtainX;
    private int curtainY;

//图块属性标志
    public static final int BLOCKED = 64;
    public static final int OPEN = 1;
    public static final int SOLID = 2;
    public static final int LADDER = 4;
    public static final int FORTRESS = 8;

    /**
     * Indexed by the low byte of a tile id, so valid ids run from 0 to 12; id 0 is OPEN and
     * drawTiles skips it.
     */
    private int tileFlags[] = {OPEN, SOLID, SOLID, SOLID, SOLID, LADDER | OPEN, SOLID | LADDER, SOLID, OPEN, SOLID, SOLID, SOLID | LADDER, SOLID | LADDER};
    /**
     * Raw encoded cells per level as [level][row][col], read once in the constructor and never
     * modified; loadLevel decodes a copy into tileGrid.
     */
    private int levelMaps[][][];

    /**
     * Each line starts with a two-character speaker prefix that drawMessage reads to place the
     * portrait.
     */
    private String[] victoryLines = {"队员：队长，任务完成了", "歪歪：好，大家辛苦了"};
    private String[] retreatLines = {"队员：上级派人来了", "歪歪：哇，估计是要有大任务了", "歪歪：今天先收队"};
    /**
     * One array per level, shown line by line at level start; the last entry of each is the task
     * line, reused as the idle hint in update.
     */
    public static String[][] storyLines = {
            {"第一关：初试身手", "歪歪：进来附近敌军情况如何?", "队员甲：鬼子活动越来越猖狂了，昨天把张庄的张小二抓走了。", "队员乙：现在三两个鬼子也敢出来活动，昨天李庄的猪一头也没剩下。。。", "歪歪：岂有此理，先狠狠教训他们一顿，让他们不敢随便出来活动。", "任务：杀死8个鬼子。"},
            {"第二关：反击", "队员：昨天大队鬼子开到王庄。", "歪歪：嗯？", "队员：在庄子四周修了几个小哨所，我们的游击队员活动受到了很阻碍。", "歪歪：干掉他们。", "任务：炸毁全部哨所。"},
            {"第三关：保护地道", "队员：不好了。", "歪歪：嗯？", "队员：何二鬼子带领大批日本人找到了我们的地道入口!", "歪歪：知道了，组织队员，马上出发。", "任务：消灭进入地道的全部鬼子。"},
            {"第四关：炸碉堡", "歪歪：告诉大家一个好消息。", "队员：好啊。", "歪歪：我方主力部队要攻打附近县城了。", "队员：终于等到了。", "歪歪：要求我们相机炸毁南门的碉堡", "队员：没问题", "任务：炸毁全部碉堡"},
            {"第五关： 新式坦克", "队员：我们的侦察员得到一个情报", "歪歪：说", "队员：昨天鬼子从本土新运来100辆坦克，全部在附近的基地。", "歪歪：我们把他们干掉，岂不是给正面兄弟一个支持。", "队员：队长高明。", "任务：炸毁坦克。"},
            {"第六关：消灭731部队", "歪歪：上级情报说，我们附近有个731部队。", "队员：日本人都不是好鸟。", "歪歪：这个731部队更坏，他们研究化学武器，用中国的活人做实验。", "队员：消灭他们。", "歪歪：正是，情报说他们的基地在一个山洞中，进入基地需要4把钥匙", "任务：找到4把钥匙"},
            {"第七关：消灭杀人魔王", "队员：情报说杀人魔王谷寿夫的部队要从附近经过。", "歪歪：哼，不能让他看到明天的太阳！", "队员：为南京死难的中国人报仇。", "任务：消灭谷寿夫"}
    };

    /**
     * Per level: {background image number, goal type, goal target}; its length sets the level
     * count. Goal type 0 means kills reach the target, or with target 0 no uncaptured kind 1 or 2
     * ally remains; type 1 with target 0, 1 or 2 means no posts, blockhouses or tanks remain; type
     * 2 means items reach the target; type 3 means no "other" allies remain. For example {0, 0, 8}
     * loads /bk0.png and needs 8 kills.
     */
    private int[][] levelGoals = {{0, 0, 8}, {1, 1, 0}, {1, 0, 0}, {0, 1, 1}, {1, 1, 2}, {1, 2, 4}, {0, 3, 0
    }};

    /**
     * Working grid for the current level holding only terrain ids; spawn cells are zeroed, and
     * this grid is what saveState writes.
     */
    private int[][] tileGrid;

    /**
     * The player is an Ally built with a null third argument, while every pooled ally and enemy
     * gets the player there.
     */
    private Ally player;
    /**
     * Fixed pools of 28; allyCount and enemyCount mark how many leading slots are in use, and
     * update trims them to one past the last live slot.
     */
    private Ally[] allies;
    private Enemy[] enemies;
    private int allyCount = 0;
    private int enemyCount = 0;

    /**
     * Starts at 20 each level; the HUD bar width is scaled by energy / 20.
     */
    protected int energy;
    protected int bullets;
    protected int grenades;
    protected int stars;
    protected int rank;
    protected int items;
    protected int kills;
    /**
     * Player spawn point from the map cell with flag 7; saved and restored with the rest of the
     * state.
     */
    protected int heroX;
    protected int heroY;
    /**
     * Holds statePlay, stateCurtain or stateStory and selects the branch at the top of update.
     */
    private int phase;
    /**
     * Countdown for showMessage's 50 ms waits; onTap cuts it to 1 so the current wait ends on the
     * next step.
     */
    private int messageTimer = 0;
    /**
     * Counts update ticks while the player is idle; only onTap and the 200-tick rollover reset it.
     */
    private int idleTicks = 0;

    private final int statePlay = 0;
    private final int stateCurtain = 1;
    private final int stateStory = 2;
    private MainGameCanvas canvas;
    /**
     * Current dialog text or null; besides the dialog box it switches the HUD's right slot to a
     * message icon.
     */
    private String message = null;

    /**
     * Reads /data.png as a stream of ints: first a three-int header per level (columns, rows, one
     * skipped value), then every level's cells row by row. All headers must be read before any
     * cells because the cells follow the whole header block, and the level count comes from
     * levelGoals.length, so the goals table and the resource must agree.
     */
    public GameScreen(Font font, MainGameCanvas canvas) throws Exception {
        this.font = font;
        this.canvas = canvas;
        marginY = (MainGameCanvas.screenHeight - tileSize - viewHeight) / 2;
        tileImage = Image.createImage("/map.png");
        blockImage = Image.createImage("/bl.png");
        // The player is created first because every pooled ally and enemy receives it in its
        // constructor.
        player = new Ally(blockImage, this, null);
        soundStart = new Sound(startTone, 1);
        soundHit = new Sound(hitTone, 1);
        soundAlarm = new Sound(alarmTone, 1);
        allies = new Ally[28];
        int i = 0;
        for (i = 0; i < allies.length; ++i)
            allies[i] = new Ally(blockImage, this, this.player);
        enemies = new Enemy[28];
        for (i = 0; i < enemies.length; ++i)
            enemies[i] = new Enemy(this, MainGameCanvas.spriteSheet, this.player);
        InputStream ins = this.getClass().getResourceAsStream("/data.png");
        DataInputStream dataInputStream = new DataInputStream(ins);
        levelMaps = new int[levelGoals.length][][];
        for (i = 0; i < levelMaps.length; ++i) {
            int columns = dataInputStream.readInt();
            int rows = dataInputStream.readInt();
            // The third header value is read only to advance the stream.
            dataInputStream.readInt();
            levelMaps[i] = new int[rows][columns];
        }
        for (i = 0; i < levelMaps.length; ++i) {
            for (int j = 0; j < levelMaps[i].length; ++j) {
                for (int k = 0; k < levelMaps[i][j].length; ++k) {
                    levelMaps[i][j][k] = dataInputStream.readInt();
                }
            }
        }
        dataInputStream.close();
    }

    /**
     * Puts the hero at three quarters of the screen width when large is true, otherwise one
     * quarter, and at two thirds of the view height, then clamps. Example with screenWidth 176,
     * large false and mapWidth 480: heroX 300 gives 44 - 300 = -256 and stays, while heroX 460
     * gives -416, and since 176 + 416 > 480 it becomes 176 - 480 = -304 so the map's right edge
     * meets the screen edge. Returns true, marks the map dirty and recomputes the visible tiles
     * only when the camera moved.
     */
    boolean scrollCamera(int heroX, int heroY, boolean large) {
        int oldX = this.cameraX;
        int oldY = this.cameraY;
        this.cameraX = large ? (MainGameCanvas.screenWidth * 3 >> 2) - heroX : (MainGameCanvas.screenWidth >> 2) - heroX;
        if (this.cameraX > 0)
            this.cameraX = 0;
        if (MainGameCanvas.screenWidth - this.cameraX > mapWidth)
            this.cameraX = MainGameCanvas.screenWidth - mapWidth;
        this.cameraY = this.viewHeight * 2 / 3 - heroY;
        if (this.viewHeight - this.cameraY > mapHeight)
            this.cameraY = this.viewHeight - mapHeight;
        if (oldX != this.cameraX || oldY != this.cameraY) {
            this.dirty = true;
            this.updateViewport();
            return true;
        }
        return false;
    }

    /**
     * Reuses the first dead slot below enemyCount; otherwise extends enemyCount by one, and
     * returns null once all 28 slots are in use.
     */
    private Enemy allocEnemy() {
        for (int i = 0; i < enemyCount; ++i) {
            if (enemies[i].isDead())
                return enemies[i];
        }
        if (enemyCount >= enemies.length)
            return null;
        enemyCount += 1;
        return enemies[enemyCount - 1];
    }

    /**
     * Turns the camera offset into a tile range, rounding the end up by adding tileSize - 1.
     * Example: cameraX -50 on a 176-wide screen gives firstCol 50 / 24 = 2 and lastCol (176 + 50 +
     * 23) / 24 = 10. Needs tileGrid set, so it can run only after a level is loaded or restored.
     */
    private void updateViewport() {
        firstCol = (-cameraX) / tileSize;
        lastCol = (MainGameCanvas.screenWidth - (cameraX) + tileSize - 1) / tileSize;
        if (lastCol > tileGrid[0].length)
            lastCol = tileGrid[0].length;
        firstRow = (-cameraY) / tileSize;
        lastRow = (viewHeight - cameraY + tileSize - 1) / tileSize;
        if (lastRow > tileGrid.length)
            lastRow = tileGrid.length;
    }

    /**
     * Draws each nonzero tile by clipping to its cell and drawing the whole tileset shifted left
     * so frame (id - 1) lands inside the clip, e.g. id 3 shifts the sheet by 48 pixels.
     */
    private void drawTiles(Graphics g, int firstCol, int firstRow, int lastCol, int lastRow, int left, int top, int[][] tiles) {
        int tileTop = top + firstRow * tileSize;
        for (int r = firstRow; r < lastRow; r++, tileTop += tileSize) {
            // Negative rows and columns can come from updateViewport when the camera offset is
            // positive, so they are skipped here rather than clamped there.
            if (r < 0)
                continue;
            int x = left + firstCol * tileSize;
            for (int c = firstCol; c < lastCol; c++, x += tileSize) {
                if (c < 0)
                    continue;
                int id = tiles[r][c] & 0xFF;
                if (id <= 0)
                    continue;
                // A tile reaching past the bottom of the view band gets a shorter clip so it does
                // not spill into the margin or HUD, e.g. with marginY 42 the band ends at 142 and
                // a tile at 130 is clipped to 12 pixels.
                if (tileTop + tileSize < marginY + viewHeight)
                    g.setClip(x, tileTop, tileSize, tileSize);
                else
                    g.setClip(x, tileTop, tileSize, marginY + viewHeight - tileTop);
                g.drawImage(tileImage, x - (tiles[r][c] - 1) * tileSize, tileTop, Graphics.LEFT | Graphics.TOP);
            }
        }
        // Restores a full-screen clip so sprites, margins and HUD drawn afterwards are not cut to
        // the last tile.
        g.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
    }

    /**
     * Plays only when sound is enabled and none of the three tones is playing, so one tone never
     * interrupts another; played once at gain 240.
     */
    void playStartSound() {
        if (!MainGameCanvas.soundEnabled) {
            return;
        }
        if (soundStart.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        if (soundHit.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        if (soundAlarm.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        soundStart.setGain(240);
        soundStart.play(1);
    }

    /**
     * Same gating as playStartSound, for the hit tone.
     */
    void playHitSound() {
        if (!MainGameCanvas.soundEnabled) {
            return;
        }
        if (soundStart.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        if (soundHit.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        if (soundAlarm.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        soundHit.setGain(240);
        soundHit.play(1);
    }

    /**
     * Same gating as playStartSound, for the alarm tone; loadLevel calls it at every level start.
     */
    void playAlarmSound() {
        if (!MainGameCanvas.soundEnabled) {
            return;
        }
        if (soundStart.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        if (soundHit.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        if (soundAlarm.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        soundAlarm.setGain(240);
        soundAlarm.play(1);
    }

    /**
     * Pixel centre of a tile index, e.g. index 3 gives 72 + 12 = 84.
     */
    private int tileCenter(int index) {
        return (index) * tileSize + (tileSize >> 1);
    }

    /**
     * With jumpMode true it starts the given level with fresh supplies; with false it advances
     * levelIndex, adds 50 bullets and 10 grenades, raises stars up to a cap of 9 and raises rank.
     * Running past the last level sets finished and returns at once, so neither the reset nor the
     * two saves at the end run.
     */
    void loadLevel(int level, boolean jumpMode) {
        this.playAlarmSound();
        try {
            hudDirty = true;
            dirty = true;
            //一关开始load
            if (jumpMode) {
                bullets = 99;
                grenades = 20;
                levelIndex = level;
                stars = 3;
                rank = 0;
            //通完一关后load
            } else {
                levelIndex++;
                if (levelIndex >= levelGoals.length) {
                    finished = true;
                    return;
                }
                if (maxLevel < levelIndex + 1) {
                    maxLevel = levelIndex + 1;
                }

                bullets += 50;
                grenades += 10;
                if (stars < 9)
                    stars += 1;
                rank += 1;
            }
            this.energy = 20;
            this.items = 0;
            this.kills = 0;
            this.idleTicks = 0;

            // The old image is released before the new one is created, so both need not be held at
            // once.
            this.background = null;
            this.background = Image.createImage("/bk" + levelGoals[levelIndex][0] + ".png");
            // Every pooled slot is reset, not just the ones the previous level used, so no entity
            // state survives into the new level.
            this.player.reset();
            for (int i = 0; i < this.allies.length; ++i)
                this.allies[i].reset();
            for (int i = 0; i < this.enemies.length; ++i)
                this.enemies[i].reset();
            int[][] map = this.levelMaps[levelIndex];
            int cols = map[0].length;
            this.tileGrid = new int[map.length][cols];
            this.mapHeight = this.tileGrid.length * tileSize ;
            this.mapWidth = this.tileGrid[0].length * tileSize ;
            this.allyCount = 0;
            this.enemyCount = 0;
            for (int r = 0; r < this.tileGrid.length; ++r) {
                for (int c = 0; c < this.tileGrid[r].length; ++c) {
                    // A cell packs the tile or spawn type in bits 0 to 7, a flag in bits 8 to 15
                    // and a value in the bits above 16 (arithmetic shift, so it keeps its sign).
                    // Example: 0x00020705 gives type 5, flag 7, value 2, which is a ladder tile
                    // that also marks the player start.
                    int cell = map[r][c];
                    int flag = cell >> 8 & 0xFF;
                    int type = cell & 0xFF;
                    int value = cell >> 16;
                    this.tileGrid[r][c] = 0;
                    int px = this.tileCenter(c);
                    // The extra half tile puts y at the bottom edge of the cell rather than its
                    // centre.
                    int py = this.tileCenter(r) + (tileSize >> 1);
                    switch (type) {
                        // Type 0x0F spawns an ally of kind 3, which update counts as a post; the
                        // cell stays empty terrain.
                        case 0x0F:
                            this.allies[this.allyCount].spawn(3, px, py);
                            this.allyCount += 1;
                            // Clearing the flag stops the second switch from spawning again on the
                            // same cell.
                            flag = 0;
                            break;
                        // Type 0x10 is stepped down to 0x0F before the shared subtraction, so
                        // types 0x0D, 0x0E and 0x10 become enemy kinds 101, 102 and 103; 0x0F
                        // cannot reach this case.
                        case 0x10:
                                --type ;              // fall through
                        case 0x0D:
                        case 0x0E:
                            type += -13;
                            this.enemies[this.enemyCount].init(px, py, 101 + type, value);
                            this.enemyCount += 1;
                            flag = 0;
                            break;
                        default:
                            this.tileGrid[r][c] = type;
                            break;
                    }
                    // The flag adds a spawn on top of whatever terrain the cell keeps: 1 to 3 give
                    // enemy kinds 105 to 107 (107 is counted as a tank), 4 gives ally kind 4 (a
                    // blockhouse), 5 gives kind 1, 6 gives kind 2 or 8 depending on value, and 7
                    // places the player.
                    switch (flag) {
                        case 0:
                        default:
                            break;
                        case 1:
                        case 2:
                        case 3:
                            // For example flag 3 gives 105 + 3 - 1 = 107.
                            this.enemies[this.enemyCount].init(px, py, 105 + flag - 1, value);
                            this.enemyCount += 1;
                            break;
                        case 4:
                            this.allies[this.allyCount].spawn(4, px, py);
                            this.allyCount += 1;
                            break;
                        case 5:
                            this.allies[this.allyCount].spawn(1, px, py);
                            this.allyCount += 1;
                            break;
                        case 6:
                            if (value == 0)
                                this.allies[this.allyCount].spawn(2, px, py);
                            else
                                this.allies[this.allyCount].spawn(8, px, py);
                            this.allyCount += 1;
                            break;
                        case 7:
                            this.heroX = px;
                            this.heroY = py;
                            this.player.spawn(0, px, py);
                            break;
                    }
                }
            }
            // Starts the curtain phase; the sign of a random int picks side bars from half the
            // width or top and bottom bars from half the height.
            this.finished = false;
            this.inDialog = true;
            this.phase = stateCurtain;
            if (this.random.nextInt() > 0) {
                this.curtainX = 0;
                this.curtainY = MainGameCanvas.screenHeight / 2;
            } else {
                this.curtainX = MainGameCanvas.screenWidth / 2;
                this.curtainY = 0;
            }
        } catch (Exception e) {
        }
        // Saves only after a normal level advance; a jump start from a chosen level does not save.
        if (!jumpMode) {
            canvas.saveToStore(true);
            canvas.saveToStore(false);
        }
    }

    /**
     * Reads the fields in exactly the order saveState writes them, and rejects the stream unless
     * its first int equals the marker saveState writes. Any exception yields false. On success the
     * level resumes straight into play, with no curtain or story, and all 28 slots of each pool
     * are read whatever the saved counts are.
     */
    boolean restoreState(DataInputStream in) {
        try {
            if (in.readInt() != 305419896)
                return false;
            hudDirty = true;
            dirty = true;

            this.heroX = in.readInt();
            this.heroY = in.readInt();
            this.bullets = in.readInt();
            this.grenades = in.readInt();
            //此处存档为当前关卡数
            this.levelIndex = in.readInt();
            this.stars = in.readInt();
            this.rank = in.readInt();
            this.energy = in.readInt();
            this.items = in.readInt();
            this.kills = in.readInt();
            this.idleTicks = 0;

            this.background = null;
            // The background is reloaded from the restored level index, so a saved index outside
            // levelGoals fails here and makes the restore return false.
            this.background = Image.createImage("/bk" + this.levelGoals[this.levelIndex][0] + ".png");
            // Width is read before height to match saveState, which writes the column count first.
            int width = in.readInt();
            int height = in.readInt();
            this.tileGrid = new int[height][width];
            this.mapHeight = this.tileGrid.length * tileSize ;
            this.mapWidth = this.tileGrid[0].length * tileSize ;
            this.allyCount = in.readInt();
            this.enemyCount = in.readInt();
            for (int i = 0; i < this.tileGrid.length; ++i)
                for (int j = 0; j < this.tileGrid[i].length; ++j)
                    this.tileGrid[i][j] = in.readInt();
            this.player.readState(in);
            for (int i = 0; i < this.allies.length; ++i)
                this.allies[i].readState(in);
            for (int i = 0; i < this.enemies.length; ++i)
                this.enemies[i].readState(in);
            this.finished = false;
            this.inDialog = false;
            this.phase = statePlay;
            this.curtainX = 0;
            this.curtainY = 0;
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Writes the marker, player stats, grid size, pool counts, every grid cell and then the full
     * state of the player and every pooled entity; exceptions are swallowed.
     */
    void saveState(DataOutputStream out) {
        try {
            out.writeInt(305419896);
            out.writeInt(this.heroX);
            out.writeInt(this.heroY);
            out.writeInt(this.bullets);
            out.writeInt(this.grenades);
            //此处储存当前关数
            out.writeInt(this.levelIndex);
            out.writeInt(this.stars);
            out.writeInt(this.rank);
            out.writeInt(this.energy);
            out.writeInt(this.items);
            out.writeInt(this.kills);
            out.writeInt(this.tileGrid[0].length);
            out.writeInt(this.tileGrid.length);
            out.writeInt(this.allyCount);
            out.writeInt(this.enemyCount);
            for (int i = 0; i < this.tileGrid.length; ++i)
                for (int j = 0; j < this.tileGrid[i].length; ++j)
                    out.writeInt(this.tileGrid[i][j]);
            this.player.writeState(out);
            for (int i = 0; i < this.allies.length; ++i)
                this.allies[i].writeState(out);
            for (int i = 0; i < this.enemies.length; ++i)
                this.enemies[i].writeState(out);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when finished is set. The curtain and story phases block inside this call,
     * pausing and repainting themselves, before play logic runs.
     */
    boolean update() {
        switch (this.phase) {
            case statePlay:
                break;
            case stateCurtain:
                // Shrinks the bars over 11 steps of 40 ms from 11/24 down to 1/24 of the screen
                // size; the nonzero check keeps updating only the axis loadLevel chose.
                int t = 11;
                while (t > 0) {
                    if (this.curtainX > 0)
                        this.curtainX = MainGameCanvas.screenWidth * t / 24;
                    if (this.curtainY > 0)
                        this.curtainY = MainGameCanvas.screenHeight * t / 24;
                    this.requestRedraw(true, true);
                    this.canvas.repaintScreen();
                    this.canvas.sleepFor(40);
                    --t;
                }
                this.curtainX = 0;
                this.curtainY = 0;
                this.phase = stateStory;
                // Returning here means story dialog starts on the next tick.
                return false;
            case stateStory:
                this.requestRedraw(true, true);
                // Each line blocks for roughly 30 steps of 50 ms unless a tap shortens it, after
                // which play logic runs in this same call.
                for (int i = 0; i < storyLines[levelIndex].length; ++i)
                    this.showMessage(storyLines[levelIndex][i], false);
                this.message = null;
                this.phase = statePlay;
                this.inDialog = false;
                this.requestRedraw(true, true);
                break;
        }
        if (this.finished)
            return true;
        if (this.player.update())
            this.dirty = true;
        // soldiers counts live uncaptured kind 1 and 2 allies; others counts captured ones plus
        // any kind other than 1 to 4, such as kind 8.
        int soldiers = 0;
        int posts = 0;
        int blockhouses = 0;
        int tanks = 0;
        int others = 0;
        int newCount = 0;
        for (int i = 0; i < this.allyCount; ++i) {
            if (this.allies[i].isDead())
                continue;
            switch (this.allies[i].kind) {
                case 1:
                case 2:
                    if (this.allies[i].captured)
                        others += 1;
                    else
                        soldiers += 1;
                    break;
                case 3:
                    posts += 1;
                    break;
                case 4:
                    blockhouses += 1;
                    break;
                default:
                    others += 1;
                    break;
            }
            // Tracks one past the last live slot, so trailing dead slots drop out of every later
            // loop; e.g. live slots 0 and 4 among 10 give a new count of 5.
            if (newCount < i + 1)
                newCount = i + 1;
            if (this.allies[i].update())
                this.dirty = true;
        }
        this.allyCount = newCount;
        newCount = 0;
        for (int i = 0; i < this.enemyCount; ++i) {
            if (this.enemies[i].isDead())
                continue;
            if (this.enemies[i].kind == 107)
                tanks +=1;
            if (newCount < i + 1)
                newCount = i + 1;
            if (this.enemies[i].update())
                this.dirty = true;
        }
        this.enemyCount = newCount;
        // Example: level 3's goals {0, 1, 1} take goal type 1 with target 1, which is reached once
        // no blockhouse remains.
        int targetValue = this.levelGoals[this.levelIndex][2];
        boolean reached = false;
        switch (this.levelGoals[this.levelIndex][1]) {
            case 0:
                if (targetValue == 0) {
                    if (soldiers == 0)
                        reached = true;
                } else if (this.kills >= targetValue)
                    reached = true;
                break;
            case 1:
                switch (targetValue) {
                    case 1:
                        if (blockhouses <= 0) {
                            reached = true;
                            break;
                        }
                        break;
                    case 2:
                        if (tanks <= 0)
                            reached = true;
                        break;
                    case 0:
                        if (posts <= 0)
                            reached = true;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                if (this.items >= targetValue)
                    reached = true;
                break;
            case 3:
                if (others <= 0)
                    reached = true;
                break;
        }
        // Shows the victory lines, then advances the level; if that ran past the last level,
        // finished is now true and the retreat lines are shown with endOfLevel true so it stays
        // set, and the next update returns true.
        if (reached) {
            this.inDialog = true;
            for (int i = 0; i < this.victoryLines.length; ++i)
                this.showMessage(this.victoryLines[i], false);
            this.loadLevel(0, false);
            if (this.finished)
                for (int i = 0; i < this.retreatLines.length; ++i)
                    this.showMessage(this.retreatLines[i], true);
            this.inDialog = false;
            return false;
        }
        // After 120 idle ticks the level's task line is shown as a hint; past 200 it is cleared
        // and the count restarts.
        if (this.player.isIdle())
            ++this.idleTicks;
        if (this.idleTicks > 120) {
            if (this.idleTicks > 200) {
                this.message = null;
                this.idleTicks = 0;
                this.requestRedraw(true, true);
            } else {
                int i = storyLines[levelIndex].length  - 1;
                this.message = storyLines[levelIndex][i];
                this.requestRedraw(true, true);
            }
        }
        // Asks the canvas to repaint only when some part of the screen was flagged.
        if (this.hudDirty || this.dirty)
            this.canvas.repaintScreen();
        return false;
    }

    /**
     * Tiles the background horizontally at one tenth of the camera offset for a slower backdrop.
     * Java's remainder keeps the sign, so offset -250 with width 100 starts at -25 and draws at
     * -25, 75 and 175. A negative y centres the image vertically.
     */
    void drawBackground(Graphics g, int offset, int y) {
        if (this.background == null)
            return;
        int width = this.background.getWidth();
        if (y < 0)
            y = (MainGameCanvas.screenHeight - this.background.getHeight()) / 2;
        for (int x = (offset / 10) % width; x < MainGameCanvas.screenWidth; x += width)
            g.drawImage(this.background, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Redraws the map band only when dirty, painting background, tiles, allies, enemies and then
     * the player on top, and the HUD only when hudDirty. The curtain or the dialog box is drawn on
     * every call.
     */
    void paint(Graphics g, MainGameCanvas canvas) {

        if (this.dirty) {
            this.dirty = false;
            this.drawBackground(g, this.cameraX, marginY);
            int top = this.cameraY + marginY;
            this.drawTiles(g, this.firstCol, this.firstRow, this.lastCol, this.lastRow, this.cameraX, top, this.tileGrid);
            for (int i = 0; i < this.allyCount; ++i) {
                if (this.allies[i].isVisible())
                    this.allies[i].draw(g, this.cameraX, top);
            }
            for (int i = 0; i < this.enemyCount; ++i) {
                if (this.enemies[i].isVisible())
                    this.enemies[i].draw(g, this.cameraX, top);
            }
            this.player.draw(g, this.cameraX, top);
            // Black bands over both margins hide sprites and tiles that extend beyond the view
            // band.
            if (marginY > 0) {
                g.setColor(0);
                g.fillRect(0, 0, MainGameCanvas.screenWidth, marginY);
                g.fillRect(0, marginY + this.viewHeight, MainGameCanvas.screenWidth, marginY);
            }
        }
        if (this.hudDirty) {
            this.hudDirty = false;
            int top = MainGameCanvas.screenHeight - 24;
            this.drawButton(g, 0, top, MainGameCanvas.screenWidth, 24, true);
            g.setColor(9422035);
            g.fillRoundRect(2, top + 3, 33, 18, 30, 20);
            g.fillRoundRect(MainGameCanvas.screenWidth - 24, top + 3, 22, 18, 30, 20);
            MainGameCanvas.drawSpriteFrame(g, 13, top + 13, -1, -1, 18, false);
            this.drawButton(g, 23, top + 17, 21, 5, false);
            // Energy bar width is frame 14's full width times energy / 20, so energy 10 draws half
            // the bar.
            MainGameCanvas.drawSpriteFrame(g, 24, top + 18, MainGameCanvas.spriteRects[14][2] * this.energy / 20, -1, 14, false);
            MainGameCanvas.drawSpriteFrame(g, 30, top + 8, -1, -1, this.bullets > 0 ? 16 : 15, false);
            MainGameCanvas.drawSpriteFrame(g, 44, top + 7, -1, -1, 9, false);
            this.drawButton(g, 51, top + 2, 20, 12, false);
            canvas.drawScoreText(g, String.valueOf(this.bullets), 58, top + 3, 1);
            MainGameCanvas.drawSpriteFrame(g, 54, top + 19, -1, -1, 12, false);
            canvas.drawScoreText(g, "X" + this.stars, 57, top + 14, 4);
            MainGameCanvas.drawSpriteFrame(g, 75, top + 7, -1, -1, 10, false);
            this.drawButton(g, 81, top + 2, 20, 12, false);
            canvas.drawScoreText(g, String.valueOf(this.grenades), 88, top + 3, 1);
            int end = MainGameCanvas.screenWidth - 12;
            // The right slot shows a message icon, otherwise the item count (the number only when
            // above 1), otherwise the kill count.
            if (this.message != null) {
                MainGameCanvas.drawSpriteFrame(g, end, top + 12, -1, -1, 17, false);
            } else if (this.items > 0) {
                MainGameCanvas.drawSpriteFrame(g, end, top + 7, -1, -1, 13, false);
                if (this.items > 1)
                    canvas.drawScoreText(g, "X" + this.items, end - 6, top + 13, 1);
            } else {
                this.drawButton(g, MainGameCanvas.screenWidth - 22, top + 4, 20, 16, false);
                canvas.drawScoreText(g, String.valueOf(this.kills), end - 2, top + 7, 1);
            }
        }
        // While a curtain is active it covers the screen edges and the dialog box is not drawn.
        g.setColor(0);
        if (curtainX > 0) {
            g.fillRect(0, 0, curtainX, MainGameCanvas.screenHeight);
            g.fillRect(MainGameCanvas.screenWidth - curtainX, 0, curtainX, MainGameCanvas.screenHeight);
        } else if (curtainY > 0) {
            g.fillRect(0, 0, MainGameCanvas.screenWidth, curtainY);
            g.fillRect(0, MainGameCanvas.screenHeight - curtainY, MainGameCanvas.screenWidth, curtainY);
        } else {
            drawMessage(g, canvas);
        }
    }

    /**
     * With grey true it fills the whole rectangle; otherwise it fills only the inside, and the two
     * edge colours swap between modes so one looks raised and the other sunk.
     */
    private void drawButton(Graphics g, int x, int y, int width, int height, boolean grey) {
        g.setColor(grey ? 4690343 : 0);
        if (grey)
            g.fillRect(x, y, width, height);
        else
            g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(grey ? 8437199 : 2319994);
        g.drawLine(x + 1, y, x + width - 2, y);
        g.drawLine(x, y + 1, x, y + height - 2);
        g.setColor(grey ? 2319994 : 8437199);
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
        g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
    }

    /**
     * Any tap resets the idle count. During a showMessage wait it shortens the countdown to 1
     * instead of acting; in play, a tap first dismisses an open message before later taps reach
     * the player.
     */
    void onTap(int action, int key) {
        this.idleTicks = 0;
        if (this.messageTimer > 1) {
            this.messageTimer = 1;
            return;
        }
        switch (this.phase) {
            case statePlay:
                if (this.message != null) {
                    this.message = null;
                    this.requestRedraw(true, true);
                    return;
                }
                this.player.tap(action);
                break;
        }
    }

    void onKeyReleased() {
        if (this.phase == statePlay)
            this.player.release();
    }

    /**
     * Flags are OR-ed in, so requests pile up until paint clears them.
     */
    void requestRedraw(boolean redrawMap, boolean redrawHUD) {
        this.hudDirty |= redrawHUD;
        this.dirty |= redrawMap;
    }

    boolean isInDialog() {
        return this.inDialog;
    }

    int nextRandom() {
        return this.random.nextInt();
    }

    /**
     * Converts a world rectangle to view coordinates and reports whether any part lies within the
     * screen width and the view band height.
     */
    boolean overlapsView(int x, int y, int width, int height) {
        int sx = x + this.cameraX;
        int sy = y + this.cameraY;
        if (sx >= MainGameCanvas.screenWidth || sy >= this.viewHeight)
            return false;
        if (sx + width <= 0 || sy + height <= 0)
            return false;
        return true;
    }

    /**
     * Terrain decides first; only where the tile is OPEN does it look for a live entity whose
     * blockType is not OPEN and whose box contains the point, enemies before allies, returning the
     * first match.
     */
    int blockingTypeAt(int px, int py) {
        int t = tileTypeAt(px, py);
        if (Ally.hasFlag(t, OPEN)) {
            for (int i = 0; i < enemyCount; ++i) {
                if (!this.enemies[i].isDead() && this.enemies[i].blockType != OPEN && this.enemies[i].collides(px, py, 0, 0))
                    return this.enemies[i].blockType;
            }
            for (int i = 0; i < allyCount; ++i) {
                if (!this.allies[i].isDead() && this.allies[i].blockType != OPEN && this.allies[i].collides(px, py, 0, 0))
                    return this.allies[i].blockType;
            }
        }
        return t;
    }

    /**
     * Left or right of the map and below its last row count as BLOCKED, while above the top counts
     * as OPEN. Example: (50, 30) reads column 2, row 1.
     */
    private int tileTypeAt(int px, int py) {
        if (px < 0 || px >= mapWidth)
            return BLOCKED;
        if (py < 0)
            return OPEN;
        int col = px / tileSize;
        int row = py / tileSize;
        if (row >= this.tileGrid.length)
            return BLOCKED;
        return this.tileFlags[this.tileGrid[row][col] & 0xFF];
    }

    /**
     * Passes the same arguments to the player and to each in-use pool slot, dead or not.
     */
    void moveEntities(int tx, int vx, int ty, int vy, int rng) {
        this.player.moveBy(tx, vx, ty, vy, rng);
        for (int i = 0; i < this.allyCount; ++i)
            this.allies[i].moveBy(tx, vx, ty, vy, rng);
        for (int i = 0; i < this.enemyCount; ++i)
            this.enemies[i].moveBy(tx, vx, ty, vy, rng);
    }

    /**
     * Returns 0 for no hit, otherwise a tag in bits 16 and up (1 or 2) with a position or probe
     * result in the low bits; callers can separate them only while that value stays below 65536.
     * When moving, enemies and allies of kind 3 or more tag 1 while kinds below 3 tag 2; when not
     * moving, the player is tested first with tag 2, then enemies with tag 1.
     */
    int hitTest(int px, int py, int vx, boolean moving) {
        int result = 0;
        boolean hit = false;
        if (py >= 0 && !Ally.hasFlag(tileTypeAt(px + vx, py), OPEN)) {
            // Gives the x of the blocking tile's near edge: moving left adds a tile so it is the
            // right edge. Example: px 100, vx -5 gives 95 / 24 = 3, so 72 + 24 = 96 and a result
            // of 65536 | 96.
            result = 1 << 16 | tileSize * ((px + vx) / tileSize) + (vx < 0 ? tileSize : 0);
            return result;
        }
        int i;
        if (moving) {
            for (i = 0; i < this.enemyCount; ++i) {
                result = this.enemies[i].probe(px, py, vx);
                if (result != 0)
                    return 1 << 16 | result;
            }

            for (i = 0; i < this.allyCount; ++i) {
                result = this.allies[i].probe(px, py, vx);
                if (result != 0)
                    return (this.allies[i].kind < 3 ? 2 << 16 | result : 1 << 16 | result);
            }

        } else {
            result = this.player.probe(px, py, vx);
            if (result != 0)
                return 2 << 16 | result;
            for (i = 0; i < this.enemyCount; ++i) {
                result = this.enemies[i].probe(px, py, vx);
                if (result != 0)
                    return 1 << 16 | result;
            }

        }
        return 0;
    }

    /**
     * Grenades use enemy pool slots as kind 104, costing one grenade each. Fails when none are
     * left or the pool is full.
     */
    boolean throwGrenade(int x, int y, int deltaX, int deltaY) {
        if (this.grenades <= 0)
            return false;
        Enemy enemy = this.allocEnemy();
        if (enemy == null)
            return false;
        // A reused slot may hold a dead entity's state, so it is reset before init.
        enemy.reset();
        enemy.init(x, y, 104, 0);
        // The throw velocity is applied after init.
        enemy.speedX = deltaX;
        enemy.speedY = deltaY;
        this.grenades -= 1;
        this.hudDirty = true;
        return true;
    }

    /**
     * Estimates the line count as (text width + screen width + 32) / screen width with a floor of
     * 2, e.g. 300-pixel text on a 176 screen gives 508 / 176 = 2. The box sits 26 pixels above the
     * bottom, clear of the 24-pixel HUD.
     */
    private void drawMessage(Graphics g, MainGameCanvas canvas) {
        if (this.message == null)
            return;
        int lines = (this.font.stringWidth(this.message) + MainGameCanvas.screenWidth + 32) / MainGameCanvas.screenWidth ;
        if (lines < 2)
            lines = 2;
        int height = lines * (this.font.getHeight() + 1) + 2;
        int top = MainGameCanvas.screenHeight - 26 - height;
        g.setColor(14078409);
        g.fillRect(0, top, MainGameCanvas.screenWidth, height);
        g.setColor(0);

        g.drawRect(0, top, MainGameCanvas.screenWidth - 1, height);
        canvas.drawWrappedText(this.message, g, 1, top, MainGameCanvas.screenWidth  - 2, height, 0);
        // The first two characters pick the speaker: one prefix draws frame 27 at the left, the
        // other draws it mirrored at the right, and other lines get no portrait; messages must
        // have at least two characters.
        String prefix = this.message.substring(0, 2);
        if (prefix.equals("歪歪"))
            MainGameCanvas.drawSpriteFrame(g, 13, top + height, -1, -1, 27, false);
        else if (prefix.equals("队员"))
            MainGameCanvas.drawSpriteFrame(g, MainGameCanvas.screenWidth  - 13, top + height, -1, -1, 27, true);
    }

    /**
     * Blocks the caller: it shows the text, repaints, then waits 30 steps of 50 ms (about 1.5 s)
     * unless messageTimer is cut short. It also overwrites finished with endOfLevel.
     */
    void showMessage(String text, boolean endOfLevel) {
        this.finished = endOfLevel;
        this.message = text;
        this.requestRedraw(true, true);
        this.canvas.repaintScreen();
        this.messageTimer = 30;
        while (this.messageTimer > 0) {
            this.canvas.sleepFor(50);
            --this.messageTimer;
        }
    }

    /**
     * Builds the player's hit box from half its width and height, shifted a quarter width along x.
     * Allies within 12 pixels of the player's base y that touch it hit each other and mark the
     * HUD; only these ally contacts make the result true. Enemies with status 8 are skipped, kinds
     * 103 and 107 are tested one tile lower, 103 takes 10000 damage, 105 and 106 take 1, 107
     * strikes the player instead, and other kinds are ignored.
     */
    boolean checkHits() {
        boolean found = false;
        int halfW = player.getWidth() >> 1;
        int halfH = player.getHeight() >> 1;
        int cx = player.getX() + (halfW >> 1);
        int cy = player.getY() + halfH;
        int dir = player.getFacing();
        int i;
        for (i = 0; i < this.allyCount; ++i) {
            if (allies[i].isDead() || allies[i].hp <= 0) continue;
            int dy = this.player.baseY - this.allies[i].baseY;
            if (dy < 0) dy = -dy;
            if (dy > 12) continue;
            if (this.allies[i].collides(cx, cy, halfW, halfH)) {
                this.player.onHit(this.allies[i].getFacing(), 0);
                this.allies[i].onHit(dir, 0);
                this.hudDirty = true;
                found = true;
            }
        }

        for (i = 0; i < this.enemyCount; ++i) {
            if (this.enemies[i].isDead() || this.enemies[i].status == 8)
                continue;
            switch (this.enemies[i].kind) {
                case 103:
                    if (this.enemies[i].collides(cx, cy + tileSize, halfW, halfH))
                        this.enemies[i].onHit(dir, 10000);
                    break;
                case 105:
                case 106:
                    if (this.enemies[i].collides(cx, cy, halfW, halfH))
                        this.enemies[i].onHit(dir, 1);
                    break;
                case 107:
                    if (this.enemies[i].collides(cx, cy + tileSize, halfW, halfH))
                        this.player.onHit(0x3E8, 0);
                    break;
            }
        }
        return found;
    }
}
