import java.util.Vector;

public final class SplashLoader implements Runnable {
  /** Plays the sounds GameCanvas queues: effects from effectQueue first, then looping music from musicQueue. */
  public void run() {
    while (GameCanvas.running) {
      try {
        Thread.sleep(50L);
        boolean loop = GameCanvas.effectQueue.isEmpty();
        Vector queue = loop ? GameCanvas.musicQueue : GameCanvas.effectQueue;
        if (!queue.isEmpty()) {
          int sound = ((Integer) queue.elementAt(0)).intValue();
          queue.removeElementAt(0);
          SoundPlayer.getInstance(null, 0, 0).play(sound, 1, loop);
        }
      } catch (Exception ignored) {
      }
    }
  }
}
