import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Tips, sounds, the saved game and the game's end, on one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
  private static final int FIRE = 53, UP = 50, RIGHT = 54;

  @BeforeClass
  public static void start() throws Exception {
    GameTest.startMidlet();
    GameTest.answerFirstStart(); // it answers "No": sound starts off
  }

  @Test
  public void a_tipOpensOnceAndNotWithTipsOff() throws Exception {
    go(); // Play
    go(); // Normal: the world map's first visit opens its tip
    GameTest.waitFor("the map's tip", new GameTest.Condition() {
      boolean met() {
        return GameCanvas.tipVisible;
      }
    });
    assertTrue(GameCanvas.tipsShown[0]); // shown
    GameTest.closeTips();
    GameTest.select(1); // Main menu, and back to the map: no tip again
    go();
    go();
    go();
    noTip();
    GameTest.select(1);
    go();
    settings(2); // Tips: Off
    go(); // Play, Normal, Continue: the chest screen's first visit
    go();
    go();
    assertEquals(17, menu().screenState);
    noTip();
  }

  @Test
  public void b_soundIsQueuedAndPlayedOnlyWithSoundOn() throws Exception {
    Queue sounds = new Queue(); // effects and music
    GameCanvas.effectQueue = GameCanvas.musicQueue = sounds;
    go(); // Play the level
    score();
    assertEquals(0, sounds.added.size());
    GameTest.pause(9);
    GameTest.select(3);
    settings(0); // Sound: On, back to the pause menu
    GameTest.select(0);
    go(); // Continue
    score();
    assertTrue(sounds.added.contains(new Integer(0))); // the line's sound
    assertTrue(sounds.taken.contains(new Integer(0))); // and the sound thread took it
  }

  @Test
  public void c_savedGameIsReadBackOnANewStart() throws Exception {
    GameTest.pause(9);
    GameTest.select(4); // Main menu
    go();
    GameTest.key(UP); // Yes
    go();
    GameTest.waitFor("the main menu", GameTest.screen(3));
    GameCanvas.reachedWorld = 2; // the level reached: world 3, level 5
    GameCanvas.reachedLevel = 5;
    settings(1); // Language: ru; OK saves
    byte[] saved = ResourceLoader.loadRecord("ToM Storage");
    assertEquals(1, saved[0]); // language
    assertEquals(1, saved[2]); // tips off
    // a new start: the statics as first loaded, the MIDlet's start without a canvas
    GameCanvas.languageId = -1;
    GameCanvas.labels = null;
    GameCanvas.tipsDisabled = false;
    GameCanvas.reachedWorld = GameCanvas.reachedLevel = 0;
    java.lang.reflect.Field f = GameMidlet.class.getDeclaredField("canvas");
    f.setAccessible(true);
    f.set(GameCanvas.midlet, null);
    GameCanvas.midlet.startApp();
    GameTest.waitFor("the first screen", new GameTest.Condition() {
      boolean met() {
        return menu().screenState > 0 && menu().screenActive; // loaded
      }
    });
    assertEquals(2, menu().screenState); // "Enable sound?": no language picker
    assertEquals("ru", GameCanvas.languageCodes[GameCanvas.languageId]);
    assertTrue(GameCanvas.tipsDisabled);
    assertEquals(0, menu().menuLayout[4][2][1]); // Tips: Off
    String title = (String) GameTest.field(menu(), "hudText");
    assertTrue(title, title.indexOf(" 3. ") > 0 && title.indexOf(" 5 ") > 0);
    go(); // Yes
    assertEquals(3, menu().screenState);
  }

  @Test
  public void d_lastBonusGameLeadsToTheWinScreenAndAHardReplay() throws Exception {
    // saved: world 5's last level won with every medal (allMedalsCollected), its bonus game pending
    GameCanvas.reachedWorld = 4;
    GameCanvas.reachedLevel = 7;
    GameCanvas.bonusLevel = 4;
    GameCanvas.bonusStagePending = true;
    GameCanvas.allMedalsCollected = true;
    GameCanvas.newRound = false;
    go(); // Play
    go(); // Continue: the bonus game
    GameTest.waitFor("the bonus board", GameTest.board);
    assertTrue(GameField.bonusMode);
    GameTest.pause(22);
    GameTest.select(2); // Skip bonus
    GameTest.key(FIRE);
    GameTest.waitFor("the shop", GameTest.screen(18));
    for (int i = 0; i < 30 && menu().screenState % 5 == 3; i++)
      GameTest.key(FIRE); // leave the shop (18, or 23 that asks first)
    GameTest.waitFor("the win screen", GameTest.screen(14));
    assertEquals(5, GameCanvas.bonusLevel);
    go(); // "Play again on Hard?"
    assertEquals(25, menu().screenState);
    go(); // Yes: the world map of a new game
    assertEquals(16, menu().screenState);
    assertTrue(GameCanvas.hardDifficulty);
    assertEquals(0, GameCanvas.reachedWorld + GameCanvas.reachedLevel + GameCanvas.bonusLevel);
    byte[] saved = ResourceLoader.loadRecord("ToM Storage");
    assertEquals(1, saved[saved.length - 3]); // hardDifficulty
  }

  /** Records what is queued and what the sound thread takes. */
  static class Queue extends Vector {
    final Vector added = new Vector(), taken = new Vector();

    public synchronized void addElement(Object o) {
      added.addElement(o);
      super.addElement(o);
    }

    public synchronized void removeElementAt(int i) {
      taken.addElement(elementAt(i));
      super.removeElementAt(i);
    }
  }

  static MainMenu menu() {
    return GameTest.menu();
  }

  /** FIRE until the menu screen changes; a tip stays open. */
  static void go() throws InterruptedException {
    int from = menu().screenState;
    for (int i = 0; i < 30 && menu().screenState == from && GameCanvas.screenState == 0; i++)
      GameTest.key(FIRE);
  }

  /** Settings (from the main or the pause menu): turns an option once, then OK. */
  static void settings(int entry) throws InterruptedException {
    if (menu().screenState == 3)
      GameTest.turn(3);
    go();
    assertEquals(4, menu().screenState);
    GameTest.select(entry);
    GameTest.key(RIGHT);
    GameTest.select(4);
    go();
    if (menu().screenState == 3)
      GameTest.turn(0);
  }

  static void score() throws Exception {
    GameTest.waitFor("the board", GameTest.board);
    GameTest.swapAndScore();
  }

  /** No tip opens within 2 s. */
  static void noTip() throws InterruptedException {
    for (int i = 0; i < 20; i++, Thread.sleep(100))
      assertFalse("a tip opened", GameCanvas.tipVisible);
  }
}
