/*
 * Loads sound resources into MIDP Players and keeps each one in a static registry. It plays,
 * pauses and closes them while remembering each one's loop count and media position. A global
 * enabled flag gates play. startAll sets that flag and restarts every registered player with its
 * last loop count, and stopAll clears it and pauses them all. The sound-effect flag is kept
 * separately and play does not read it.
 */
package game;

import app.core.GameEngine;
import app.core.TextScroller;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * 声音播放器
 */
public final class SoundPlayer {
	/**
	 * Every loaded SoundPlayer is kept here, including one whose player failed to load; close
	 * removes it.
	 */
	private static Vector allPlayers = new Vector();

    private String name;

    private Player player;

    /**
     * Passed to Player.setLoopCount, where -1 loops without end; play stores each new count so
     * startAll can reuse it.
     */
    private int loopCount = -1;

    /**
     * Set by pause and restored by play, so playback resumes where it stopped unless replay is
     * requested.
     */
    private long mediaTime;

    private boolean loaded;

    /**
     * Starts false, so play does nothing until startAll has been called.
     */
    private static boolean enabled;

    private static boolean sfxOn;

    /**
     * 读入声音文件
     * 
     * @param fileName
     * @param streaming
     * @return 声音播放器
     */
    public static SoundPlayer load(String fileName, boolean streaming) {
        SoundPlayer snd = new SoundPlayer();
        try {
            snd.player = createPlayer(fileName);
            // loaded is true only when a player was created; play, pause and close on an unloaded
            // entry just log a warning.
            snd.loaded = snd.player != null;
            snd.name = fileName;
            allPlayers.addElement(snd);
            TextScroller.logError("载入音乐" + snd.name + " " + snd.loaded + " "
                    + snd.loopCount);
        } catch (Exception e) {
            TextScroller.logInfo(e.toString());
            e.printStackTrace();
        }
        return snd;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void startAll(){
    	enabled = true;
    	for (Enumeration enu = allPlayers.elements(); enu.hasMoreElements();){
    		SoundPlayer p = (SoundPlayer) enu.nextElement();
    		p.play(p.loopCount, false);
    	}
    }
    
    public static void stopAll(){
    	enabled = false;
    	for (Enumeration enu = allPlayers.elements(); enu.hasMoreElements();){
    		SoundPlayer p = (SoundPlayer) enu.nextElement();
    		p.pause();
    	}
    }

    public static boolean isSfxOn() {
        return sfxOn;
    }

    public static void turnSfxOn() {
        sfxOn = true;
    }

    public static void turnSfxOff() {
        sfxOn = false;
    }

    public static final Player createPlayer(String resFilePath) {
        Player p = null;
        // The resource path is resourcePrefix plus the given path. The content type is picked from
        // the lowercased extension, e.g. "bgm.MID" gives audio/midi, and an unknown extension
        // gives an empty type.
        InputStream in = "".getClass().getResourceAsStream(
                GameEngine.resourcePrefix + resFilePath);
        try {
            p = Manager.createPlayer(in,
                    resFilePath.toLowerCase().endsWith("amr") ? "audio/amr"
                            : resFilePath.toLowerCase().endsWith("mid") ? "audio/midi"
                                    : resFilePath.toLowerCase().endsWith("wav") ? "audio/x-wav"
                                            : resFilePath.toLowerCase().endsWith("aac") ? "audio/3gp"
                                                    : "");
            // realize and prefetch acquire the media resources now, before the first start.
            p.realize();
            p.prefetch();
        } catch (Exception e) {
        	TextScroller.logInfo(e.toString());
        	e.printStackTrace();
        	// The stream is closed here only when creation itself failed; if realize or prefetch
        	// threw, the created player is still returned.
        	if (p == null && in != null) {
        		try {
        			in.close();
        		} catch (Exception ex) {
        		}
        	}
        }

        return p;
    }

    /**
     * Instances come only from load, which registers each one.
     */
    private SoundPlayer() {
    }

    /**
     * 播放音乐
     * 
     * @param loops
     *            播放次数，传给 Player.setLoopCount
     * @param replay
     *            是否从头重播
     */
    public final void play(int loops, boolean replay) {
    	if (!enabled)return;
        if (!loaded) {
            TextScroller.logWarning("SoundPlayer.play()-播放器无效！" + name);
            return;
        }
        // Stored so startAll replays with the same count.
        loopCount = loops;
        if (replay) {
            mediaTime = 0;
        }
        try {
            player.setLoopCount(loopCount);
            player.setMediaTime(mediaTime);
            player.start();
        } catch (Exception e) {
        	TextScroller.logInfo("SoundPlayer.play()-" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 暂停播放音乐
     */
    public final void pause() {
        if (!loaded) {
        	TextScroller.logWarning("SoundPlayer.pause()-播放器无效！" + name);
            return;
        }
        // The position is saved before stopping so the next play can resume from it.
        mediaTime = player.getMediaTime();
        try {
            player.stop();
        } catch (MediaException ex) {
            TextScroller.logInfo("SoundPlayer.pause()-" + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * 关闭音乐
     */
    public final void close() {
        if (!loaded) {
            TextScroller.logWarning("SoundPlayer.close()-播放器无效！" + name);
            return;
        }
        // After this, loaded is false and the entry leaves the registry, so later calls on it only
        // log a warning.
        loaded = false;
        TextScroller.logError("关闭播放器" + name);
        player.close();
        player = null;
        allPlayers.removeElement(this);
    }
}
