package JalroRen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A figure of the level: the hero (kind 0), the two kinds of enemy soldier (1 patrols, 2 also
 * turns to face the hero), the sentry posts (3), the blockhouses (4) and the boss (8). x is the
 * centre of its box and baseY the feet.
 */
public class Ally {

    /**
     * A grenade's blast reaches this far. Shots are delivered as points, with reach 0.
     */
    static final int BLAST = 24;
    static final int SHOT_DAMAGE = 4;
    static final int BLAST_DAMAGE = 12;
    static final int CROUCH = 6;  //蹲下的画面

    /**
     * {width, height} of each figure: the hero, the soldiers of kind 1 and 2, the sentry post, the
     * blockhouse and the boss. In the image each figure has a row 48 pixels high, and its frames
     * stand 24 pixels apart in the order of the MainGameCanvas.action* constants, the hero's
     * crouching frame last.
     */
    private static final int[][] figures = {{16, 32}, {16, 30}, {16, 30}, {24, 48}, {24, 48}, {20, 34}};

    int kind;
    int blockType = GameScreen.OPEN;
    boolean captured;
    int baseY;
    int hp;

    private Image image;
    private GameScreen game;
    private Ally player;
    private boolean dead = true;
    private int x;
    private int speedY;
    private int facing = 1;
    private int walking;  //按住左右键时的方向
    private int climbing;  //按住上下键时爬梯子的方向
    private boolean onLadder;
    private boolean crouching;
    private int action;
    private int timer;  //射击动作或倒下动作剩余的帧数

    Ally(Image image, GameScreen game, Ally player) {
        this.image = image;
        this.game = game;
        this.player = player;
    }

    static boolean hasFlag(int value, int flag) {
        return (value & flag) != 0;
    }

    void reset() {
        this.dead = true;
        this.captured = false;
        this.blockType = GameScreen.OPEN;
        this.speedY = 0;
        this.walking = 0;
        this.climbing = 0;
        this.onLadder = false;
        this.crouching = false;
        this.action = MainGameCanvas.actionIdle;
        this.timer = 0;
    }

    /**
     * Posts and blockhouses block the way and start with no hp: only a blast brings them down.
     */
    void spawn(int kind, int x, int y) {
        this.reset();
        this.dead = false;
        this.kind = kind;
        this.x = x;
        this.baseY = y;
        this.facing = kind == 0 ? 1 : -1;
        this.hp = kind == 8 ? 30 : kind >= 3 ? 0 : SHOT_DAMAGE;
        if (kind == 3 || kind == 4)
            this.blockType = GameScreen.SOLID;
        if (kind == 0)
            this.game.scrollCamera(x, y, false);
    }

    boolean isDead() {
        return this.dead;
    }

    boolean isVisible() {
        return !this.dead && this.game.overlapsView(this.getX(), this.getY(), this.getWidth(), this.getHeight());
    }

    /**
     * The figure's row in figures and in the image.
     */
    private int row() {
        return this.kind == 8 ? 5 : this.kind;
    }

    int getWidth() {
        return figures[this.row()][0];
    }

    int getHeight() {
        return this.crouching ? 20 : figures[this.row()][1];
    }

    int getX() {
        return this.x - (this.getWidth() >> 1);
    }

    int getY() {
        return this.baseY - this.getHeight();
    }

    int getFacing() {
        return this.facing;
    }

    boolean isIdle() {
        return this.walking == 0 && this.climbing == 0 && !this.crouching && this.speedY == 0 && this.timer == 0;
    }

    void draw(Graphics g, int cameraX, int top) {
        if (this.dead)
            return;
        int w = this.getWidth();
        int h = this.getHeight();
        int[] rect = {this.action * 24, this.row() * 48, w, h, w >> 1, h};
        MainGameCanvas.drawSpriteClipped(this.image, g, this.x + cameraX, this.baseY + top, -1, -1, rect, this.facing < 0);
    }

    /**
     * Meets when the box centred on (px, py), reaching halfW and halfH either way, touches this
     * living figure's box; a point meets only inside it.
     */
    boolean collides(int px, int py, int halfW, int halfH) {
        if (this.dead || this.captured)
            return false;
        int left = this.getX();
        return px + halfW >= left && px - halfW < left + this.getWidth() && py + halfH >= this.getY() && py - halfH < this.baseY;
    }

    int probe(int px, int py, int vx) {
        if (!this.collides(px + vx, py, 0, 0))
            return 0;
        return vx < 0 ? this.getX() + this.getWidth() : this.getX();
    }

    /**
     * Posts, blockhouses and the boss feel only a blast. What a blow reaches is pushed where the
     * map lets it and takes the hit.
     */
    void moveBy(int tx, int vx, int ty, int vy, int rng) {
        if (!this.collides(tx, ty, rng, rng) || (this.kind >= 3 && rng < BLAST))
            return;
        this.stepX(vx);
        this.stepY(vy);
        this.onHit(vx < 0 ? -1 : 1, rng < BLAST ? SHOT_DAMAGE : BLAST_DAMAGE);
    }

