/*
 * Drives the hero and the other figures through small maps typed as rows, with '#' for solid
 * tiles, '@' for the hero's start and letters for the others, and checks the positions, energy,
 * ammunition and kills that Ally's rules yield. Each test lays out a map, runs frames and key
 * presses on the shared canvas, and compares against numbers traced from those rules. Values such
 * as the hero's start at 36 and the floor at 96 follow from 24-pixel tiles.
 */
package JalroRen;

import static JalroRen.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class AllyTest {

    @Test
    public void heroWalksTurnsAndTheCameraFollows() {
        GameScreen game = play(
                "....................",
                "....................",
                "....................",
                ".@..................",
                "####################");
        // Walking moves three pixels a frame, so ten frames take the hero's centre from 36 to 66.
        canvas().keyPressed(RIGHT);
        frames(10);
        assertEquals(66, game.heroX);
        // Ally.draw adds cameraX to x, so this offset puts the hero 44 pixels from the screen's
        // left edge.
        assertEquals(44 - 66, get(game, "cameraX"));
        // Releasing clears walking, so five more frames leave him at 66.
        canvas().keyReleased(RIGHT);
        frames(5);
        assertEquals(66, game.heroX);
        // The left tap turns him at once, and two frames step him back six pixels to 60.
        canvas().keyPressed(LEFT);
        frames(2);
        assertEquals(-1, hero().getFacing());
        assertEquals(60, game.heroX);
        game = play(".....", ".....", ".....", ".@...", "#####");
        // A map five tiles wide is narrower than the 176-pixel screen, and the expected offset
        // puts its right edge, 120, at screen x 176.
        assertEquals(176 - 5 * 24, get(game, "cameraX"));
        // Painting the narrow map into a screen-sized image must simply not throw.
        game.paint(javax.microedition.lcdui.Image.createImage(176, 220).getGraphics(), canvas());
    }

    @Test
    public void wallsStopTheHeroAndHeJumpsOntoALedge() {
        GameScreen game = play(
                "..........",
                "..........",
                "..........",
                ".@...#####",
                "##########");
        // The wall starts at 120, and stepX stops the 16-pixel-wide hero when his right edge
        // reaches it, so his centre rests at 112 on the floor at 96.
        canvas().keyPressed(RIGHT);
        frames(40);
        assertEquals(112, game.heroX);
        assertEquals(96, game.heroY);
        // Up on open ground sets speedY to -10; fall adds one each frame, so he rises 9+8+...+1 =
        // 45 pixels, clears the 24-pixel ledge and lands on it at 72 while still walking right
        // past 120.
        canvas().keyPressed(UP);
        frames(30);
        assertEquals(72, game.heroY);
        assertTrue(game.heroX > 120);
    }

    @Test
    public void heroClimbsALadderUpAndDownAndHoldsOnBetween() {
        GameScreen game = play(
                "..........",
                "..........",
                "..#T###...",
                "...H......",
                ".@.H......",
                "##########");
        // Twelve frames bring his centre to 72, inside the ladder's column, so up finds a ladder
        // above his feet and climb snaps him to the column's centre, 84.
        canvas().keyPressed(RIGHT);
        frames(12);
        canvas().keyReleased(RIGHT);
        canvas().keyPressed(UP);
        // Climbing gains two pixels a frame, so ten frames take the feet from 120 to 100.
        frames(10);
        canvas().keyReleased(UP);
        // Once released, climbing stops but onLadder stays set, so fall does nothing and he hangs
        // at 100.
        frames(5);
        assertEquals(100, game.heroY);
        canvas().keyPressed(UP);
        frames(40);
        canvas().keyReleased(UP);
        frames(5);
        // He leaves the ladder when no ladder lies above his feet, which happens with his feet at
        // 48, where he then stands.
        assertEquals(48, game.heroY);
        // Going down, he leaves the ladder when the tile under his feet is floor, at 120, and
        // keeps the snapped centre 84.
        canvas().keyPressed(DOWN);
        frames(40);
        canvas().keyReleased(DOWN);
        assertEquals(120, game.heroY);
        assertEquals(84, game.heroX);
    }

    @Test
    public void crouchingDodgesASoldiersShotThatHitsTheStandingHero() {
        GameScreen game = play(
                "............",
                "............",
                "............",
                ".@....c.....",
                "############");
        game.energy = 1000;
        // Crouching lowers the box to 20 pixels at once.
        canvas().keyPressed(DOWN);
        assertEquals(20, hero().getHeight());
        // The facing soldier fires 22 pixels above its feet, at 74 on this floor; the crouched box
        // spans 76 to 96 and is missed.
        frames(200);
        assertEquals(1000, game.energy);
        canvas().keyReleased(DOWN);
        assertEquals(32, hero().getHeight());
        // Standing, the box spans 64 to 96, so a shot lands; a level soldier fires only when
        // nextRandom's low four bits are zero, hence the long wait.
        for (int i = 0; i < 400 && game.energy == 1000; ++i)
            frames(1);
        assertEquals(1000 - Ally.SHOT_DAMAGE, game.energy);
    }

    @Test
    public void shotsCostABulletKillSoldiersAndStopAtWalls() {
        GameScreen game = play(
                "............",
                "............",
                "............",
                ".@....s.s...",
                "############");
        // The shot costs the soldier its 4 hp, so it is captured, dead ten frames later, and
        // counted as one kill.
        game.bullets = 1;
        game.energy = 1000;
        press(SHOOT);
        frames(12);
        assertEquals(0, game.bullets);
        assertEquals(1, game.kills);
        assertTrue(ally(0).isDead());
        // With no bullets left the shoot key does nothing, so the second soldier lives.
        press(SHOOT);
        frames(12);
        assertEquals(1, game.kills);
        assertFalse(ally(1).isDead());

        // The wall column between hero and soldier stops the shot in hitTest, so nothing is
        // killed.
        play(
                "............",
                "............",
                "......#.....",
                ".@....#..s..",
                "############");
        press(SHOOT);
        frames(12);
        assertEquals(98, game().bullets);
        assertEquals(0, game().kills);
    }

    @Test
    public void soldiersPatrolTurnAtLedgesAndTheCleverOneFacesTheHero() {
        GameScreen game = play(
                "................",
                "................",
                "..s.............",
                ".###............",
                "........c....@..",
                "################");
        game.energy = 1000;
        int turns = 0;
        // The soldier on the ledge is 48 pixels above the hero, never level, so it only patrols
        // and turns where the ground ahead runs out at the ends of the ledge, 24 to 96.
        for (int i = 0; i < 150; ++i) {
            int facing = ally(0).getFacing();
            frames(1);
            if (ally(0).getFacing() != facing)
                ++turns;
            assertTrue(ally(0).getX() >= 24 && ally(0).getX() + 16 <= 96);
            assertEquals(72, ally(0).baseY);
        }
        assertTrue(turns >= 2);
        // The clever soldier is level with the hero, so each frame it only turns toward him and
        // never steps: its left edge stays at 196, centre 204.
        assertEquals(1, ally(1).getFacing());
        assertEquals(196, ally(1).getX());
    }

    @Test
    public void eachGrenadeCostsOneAndOnlyTheirBlastsBringDownPostsBlockhousesAndTheBoss() {
        // Posts, blockhouses and the boss ignore shots, since moveBy drops any blow reaching less
        // than BLAST for kinds from 3 up.
        for (String target : new String[] {"P", "B", "X"}) {
            GameScreen game = play(
                    "..........",
                    "..........",
                    "..........",
                    ".@..XXXXXX".replace("XXXXXX", target + "....."),
                    "##########");
            game.energy = 1000;
            press(SHOOT);
            frames(12);
            // Crouching keeps the hero's box below the row that level enemies fire along.
            canvas().keyPressed(DOWN);
            // A blast costs 12: posts and blockhouses start at 0 hp and fall at once, while the
            // boss's 30 drops to 18, 6 and then below zero on the third.
            for (int i = 1; i <= (target.equals("X") ? 3 : 1); ++i) {
                assertFalse(ally(0).isDead());
                canvas().keyPressed(GRENADE);
                frames(40);
                assertEquals(20 - i, game.grenades);
            }
            assertTrue(target, ally(0).isDead());
        }
        // This last round is the boss's, and of the three targets only its fall counts as a kill.
        assertEquals(1, game().kills);
    }

    @Test
    public void bodyContactCostsBothOnlyWithinTwelvePixels() {
        GameScreen game = play(
                "..........",
                "..........",
                "..........",
                ".@s.......",
                "##########");
        Ally soldier = ally(0);
        set(soldier, "x", 40);
        soldier.baseY = hero().baseY - 13;
        // Thirteen pixels apart costs nothing; at twelve the contact is damage 0, which onHit
        // turns into one point from the hero's energy and one from the soldier's hp.
        game.checkHits();
        assertEquals(20, game.energy);
        soldier.baseY = hero().baseY - 12;
        game.checkHits();
        assertEquals(19, game.energy);
        assertEquals(Ally.SHOT_DAMAGE - 1, soldier.hp);
    }

    @Test
    public void atNoEnergyTheGameEndsAndTheMenuReturns() {
        GameScreen game = play(FLAT);
        // With no energy the hero's next update shows the dead frame and a message, and key
        // presses are repeated until the menu state returns.
        game.energy = 0;
        set(canvas(), "threadPaused", false);
        waitFor(() -> {
            press(OTHER);
            return state() == 21;
        });
        assertEquals(MainGameCanvas.actionDead, get(hero(), "action"));
    }

    @Test
    public void aRestoredGamePutsTheHeroAndEveryAllyBack() {
        GameScreen game = play(
                "............",
                "............",
                "............",
                ".@....s...P.",
                "############");
        game.energy = 1000;
        canvas().keyPressed(RIGHT);
        frames(8);
        canvas().keyReleased(RIGHT);
        // The shot captures the soldier, and three frames later its fall timer is still running
        // when the game is saved.
        press(SHOOT);
        frames(3);
        int[] before = {game.heroX, game.heroY, ally(0).getX(), ally(0).hp, ally(1).getX(), game.kills, game.bullets};
        canvas().saveToStore(false);
        canvas().keyPressed(LEFT);
        frames(20);
        // Loading restores every saved value, with the soldier still captured and the post, which
        // shots cannot harm, still standing.
        assertTrue(canvas().loadFromStore(false));
        assertArrayEquals(before, new int[] {game.heroX, game.heroY, ally(0).getX(), ally(0).hp, ally(1).getX(), game.kills, game.bullets});
        // heroX matches the restored hero's centre, its left edge plus half of 16.
        assertEquals(hero().getX() + 8, game.heroX);
        assertTrue(ally(0).captured);
        assertFalse(ally(1).isDead());
    }
}
