import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

// New game, play, losing, the pause menu, cutscenes, top-down, boss, countdown, balance, cheat
// and the rules of Actor, played in the emulator from the built JAD.
public class PlayTest {
    private Emulator e;
    private Object hero;

    @After
    public void stop() {
        if (e != null) e.stop();
    }

    private int i(String f) throws Exception {
        return e.i(f.contains(".") ? f : "GameWorld." + f);
    }

    private boolean is(String f) throws Exception {
        return (Boolean) e.get("GameWorld." + f);
    }

    // a static method of GameWorld or Actor with int arguments, e.g. "GameWorld.handleEvent"
    private Object run(String m, int... a) throws Exception {
        int dot = m.indexOf('.');
        Class<?>[] types = new Class<?>[a.length];
        Object[] args = new Object[a.length];
        for (int k = 0; k < a.length; k++) {
            types[k] = int.class;
            args[k] = a[k];
        }
        Method x = Class.forName(m.substring(0, dot), true, e.loader).getDeclaredMethod(m.substring(dot + 1), types);
        x.setAccessible(true);
        return x.invoke(null, args);
    }

    private static Field field(Object o, String n) throws Exception {
        Field x = o.getClass().getDeclaredField(n);
        x.setAccessible(true);
        return x;
    }

    private static int f(Object o, String n) throws Exception {
        return field(o, n).getInt(o);
    }

    private static void put(Object o, String n, int v) throws Exception {
        field(o, n).setInt(o, v);
    }

    private static int param(Object o, int k) throws Exception {
        return ((int[]) field(o, "params").get(o))[k];
    }

    // the first listed actor of a kind
    private Object find(int kind) throws Exception {
        Object[] list = (Object[]) e.get("GameWorld.actorList");
        for (int k = 0; k < i("listCount"); k++) {
            if (f(list[k], "kind") == kind) return list[k];
        }
        return null;
    }

    // the tile value (0 free, 1 solid) of map tile (tx, ty)
    private int tile(int tx, int ty) throws Exception {
        return (((byte[]) e.get("GameWorld.tileFlags"))[tx + ty * i("mapWidth")] & 15) >> 1;
    }

