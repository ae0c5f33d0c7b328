import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu screens (settings, help, about, exit) on one running game, through GameCanvas's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  private static final int FIRE = 53, UP = 50, LEFT = 52, RIGHT = 54;

  @BeforeClass
  public static void start() throws Exception {
    GameTest.startMidlet();
    GameTest.answerFirstStart();
    assertEquals(3, menu().screenState);
  }

  static MainMenu menu() {
    return GameCanvas.instance.menuView;
  }

  /** Turns the main menu's entry to the option (0 play, 3 settings, 4 help, 5 about, 6 exit) and opens it. */
  static void open(int option) throws InterruptedException {
    GameTest.turn(option);
    GameTest.fire();
  }

  /** Focuses a settings entry and steps its option to the value. */
  static void set(final int entry, final int value) throws InterruptedException {
    GameTest.select(entry);
    for (int i = 0; i < 10 && menu().menuLayout[4][entry][1] != value; i++)
      GameTest.key(RIGHT);
    assertEquals(value, menu().menuLayout[4][entry][1]);
  }

  /** A soft key: it picks the entry and the menu confirms it half a second later. */
  static void soft(int code) throws InterruptedException {
    final int from = menu().screenState;
    GameCanvas.instance.keyPressed(code);
    GameCanvas.instance.keyReleased(code);
    GameTest.waitFor("the soft key's screen", new GameTest.Condition() {
      boolean met() {
        return menu().screenState != from;
      }
    });
  }

  static byte[] record() {
    return ResourceLoader.loadRecord("ToM Storage");
  }

  static String language() {
    return GameCanvas.languageCodes[GameCanvas.languageId];
  }

  @Test
  public void a_languageLoadsItsTableOnOkAndBackKeepsTheOld() throws Exception {
    String[][] texts = GameCanvas.labels;
    open(3);
    set(1, 1); // ru
    soft(GameCanvas.rightSoftKey); // Back
    assertEquals(3, menu().screenState);
    assertEquals("en", language());
    assertSame(texts, GameCanvas.labels);
    open(3);
    assertEquals(0, menu().menuLayout[4][1][1]); // the screen shows the kept language
    set(1, 1);
    soft(GameCanvas.leftSoftKey); // OK
    GameTest.waitFor("the saved language", new GameTest.Condition() {
      boolean met() {
        return record()[0] == 1;
      }
    });
    assertEquals(3, menu().screenState);
    assertEquals("ru", language());
    assertNotSame(texts, GameCanvas.labels); // CoA_MTF_ru_0 was read
  }

  @Test
  public void b_soundTipsAndDifficultyAreRestoredOnBackAndSavedOnOk() throws Exception {
    byte[] saved = record();
    // the first start's: sound off (its question focuses No), tips on, Normal
    assertEquals(0, GameCanvas.soundOption);
    assertFalse(GameCanvas.tipsDisabled);
    assertFalse(GameCanvas.hardDifficulty);
    open(3);
    set(0, 1); // sound on
    set(2, 0); // tips off
    set(3, 1); // Hard
    soft(GameCanvas.rightSoftKey); // Back
    assertEquals(0, GameCanvas.soundOption);
    assertFalse(GameCanvas.tipsDisabled);
    assertFalse(GameCanvas.hardDifficulty);
    assertArrayEquals(saved, record());
    open(3);
    short[][] shown = menu().menuLayout[4];
    assertEquals(0, shown[0][1]);
    assertEquals(1, shown[2][1]);
    assertEquals(0, shown[3][1]);
    set(0, 1);
    set(2, 0);
    set(3, 1);
    soft(GameCanvas.leftSoftKey); // OK
    // saveGame's layout: tipsDisabled (tips off) at 2, soundOption (sound) at 3, hardDifficulty (Hard) third from the end
    GameTest.waitFor("the saved settings", new GameTest.Condition() {
      boolean met() {
        byte[] r = record();
        return r[2] == 1 && r[3] == 1 && r[r.length - 3] == 1;
      }
    });
    assertEquals(1, GameCanvas.soundOption);
    assertTrue(GameCanvas.tipsDisabled);
    assertTrue(GameCanvas.hardDifficulty);
  }

  @Test
  public void c_helpPagesWrapAndBackReturnsWhereHelpWasOpened() throws Exception {
    open(4);
    assertEquals(5, menu().screenState);
    GameTest.key(UP); // from Back to the pages
    assertEquals(0, menu().menuLayout[5][0][1]); // 1/7
    for (int page = 1; page <= 7; page++) {
      GameTest.key(RIGHT);
      assertEquals(page % 7, menu().menuLayout[5][0][1]); // 2/7 ... 7/7, then 1/7
    }
    GameTest.key(LEFT);
    assertEquals(6, menu().menuLayout[5][0][1]); // 7/7
    soft(GameCanvas.rightSoftKey);
    assertEquals(3, menu().screenState);
    open(5); // About
    assertEquals(11, menu().screenState);
    soft(GameCanvas.rightSoftKey);
    assertEquals(3, menu().screenState);
    // help opened from a game's pause menu goes back there
    open(0); // Play
    for (int i = 0; i < 3; i++)
      GameTest.fire(); // Normal, Continue, Play
    GameTest.waitFor("the board", GameTest.board);
    GameTest.pause(9);
    GameTest.select(2); // Help
    GameTest.fire();
    assertEquals(5, menu().screenState);
    soft(GameCanvas.rightSoftKey);
    assertEquals(9, menu().screenState);
    GameTest.select(4); // Main menu
    GameTest.fire();
    GameTest.select(0); // Yes
    GameTest.fire();
    GameTest.waitFor("the main menu", GameTest.screen(3));
  }

  @Test
  public void z_exitNoReturnsToTheMenuAndYesEndsTheMidlet() throws Exception {
    open(6);
    assertEquals(6, menu().screenState);
    assertEquals(1, menu().selectedIndex); // No
    GameTest.fire();
    assertEquals(3, menu().screenState);
    open(6);
    GameTest.key(UP); // Yes
    assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof SimpleMidlet);
    GameTest.key(FIRE);
    // destroyApp notifies the host, which drops the MIDlet for its launcher; the game loop ends
    GameTest.waitFor("the MIDlet's end", new GameTest.Condition() {
      boolean met() {
        return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof SimpleMidlet);
      }
    });
    assertEquals(-1, menu().screenState);
    assertFalse(GameCanvas.running);
  }
}
