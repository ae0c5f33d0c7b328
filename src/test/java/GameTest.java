import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/**
 * Starts SimpleMidlet in MicroEmulator's Headless host, as the phone does, and plays it through
 * GameCanvas's key and pointer handlers. The tests run in order on the one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
  private static final int FIRE = 53, DOWN = 56, UP = 50, RIGHT = 54;

  abstract static class Condition {
    abstract boolean met();
  }

  static void waitFor(String what, Condition c) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 30000; !c.met(); Thread.sleep(50))
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
  }

  static MainMenu menu() {
    return GameCanvas.instance.menuView;
  }

  /** The menu showing the page. */
  static Condition screen(final int page) {
    return new Condition() {
      boolean met() {
        return GameCanvas.screenState == 0 && menu().screenState == page;
      }
    };
  }

  /** The board in play. */
  static final Condition board = new Condition() {
    boolean met() {
      return GameCanvas.screenState == 1 && GameCanvas.instance.fieldView.state == 4;
    }
  };

  /** Moves the focus to the menu entry. */
  static void select(int entry) throws InterruptedException {
    for (int i = 0; i < 30 && menu().selectedIndex != entry; i++)
      key(menu().selectedIndex > entry ? UP : DOWN);
  }

  /** Turns the main menu to the option (0 play, 1 statistics, 2 shop, 3 settings, 4 help, 5 about, 6 exit). */
  static void turn(int option) throws InterruptedException {
    for (int i = 0; i < 30 && menu().menuLayout[3][0][1] != option; i++)
      key(RIGHT);
  }

  static void key(int code) throws InterruptedException {
    GameCanvas.instance.keyPressed(code);
    GameCanvas.instance.keyReleased(code);
    Thread.sleep(300);
  }

  /** Presses FIRE until the menu leaves the screen (input is dropped while a screen slides in). */
  static void fire() throws InterruptedException {
    int from = menu().screenState;
    for (int i = 0; i < 30 && menu().screenState == from && GameCanvas.screenState == 0; i++)
      key(FIRE);
    closeTips();
  }

  static void closeTips() throws InterruptedException {
    Thread.sleep(1000);
    for (int i = 0; i < 20 && GameCanvas.tipVisible; i++) {
      Thread.sleep(600);
      key(FIRE);
    }
  }

  @BeforeClass
  public static void startMidlet() throws Exception {
    Headless.main(new String[] {"--appclassloader", "system", "SimpleMidlet"});
    waitFor("the language picker", new Condition() {
      boolean met() {
        return GameCanvas.instance != null && menu().screenState == 1;
      }
    });
  }

  /** The first start's answers: the language picker's OK, then the focused No to "Enable sound?". */
  static void answerFirstStart() throws InterruptedException {
    select(1); // from the language list to OK
    fire();
    assertEquals(2, menu().screenState); // "Enable sound?"
    fire();
  }

  /** A private member of the game's, read as the screen shows it. */
  static Object field(Object owner, String name) throws Exception {
    java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  @Test
  public void a_firstStartAsksLanguageAndSoundThenShowsMainMenu() throws Exception {
    answerFirstStart();
    assertEquals(3, menu().screenState);
    assertEquals("en", GameCanvas.languageCodes[GameCanvas.languageId]);
    // the menu load read levels_new.bin: 40 levels, a bonus game after each world of 8
    assertEquals(5, menu().worldEnds.length);
    assertEquals(39, menu().worldEnds[4]);
  }

  @Test
  public void b_swapThatMakesALineScores() throws Exception {
    fire(); // Play: choose difficulty
    fire(); // Normal: the world map
    fire(); // Continue: the level's chest
    fire(); // Play
    waitFor("the board", board);
    closeTips();
    Thread.sleep(3000);
    closeTips();
    assertEquals(28, GameCanvas.instance.fieldView.cells[1][1].ypos); // row 1 lies at the top of the board
    assertEquals(0, GameField.score);
    swapAndScore();
    // the cleared cells refill and the board takes the next swap
    closeTips();
    Thread.sleep(2000);
    swapAndScore();
    // a swap that lines up nothing is swapped back: the board and the score stay
    closeTips();
    Thread.sleep(2000);
    final GameField field = GameCanvas.instance.fieldView;
    int[][] board = types(field.cells);
    int score = GameField.score;
    int[] swap = findSwap(field.cells, false, 0);
    tap(swap[0], swap[1]);
    tap(swap[2], swap[3]);
    waitFor("the swap back", new Condition() {
      boolean met() {
        try {
          return !((Boolean) field(field, "animating")).booleanValue();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
    assertTrue(Arrays.deepEquals(board, types(field.cells)));
    assertEquals(score, GameField.score);
    // # on the still board shows a hint at once, long before the idle hint's 4 s
    assertFalse((Boolean) field(field, "wavePlaying"));
    key(Canvas.KEY_POUND);
    assertTrue((Boolean) field(field, "wavePlaying"));
    // a swap that fills column 1 with seven alike clears it as one line of seven
    byte[][] cellTypes = (byte[][]) field(field, "cellTypes");
    for (int r = 1; r < 8; r++)
      cellTypes[r][1] = field.cells[r][1].type = (byte) (r == 4 ? 11 : 10);
    cellTypes[4][2] = field.cells[4][2].type = 10;
    tap(1, 4);
    tap(2, 4);
    Thread.sleep(2000);
    assertTrue(GameField.score >= score + 1000); // (7 - 2) * 100 * 2
  }

  @Test
  public void c_bonusMoveIsTakenBackByHashAndSkipGoesToTheShop() throws Exception {
    GameCanvas.bonusStagePending = true; // as after the last level of a world: a bonus stage is pending
    pause(9);
    select(4); // "Main menu"
    fire();
    select(0); // "Yes"
    fire();
    waitFor("the main menu", screen(3));
    byte[] saved = ResourceLoader.loadRecord("ToM Storage");
    assertEquals(1, saved[saved.length - 7]); // Yes saved the pending bonus (saveGame's bonusStagePending)
    fire(); // Play: continue the saved game or start a new one
    fire(); // Continue: the pending bonus stage
    waitFor("the bonus board", new Condition() {
      boolean met() {
        return GameCanvas.screenState == 1 && GameField.bonusMode && GameCanvas.instance.fieldView.state == 4;
      }
    });
    closeTips();
    Thread.sleep(3000);
    closeTips();
    GameField field = GameCanvas.instance.fieldView;
    int[][] start = types(field.cells);
    // the shipped stage: rows 6 and 7 hold A A B A B B; swapping columns 3 and 4 of row 7 clears
    // it and row 6 falls in (a tip that opens late can take a tap, so the pair is tapped again)
    for (int i = 0; i < 4 && ((Byte) field(field, "movesUsed")).byteValue() == 0; i++) {
      tap(3, 7);
      tap(4, 7);
      Thread.sleep(2000);
    }
    assertEquals(1, ((Byte) field(field, "movesUsed")).byteValue());
    assertFalse(Arrays.deepEquals(start, types(field.cells)));
    key(Canvas.KEY_POUND); // # takes the move back
    assertEquals(0, ((Byte) field(field, "movesUsed")).byteValue());
    assertTrue(Arrays.deepEquals(start, types(field.cells)));
    // Skip bonus ends the bonus game and hands back to the menu, which opens the shop
    int bonusGames = GameCanvas.bonusLevel;
    pause(22);
    select(2); // "Skip bonus"
    key(FIRE);
    waitFor("the shop", screen(18));
    assertEquals(bonusGames + 1, GameCanvas.bonusLevel);
    assertFalse(GameField.bonusMode);
  }

  @Test
  public void d_aFallSpeedsUpAsTheSlideDoes() {
    Mover fall = new Mover(), slide = new Mover();
    fall.setup((byte) 10, 1, 1, (byte) 0);
    slide.setup((byte) 10, 1, 1, (byte) 0);
    fall.moveDown(3);
    slide.moveTo((byte) 1, (byte) 4);
    for (int i = 0; i < 10; i++) {
      fall.update(20);
      slide.update(20);
      assertEquals(slide.ypos, fall.ypos);
    }
  }

  /** Taps the bottom bar's pause zone until the menu shows the given pause page. */
  static void pause(int page) throws InterruptedException {
    for (int i = 0; i < 10 && GameCanvas.screenState == 1; i++) {
      closeTips(); // a tip or a gliding cursor takes the tap
      GameCanvas.instance.pointerPressed(110, 150);
      Thread.sleep(500);
    }
    waitFor("the pause menu", screen(page));
  }

  /** The chip types on the board, 0 where there is no chip. */
  static int[][] types(Mover[][] cells) {
    int[][] t = new int[9][9];
    for (int r = 1; r < 8; r++)
      for (int c = 1; c < 8; c++)
        t[r][c] = chip(cells[r][c].type) ? cells[r][c].type : 0;
    return t;
  }

  static void swapAndScore() throws Exception {
    int before = GameField.score;
    for (int i = 0; i < 4 && GameField.score == before; i++) {
      dropPick(GameCanvas.instance.fieldView);
      int[] swap = findSwap(GameCanvas.instance.fieldView.cells, true, i); // another pair on a retry
      assertTrue("no swap on the board", swap != null);
      tap(swap[0], swap[1]);
      tap(swap[2], swap[3]);
      Thread.sleep(2000);
    }
    assertTrue("the swap scored nothing", GameField.score > before);
  }

  /**
   * A tap refused while chips move can leave the pair's other chip picked alone; the field then
   * drops every later pick that is not its neighbour. Tapping it again unpicks it.
   */
  static void dropPick(GameField field) throws Exception {
    if (((Integer) field(field, "selectionCount")).intValue() == 2) {
      byte[] pick = (byte[]) field(field, "swapPositions");
      tap(pick[0], pick[1]);
    }
  }

  static void tap(int col, int row) throws InterruptedException {
    closeTips();
    GameCanvas.instance.pointerPressed(11 + (col - 1) * 15 + 7, 28 + (row - 1) * 15 + 7);
    GameCanvas.instance.pointerReleased(0, 0);
    Thread.sleep(1000);
  }

  /** The n-th pair of neighbouring free chips (col, row, col, row) whose swap lines up three of a kind or not. */
  static int[] findSwap(Mover[][] cells, boolean lines, int n) {
    int[][] t = types(cells);
    for (int r = 1; r < 8; r++)
      for (int c = 1; c < 8; c++)
        for (int d = 0; d < 2; d++) {
          int r2 = r + d, c2 = c + 1 - d;
          if (r2 > 7 || c2 > 7 || t[r][c] == t[r2][c2] || !chip(t[r][c]) || !chip(t[r2][c2])
              || cells[r][c].lockLevel + cells[r2][c2].lockLevel > 0) continue; // a locked chip stays
          int x = t[r][c];
          t[r][c] = t[r2][c2];
          t[r2][c2] = x;
          boolean line = lined(t, r, c) || lined(t, r2, c2);
          t[r2][c2] = t[r][c];
          t[r][c] = x;
          if (line == lines && n-- == 0) return new int[] {c, r, c2, r2};
        }
    return null;
  }

  static boolean chip(int type) {
    return type >= 10 && type <= 16;
  }

  static boolean lined(int[][] t, int r, int c) {
    int v = t[r][c];
    int h = 1, w = 1;
    for (int i = c - 1; i >= 1 && t[r][i] == v; i--) h++;
    for (int i = c + 1; i <= 7 && t[r][i] == v; i++) h++;
    for (int i = r - 1; i >= 1 && t[i][c] == v; i--) w++;
    for (int i = r + 1; i <= 7 && t[i][c] == v; i++) w++;
    return h >= 3 || w >= 3;
  }
}
