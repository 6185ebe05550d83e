import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless device, once per test JVM (surefire forks one a
 * test class), and plays it with keys held as a player holds them.
 */
final class Emulator {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int KEY_0 = 109, KEY_5 = 103, KEY_9 = 110;
    static GameCanvas canvas;

    /** The game's canvas, with the game started up to the music prompt. */
    static GameCanvas start() throws InterruptedException {
        if (canvas == null) {
            new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "320", "240",
                        "iApp", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
                }
            }).start();
            // The MIDlet's own canvas field: Display.getDisplay here could race the emulator creating the Display.
            for (int i = 0; i < 1200 && canvas == null; i++) {
                Thread.sleep(50);
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                if (m instanceof iApp) {
                    canvas = (GameCanvas) read(iApp.class, m, "canvas");
                }
            }
            waitFor(new Condition() {
                public boolean holds() {
                    return GameCanvas.currentState == 1;
                }
            });
        }
        return canvas;
    }

    /** From the music prompt to the title menu, music off. */
    static GameCanvas toTitle() throws InterruptedException {
        start();
        press(RIGHT_SOFT);
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.currentState == 3;
            }
        });
        ticks(2);
        return canvas;
    }

    /** Holds key for three ticks, as a finger does, then lets go. */
    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        ticks(3);
        canvas.keyReleased(key);
        ticks(1);
    }

    static void ticks(int n) throws InterruptedException {
        Thread.sleep(85 * n);
    }

    /** A field of the canvas (static or not), read as the game holds it. */
    static Object get(String name) {
        return read(GameCanvas.class, canvas, name);
    }

    static Object read(Class<?> c, Object o, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    static int getInt(String name) {
        return ((Integer) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(canvas, value);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to 15 s for the condition; false when it never held. */
    static boolean waitFor(Condition c) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Calls a method of the canvas that changes state or map (changeState, enterMap) while the game
     * loop is held, as the pause holds it, so that no load runs beside it on the game thread.
     */
    static Object held(String name, Object[] args) throws Exception {
        set("suspended", Boolean.TRUE);
        // paint counts actionCounter while the loop is held: two counts mean the tick in progress is over
        for (int seen = 0, last = getInt("actionCounter"), tries = 0; seen < 2 && tries < 500; tries++) {
            Thread.sleep(20);
            if (getInt("actionCounter") != last) {
                last = getInt("actionCounter");
                seen++;
            }
        }
        try {
            for (java.lang.reflect.Method m : GameCanvas.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(canvas, args);
                }
            }
            throw new NoSuchMethodException(name);
        } finally {
            set("suspended", Boolean.FALSE);
        }
    }
}
