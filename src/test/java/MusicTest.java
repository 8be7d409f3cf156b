/*
 * Plays music tracks through MidiPlayer and reads its private static player and currentTrack
 * fields by reflection to check which track plays and what state each Player is in. The tests
 * cover the menu track and stage tracks, the script op that changes or stops a track, and how
 * volume and hide/show pause and resume playback.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/** Tracks play and are released; volume and hide/show pause and resume them. */
public class MusicTest {

    static Player player() throws Exception {
        // setAccessible lets the test read the private field; get(null) works because the field is
        // static.
        Field f = MidiPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        return (Player) f.get(null);
    }

    @Test
    public void menuTrackPlaysBackAtTheMenuAndTheStageTrackIsReleased() throws Exception {
        GameHarness.toMenu();
        BattleTest.stage(1);
        Player stageTrack = player();
        // Going back to the menu closes the stage's Player and starts a new one for track 3.
        GameMain.instance.startTransition((byte) 5, (byte) 2);
        GameHarness.until(2);
        assertEquals(Player.CLOSED, stageTrack.getState());
        assertEquals(3, track());
        assertEquals(Player.STARTED, player().getState());
    }

    static int track() throws Exception {
        Field f = MidiPlayer.class.getDeclaredField("currentTrack");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void stageTrackPlaysInBattleAndScriptOp11ChangesOrStopsIt() throws Exception {
        GameHarness.toMenu();
        Player menu = player();
        BattleTest.stage(7);
        assertEquals(Player.CLOSED, menu.getState());
        assertEquals("the boss stage's own track", MapScene.musicTrack, track());
        assertEquals(2, track());
        Player stageTrack = player();
        assertEquals(Player.STARTED, stageTrack.getState());
        // An event with an op-11 row switches to track 1; the value after the track is the loop
        // count, and the second event's 0 there stops the music.
        ScriptTest.only(ScriptTest.event("t null", 40, 0, ScriptTest.row(11, 1, 2, 0), ScriptTest.row(96, 1)));
        GameHarness.frames(2);
        assertEquals(1, track());
        assertEquals(Player.CLOSED, stageTrack.getState());
        assertEquals(Player.STARTED, player().getState());
        ScriptTest.only(ScriptTest.event("t null", 41, 0, ScriptTest.row(11, 1, 0, 0), ScriptTest.row(96, 1)));
        GameHarness.frames(2);
        assertEquals("loop count 0 stops the music", Player.CLOSED, player().getState());
    }

    @Test
    public void volumeAndHideShowPauseAndResume() throws Exception {
        GameHarness.toMenu();
        MidiPlayer.playTrack(3, -1);
        Player p = player();
        // Volume 0 only pauses the Player, leaving it in PREFETCHED; a nonzero volume starts it
        // again.
        MidiPlayer.setVolume(0);
        assertEquals(Player.PREFETCHED, p.getState());
        MidiPlayer.setVolume(30);
        assertEquals(Player.STARTED, p.getState());
        GameHarness.canvas.hideNotify();
        assertEquals(Player.PREFETCHED, p.getState());
        // showNotify alone leaves the Player paused; the right soft key on the pause screen
        // resumes it.
        GameHarness.canvas.showNotify();
        GameHarness.press(-7);
        assertEquals(Player.STARTED, p.getState());
    }
}
