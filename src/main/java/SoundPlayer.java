/*
 * Plays one sound at a time from numbered slots. loadSounds reads two bytes per slot (type and
 * priority) with readResource(6) before closing the resources, then opens "/m" and builds a
 * realized Player for each slot that has data. requestSound only records a slot in a volatile
 * field. The run loop, ticking about twelve times a second, closes the current player, rebuilds
 * the requested one from its rewound stream, sets its volume and starts it. stopSound and
 * stopRunning act directly on the same static state.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable {

    public static volatile boolean running = false;
    /**
     * A value of -1 means no request is pending; requestSound writes it and run consumes it.
     */
    public static volatile int requestedSound = -1;  // 请求播放的编号
    public static int currentSound = -1;    // 当前播放的音
    public static Player[] players;
    public static byte[] soundInfo;         // 每个音两个字节：类型、优先级

    /** 0:seq  1:mid  2:wav  */
    public static String[] mimeTypes = {
        "audio/x-tone-seq",
        "audio/midi",
        "audio/x-wav"
    };

    /** 音频 ByteArrayInputStream */
    public static ByteArrayInputStream[] streams = null;

    public static void loadSounds() {
        if (players == null) {
            // Run and requestSound index these 17 slots by sound number.
            players = new Player[17];
        }
        if (streams == null) {
            streams = new ByteArrayInputStream[17];
        }
        soundInfo = GameWorld.readResource(6);
        try {
            GameWorld.closeResources();
            GameWorld.loadResourceFile("/m", false);
            for (int i = 0; i < 17; ++i) {
                byte[] buf;
                // A slot without data keeps a null player, and requestSound ignores requests for
                // it.
                if ((buf = GameWorld.readResource(i)) == null) {
                    streams[i] = null;
                    players[i] = null;
                } else {
                    streams[i] = new ByteArrayInputStream(buf);
                    byte soundType = soundInfo[(i << 1) + 0]; // index * 2 + 0 = type
                    players[i] = Manager.createPlayer(streams[i], mimeTypes[soundType]);
                    players[i].realize();
                }
            }
        } catch (Exception ex2) {
        }
    }

    private static boolean isPlaying() {
        if (-1 == currentSound) {
            return false;
        }
        if (null == players[currentSound]) {
            return false;
        }
        if (Player.STARTED != players[currentSound].getState()) {
            return false;
        }
        return true;
    }

    public final void requestSound(int sound) {
        if (null == players[sound]) {
            return;
        }
        if (isPlaying()) {
            // Odd bytes hold priority: while a sound plays, a request with a larger priority byte
            // is dropped, and an equal or smaller one replaces it. For example, with priority 2
            // playing, a request with 5 is ignored and a request with 1 or 2 goes ahead.
            if (soundInfo[(sound << 1) + 1] > soundInfo[(currentSound << 1) + 1]) {
                return;
            }
        }
        requestedSound = sound;
    }

    public static void stopSound() {
        try {
            if (-1 == currentSound) {
                return;
            }
            if (null == players[currentSound]) {
                return;
            }
            if (Player.STARTED == players[currentSound].getState()) {
                players[currentSound].stop();
            }
            // stop leaves the player prefetched, so deallocate then releases what it holds.
            if (Player.PREFETCHED == players[currentSound].getState()) {
                players[currentSound].deallocate();
            }
            currentSound = -1;
        } catch (Exception ec) {
        }
    }

    public static void stopRunning() {
        running = false;
    }

    public final void run() {
        running = true;
        while (running) {
            // Any exception while swapping players is swallowed so the loop keeps running.
            try {
                lastTick = System.currentTimeMillis();
                if (requestedSound != -1) {
                    if (-1 != currentSound) {
                        players[currentSound].close();
                    }
                    currentSound = requestedSound;
                    requestedSound = -1;
                    // The slot's previous player, built at loading or by an earlier request, is
                    // closed before it is replaced.
                    players[currentSound].close();
                    // An earlier player has already read the stream, so it is rewound to position
                    // 0 (no mark is set) before the new player reads it.
                    streams[currentSound].reset();
                    byte soundType = soundInfo[(currentSound << 1) + 0]; // index * 2 + 0 = type
                    players[currentSound] = Manager.createPlayer(streams[currentSound], mimeTypes[soundType]);
                    players[currentSound].realize();
                    if (16 == currentSound) {
                        ((VolumeControl) players[currentSound].getControl("VolumeControl")).setLevel(0);
                    } else {
                        ((VolumeControl) players[currentSound].getControl("VolumeControl")).setLevel(60);
                    }
                    players[currentSound].start();
                }
            } catch (Exception ec) {
            }
            // Yields until at least 84 ms have passed since the tick began: 12 * 83 = 996 is still
            // below 1000, but 12 * 84 = 1008 is not.
            while (12 * (System.currentTimeMillis() - lastTick) < 1000) { // 每秒循环12次
                Thread.yield();
            }
            Thread.yield();
        } //end while
    }

    /**
     * Start time of the current tick, read by the pacing loop in run.
     */
    public static long lastTick = 0;

} // end of class