    /**
     * Every hit costs its damage, and a body contact (damage 0) one point: the hero's from the
     * energy bar, the others' from hp. A figure at 0 hp falls and is then gone.
     */
    void onHit(int dir, int damage) {
        if (this.dead || this.captured)
            return;
        int cost = damage > 0 ? damage : 1;
        this.game.playHitSound();
        if (this.kind == 0) {
            this.game.energy = this.game.energy > cost ? this.game.energy - cost : 0;
            this.game.requestRedraw(false, true);
            return;
        }
        this.hp -= cost;
        if (this.hp > 0)
            return;
        this.captured = true;
        this.blockType = GameScreen.OPEN;
        this.action = MainGameCanvas.actionDead;
        this.timer = 10;
        if (this.kind < 3 || this.kind == 8) {
            this.game.kills += 1;
            this.game.requestRedraw(true, true);
        }
    }

    /**
     * The hero's key, by the index of its binding: 0 left, 1 right, 2 up, 3 down, 4 shoot, 5
     * grenade.
     */
    void tap(int key) {
        switch (key) {
            case 0:
            case 1:
                this.facing = this.walking = key == 0 ? -1 : 1;
                this.crouching = false;
                this.onLadder = false;
                this.climbing = 0;
                break;
            case 2:
                if (this.ladderAt(this.baseY - 1))
                    this.climb(-1);
                else if (this.onGround())
                    this.speedY = -10;
                break;
            case 3:
                if (this.ladderAt(this.baseY))
                    this.climb(1);
                else if (this.onGround())
                    this.crouching = true;
                break;
            case 4:
                if (this.game.bullets > 0) {
                    this.game.bullets -= 1;
                    this.game.requestRedraw(false, true);
                    this.timer = 4;
                    this.shoot(this.baseY - this.getHeight() * 2 / 3, true);
                }
                break;
            case 5:
                if (this.game.throwGrenade(this.x + this.facing * 8, this.baseY - 24, this.facing * 5, -6))
                    this.timer = 4;
                break;
        }
    }

    /**
     * A key was released: walking, climbing and crouching stop.
     */
    void release() {
        this.walking = 0;
        this.climbing = 0;
        this.crouching = false;
    }

    private void climb(int dir) {
        this.onLadder = true;
        this.climbing = dir;
        this.walking = 0;
        this.crouching = false;
        this.speedY = 0;
        this.x = this.x / GameScreen.tileSize * GameScreen.tileSize + (GameScreen.tileSize >> 1);
    }

    private boolean solid(int px, int py) {
        return !hasFlag(this.game.blockingTypeAt(px, py), GameScreen.OPEN);
    }

    private boolean ladderAt(int py) {
        return hasFlag(this.game.blockingTypeAt(this.x, py), GameScreen.LADDER);
    }

    private boolean onGround() {
        int left = this.getX();
        return this.solid(left, this.baseY) || this.solid(left + this.getWidth() - 1, this.baseY);
    }

    /**
     * Moves sideways a pixel at a time while the leading edge is free at the feet, the middle and
     * the head. Returns the pixels moved.
     */
    private int stepX(int dx) {
        int dir = dx < 0 ? -1 : 1;
        int moved = 0;
        int h = this.getHeight();
        while (moved != dx) {
            int edge = dir < 0 ? this.getX() - 1 : this.getX() + this.getWidth();
            if (this.solid(edge, this.baseY - 1) || this.solid(edge, this.baseY - (h >> 1)) || this.solid(edge, this.baseY - h))
                break;
            this.x += dir;
            moved += dir;
        }
        return moved;
    }

    /**
     * Moves up or down a pixel at a time while the head or the feet are free. Returns false when
     * stopped.
     */
    private boolean stepY(int dy) {
        int dir = dy < 0 ? -1 : 1;
        int left = this.getX();
        for (int i = 0; i != dy; i += dir) {
            int row = dir < 0 ? this.getY() - 1 : this.baseY;
            if (this.solid(left, row) || this.solid(left + this.getWidth() - 1, row))
                return false;
            this.baseY += dir;
        }
        return true;
    }

    private void fall() {
        if (this.onLadder || (this.speedY >= 0 && this.onGround())) {
            this.speedY = 0;
            return;
        }
        if (this.speedY < 8)
            this.speedY += 1;
        if (!this.stepY(this.speedY))
            this.speedY = 0;
    }

