/*
 * Keeps one shared MIDI player in static state. loadMusic replaces any earlier player with one
 * built from a stream and set to loop forever at full volume; playMusic, stopMusic and
 * releasePlayer start, pause and discard it. musicEnabled is checked only when playback would
 * start, so turning it off does not stop music already playing. While the player is null each call
 * does nothing, so loadMusic must run before playMusic has any effect.
 */
package unnamed;

import com.molyfun.engine._main.TheInnOfJustice;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 播放音乐
 */

public final class MusicPlayer {
	private static Player player;
	private static VolumeControl volumeControl;
	public static boolean musicEnabled = true;

	private MusicPlayer() {
	}

	public static Player getPlayer() {
		return MusicPlayer.player;
	}

	/***
	 * 初始化音乐
	 * 
	 * @param is
	 *            MIDI 音乐数据流
	 */
	public static void loadMusic(InputStream is) {
		try {
			if (player != null) {
				if (player.getState() != Player.CLOSED) {
					player.close();
				}
				player = null;
			}
			player = Manager.createPlayer(is, "audio/midi");
			// Realizing and prefetching now avoids that work on the first start; a loop count of
			// -1 repeats the piece indefinitely.
			player.realize();
			player.prefetch();
			player.setLoopCount(-1);
			// 控制音量
			volumeControl = (VolumeControl) ((Controllable) player)
					.getControl("VolumeControl");
			// 100 is the top of the VolumeControl range of 0 to 100.
			volumeControl.setLevel(100);
		} catch (Exception e) {
			Logger.println("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + e);
			Logger.println("@<com.molyfun.engine._tools.MolyFunMusic.initMusic> media");
			e.printStackTrace();
			Logger.println();
			
			// When screenMode and consoleMode are both set, the failure is only logged.
			if(Config.screenMode && Config.consoleMode)
				return;
			
			Alert alert = new Alert(e.toString(),
					"@<com.molyfun.engine._tools.MolyFunMusic.initMusic> 出现异常!",
					null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			TheInnOfJustice.getDisplay().setCurrent(alert);
		} finally {
			try {
				// The stream is closed whether or not a player was built, so the caller must not
				// reuse it.
				is.close();
			} catch (IOException e) {
				Logger.println("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + e);
				e.printStackTrace();
				Logger.println();
			}
		}
	}

	/***
	 * 播放音乐
	 */
	public static void playMusic() {
		if (player != null) {
			try {
				// A player already STARTED is left alone, so repeated calls do not restart the
				// piece.
				if (player.getState() != Player.STARTED) {
					// 音乐开关关闭,则退出.
					if (!musicEnabled)
						return;
					// These return at once when the player is already in that state, as after
					// stopMusic, which leaves it prefetched.
					player.realize();
					player.prefetch();
					player.start();
					Logger.println("音乐开始播放");
				}
			} catch (MediaException e) {
				Logger.println("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + e);
				Logger.println("@<com.molyfun.engine._tools.MolyFunMusic.playMusic>");
				e.printStackTrace();
				Logger.println();
			}
		}
	}

	/***
	 * 暂停音乐
	 */
	public static void stopMusic() {
		if (player != null) {
			// Stopping keeps the player prefetched at its current position, so playMusic resumes
			// from there.
			if (player.getState() == Player.STARTED) {
				try {
					player.stop();
				} catch (MediaException e) {
					Logger.println("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + e);
					e.printStackTrace();
					Logger.println();
				}
			}
		}
	}

	/***
	 * 停止并释放播放器
	 */
	public static void releasePlayer() {
		if (player != null) {
			if (player.getState() == Player.STARTED) {
				try {
					player.stop();
				} catch (MediaException e) {
					Logger.println("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + e);
					Logger.println("@<com.molyfun.engine._tools.MolyFunMusic.releasePlayer> ");
					e.printStackTrace();
					Logger.println();
					
					if (!Config.screenMode || !Config.consoleMode) {
						Alert alert = new Alert(e.toString(),
								"@<com.molyfun.engine._tools.MolyFunMusic.releasePlayer> 出现异常!",
								null, AlertType.ERROR);
						alert.setTimeout(Alert.FOREVER);
						TheInnOfJustice.getDisplay().setCurrent(alert);
					}
				}

			}
			player.close();
		}
		// The player is closed and the reference cleared even if stop failed. playMusic then
		// does nothing until loadMusic runs again.
		player = null;
		System.gc();
	}
}
