/*
 * Starts the game's MIDlet inside MicroEmulator's headless runner and gives tests reflective
 * access to the game's classes and to its keys. start() must run first: every name lookup goes
 * through the class loader it records. That loader is the MIDlet's, so the fields read and written
 * here are the static state of the running game. Keys go to the emulator's display, and time is
 * measured in sleeps of fixed length rather than in game updates, so the helpers only wait and
 * poll.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet once in a headless MicroEmulator and reaches its classes through the MIDlet's class loader. */
public class Emulator {

    /**
     * Key codes for press, hold and tap; tests also pass characters such as '0' or '1' as codes.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CENTRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static ClassLoader loader;

    /**
     * Synchronized, and returns at once when loader is set, so both test classes can call it and
     * the emulator boots only once per JVM.
     */
    static synchronized void start() throws Exception {
        if (loader != null) {
            return;
        }
        Thread host = new Thread(() -> Headless.main(new String[] {"--resizableDevice", "240", "320",
                "--appclasspath", "target/classes", "DevilHunter"}));
        // A daemon thread lets the JVM exit after the tests, although the emulator's main never
        // returns.
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        // Waits for a MIDlet whose class is DevilHunter, not just for any MIDlet, checking every
        // 50 ms for up to 20 s.
        while (MIDletBridge.getCurrentMIDlet() == null || !"DevilHunter".equals(MIDletBridge.getCurrentMIDlet().getClass().getName())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        // Classes loaded by name through this loader are the ones the running MIDlet uses, so
        // their statics are the live game state.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Field field(String cls, String name) throws Exception {
        // Needs start() first; while loader is null this throws NullPointerException.
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        // Passing null as the target only works for static fields.
        return field(cls, name).get(null);
    }

    static int getInt(String cls, String name) throws Exception {
        // Casting to Number accepts byte, short, int or long fields alike.
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    static Object of(Object o, String name) throws Exception {
        // getDeclaredField on the runtime class finds only fields that class declares itself, not
        // inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void put(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static Object call(String cls, String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod needs the exact parameter types, such as int.class rather than
        // Integer.class.
        Method m = loader.loadClass(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static Object hero() throws Exception {
        return get("Actor", "hero");
    }

    static int px(Object actor, String name) throws Exception {
        // Positions are 8.8 fixed point, so 5120 gives 20 px; the arithmetic shift rounds negative
        // values down.
        return (Integer) of(actor, name) >> 8;
    }

    /** The active actors of a type, newest first. */
    static java.util.List<Object> actors(int type) throws Exception {
        java.util.List<Object> list = new java.util.ArrayList<>();
        Object[] shells = (Object[]) get("GameCanvas", "actorShells");
        short[] next = (short[]) get("GameCanvas", "shellNext");
        // Walks an index-linked list: activeHead is the first slot, shellNext[c] the next, and a
        // negative index ends the list.
        for (int c = getInt("GameCanvas", "activeHead"); c >= 0; c = next[c]) {
            if ((Integer) of(shells[c], "type") == type) {
                list.add(shells[c]);
            }
        }
        return list;
    }

    static void setState(int s) throws Exception {
        call("GameCanvas", "setGameState", new Class<?>[] {int.class}, s);
    }

    static int state() throws Exception {
        return getInt("GameCanvas", "gameState");
    }

    /** Presses and releases a key; the game sees the press in one frame and the release in the next. */
    static void tap(int key) throws Exception {
        // press sends press and release back to back; the three frames give the game time to take
        // in both.
        press(key);
        frames(3);
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    static void hold(int key, boolean down) {
        if (down) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        } else {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        }
    }

    static void frames(int n) throws InterruptedException {
        // A frame is taken as 90 ms of wall time (frames(3) sleeps 270 ms), not counted from the
        // game loop, so frame counts in tests are only timings.
        Thread.sleep(n * 90L);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The check runs before the clock is read, so a condition that already holds returns at
        // once; exceptions from the check propagate.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void waitState(int s, long ms) throws Exception {
        // The message calls state() once, when the wait begins, so "now" reports the starting
        // state, not the state at timeout.
        waitFor("game state " + s + " (now " + state() + ")", ms, () -> state() == s);
    }
}
