import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
  private static final int FIRE = 53, DOWN = 56, UP = 50;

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

  @Test
  public void a_firstStartAsksLanguageAndSoundThenShowsMainMenu() throws Exception {
    for (int i = 0; i < 30 && menu().selectedIndex != 1; i++)
      key(DOWN); // from the language list to OK
    fire();
    assertEquals(2, menu().screenState); // "Enable sound?"
    fire();
    assertEquals(3, menu().screenState);
    assertEquals("en", GameCanvas.languageCodes[GameCanvas.levelId]);
    // the menu load read levels_new.bin: 40 levels, a bonus game after each world of 8
    assertEquals(5, menu().openableChests.length);
    assertEquals(39, menu().openableChests[4]);
  }

  @Test
  public void b_swapThatMakesALineScores() throws Exception {
    fire(); // Play: choose difficulty
    fire(); // Normal: the world map
    fire(); // Continue: the level's chest
    fire(); // Play
    waitFor("the board", new Condition() {
      boolean met() {
        return GameCanvas.screenState == 1 && GameCanvas.instance.mapView.state == 4;
      }
    });
    closeTips();
    Thread.sleep(3000);
    closeTips();
    assertEquals(28, GameCanvas.instance.mapView.cells[1][1].ypos); // row 1 lies at the top of the board
    assertEquals(0, GameField.score);
    swapAndScore();
    // the cleared cells refill and the board takes the next swap
    closeTips();
    Thread.sleep(2000);
    swapAndScore();
  }

  @Test
  public void c_bonusStageIsClearedByItsOneSwap() throws Exception {
    GameCanvas.pausedFlag = true; // as after the last level of a world: a bonus stage is pending
    for (int i = 0; i < 10 && GameCanvas.screenState == 1; i++) {
      closeTips(); // a tip or a gliding cursor takes the tap
      GameCanvas.instance.pointerPressed(110, 150); // the bottom bar's pause zone
    }
    waitFor("the pause menu", new Condition() {
      boolean met() {
        return GameCanvas.screenState == 0 && menu().screenState == 9;
      }
    });
    for (int i = 0; i < 30 && menu().selectedIndex != 4; i++)
      key(DOWN); // "Main menu"
    fire();
    for (int i = 0; i < 30 && menu().selectedIndex != 0; i++)
      key(UP); // "Yes"
    fire();
    waitFor("the main menu", new Condition() {
      boolean met() {
        return menu().screenState == 3;
      }
    });
    fire(); // Play: continue the saved game or start a new one
    fire(); // Continue: the pending bonus stage
    waitFor("the bonus board", new Condition() {
      boolean met() {
        return GameCanvas.screenState == 1 && GameField.bonusMode && GameCanvas.instance.mapView.state == 4;
      }
    });
    closeTips();
    Thread.sleep(3000);
    closeTips();
    // the shipped stage: row 7 holds A A B A B B; swapping columns 3 and 4 clears the board (a tip
    // that opens late can take a tap, so the pair is tapped again until the stage ends)
    for (int i = 0; i < 4 && GameCanvas.instance.mapView.bonusStage == 0; i++) {
      tap(3, 7);
      tap(4, 7);
      Thread.sleep(2000);
    }
    assertEquals(1, GameCanvas.instance.mapView.bonusStage);
  }

  static void swapAndScore() throws InterruptedException {
    int before = GameField.score;
    for (int i = 0; i < 4 && GameField.score == before; i++) {
      int[] swap = findSwap(GameCanvas.instance.mapView.cells);
      assertTrue("no swap on the board", swap != null);
      tap(swap[0], swap[1]);
      tap(swap[2], swap[3]);
      Thread.sleep(2000);
    }
    assertTrue("the swap scored nothing", GameField.score > before);
  }

  static void tap(int col, int row) throws InterruptedException {
    closeTips();
    GameCanvas.instance.pointerPressed(11 + (col - 1) * 15 + 7, 28 + (row - 1) * 15 + 7);
    GameCanvas.instance.pointerReleased(0, 0);
    Thread.sleep(1000);
  }

  /** The first pair of neighbours (col, row, col, row) whose swap lines up three of a kind. */
  static int[] findSwap(Mover[][] cells) {
    int[][] t = new int[9][9];
    for (int r = 1; r < 8; r++)
      for (int c = 1; c < 8; c++)
        t[r][c] = cells[r][c].mode;
    for (int r = 1; r < 8; r++)
      for (int c = 1; c < 8; c++)
        for (int d = 0; d < 2; d++) {
          int r2 = r + d, c2 = c + 1 - d;
          if (r2 > 7 || c2 > 7 || t[r][c] == t[r2][c2] || !chip(t[r][c]) || !chip(t[r2][c2])) continue;
          int x = t[r][c];
          t[r][c] = t[r2][c2];
          t[r2][c2] = x;
          boolean line = lined(t, r, c) || lined(t, r2, c2);
          t[r2][c2] = t[r][c];
          t[r][c] = x;
          if (line) return new int[] {c, r, c2, r2};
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
