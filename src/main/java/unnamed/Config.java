/*
 * Holds the program's global settings as static fields with built-in defaults, which load()
 * overwrites from a sectioned text resource read through ResourceReader. The "system", "keys" and
 * "game" sections are read in that order, and each value is fetched by key and parsed. The
 * half-screen sizes and the buffer width are derived from the screen size that was read. Other
 * classes read these fields directly, so anything that copies them, such as the ItemListPanel
 * constructor, sees the defaults if it runs before load().
 */
package unnamed;

import com.molyfun.engine._main.TheInnOfJustice;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class Config {
   /**
    * When true, the console and screen modes are forced on after they are read, and the key codes
    * keep their defaults.
    */
   private static boolean forceDebug = false;
   public static boolean leftHanded = false;
   public static boolean consoleMode = false;
   public static boolean screenMode = false;
   public static boolean soundOn = true;

   public static byte offsetX = 0;
   public static byte offsetY = 0;
   /**
    * These defaults stand until load() reads WIDTH and HEIGHT.
    */
   public static short screenWidth = 320;
   public static short screenHeight = 240;
   /** 缺省的屏幕宽/2，根据手机分辨率读取 */
   public static short halfWidth = 88;
   /** 缺省的屏幕高/2，根据手机分辨率读取 */
   public static short halfHeight = 104;

   /**
    * These default key codes stay in effect when forceDebug skips the "keys" section.
    */
   public static byte softLeftKey = 6;
   public static byte softRightKey = 7;
   public static byte fireKey = 5;
   public static byte upKey = 1;
   public static byte downKey = 2;
   public static byte leftKey = 3;
   public static byte rightKey = 4;
   public static byte teamBlock = 0;

   /**
    * load() sets bufferWidth to the screen width, while bufferHeight keeps 60 and is subtracted
    * when ItemListPanel centres itself vertically.
    */
   public static short bufferWidth = 240;
   public static short bufferHeight = 60;
   public static byte autoTalk = 1;

   private Config() {}

   /**
    * Byte.parseByte and Short.parseShort throw NumberFormatException on a malformed value, and
    * nothing here catches it, so load() stops there with the fields assigned before it already
    * changed.
    */
   public static void load() {
      String section, cfg = null;
      try {
         // If the read fails, the error is logged and flushed and cfg stays null, but execution
         // still continues to the section lookups below.
         cfg = ResourceReader.readText("/a/1");
      } catch (IOException e) {
         Logger.log("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + e);
         Logger.log("@<com.molyfun.engine._configs.Configs.initialize> loadFile");
         e.printStackTrace();
         Logger.flush();
         // The alert is skipped only when both modes are already true, and Alert.FOREVER keeps it
         // up until the user dismisses it.
         if (!screenMode || !consoleMode) {
            Alert alert = new Alert(e.toString(), "@<com.molyfun.engine._configs.Configs.initialize> loadFile 出现异常!", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            TheInnOfJustice.getDisplay().setCurrent(alert);
         }
      }
      section = ResourceReader.getSection(cfg, "system");
      // Each flag is true only for the exact string "1", so any other value gives false.
      consoleMode = ResourceReader.getValue(section, "CONSOLE").equals("1");
      screenMode = ResourceReader.getValue(section, "SCREEN").equals("1");
      leftHanded = ResourceReader.getValue(section, "LEFTHAND").equals("1");

      // This runs after the reads so that the debug override wins over the file.
      if (forceDebug) {
         consoleMode = true;
         screenMode = true;
      }
      offsetX = Byte.parseByte(ResourceReader.getValue(section, "XP"));
      offsetY = Byte.parseByte(ResourceReader.getValue(section, "YP"));
      screenWidth = Short.parseShort(ResourceReader.getValue(section, "WIDTH"));
      screenHeight = Short.parseShort(ResourceReader.getValue(section, "HEIGHT"));
      // A shift right by one halves a non-negative size, so a WIDTH of 240 gives a halfWidth of
      // 120.
      halfHeight = (short) (screenHeight >> 1);
      halfWidth = (short) (screenWidth >> 1);
      bufferWidth = screenWidth;
      Logger.log("--------------------      系统配置初始完毕");
      section = ResourceReader.getSection(cfg, "keys");
      System.gc();
      if (!forceDebug) {
         softLeftKey = Byte.parseByte(ResourceReader.getValue(section, "SOFT_L"));
         softRightKey = Byte.parseByte(ResourceReader.getValue(section, "SOFT_R"));
         fireKey = Byte.parseByte(ResourceReader.getValue(section, "FIRE"));
         upKey = Byte.parseByte(ResourceReader.getValue(section, "UP"));
         downKey = Byte.parseByte(ResourceReader.getValue(section, "DOWN"));
         leftKey = Byte.parseByte(ResourceReader.getValue(section, "LEFT"));
         rightKey = Byte.parseByte(ResourceReader.getValue(section, "RIGHT"));
      }
      Logger.log("--------------------      键值初始完毕");

      System.gc();
      section = ResourceReader.getSection(cfg, "game");
      // Both settings are read as bytes from the "game" section.
      autoTalk = Byte.parseByte(ResourceReader.getValue(section,"autotalk"));
      teamBlock = Byte.parseByte(ResourceReader.getValue(section, "teamblock"));
      Byte.parseByte(ResourceReader.getValue(section, "expmultiple"));
      Byte.parseByte(ResourceReader.getValue(section, "moneymultiple"));
      Byte.parseByte(ResourceReader.getValue(section, "dropmultiple"));
      System.gc();
      Logger.log("--------------------      游戏参数配置完毕");
   }
}
