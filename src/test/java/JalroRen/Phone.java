package JalroRen;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

/**
 * Runs the game in MicroEmulator in-process and headless, record stores in memory, and plays it
 * through MainGameCanvas with the keys as the emulator's default device sends them.
 */
class Phone {

    static final String[] FLAT = {"..........", "..........", "..........", ".@........", "##########"};

    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, F1 = -6, F2 = -7, SHOOT = 48, GRENADE = 50, OTHER = 53;

    static MainGameCanvas canvas() {
        if (CatMID.canvas == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "JalroRen.CatMID"});
            waitFor(() -> CatMID.canvas != null);
        }
        return CatMID.canvas;
    }

    /**
     * Starts the MIDlet anew in the same emulator and record stores, as the phone does after an
     * exit: a new canvas from the splash on.
     */
    static MainGameCanvas restart() {
        canvas().stopThread();
        CatMID.canvas = null;
        ((org.microemu.app.Common) get(null, "instance")).initMIDlet(true);
        waitFor(() -> CatMID.canvas != null);
        return CatMID.canvas;
    }

    static GameScreen game() {
        return (GameScreen) get(canvas(), "stageManager");
    }

    static int state() {
        return (Integer) get(canvas(), "screenState");
    }

    /**
     * A field of the owner, or of the emulator's Common when the owner is null.
     */
    static Object get(Object owner, String name) {
        try {
            Field field = (owner == null ? org.microemu.app.Common.class : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            canvas().sleepFor(20);
        }
    }

    static void press(int key) {
        canvas().keyPressed(key);
        canvas().keyReleased(key);
    }

    /**
     * Back to the open menu with the game thread running: past the splash, out of a screen, or
     * over the game.
     */
    static void menu() {
        set(canvas(), "threadPaused", false);
        waitFor(() -> {
            int s = state();
            boolean open = (Boolean) get(canvas(), "menuOpen");
            if (open && (s == 21 || s == 22))
                return true;
            if (s == 24 || (s == 22 && game().isInDialog()))
                press(OTHER);
            else if (s == 23)
                press(F2);
            else if (s == 3 || (s == 22 && !open))
                press(F1);
            return false;
        });
    }

    /**
     * Picks a menu item by its constant (1 继续游戏 to 5 退出) with up, down and F1.
     */
    static void choose(int item) {
        menu();
        while ((Integer) get(canvas(), "menuSelection") != item - 1)
            press(DOWN);
        press(F1);
    }

    /**
     * Waits for play, shortening the curtain's story with keys.
     */
    static GameScreen playing() {
        waitFor(() -> {
            if (state() == 22 && !game().isInDialog() && (Integer) get(game(), "phase") == 0)
                return true;
            if (state() == 22)
                press(OTHER);
            return false;
        });
        return game();
    }

    /**
     * A new game of level 1 from the menu, then this map in its place with the game thread
     * paused, so that the test plays it frame by frame. Legend: '#' ground, 'H' ladder, 'T' its
     * top, 'D' dark box, 'L' light box, 'P' sentry post, 'K' key, 'a' ammunition, 'm' medicine,
     * 't' tank, 'B' blockhouse, 's' and 'c' soldiers of kind 1 and 2, 'X' the boss, '@' the hero.
     */
    static GameScreen play(String... rows) {
        GameScreen.maxLevel = 1;
        if (state() != 22) {
            choose(MainGameCanvas.menuNewGame);
            playing();
        }
        set(canvas(), "threadPaused", true);
        canvas().sleepFor(200);
        GameScreen game = game();
        int[] codes = {0, 1, 5, 6, 0x0D, 0x0E, 0x0F, 0x10, 0x100, 0x200, 0x300, 0x400, 0x500, 0x600, 0x10600, 0x700};
        int[][] map = new int[rows.length][rows[0].length()];
        for (int r = 0; r < rows.length; ++r)
            for (int c = 0; c < map[r].length; ++c)
                map[r][c] = codes[".#HTDLPKamtBscX@".indexOf(rows[r].charAt(c))];
        int[][][] levels = (int[][][]) get(game, "levelMaps");
        int[][] level1 = levels[0];
        levels[0] = map;
        load(0);
        levels[0] = level1;
        return game;
    }

    /**
     * Loads a level as the game does and starts its play at once, past the curtain and story.
     */
    static GameScreen load(int level) {
        GameScreen game = game();
        game.loadLevel(level, true);
        set(game, "phase", 0);
        set(game, "inDialog", false);
        set(game, "message", null);
        return game;
    }

    static void frames(int n) {
        for (int i = 0; i < n; ++i)
            game().update();
    }

    static Ally hero() {
        return (Ally) get(game(), "player");
    }

    static Ally ally(int i) {
        return ((Ally[]) get(game(), "allies"))[i];
    }

    static Enemy thing(int i) {
        return ((Enemy[]) get(game(), "enemies"))[i];
    }

    static int x(Enemy thing) {
        return (Integer) get(thing, "x");
    }

    static int y(Enemy thing) {
        return (Integer) get(thing, "y");
    }
}
