/*
 * Checks all seven shipped level maps for what each level needs in order to be played, and then
 * plays level 1 through its middle block. A cell keeps a tile index in its low byte, looked up in
 * tileFlags, and a thing kind in its next byte, where 7 is the hero. Each level is also loaded, so
 * that the allies and enemies it creates can be counted by kind.
 */
package JalroRen;

import static JalroRen.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelDataTest {

    @Test
    public void everyLevelHasOneHeroOnAFloorSuppliesALadderAndWhatItsGoalAsks() {
        GameScreen game = play(FLAT);
        int[][][] levels = (int[][][]) get(game, "levelMaps");
        int[] tileFlags = (int[]) get(game, "tileFlags");
        assertEquals(7, levels.length);
        int boxes = 0;
        for (int k = 0; k < levels.length; ++k) {
            int heroes = 0;
            boolean ladder = false;
            for (int[] row : levels[k])
                for (int cell : row) {
                    heroes += (cell >> 8 & 0xFF) == 7 ? 1 : 0;
                    ladder |= (cell & 0xFF) < tileFlags.length && Ally.hasFlag(tileFlags[cell & 0xFF], GameScreen.LADDER);
                }
            assertEquals(1, heroes);
            assertTrue(ladder);
            // Wider than 8 tiles and at least 100 pixels tall at 24 pixels a row.
            assertTrue(levels[k][0].length > 8 && levels[k].length * 24 >= 100);
            load(k);
            int feet = game.heroY;
            frames(5);
            // The hero must start on a floor, so five frames leave his feet where they were.
            assertEquals(feet, game.heroY);
            int[] count = new int[108];
            for (int i = 0; i < (Integer) get(game, "allyCount"); ++i)
                count[ally(i).kind] += 1;
            for (int i = 0; i < (Integer) get(game, "enemyCount"); ++i)
                count[thing(i).kind] += 1;
            assertTrue((Integer) get(game, "enemyCount") <= 24);
            assertTrue(count[105] > 0 && count[106] > 0);
            // Bit 1 marks a level with kind 101, bit 2 one with kind 102, so both together across
            // all levels give 3.
            boxes |= (count[101] > 0 ? 1 : 0) | (count[102] > 0 ? 2 : 0);
            // Entry k is the count that level k's goal asks for. Level 1 counts kinds 1 and 2 only
            // when both are present.
            int[] goal = {count[1] > 0 && count[2] > 0 ? count[1] + count[2] : 0, count[3], count[1] + count[2], count[4], count[107],
                    count[101] > 0 ? count[103] : 0, count[8]};
            int[] least = {8, 1, 1, 1, 1, 4, 1};
            assertTrue("level " + (k + 1), goal[k] >= least[k]);
        }
        assertEquals(3, boxes);
    }

    @Test
    public void inLevelOneAsShippedTheHeroJumpsPastTheMiddleBlock() {
        play(FLAT);
        GameScreen game = load(0);
        canvas().keyPressed(RIGHT);
        for (int i = 0; i < 400 && game.heroX < 22 * 24; ++i) {
            set(game, "energy", 20);
            // Past column 15 (360) up is held, to jump over the block before column 22 (528).
            if (game.heroX > 15 * 24)
                canvas().keyPressed(UP);
            frames(1);
        }
        assertTrue(game.heroX >= 22 * 24);
    }
}
