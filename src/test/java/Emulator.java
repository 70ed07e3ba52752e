import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the built game as MicroEmulator does: set up as org.microemu.app.Headless sets itself up, with
 * the project's device (device/phone on the classpath) and a memory record store, from the JAD that
 * -Dgame.jad names. The emulator's MIDlet class loader loads classes and resources from the JAR and
 * calls startApp; the game's own thread runs its frames. One game at a time: stop() ends it, and
 * a start stops the game before it.
 */
public final class Emulator {
    public interface Cond { boolean ok() throws Exception; }

    public final MIDlet midlet;
    public final ClassLoader loader;
    private final RecordStoreManager store;

    private static Emulator current;
    private boolean stopped;

    private Emulator(RecordStoreManager keep) throws Exception {
        // A game left running by an earlier test would spin beside this one.
        if (current != null) current.stop();
        current = this;
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common c = (Common) f.get(new Headless());
        String jad = new File(System.getProperty("game.jad", "target/game.jad")).getAbsolutePath();
        c.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--device", "phone/device.xml", jad)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        if (keep != null) c.setRecordStoreManager(keep);
        store = c.getRecordStoreManager();
        c.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet == null ? null : midlet.getClass().getClassLoader();
        if (loader == null || !loader.getClass().getName().endsWith("MIDletClassLoader"))
            throw new AssertionError("the emulator did not start the MIDlet of " + jad);
    }

    /** Starts the game with an empty record store; each start has its own class loader, so fresh statics. */
    public static Emulator start() throws Exception {
        return new Emulator(null);
    }

    /** Stops this game and starts it again on the same record store (saves kept). */
    public Emulator restart() throws Exception {
        return new Emulator(store);
    }

    /** Presses and releases a device button (UP DOWN LEFT RIGHT SELECT SOFT1 SOFT2 0-9 ASTERISK POUND)
     *  through the emulator's input method, each phase 200 ms (two frames). It first waits for the
     *  game's input lock (GameWorld.inputLockFrames) to end, since a key pressed under it is lost. */
    public void press(String button) throws Exception {
        hold(button, 200);
    }

    /** As press, with the button held down for ms. */
    public void hold(String button, long ms) throws Exception {
        waitUntil("input unlocked", 3000, () -> i("GameWorld.inputLockFrames") == 0);
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getName().equals(button)) {
                im.buttonPressed(b, '\0');
                sleep(ms);
                im.buttonReleased(b, '\0');
                sleep(200);
                return;
            }
        }
        throw new IllegalArgumentException("no button " + button);
    }

    /** Waits up to timeoutMs until cond holds, else fails naming what. */
    public void waitUntil(String what, long timeoutMs, Cond cond) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.ok()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out after " + timeoutMs + " ms: " + what + " (gameState "
                        + i("GameWorld.gameState") + ", menuId " + i("GameWorld.menuId") + ")");
            sleep(20);
        }
    }

    /** Static field "Class.field" of a game class (as the MIDlet class loader loaded it). */
    public Object get(String classDotField) throws Exception {
        return field(classDotField).get(null);
    }

    public int i(String classDotField) throws Exception {
        return ((Number) get(classDotField)).intValue();
    }

    public void set(String classDotField, Object value) throws Exception {
        field(classDotField).set(null, value);
    }

    private Field field(String s) throws Exception {
        int dot = s.lastIndexOf('.');
        Field f = Class.forName(s.substring(0, dot), true, loader).getDeclaredField(s.substring(dot + 1));
        f.setAccessible(true);
        return f;
    }

    /** The emulator's calls when the phone hides and shows the MIDlet. */
    public void pauseApp() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    public void startApp() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }

    /** A copy of the device screen (176 x 220; the game draws the top left 130 x 130). */
    public BufferedImage screen() {
        J2SEMutableImage d = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        BufferedImage img = new BufferedImage(d.getWidth(), d.getHeight(), BufferedImage.TYPE_INT_RGB);
        img.getGraphics().drawImage(d.getImage(), 0, 0, null);
        return img;
    }

    /** Destroys the MIDlet as the emulator does, then ends the threads it left running. */
    @SuppressWarnings("removal")
    public void stop() {
        if (stopped) return;
        stopped = true;
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MIDletThread) t.stop();
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
