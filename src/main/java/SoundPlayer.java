import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
  static SoundPlayer instance = null;
  private String mimeTypes[] = { "audio/amr", "audio/midi", "audio/x-wav" };
  private byte[][] sounds = null;
  private String[] soundTypes = null;
  private Player[] players = null;

  /**
   * The display and size arguments matter only on the first call; later calls return the existing
   * instance unchanged.
   */
  public static SoundPlayer getInstance(Display display, int MAX_PLAYERS, int MAX_SOUNDS) {
    if (instance == null) {
      return instance = new SoundPlayer(MAX_PLAYERS, MAX_SOUNDS);
    }
    return instance;
  }

  private SoundPlayer(int MAX_PLAYERS, int MAX_SOUNDS) {
    players = new Player[MAX_PLAYERS];
    sounds = new byte[MAX_SOUNDS][];
    soundTypes = new String[MAX_SOUNDS];
  }

  public final void play(int id, int loopcount, boolean loop) {
    if (sounds[id] == null)
      return;
    ByteArrayInputStream in = new ByteArrayInputStream(sounds[id]);
    String mime = soundTypes[id];
    // only the first player slot is used
    if (0 < players.length) {
      Player p = null;
      try {
        if (players[0] != null)
          stop2(0);
        p = Manager.createPlayer(in, mime);
        p.addPlayerListener(this);
        p.realize();
        if (loop)
          p.setLoopCount(-1);
        p.start();
        players[0] = p;
      } catch (Exception e) {
        if (p != null)
          p.close();
        players[0] = null;
        e.printStackTrace();
      }
    }
  }

  public final void stop2(int i) {
    if (i >= 0 && i < players.length && players[i] != null) {
      try {
        players[i].stop();
      } catch (Exception e) {
      }
      players[i].close();
      players[i] = null;
    }
  }

  public final void stopAll() {
    if (players != null)
      for (int i = 0; i < players.length; i++)
        stop2(i);
  }

  public final void playerUpdate(Player p, String m, Object e) {
    // Compared by reference, which matches only when the platform passes the same constant string.
    if (m == PlayerListener.DEVICE_AVAILABLE) {
      GameCanvas.lastQueued = -1;
      GameCanvas.lastEvent= -1;
      GameCanvas.instance.menuView.needsRedraw = false;
    }
  }

  public final int addSound(byte[] data, int offset) {
    // The passed offset is ignored; the return is the first free slot, or -1 when all are full.
    offset = -1;
    if (1 < mimeTypes.length) {
      for (int j = 0; j < sounds.length; j++) {
        if (sounds[j] == null) {
          offset = j;
          break;
        }
      }
      // every added sound is stored as MIDI
      if (offset != -1) {
        sounds[offset] = data;
        soundTypes[offset] = mimeTypes[1];
      }
    }
    return offset;
  }
}