    /**
     * A shot goes along its row from the front edge, one step at a time, until it meets a wall or
     * a figure or its range runs out; the point that it reached takes the blow, a push of two
     * pixels.
     */
    private void shoot(int py, boolean moving) {
        int step = this.facing * 6;
        int px = this.facing < 0 ? this.getX() - 1 : this.getX() + this.getWidth();
        this.game.playStartSound();
        for (int d = 0; d < MainGameCanvas.screenWidth; d += 6, px += step) {
            if (this.game.hitTest(px, py, step, moving) != 0) {
                this.game.moveEntities(px + step, this.facing * 2, py, 0, 0);
                return;
            }
        }
    }

    /**
     * One frame. Returns true when the figure moved or its frame changed.
     */
    boolean update() {
        if (this.dead)
            return false;
        if (this.captured) {
            if (--this.timer <= 0)
                this.dead = true;
            return true;
        }
        int oldX = this.x;
        int oldY = this.baseY;
        int oldAction = this.action;
        if (this.kind == 0) {
            if (this.game.energy <= 0) {
                if (this.action == MainGameCanvas.actionDead)
                    return false;
                this.action = MainGameCanvas.actionDead;
                this.game.requestRedraw(true, true);
                this.game.showMessage("歪歪：同志们，撤！", true);
                return true;
            }
            this.updateHero();
        } else if (this.kind != 3) {
            this.updateEnemy();
        }
        if (this.timer > 0) {
            this.timer -= 1;
            this.action = MainGameCanvas.actionShoot;
        } else if (this.onLadder) {
            this.action = MainGameCanvas.actionClimb;
        } else if (this.crouching) {
            this.action = CROUCH;
        } else if (this.kind == 3 || this.kind == 4) {
            this.action = MainGameCanvas.actionIdle;
        } else if (!this.onGround()) {
            this.action = MainGameCanvas.actionJump;
        } else {
            this.action = this.x != oldX && this.x / 6 % 2 == 0 ? MainGameCanvas.actionWalk : MainGameCanvas.actionIdle;
        }
        return this.x != oldX || this.baseY != oldY || this.action != oldAction;
    }

    /**
     * On a ladder the hero climbs while the key is held and leaves it at either end; elsewhere
     * he walks and falls. The camera follows him, and what he touches is tested.
     */
    private void updateHero() {
        for (int i = 0; i < 2 && this.onLadder && this.climbing != 0; ++i) {
            if (!this.ladderAt(this.climbing < 0 ? this.baseY - 1 : this.baseY))
                this.onLadder = false;
            else
                this.baseY += this.climbing;
        }
        if (this.walking != 0)
            this.stepX(this.walking * 3);
        this.fall();
        this.game.heroX = this.x;
        this.game.heroY = this.baseY;
        this.game.scrollCamera(this.x, this.baseY, this.facing < 0);
        this.game.checkHits();
    }

    /**
     * Soldiers patrol and turn at walls and ledges; kind 2 and the boss face the hero instead
     * when he is on their level, and so does a blockhouse, which fires only then. Soldiers fire
     * now and then while in view.
     */
    private void updateEnemy() {
        this.fall();
        int dy = this.player.baseY - this.baseY;
        boolean level = dy <= 12 && dy >= -12;
        if (level && this.kind != 1) {
            this.facing = this.player.x < this.x ? -1 : 1;
        } else if (this.kind != 4 && this.onGround()) {
            int front = this.facing < 0 ? this.getX() - 1 : this.getX() + this.getWidth();
            if (!this.solid(front, this.baseY) || this.stepX(this.facing) == 0)
                this.facing = -this.facing;
        }
        if ((level || this.kind != 4) && this.isVisible() && (this.game.nextRandom() & (level ? 15 : 63)) == 0) {
            this.timer = 4;
            this.shoot(this.baseY - 22, false);
        }
    }

    void writeState(DataOutputStream out) throws IOException {
        out.writeBoolean(this.dead);
        out.writeInt(this.kind);
        out.writeInt(this.x);
        out.writeInt(this.baseY);
        out.writeInt(this.hp);
        out.writeInt(this.blockType);
        out.writeBoolean(this.captured);
        out.writeInt(this.facing);
        out.writeInt(this.speedY);
        out.writeBoolean(this.onLadder);
        out.writeInt(this.action);
        out.writeInt(this.timer);
    }

    void readState(DataInputStream in) throws IOException {
        this.reset();
        this.dead = in.readBoolean();
        this.kind = in.readInt();
        this.x = in.readInt();
        this.baseY = in.readInt();
        this.hp = in.readInt();
        this.blockType = in.readInt();
        this.captured = in.readBoolean();
        this.facing = in.readInt();
        this.speedY = in.readInt();
        this.onLadder = in.readBoolean();
        this.action = in.readInt();
        this.timer = in.readInt();
        if (this.kind == 0)
            this.game.scrollCamera(this.x, this.baseY, this.facing < 0);
    }
}
