package JalroRen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A thing of the level: a dark box (101, pushed by shots), a light box (102), a key (103), a
 * grenade (104), ammunition (105), medicine (106) or a tank (107). x is the centre of its box and
 * y its bottom edge.
 */
public class Enemy {

    /**
     * {width, height, spriteRects frame} of kinds 101 to 107.
     */
    private static final int[][] things = {{24, 24, 25}, {24, 24, 8}, {12, 10, 11}, {8, 8, 3}, {12, 12, 23}, {12, 12, 24}, {36, 22, 26}};

    int kind;
    int blockType = GameScreen.OPEN;
    int status;  //8：用完了，不再碰撞
    int speedX;
    int speedY;

    private GameScreen game;
    private Image sheet;
    private Ally player;
    private boolean dead = true;
    private int x;
    private int y;
    private int value;
    private int timer;  //手雷的引信或爆炸、残骸燃烧剩余的帧数

    Enemy(GameScreen game, Image sheet, Ally player) {
        this.game = game;
        this.sheet = sheet;
        this.player = player;
    }

    void reset() {
        this.dead = true;
        this.status = 0;
        this.blockType = GameScreen.OPEN;
        this.speedX = 0;
        this.speedY = 0;
        this.timer = 0;
    }

    /**
     * Boxes stand in the way; a tank starts rolling to the left; a grenade's fuse is lit.
     */
    void init(int x, int y, int kind, int value) {
        this.reset();
        this.dead = false;
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.value = value;
        if (kind == 101 || kind == 102)
            this.blockType = GameScreen.SOLID;
        if (kind == 107)
            this.speedX = -1;
        if (kind == 104)
            this.timer = 30;
    }

    boolean isDead() {
        return this.dead;
    }

    private int width() {
        return things[this.kind - 101][0];
    }

    private int height() {
        return things[this.kind - 101][1];
    }

    private int left() {
        return this.x - (this.width() >> 1);
    }

    boolean isVisible() {
        return !this.dead && this.game.overlapsView(this.left(), this.y - this.height(), this.width(), this.height());
    }

    /**
     * A burst grenade shows the blast, and a tank's wreck burns.
     */
    void draw(Graphics g, int cameraX, int top) {
        if (this.dead)
            return;
        int cy = this.y - (this.height() >> 1) + top;
        if (this.status == 8 && this.kind == 104) {
            MainGameCanvas.drawSpriteFrame(g, this.x + cameraX, this.y + top, -1, -1, 28, false);
            return;
        }
        MainGameCanvas.drawSpriteFrame(g, this.x + cameraX, cy, -1, -1, things[this.kind - 101][2], this.speedX < 0);
        if (this.status == 8)
            MainGameCanvas.drawSpriteFrame(g, this.x + cameraX, cy - (this.height() >> 1), -1, -1, 19 + this.timer % 3, false);
    }

    boolean collides(int px, int py, int halfW, int halfH) {
        if (this.dead)
            return false;
        int left = this.left();
        return px + halfW >= left && px - halfW < left + this.width() && py + halfH >= this.y - this.height() && py - halfH < this.y;
    }

    /**
     * Only boxes and tanks stand in a mover's way.
     */
    int probe(int px, int py, int vx) {
        if (this.status == 8 || (this.blockType == GameScreen.OPEN && this.kind != 107) || !this.collides(px + vx, py, 0, 0))
            return 0;
        return vx < 0 ? this.left() + this.width() : this.left();
    }

    /**
     * A blow pushes a dark box one tile along it where the way is free; a blast destroys a tank.
     */
    void moveBy(int tx, int vx, int ty, int vy, int rng) {
        if (this.status == 8 || !this.collides(tx, ty, rng, rng))
            return;
        if (this.kind == 101 && vx != 0) {
            int nx = this.x + (vx < 0 ? -GameScreen.tileSize : GameScreen.tileSize);
            if (!this.solid(nx, this.y - (GameScreen.tileSize >> 1)) && !this.player.collides(nx, this.y - (GameScreen.tileSize >> 1), 11, 11))
                this.x = nx;
        } else if (this.kind == 107 && rng >= Ally.BLAST) {
            this.onHit(vx, rng);
        }
    }

    /**
     * Keys, ammunition and medicine are taken; a tank becomes a burning wreck.
     */
    void onHit(int dir, int damage) {
        switch (this.kind) {
            case 103:
                this.game.items += 1;
                break;
            case 105:
                this.game.bullets += this.value > 0 ? this.value : 20;
                break;
            case 106:
                this.game.energy = 20;
                break;
            case 107:
                this.status = 8;
                this.timer = 20;
                this.game.playHitSound();
                this.game.requestRedraw(true, false);
                return;
            default:
                return;
        }
        this.dead = true;
        this.game.requestRedraw(true, true);
    }

    private boolean solid(int px, int py) {
        return !Ally.hasFlag(this.game.blockingTypeAt(px, py), GameScreen.OPEN);
    }

    private boolean onGround() {
        return this.solid(this.left(), this.y) || this.solid(this.left() + this.width() - 1, this.y);
    }

    /**
     * One frame: a grenade flies and bursts, a used-up thing runs out its time, the rest fall
     * when nothing holds them up, and a tank rolls on, turning at walls and ledges. Returns true
     * when the map must be redrawn.
     */
    boolean update() {
        if (this.dead)
            return false;
        if (this.status == 8) {
            if (--this.timer <= 0)
                this.dead = true;
            return true;
        }
        if (this.kind == 104) {
            this.speedY += 1;
            if (--this.timer <= 0 || this.game.hitTest(this.x, this.y + this.speedY, this.speedX, true) != 0) {
                this.status = 8;
                this.timer = 6;
                this.game.moveEntities(this.x, 0, this.y, 0, Ally.BLAST);
                this.game.playHitSound();
            } else {
                this.x += this.speedX;
                this.y += this.speedY;
            }
            return true;
        }
        int oldX = this.x;
        int oldY = this.y;
        if (this.onGround()) {
            this.speedY = 0;
        } else {
            if (this.speedY < 8)
                this.speedY += 1;
            for (int i = 0; i < this.speedY && !this.onGround(); ++i)
                this.y += 1;
        }
        if (this.kind == 107 && this.onGround()) {
            int front = this.speedX < 0 ? this.left() - 1 : this.left() + this.width();
            if (this.solid(front, this.y - 1) || this.solid(front, this.y - this.height()) || !this.solid(front, this.y))
                this.speedX = -this.speedX;
            else
                this.x += this.speedX;
        }
        return this.x != oldX || this.y != oldY;
    }

    void writeState(DataOutputStream out) throws IOException {
        out.writeBoolean(this.dead);
        out.writeInt(this.kind);
        out.writeInt(this.x);
        out.writeInt(this.y);
        out.writeInt(this.value);
        out.writeInt(this.status);
        out.writeInt(this.speedX);
        out.writeInt(this.speedY);
        out.writeInt(this.timer);
        out.writeInt(this.blockType);
    }

    void readState(DataInputStream in) throws IOException {
        this.dead = in.readBoolean();
        this.kind = in.readInt();
        this.x = in.readInt();
        this.y = in.readInt();
        this.value = in.readInt();
        this.status = in.readInt();
        this.speedX = in.readInt();
        this.speedY = in.readInt();
        this.timer = in.readInt();
        this.blockType = in.readInt();
    }
}