    // holds a button through the emulator's input method
    private void hold(String button, long ms) throws Exception {
        e.waitUntil("input unlocked", 3000, () -> i("inputLockFrames") == 0);
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) o).getName().equals(button)) {
                im.buttonPressed((J2SEButton) o, '\0');
                Emulator.sleep(ms);
                im.buttonReleased((J2SEButton) o, '\0');
                // two frames, so that the next press is seen as a new one
                Emulator.sleep(200);
            }
        }
    }

    private void mash(String button, Emulator.Cond until) throws Exception {
        for (int k = 0; k < 40 && !until.ok(); k++) hold(button, 120);
        assertTrue("pressing " + button + " had its effect", until.ok());
    }

    // A level item from the main menu (new game for level 0), the loading screen, the intro
    // card that waits for a key, then script 1, skipped with 5.
    private void play(int level, String... menuKeys) throws Exception {
        e = Emulator.start();
        e.waitUntil("sound question", 40000, () -> i("gameState") == 5 && i("menuId") == 5);
        e.press("SOFT1");
        e.waitUntil("main menu, still", 20000, () -> i("gameState") == 5 && i("menuId") == 0 && i("menuAnim") == 0 && i("menuSlideSteps") == 0);
        for (String k : menuKeys) e.press(k);
        if (level == 0 && menuKeys.length == 0) e.press("SELECT"); else run("GameWorld.handleMenuAction", 8 + level);
        e.waitUntil("loading screen", 10000, () -> i("gameState") == 6);
        e.waitUntil("intro card", 40000, () -> i("gameState") == 7);
        e.press("5");
        e.waitUntil("play with script 1", 10000, () -> i("gameState") == 8 && is("inCutscene") && i("scriptIndex") == 1);
        mash("5", () -> !is("inCutscene"));
        hero = e.get("GameWorld.player");
        assertEquals(4, f(hero, "state"));
    }

    // Moves with tile collision and gravity: walk, jump and land, stop at the map's edge, run.
    @Test
    public void heroWalksJumpsLandsStopsAtTheEdgeAndRuns() throws Exception {
        play(0);
        int x = f(hero, "posX");
        int y = f(hero, "posY");
        hold("RIGHT", 600);
        assertTrue("walked right", f(hero, "posX") > x);
        assertEquals("stays on the ground", y, f(hero, "posY"));
        e.press("UP");
        assertTrue("jumped", f(hero, "posY") < y);
        e.waitUntil("landed", 3000, () -> f(hero, "posY") == y);
        hold("LEFT", 2500);
        assertEquals("half its 12-unit box from the map's left edge", 6 << 8, f(hero, "posX"));
        e.press("RIGHT");
        new Thread(() -> { try { hold("RIGHT", 1200); } catch (Exception ex) { } }).start();
        e.waitUntil("a double tap runs", 1500, () -> param(hero, 18) > 4);
        // getX and getY give cosine and sine from the 181-entry table
        assertEquals(256, run("Actor.getX", 0));
        assertEquals(256, run("Actor.getY", 90));
        assertEquals(-256, run("Actor.getX", 180));
        assertEquals(-256, run("Actor.getY", 270));
    }

    // Contact damage with a pause, punches kill the counted enemy and fill the power bar;
    // with event 204 armed, the last counted enemy starts that cutscene.
    @Test
    public void enemyHurtsOnContactAndPunchesKillIt() throws Exception {
        play(0);
        Object enemy = find(0x080004);
        assertEquals(1, i("Actor.countedEnemies"));
        put(hero, "posX", f(enemy, "posX") - (40 << 8));
        e.waitUntil("the enemy walks in and hits", 5000, () -> f(hero, "timer") == 90);
        Emulator.sleep(500);
        assertEquals("a pause between hits", 90, f(hero, "timer"));
        run("GameWorld.handleEvent", 204, 1);
        mash("5", () -> (f(enemy, "flags") & 0x1000) != 0);
        assertTrue("the power bar rose", param(hero, 14) > 0);
        e.waitUntil("cutscene 1 after the last counted enemy", 3000, () -> is("inCutscene") && i("scriptIndex") == 1);
    }

    // The breakable across a checkpoint: punched crates stay broken after a fall and retry.
    @Test
    public void fallOpensRetryAndRetryRestoresTheCheckpoint() throws Exception {
        play(0);
        Object crate = find(37);
        put(hero, "posX", f(crate, "posX") - (14 << 8));
        int tx = f(crate, "posX") >> 12;
        int ty = (f(crate, "posY") - 1) >> 12;
        mash("5", () -> tile(tx, ty) == 0);
        Object point = find(8);
        put(hero, "posX", f(point, "posX"));
        e.waitUntil("checkpoint taken", 2000, () -> is("snapshotTaken"));
        // over the pit: the fall empties the timer and opens the retry screen with the fall text
        put(hero, "posX", (12 << 12) + (8 << 8));
        e.waitUntil("retry screen", 5000, () -> i("transitionArg") == 0 && i("transitionKind") == 1);
        assertEquals(0, f(hero, "timer"));
        mash("5", () -> i("playerState") == 0 && i("transitionArg") < 0);
        hero = e.get("GameWorld.player");
        assertEquals(i("spawnPosX"), f(hero, "posX"));
        assertEquals(100, f(hero, "timer"));
        e.waitUntil("the broken crate's tile is free again", 2000, () -> tile(tx, ty) == 0);
    }

    // A fall over the pit, then retry.
    private void fallAndRetry() throws Exception {
        put(hero, "posX", (12 << 12) + (8 << 8));
        e.waitUntil("retry screen", 5000, () -> i("transitionArg") == 0 && i("transitionKind") == 1);
        mash("5", () -> i("playerState") == 0 && i("transitionArg") < 0);
        hero = e.get("GameWorld.player");
    }

    // An enemy killed in an attempt lost before any checkpoint is back on the retry from the
    // checkpoint taken in the next attempt.
    @Test
    public void retryFromACheckpointBringsBackTheKillsOfAnEarlierLostAttempt() throws Exception {
        play(0);
        put(hero, "posX", f(find(0x080004), "posX") - (30 << 8));
        mash("5", () -> i("Actor.countedEnemies") == 0);
        fallAndRetry();
        mash("5", () -> !is("inCutscene"));
        put(hero, "posX", f(find(8), "posX"));
        e.waitUntil("checkpoint taken", 2000, () -> is("snapshotTaken"));
        fallAndRetry();
        assertTrue("the enemy is back", find(0x080004) != null);
    }

    // Restart from the pause menu brings the killed enemy back.
    @Test
    public void pauseMenuRestartRespawnsTheActors() throws Exception {
        play(0);
        Object enemy = find(0x080004);
        put(hero, "posX", f(enemy, "posX") - (30 << 8));
        mash("5", () -> i("Actor.countedEnemies") == 0);
        e.press("SOFT2");
        e.waitUntil("pause menu", 3000, () -> i("gameState") == 9 && i("menuId") == 3);
        run("GameWorld.handleMenuAction", 24);
        e.waitUntil("restarted with the enemy", 10000, () -> i("gameState") == 8 && i("Actor.countedEnemies") == 1);
        assertTrue(find(0x080004) != null);
    }

    // The end cutscene of level 8: puppets walk to their op-31 targets, then the level ends.
    @Test
    public void cutscenePuppetsWalkToTheirTargets() throws Exception {
        play(8);
        e.set("GameWorld.pendingCutscene", 2);
        e.set("GameWorld.cutsceneCountdown", 1);
        e.waitUntil("script 2", 3000, () -> is("inCutscene") && i("scriptIndex") == 2);
        e.waitUntil("the raft reaches its target (432, 112)", 10000, () -> {
            Object[] slots = (Object[]) e.get("GameWorld.actorSlots");
            return slots != null && slots[0] != null && f(slots[0], "posY") == 112 << 8 && f(slots[0], "posX") == 432 << 8;
        });
        e.waitUntil("level 9 next", 20000, () -> i("selectedLevel") == 9);
    }

    // Top-down play with the shot pool's cap and the partner following and waiting in modes 1 to 3.
    @Test
    public void topDownHeroMovesWithThePartnerAndShoots() throws Exception {
        play(1);
        Object partner = e.get("Actor.partner");
        int x = f(hero, "posX");
        hold("RIGHT", 800);
        assertTrue(f(hero, "posX") > x);
        int y = f(hero, "posY");
        hold("DOWN", 500);
        assertTrue(f(hero, "posY") > y);
        e.waitUntil("the partner follows", 3000, () -> Math.abs(f(partner, "posX") - f(hero, "posX")) + Math.abs(f(partner, "posY") - f(hero, "posY")) < 32 << 8);
        mash("5", () -> i("messageId") < 0);
        new Thread(() -> { try { hold("5", 300); } catch (Exception ex) { } }).start();
        e.waitUntil("a shot flies", 2000, () -> find(26) != null);
        run("GameWorld.handleEvent", 200, 1);
        Emulator.sleep(300);
        int px = f(partner, "posX");
        hold("LEFT", 800);
        assertEquals("the partner waits", px, f(partner, "posX"));
        run("GameWorld.handleEvent", 201, 0);
        e.waitUntil("it follows again", 3000, () -> f(partner, "posX") != px);
        // at most 5 live shots (initPool(5) in top-down levels); releasePool removes them
        Emulator.sleep(1000);
        Class<?> actor = Class.forName("Actor", true, e.loader);
        Object[] shots = new Object[6];
        for (int k = 0; k < 6; k++) {
            shots[k] = actor.getConstructor(int.class, int.class, int.class, int.class, int[].class).newInstance(26, 3, f(hero, "posX") >> 8, f(hero, "posY") >> 8, null);
        }
        assertEquals("the sixth is over the cap", 0x1000, f(shots[5], "flags") & 0x1000);
        run("Actor.releasePool");
        assertEquals(0x1000, f(shots[0], "flags") & 0x1000);
        // a lost partner is event 249 with its retry text 2
        put(partner, "timer", 1);
        put(find(0x080004), "posX", f(partner, "posX"));
        put(find(0x080004), "posY", f(partner, "posY"));
        e.waitUntil("retry text 2", 20000, () -> i("transitionArg") == 2);
    }

    // Boss, struggle of overlay 2: it shakes the camera, grabs, and mashing escapes.
    @Test
    public void bossShakesGrabsAndMashingEscapes() throws Exception {
        play(5);
        Object boss = e.get("Actor.boss");
        assertEquals("level 5 boss bar divisor", 500, f(boss, "timer"));
        put(hero, "posX", f(boss, "posX") - (48 << 8));
        put(hero, "posY", f(boss, "posY"));
        e.waitUntil("an attack shakes the camera", 8000, () -> i("shakeSteps") > 0);
        e.waitUntil("a grab", 20000, () -> f(hero, "state") == 13 && i("overlayType") == 2);
        int timer = f(hero, "timer");
        mash("5", () -> f(hero, "state") != 13);
        assertEquals("escaped without a loss", timer, f(hero, "timer"));
        // job 6: the boss falls with fire held through the end cutscene that event 204 armed;
        // the skip keys jump to its skip position, so the level still completes
        run("GameWorld.handleEvent", 204, 2);
        put(boss, "timer", 10);
        put(hero, "posX", f(boss, "posX") - (16 << 8));
        put(hero, "flags", f(hero, "flags") & ~1);
        mash("5", () -> (f(boss, "flags") & 0x1000) != 0);
        new Thread(() -> { try { hold("5", 4000); } catch (Exception ex) { } }).start();
        e.waitUntil("level-complete text", 4000, () -> i("transitionArg") == 5 && i("transitionKind") == 5);
        assertEquals(6, i("selectedLevel"));
    }

    // The countdown of event 200 mode 4 runs out: retry screen with text 1.
    @Test
    public void countdownRunsOutToRetry() throws Exception {
        play(0);
        run("GameWorld.handleEvent", 200, 4);
        assertEquals(3, i("overlayType"));
        e.set("GameWorld.overlayValue", 3);
        e.waitUntil("time up", 5000, () -> i("transitionArg") == 1 && i("transitionKind") == 1);
    }

    // Balance, struggle of overlay 1: without keys the dial slips, costing timer, then play resumes.
    @Test
    public void balanceSlipsCostTimerThenPlayResumes() throws Exception {
        play(0);
        run("GameWorld.handleEvent", 205, 0);
        e.waitUntil("zoomed in on the struggle", 2000, () -> f(hero, "state") == 13 && i("sideBarWidth") > 0);
        e.waitUntil("a slip", 10000, () -> f(hero, "timer") < 100);
        e.waitUntil("play resumes, zoomed out", 5000, () -> f(hero, "state") != 13 && i("sideBarWidth") == 0);
    }

    // The key sequence in the main menu; in play 7 refills and 9 finishes the level.
    @Test
    public void cheatKeysRefillAndFinish() throws Exception {
        play(0, "ASTERISK", "POUND", "1", "9", "8", "3", "2", "7", "POUND");
        assertTrue(is("cheatsEnabled"));
        put(hero, "timer", 40);
        e.press("7");
        assertEquals(100, f(hero, "timer"));
        assertEquals(50, param(hero, 14));
        e.press("9");
        e.waitUntil("level 1 next", 3000, () -> i("selectedLevel") == 1);
    }
}
