/*
 * Runs one background thread that first loads the configuration, item tables, maps and quest data.
 * It then sleeps until requestLoad wakes it to run loadResources on a chosen screen or loader with
 * a stored argument. Callers poll isLoaded for the startup load and isBusy for a requested load.
 * busy is false from the request until loadResources returns or throws, and true after that.
 */
package unnamed;

import com.molyfun.engine._main.TheInnOfJustice;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * 资源加载线程
 */
public final class ResourceLoaderThread implements Runnable {

	// 当前要加载资源的对象
	public BaseCanvas loader = null;
	private Thread thread;
	private byte loadType;
	private int loadArg;
	private static boolean busy = false, loaded = false;
	private static ResourceLoaderThread instance;

	/**
	 * The thread starts at construction, so the startup load begins as soon as startLoader creates
	 * the single instance.
	 */
	public ResourceLoaderThread() {
		thread = new Thread(this);
		thread.start();
	}

	public static void startLoader() {
		if (instance == null) {
			instance = new ResourceLoaderThread();
		}
		Logger.println("加载器准备完毕");
	}

	public static void requestLoad(byte type, int arg) {
		// startLoader must have run first, since instance is used without a check. Type and
		// argument are stored before notify so the woken thread reads them.
		instance.loadType = type;
		instance.loadArg = arg;
		// a loading scene that asks at once sees this load as not yet done
		busy = false;
		synchronized (instance) {
			instance.notify();
		}
	}

	public final static boolean isBusy() {
		return busy;
	}

	public final void run() {
		// 读取基本配置信息
		Config.load();

		// 获取各个统一格式的信息表
		ItemSlot.loadItemTables();

		// 读取地图数据
		MapLoader.load();

		// 设置quest信息
		QuestInfo.init();

		System.gc();
		loaded = true;
		while (TheInnOfJustice.isRunning()) {
			synchronized (this) {
				try {
					wait();
				} catch (InterruptedException e) {
					Logger.println("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + e);
					Logger.println("@<com.molyfun.engine.resource.InitManager.run>");
					e.printStackTrace();
					Logger.println();
					
					if (!Config.screenMode || !Config.consoleMode) {
						Alert alert = new Alert(e.toString(),
								"@<com.molyfun.engine.resource.InitManager.run>  出现异常!",
								null, AlertType.ERROR);
						alert.setTimeout(Alert.FOREVER);
						TheInnOfJustice.getDisplay().setCurrent(alert);
					}
				}
				Logger.println("************************************************************");
				Logger.println("            InitManager start loading ");
			}
			busy = false;
			// Types 0, 1 and 2 pick the next game screen, the character loader's screen or the
			// asset loader; any other value keeps the previous loader.
			switch (loadType) {
			case 0:
				loader = GameCanvas.getInstance().nextScreen;
				break;
			case 1:
				loader = CharacterLoader.getInstance().screen;
				break;
			case 2:
				loader = AssetLoader.getInstance();
				Logger.println(" iam in loader");
				break;
			}
			try {
				loader.loadResources(loadArg);
			} catch (Exception e) {
				Logger.println("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + e);
				Logger.println("@<com.molyfun.engine.resource.InitManager.run>");
				e.printStackTrace();
				Logger.println();
				
				if (!Config.screenMode || !Config.consoleMode) {
					Alert alert = new Alert(e.toString(),
							"@<com.molyfun.engine.resource.InitManager.run>  出现异常!",
							null, AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					TheInnOfJustice.getDisplay().setCurrent(alert);
				}
			}
			// Set after a failed load as well as after a successful one.
			busy = true;
		}
	}

	public final static boolean isLoaded() {
		return loaded;
	}
}
