/*
 * Plays tiny hand-drawn maps frame by frame through the Phone helpers to check what boxes, keys,
 * grenades, supplies and tanks do, and that a saved game comes back whole. Each test builds its
 * map with play, which pauses the game thread, then drives it with key events and explicit frames.
 * Things are read back by their index in the map, counted left to right. x values are tile centres
 * on a 24-pixel grid, so column 4 is 108.
 */
package JalroRen;

import static JalroRen.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class EnemyTest {

    @Test
    public void aShotPushesADarkBoxOneTileAndLeavesALightBox() {
        play(
                "..........",
                "..........",
                "..........",
                ".@..D..#..",
                "##########");
        press(SHOOT);
        // The dark box starts at column 4 (108); one shot pushes it a tile to 132.
        assertEquals(132, x(thing(0)));
        press(SHOOT);
        // The ground block at column 7 stops the box at column 6, so two more shots move it only
        // to 156.
        press(SHOOT);
        assertEquals(156, x(thing(0)));
        play(
                "..........",
                "..........",
                "..........",
                ".@..L.....",
                "##########");
        press(SHOOT);
        // A light box stays at column 4 whatever the shot does.
        assertEquals(108, x(thing(0)));
    }

    @Test
    public void aBoxPushedOffALedgeFallsAndCanBeStoodOn() {
        GameScreen game = play(
                "............",
                "............",
                ".@.D........",
                "####........",
                "............",
                "############");
        press(SHOOT);
        frames(10);
        // Pushed from column 3 to column 4 (108), the box drops past the ledge onto the bottom
        // ground, whose top is row 5 × 24 = 120.
        assertEquals(120, y(thing(0)));
        assertEquals(108, x(thing(0)));
        canvas().keyPressed(RIGHT);
        frames(24);
        canvas().keyReleased(RIGHT);
        frames(20);
        // The hero ends on top of the box, at row 4 × 24 = 96, rather than on the ground at 120.
        assertEquals(96, game.heroY);
    }

    @Test
    public void theHeroTakesAKeyByWalkingOverIt() {
        GameScreen game = play(
                "..........",
                "..........",
                "..........",
                ".@..K.....",
                "##########");
        canvas().keyPressed(RIGHT);
        frames(30);
        assertEquals(1, game.items);
        assertTrue(thing(0).isDead());
    }

    @Test
    public void aGrenadeFliesInAnArcBurstsAndDestroysATank() {
        GameScreen game = play(
                "..............",
                "..............",
                "..............",
                ".@...t........",
                "##############");
        canvas().keyPressed(GRENADE);
        Enemy grenade = thing(1);
        // A thrown grenade is added after the tank, so it is thing 1.
        assertEquals(104, grenade.kind);
        int top = y(grenade);
        // Status 8 is the value the tank also shows once the burst hits it, so the loop ends at
        // the burst.
        while (grenade.status != 8) {
            frames(1);
            top = Math.min(top, y(grenade));
        }
        // Rising above 72, the top of the hero's row, then falling again shows an arc.
        assertTrue(top < 72 && y(grenade) > top);
        assertEquals(8, thing(0).status);
        frames(30);
        assertTrue(thing(0).isDead() && grenade.isDead());
        assertEquals(19, game.grenades);
        // One grenade is spent and the hero's energy stays full.
        assertEquals(20, game.energy);
    }

    @Test
    public void ammunitionAddsBulletsAndMedicineFillsTheEnergyBar() {
        GameScreen game = play(
                "..........",
                "..........",
                "..........",
                ".@.a.m....",
                "##########");
        game.bullets = 5;
        game.energy = 3;
        canvas().keyPressed(RIGHT);
        frames(14);
        // The ammunition at column 3 adds 20 bullets before the medicine at column 5 is reached.
        assertEquals(25, game.bullets);
        assertEquals(3, game.energy);
        frames(20);
        assertEquals(20, game.energy);
        assertTrue(thing(0).isDead() && thing(1).isDead());
    }

    @Test
    public void aTankHurtsTheHeroOnContact() {
        GameScreen game = play(
                "..........",
                "..........",
                "..........",
                ".@..t.....",
                "##########");
        frames(40);
        // The tank needs more than 40 frames to reach the hero, so energy is still full.
        assertEquals(20, game.energy);
        frames(30);
        assertTrue(game.energy < 20);
    }

    @Test
    public void aRestoredGamePutsEveryThingBack() {
        GameScreen game = play(
                "............",
                "............",
                "............",
                ".@K..D...t..",
                "############");
        canvas().keyPressed(RIGHT);
        frames(8);
        canvas().keyReleased(RIGHT);
        press(SHOOT);
        frames(5);
        // The key at column 2 is taken and the box moved from 132 to 156 before saving, so the
        // restore is checked against a changed state.
        int[] before = {game.items, x(thing(1)), x(thing(2)), thing(2).speedX};
        assertEquals(1, before[0]);
        assertEquals(156, before[1]);
        canvas().saveToStore(false);
        press(SHOOT);
        frames(20);
        // The second shot and the 20 frames change the state again, and loading the save must undo
        // them.
        assertTrue(canvas().loadFromStore(false));
        assertArrayEquals(before, new int[] {game.items, x(thing(1)), x(thing(2)), thing(2).speedX});
        assertTrue(thing(0).isDead());
    }
}
