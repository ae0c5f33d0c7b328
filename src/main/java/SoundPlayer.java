/*
 * Plays stored sound clips through the Mobile Media API and reports device changes to the game.
 * One shared instance holds clip bytes with their MIME types; addSound fills the first empty clip
 * slot, and play builds a fresh Player from a clip, stopping and replacing the one in player slot
 * 0.
 */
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
   * display is not read; only the first call's sizes apply.
   */
  public static SoundPlayer getInstance(Display display, int playerCount, int soundCount) {
    if (instance == null) {
      return instance = new SoundPlayer(playerCount, soundCount);
    }
    return instance;
  }

  private SoundPlayer(int playerCount, int soundCount) {
    players = new Player[playerCount];
    sounds = new byte[soundCount][];
    soundTypes = new String[soundCount];
  }

  /**
   * loopcount is not read; loop true sets endless looping, otherwise the clip plays once. A
   * failure closes the partly built player and leaves slot 0 empty.
   */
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
          stopPlayer(0);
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

  /**
   * Stop errors are ignored so the player is still closed and its slot cleared.
   */
  public final void stopPlayer(int i) {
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
        stopPlayer(i);
  }

  public final void playerUpdate(Player p, String event, Object eventData) {
    // When the audio device becomes available again, the game's last effect and music ids reset to
    // -1 and queued music is cleared.
    if (event == PlayerListener.DEVICE_AVAILABLE) {
      GameCanvas.lastEffect = -1;
      GameCanvas.lastMusic= -1;
      GameCanvas.instance.menuView.musicQueued = false;
    }
  }

  public final int addSound(byte[] data, int slot) {
    // The passed slot is ignored; the return is the first free slot, or -1 when all are full.
    slot = -1;
    if (1 < mimeTypes.length) {
      for (int j = 0; j < sounds.length; j++) {
        if (sounds[j] == null) {
          slot = j;
          break;
        }
      }
      // every added sound is stored as MIDI
      if (slot != -1) {
        sounds[slot] = data;
        soundTypes[slot] = mimeTypes[1];
      }
    }
    return slot;
  }
}
