/*
 * Runs the game's single full-screen canvas: a background loop thread updates and repaints the
 * current screen every frame, and paint, key and pointer events go to that same screen unless a
 * swap is under way. switchScreen puts the shared loading scene in front, keeps the target in
 * nextScreen and requests a load; restoreScreen later swaps nextScreen in. hideNotify and
 * showNotify pause and resume the loop by waiting and notifying on the singleton instance, and the
 * first showNotify starts the thread.
 */
package unnamed;

import com.molyfun.engine._main.TheInnOfJustice;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	private BaseCanvas currentScreen;
	/**
	 * Target chosen by switchScreen; restoreScreen makes it current and then clears it, so it must
	 * be set before restoreScreen runs.
	 */
	public BaseCanvas nextScreen;

	/**
	 * True until the first showNotify; hideNotify ignores calls while it is set, and showNotify
	 * uses it to start the loop thread once.
	 */
	private boolean firstShow = true;
	private boolean fullScreenChanged = false;
	/**
	 * Set while screens are swapped so the loop, paint and input handlers leave the current screen
	 * alone.
	 */
	private boolean transitioning;

	private static GameCanvas instance;
	public static int frameDelay = 30;

	private String pauseText = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed!";
	private boolean paused = false;

	public static LoadingScene resources;
	public CharacterLoader menuScreen;

	/**
	 * Last screen id given to switchScreen; it starts at 1, so a first switch to 0 or 2 counts as
	 * a change.
	 */
	private byte mode = 1;

	private Thread loopThread;
	public static short tick = 0;

	/**
	 * The loop thread is created here but started only by the first showNotify.
	 */
	private GameCanvas() {
		super();
		setFullScreenMode(true);
		loopThread = new Thread(this);
	}

	/**
	 * The first call also stores the shared loading scene in resources, which switchScreen shows
	 * during every transition.
	 */
	public static GameCanvas getInstance() {
		if (instance == null) {
			instance = new GameCanvas();
			resources = LoadingScene.getInstance();
			instance.currentScreen = TitleScreen.getInstance();
		}
		return instance;
	}

	public final void run() {
		while (TheInnOfJustice.isRunning()) {
			// Waiting on the instance monitor parks the loop while paused; showNotify notifies on
			// the same object to wake it.
			synchronized (instance) {
				if (TheInnOfJustice.isPaused()) {
					try {
						wait();
					} catch (InterruptedException e) {
						Logger.log("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<"
								+ e);
						Logger.log("@<com.molyfun.engine.scanvas.Scanvas.run>"
								+ " wait ");
						e.printStackTrace();
						Logger.flush();
						// The alert is shown unless both screenMode and consoleMode are set.
						if (!Config.screenMode || !Config.consoleMode) {
							Alert alert = new Alert(e.toString(),
									"@<com.molyfun.engine.scanvas.Scanvas.run>"
									+ " wait \u51fa\u73b0\u5f02\u5e38!", null, AlertType.ERROR);
							alert.setTimeout(Alert.FOREVER);
							TheInnOfJustice.getDisplay().setCurrent(alert);
						}
					}
					// Runs once wait returns, that is on resume, before the next frame.
					GameMap.updateIfPresent();
				}
			}
			tick++;
			// After 999 the counter returns to 0, so it stays in 0..999.
			tick = tick < 1000 ? tick : 0;
			if (currentScreen != null && !transitioning) {
				currentScreen.update();
				repaint();
			}
			try {
				// A fixed pause after each frame, so a frame takes update time plus this delay.
				Thread.sleep(frameDelay);
			} catch (InterruptedException e) {
				Logger.log("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<"
						+ e);
				Logger.log("@<com.molyfun.engine.scanvas.Scanvas.run>"
						+ " sleep ");
				e.printStackTrace();
				Logger.flush();
				if (!Config.screenMode || !Config.consoleMode) {
					Alert alert = new Alert(e.toString(),
							"@<com.molyfun.engine.scanvas.Scanvas.run>"
							+ " sleep \u51fa\u73b0\u5f02\u5e38!", null, AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					TheInnOfJustice.getDisplay().setCurrent(alert);
				}
			}
		}
	}

	public final void switchScreen(
			byte screenId, int forwardArg, int returnArg) {
		// Records whether the id differs from the previous one and stores the new id as a side
		// effect. Example: mode 1 and screenId 2 give true and mode becomes 2; a second call with
		// 2 gives false.
		fullScreenChanged = this.mode == screenId ?
					false : (this.mode = screenId) == screenId;
		Logger.log(" fullchange=" + fullScreenChanged);
		transitioning = true;
		// Ids other than 0 and 2 leave nextScreen as it was.
		switch (screenId) {
			case 0:
				nextScreen = new MainMenuScreen(forwardArg);
				break;
			case 2:
				// The CharacterLoader is rebuilt, with all assets reloaded, only when the id
				// changed or none exists; otherwise the cached one is reused.
				if (fullScreenChanged || menuScreen == null) {
					nextScreen = menuScreen = new CharacterLoader();
					Assets.loadAll();
					menuScreen.load(forwardArg);
				} else {
					nextScreen = menuScreen;
				}
				break;
		}
		if (currentScreen != null) {
			currentScreen.exit();
			if (currentScreen == menuScreen) {
				CharacterLoader.setFullScreen(fullScreenChanged);
				if (fullScreenChanged) {
					menuScreen = null;
					MusicPlayer.releasePlayer();
				}
			}
		}
		// The loading scene becomes current; the target waits in nextScreen until restoreScreen.
		currentScreen = resources;
		currentScreen.enter();
		System.gc();
		// transitioning is cleared right after the load request, not after loading finishes.
		ResourceLoaderThread.requestLoad((byte) 0, returnArg);
		transitioning = false;
	}

	public final void restoreScreen() {
		transitioning = true;
		currentScreen.exit();
		currentScreen = nextScreen;
		currentScreen.enter();
		nextScreen = null;
		System.gc();
		transitioning = false;
	}

	public final void paint(Graphics graphics) {
		graphics.translate(Config.offsetX, Config.offsetY);
		if (currentScreen != null && !transitioning) {
			BaseCanvas.clearScreen(graphics, 0);
			// The early return draws only the pause text and skips the RAM overlay; anchor 17 is
			// HCENTER|TOP.
			if (paused) {
				int prevColor = 0xFFCC66;
				graphics.setColor(prevColor);
				graphics.setFont(Fonts.titleFont);
				graphics.drawString(pauseText,
						Config.halfWidth,
						Config.halfHeight, 17);
				return;
			}
			currentScreen.paint(graphics);
		}
		if (Config.screenMode) {
			int prevColor = 0xFF0000;
			graphics.setColor(prevColor);
			graphics.setFont(Fonts.listFont);
			// Debug overlay showing free heap in kilobytes at the top right edge (anchor 24 is
			// RIGHT|TOP).
			graphics.drawString(
					new StringBuffer("RAM:")
					.append(Runtime.getRuntime().freeMemory() / 1024L)
					.toString(),
					Config.screenWidth, 0, 24);
		}
	}

	public final void keyPressed(int code) {
		super.keyPressed(code);
		// Negative codes are made positive so screens compare against one sign.
		if (code < 0) {
			code = -code;
		}
		// showNotify has already cleared the global pause, so the loop keeps painting the pause
		// text until this key, which only resumes music and is consumed.
		if (paused) {
			paused = false;
			MusicPlayer.playMusic();
			return;
		}
		if (currentScreen != null && !transitioning) {
			currentScreen.keyPressed(code);
		}
	}

	public final void keyReleased(int code) {
		super.keyReleased(code);
		if (code < 0) {
			code = -code;
		}
		if (currentScreen != null && !transitioning) {
			currentScreen.keyReleased(code);
		}
	}

	public final void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
		if (currentScreen != null && !transitioning) {
			currentScreen.pointerPressed(x, y);
		}
	}

	public final void hideNotify() {
		super.hideNotify();
		Logger.log("The HideNotify method is be called");
		// Hides before the first show are ignored.
		if (firstShow) {
			return;
		}
		MusicPlayer.stopMusic();
		// When MainMenuScreen.requestOpened is set, hiding ends the application instead of pausing
		// it.
		if (MainMenuScreen.requestOpened) {
			TheInnOfJustice.exit();
		} else {
			TheInnOfJustice.setPaused(true);
			paused = true;
		}
	}

	public final void showNotify() {
		super.showNotify();
		Logger.log("The ShowNotify method is be called");
		if (firstShow) {
			loopThread.start();
			firstShow = false;
			return;
		}
		TheInnOfJustice.setPaused(false);
		// notify needs the instance monitor; it wakes the loop thread waiting in run.
		synchronized (instance) {
			Logger.log(" try 2 notify thread ");
			instance.notify();
		}
	}

}
