/*
 * Plays one MIDI track at a time from /mid/<n>.mid through a single static Player shared by all
 * callers. playTrack releases the old player, loads the new track, reapplies the stored volume and
 * starts playback when the volume is above 0. A playerState of -1 means no usable player, and the
 * volume, pause, resume and release calls then leave the player alone. A MidiPlayer must be
 * constructed first, because loading goes through instance and it receives the device events.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI 乐曲播放与音量控制。
 */
public class MidiPlayer implements PlayerListener
{
	public static byte SOUND_MENU = 0;
	public static byte SOUND_ATTACK = 1;
	public static byte SOUND_HIT = 2;
	public static byte SOUND_OPEN = 3;
	public static byte SOUND_COIN = 4;
	public static byte SOUND_DEATH = 5;
	public static byte SOUND_VICTORY = 6;
	public static byte SOUND_ALERT = 7;

	private static Player player; // 全局共用的播放器
	private static int playerState = -1;
	private static int currentTrack = -1;
	static int volume = 60;
	static boolean paused;
	static MidiPlayer instance;

	public MidiPlayer()
	{
		instance = this;
	}

	// 加载一首曲子并设置循环次数
	private void loadTrack(int track, int loopCount)
	{
		// Prepares the player through realize, prefetch and loop count. If any step fails, the
		// player is closed and set to null so playTrack does not start it; the stream is closed
		// either way.
		InputStream inputstream = MidiPlayer.class.getResourceAsStream("/mid/" + track + ".mid");
		try
		{
			player = Manager.createPlayer(inputstream, "audio/midi");
			player.addPlayerListener(this);
			player.realize();
			player.prefetch();
			player.setLoopCount(loopCount);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// 没能就绪的播放器不留用
			closePlayer();
			player = null;
		}
		finally
		{
			try
			{
				inputstream.close();
			}
			catch(Exception ignored)
			{
			}
		}
	}

	// 设置音量
	public static void setVolume(int newVolume)
	{
		// A volume of 0 pauses playback, and a change from 0 to a positive value resumes it. The
		// value is clamped to 0..100, so 150 becomes 100, and it reaches the player only when one
		// is live.
		if(newVolume == 0)
		{
			pause();
		}
		if(MidiPlayer.volume == 0 && newVolume > 0)
		{
			resume();
		}
		MidiPlayer.volume = newVolume;
		MidiPlayer.volume = Math.max(0, MidiPlayer.volume);
		MidiPlayer.volume = Math.min(100, MidiPlayer.volume);
		if(playerState != -1)
		{
			VolumeControl vctrl = (VolumeControl) player.getControl("VolumeControl");
			vctrl.setLevel(MidiPlayer.volume);
		}
	}

	// 换曲：释放当前曲子，载入第 track 首并按音量开始播放
	public static void playTrack(int track, int loopCount)
	{
		// playerState becomes 0 only after a successful load. With volume 0 the track stays loaded
		// but stopped.
		stopAndRelease();
		player = null;
		currentTrack = track;
		instance.loadTrack(track, loopCount);
		if(player != null)
		{
			playerState = 0;
			setVolume(volume);
			if(volume > 0)
			{
				resume();
			}
		}
	}

	// 关闭播放器实例。
	private static void closePlayer()
	{
		try
		{
			player.close();
		}
		catch(Exception ignored)
		{
		}
	}

	// 关闭播放器实例，状态重置为 -1。
	public static void stopAndRelease()
	{
		// The state returns to -1 only if close succeeds.
		if(playerState == -1)
		{
			return;
		}
		try
		{
			player.close();
			playerState = -1;
		}
		catch(Exception ignored)
		{
		}
	}

	// 暂停播放。
	public static void pause()
	{
		if(playerState == -1)
		{
			return;
		}
		try
		{
			player.stop();
		}
		catch(Exception ignored)
		{
		}
	}

	// 恢复播放。
	public static void resume()
	{
		if(playerState == -1)
		{
			return;
		}
		try
		{
			player.start();
		}
		catch(Exception ignored)
		{
		}
	}

	// 处理设备可用/不可用：不可用自动暂停，可用自动恢复。
	public void playerUpdate(Player player, String event, Object eventData)
	{
		// Pauses when the audio device becomes unavailable and resumes when it comes back.
		if(event.equals(DEVICE_UNAVAILABLE))
		{
			pause();
		}
		else if(event.equals(DEVICE_AVAILABLE))
		{
			resume();
		}
	}
}
