/*
 * Boots GameMidlet in MicroEmulator without a window and waits until its canvas reaches the title.
 * From then on, every read, write and call goes by reflection to the canvas, or to SoundPlayer
 * through the MIDlet's class loader. Keys are fed through keyPressed and keyReleased between
 * frames, and press waits until pressedAction is back to 15. screenText records the strings that
 * one paint call draws.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet in MicroEmulator without a screen, through its own MIDlet class loader,
 * and plays it with the phone's key codes.
 */
final class Phone {
    /**
     * The arrows and select are sent as negative key codes; 42 and 35 are the character codes of *
     * and #.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;

    final Object midlet;
    final Object canvas;
    final ClassLoader loader;
    final boolean sawLoading;

    private Phone(Object midlet, Object canvas, boolean sawLoading) {
        this.midlet = midlet;
        this.canvas = canvas;
        // SoundPlayer is loaded through this loader, so its static fields are the ones the game
        // uses.
        this.loader = midlet.getClass().getClassLoader();
        this.sawLoading = sawLoading;
    }

    /** Starts the MIDlet and waits for the title menu. */
    static Phone start() throws Exception {
        // The previous test's MIDlet is remembered so that it is not taken for the new one.
        Object old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[]{"--appclasspath", "target/classes", "GameMidlet"});
        long end = System.currentTimeMillis() + 20000;
        boolean loading = false;
        while (System.currentTimeMillis() < end) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != old && midlet.getClass().getName().equals("GameMidlet")) {
                // canvas is a static field of GameMidlet and stays null until the canvas is
                // created, so polling goes on.
                Object canvas = field(midlet.getClass(), "canvas").get(null);
                if (canvas != null) {
                    int screen = (Integer) field(canvas.getClass(), "screen").get(canvas);
                    // Any poll that sees screen 8 (loading) sets sawLoading; screen 2 is the title
                    // menu.
                    loading |= screen == 8;
                    if (screen == 2) {
                        return new Phone(midlet, canvas, loading);
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the title menu did not come");
    }

    /** Ends the game loop, as the exit item does, and waits until the MIDlet is gone. */
    void stop() throws Exception {
        set("running", false);
        // Clearing running ends the game loop; the wait lasts until MicroEmulator reports another
        // MIDlet, or none, as current.
        await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        // Turning off access checks lets the tests read private fields.
        field.setAccessible(true);
        return field;
    }

    Object get(String name) {
        try {
            return field(canvas.getClass(), name).get(canvas);
        } catch (ReflectiveOperationException e) {
            // Reflection errors become an AssertionError, so callers of get need no throws clause.
            throw new AssertionError(e);
        }
    }

    int i(String name) {
        // Going through Number lets i() read any numeric field, such as int, byte or long, as an
        // int.
        return ((Number) get(name)).intValue();
    }

    boolean b(String name) {
        return (Boolean) get(name);
    }

    int[] ints(String name) {
        return (int[]) get(name);
    }

    boolean[] bools(String name) {
        return (boolean[]) get(name);
    }

    void set(String name, Object value) throws Exception {
        field(canvas.getClass(), name).set(canvas, value);
    }

    Object sound(String name) throws Exception {
        // SoundPlayer's fields are static, so they are read with a null target.
        return field(loader.loadClass("SoundPlayer"), name).get(null);
    }

    boolean musicPlaying() throws Exception {
        // Entry 0 of SoundPlayer's players is the music.
        Player player = (Player) ((Object[]) sound("players"))[0];
        return player.getState() == Player.STARTED;
    }

    /** Calls a method of the canvas by name; arguments are matched by count. */
    Object call(String name, Object... args) throws Exception {
        // The first declared method with this name and argument count is invoked; parameter types
        // are not compared. Arguments are boxed, and invoke unboxes them, so call("updateGame", 5,
        // 0) reaches an int, int method.
        for (Method method : canvas.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    long tick() {
        // tick is a long that the loop changes on each frame.
        return (Long) get("tick");
    }

    void await(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 5 ms and fails the test after 20 seconds.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Waits for n frames of the game loop. */
    void frames(int n) throws Exception {
        for (int k = 0; k < n; k++) {
            // Each frame is counted as one change of tick from its value before the wait.
            long t = tick();
            await("a frame", () -> tick() != t);
        }
    }

    /** Presses and releases each key in the pause between two frames, and waits until it is taken. */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            // While the game runs, the key is sent after a frame plus 10 ms, so it falls between
            // two frames. While paused, tick does not change, so no frame is waited for.
            if (!b("paused")) {
                frames(1);
                Thread.sleep(10);
            }
            call("keyPressed", key);
            call("keyReleased", key);
            // pressedAction returns to 15 once the canvas has taken the key.
            await("the key to be taken", () -> i("pressedAction") == 15);
        }
    }

    /** Turns every page of the open message. */
    void closeMessage() throws Exception {
        // Fails if no message is open; otherwise presses FIRE once per page until showDialog is
        // cleared.
        assertTrue("a message is open", b("showDialog"));
        while (b("showDialog")) {
            press(FIRE);
        }
    }

    String message() {
        // Returns null when no message is open, so a test can compare a message against an
        // expected string directly.
        return b("showDialog") ? (String) get("messageText") : null;
    }

    /** From the title: 开始游戏. */
    void newGame() throws Exception {
        // Only works from the title, and moves up to item 0; screen 1 is the game.
        while (i("currentMenuItem") != 0) {
            press(UP);
        }
        press(FIRE);
        assertTrue(i("screen") == 1);
    }

    /** Chooses the action of that name in the action menu, moving the cursor down to it. */
    void choose(String action) throws Exception {
        String[] names = (String[]) get("actionNames");
        int[][] actions = (int[][]) get("locationActions");
        int[] options = ints("visibleOptions");
        for (int i = 0; i < options.length; i++) {
            // visibleOptions lists the option numbers shown at the current location.
            // locationActions maps each one to an action id, and actionNames gives its label. The
            // loop variable i does not hide the method i(...), which is still called here.
            if (names[actions[i("location")][options[i]]].equals(action)) {
                // The cursor is only moved down, so it must start at or above the wanted row.
                while (i("cursor") != i) {
                    press(DOWN);
                }
                press(FIRE);
                return;
            }
        }
        fail(action + " is not in the action menu: " + shownActions());
    }

    /** The names in the action menu, in order. */
    String shownActions() {
        String[] names = (String[]) get("actionNames");
        int[][] actions = (int[][]) get("locationActions");
        StringBuilder out = new StringBuilder();
        for (int option : ints("visibleOptions")) {
            out.append(out.length() > 0 ? "," : "").append(names[actions[i("location")][option]]);
        }
        return out.toString();
    }

    /** All the text that one paint of the canvas draws, one string a line. */
    String screenText() throws Exception {
        StringBuilder text = new StringBuilder();
        Graphics recorder = new Graphics() {
            @Override
            public void drawString(String s, int x, int y, int anchor) {
                // Only drawString records anything, adding one string per line; the other
                // overridden calls draw nothing.
                text.append(s).append('\n');
            }

            @Override
            public void drawImage(Image image, int x, int y, int anchor) {
            }

            @Override
            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            @Override
            public void drawRect(int x, int y, int w, int h) {
            }

            @Override
            public void fillRect(int x, int y, int w, int h) {
            }

            @Override
            public void setClip(int x, int y, int w, int h) {
            }

            @Override
            public void setColor(int rgb) {
            }

            @Override
            public void setFont(Font font) {
            }
        };
        // paint is called directly, outside the game loop.
        call("paint", recorder);
        return text.toString();
    }
}
