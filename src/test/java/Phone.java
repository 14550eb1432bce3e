import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Opens the built suite's JAR in MicroEmulator's Headless runner, as a phone would, presses keys
 * on its canvas and reads the canvas's public fields. The suite's classes come from the
 * emulator's class loader, so they are reached by reflection.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /** The platform's soft keys: GameScreen swaps them, so the left one confirms and the right one goes back or pauses. */
    static final int OK = -6, BACK = -7;

    final MIDlet midlet;
    final Object canvas;

    private Phone(MIDlet midlet, Object canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Starts the suite with record stores in "memory" or in "file"s that outlive it. */
    static Phone start(String rms) throws Exception {
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        final String jar = new File(System.getProperty("suite.jar")).toURI().toString();
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", rms, "--device",
                "org/microemu/device/large/device.xml", jar}));
        host.setDaemon(true);
        host.start();
        final Object[] shown = new Object[2];
        await("the suite starts", () -> {
            shown[0] = MIDletBridge.getCurrentMIDlet();
            try {
                shown[1] = MIDletBridge.getMIDletAccess((MIDlet) shown[0]).getDisplayAccess().getCurrent();
            } catch (NullPointerException notYet) {
                return false;
            }
            return shown[0] != before && shown[0].getClass().getName().equals("MIDletBasic") && shown[1] != null;
        }, 20000);
        return new Phone((MIDlet) shown[0], shown[1]);
    }

    /** A first start answered English and sound off, with the splash stages before the last one hurried. */
    static Phone atMainMenu() throws Exception {
        Phone phone = start("memory");
        phone.await("the language menu", () -> phone.runs(1, 7));
        phone.press(FIRE);
        phone.await("the sound question", () -> phone.runs(1, 8));
        phone.press(FIRE);
        phone.await("the main menu", () -> {
            int[] handlers = phone.ints("commandSlots");
            if (handlers[0] >> 16 == 2 && (short) handlers[0] != 6) {
                phone.set("splashUntil", 0L);
            }
            return phone.runs(1, 1);
        }, 20000);
        return phone;
    }

    static void await(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    void await(String what, Callable<Boolean> condition) throws Exception {
        await(what, condition, 8000);
    }

    private DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void press(int key) throws Exception {
        keys().keyPressed(key);
        keys().keyReleased(key);
        Thread.sleep(60);
    }

    /** Holds the key down for the given time before letting it go. */
    void hold(int key, long millis) throws Exception {
        keys().keyPressed(key);
        Thread.sleep(millis);
        keys().keyReleased(key);
        Thread.sleep(60);
    }

    /** Taps fire every 50 ms until the condition holds. */
    void tapUntil(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out tapping until " + what, System.currentTimeMillis() < end);
            keys().keyPressed(FIRE);
            keys().keyReleased(FIRE);
            Thread.sleep(50);
        }
    }

    /** Moves the menu cursor to the item and chooses it. */
    void choose(int item) throws Exception {
        await("the cursor on item " + item, () -> {
            if (integer("selectedItem") != item) {
                press(DOWN);
            }
            return integer("selectedItem") == item;
        });
        press(FIRE);
    }

    /** From the main menu to an event's briefing, with the athlete shown first. */
    void brief(int event) throws Exception {
        choose(0);
        await("the event list", () -> runs(1, 2));
        choose(event);
        await("character select", () -> runs(5, 22));
        press(FIRE);
        await("the briefing", () -> runs(6, 15));
    }

    /** From the main menu to the first frame of an event's play screen. */
    void play(int event) throws Exception {
        brief(event);
        press(FIRE);
        await("the game", () -> runs(3, 0));
    }

    Object get(String field) throws Exception {
        return canvas.getClass().getField(field).get(canvas);
    }

    void set(String field, Object value) throws Exception {
        canvas.getClass().getField(field).set(canvas, value);
    }

    int integer(String field) throws Exception {
        return ((Integer) get(field)).intValue();
    }

    int[] ints(String field) throws Exception {
        return (int[]) get(field);
    }

    boolean flag(String field) throws Exception {
        return ((Boolean) get(field)).booleanValue();
    }

    /** A public static field of another class of the suite, such as GameState's. */
    Object field(String className, String field) throws Exception {
        return canvas.getClass().getClassLoader().loadClass(className).getField(field).get(null);
    }

    Object call(String method, Object... args) throws Exception {
        for (Method m : canvas.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    String text(int index) throws Exception {
        return ((String[]) get("strings"))[index];
    }

    String[] labels() throws Exception {
        return Arrays.copyOf((String[]) get("menuLabels"), integer("itemCount"));
    }

    static boolean holds(int[] slots, int type, int param) {
        for (int slot : slots) {
            if (slot == (type << 16 | (param & 0xFFFF))) {
                return true;
            }
        }
        return false;
    }

    /** Whether handler type with param is active. */
    boolean runs(int type, int param) throws Exception {
        return holds(ints("commandSlots"), type, param);
    }

    /** Whether painter type with param is on screen. */
    boolean shows(int type, int param) throws Exception {
        return holds(ints("screenSlots"), type, param);
    }

    /** Record 1 of the store, or null without one. */
    static byte[] record(String store) {
        try {
            return MIDletBridge.getRecordStoreManager().openRecordStore(store, false).getRecord(1);
        } catch (Exception e) {
            return null;
        }
    }

    /** Ends the game loop, which ends the MIDlet, and waits for the host to take it back. */
    void quit() throws Exception {
        set("finished", true);
        await("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
