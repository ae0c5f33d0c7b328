import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
  /** "ru" forces Russian on the first start; null leaves the pick to microedition.locale. */
  static String locale = null;
  static boolean soundsLoaded = false;
  /** The sounds the game queues, 0..14, as ids of entries in the "sound" pack. */
  static final int[] soundIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };
  static final int soundCount = soundIds.length;
  private GameCanvas canvas = null;

  public synchronized void startApp() {
    initSoundPlayer();
    // A resume only shows the canvas again; its thread is still running. Synchronized, so a call
    // that comes while the canvas is still loading does not make a second one.
    if (canvas == null) {
      canvas = new GameCanvas(this);
      Display.getDisplay(this).setCurrent(canvas);
      (new Thread(canvas)).start();
    } else
      Display.getDisplay(this).setCurrent(canvas);
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    SoundPlayer.getInstance(null, 0, 0).stopAll();
    GameCanvas.quitGame();
  }

  /** The first call sizes the player; later getInstance(null, 0, 0) calls reuse it. */
  void initSoundPlayer() {
    SoundPlayer.getInstance(Display.getDisplay(this), 1, soundCount);
  }
}
