import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A New game's round: pause menu, time-up and results, then the shop and the statistics. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
  private static final int UP = 50, RIGHT = 54, FIRE = 53;
  // the totals of earlier rounds, as a saved game holds them
  private static final long EARLIER_POINTS = 123456;
  private static final int EARLIER_CRYSTALS = 7;
  private static int total, crystals;

  @BeforeClass
  public static void start() throws Exception {
    GameTest.startMidlet();
    GameTest.answerFirstStart();
  }

  @Test
  public void a_pauseContinueKeepsTheBoardAndRestartDealsANewOne() throws Exception {
    GameCanvas.newRound = false; // a game is saved: Play offers Continue or New game
    GameTest.fire(); // Play
    pick(1); // New game
    pick(0); // Yes
    GameTest.fire(); // Normal
    GameTest.fire(); // the world
    GameTest.fire(); // Play the level
    until("the board", 30000, GameTest.board);
    GameTest.swapAndScore();
    GameField field = GameCanvas.instance.fieldView;
    for (int still = 0, i = 0; still < 10 && i < 300; i++, Thread.sleep(100)) // the board settles
      if (GameCanvas.tipVisible) { // a tip holds the board still mid-fall
        GameTest.closeTips();
        still = 0;
      } else
        still = (Boolean) GameTest.field(field, "animating") || (Boolean) GameTest.field(field, "needsCheck") ? 0 : still + 1;
    int[][] cells = GameTest.types(field.cells);
    int score = GameField.score;
    GameTest.pause(9);
    GameTest.fire(); // Continue
    assertEquals(1, GameCanvas.screenState);
    assertTrue(Arrays.deepEquals(cells, GameTest.types(field.cells)));
    assertEquals(score, GameField.score);
    GameTest.pause(9);
    pick(1); // Restart
    pick(0); // Yes
    assertEquals(0, GameField.score);
    assertFalse(Arrays.deepEquals(cells, GameTest.types(field.cells)));
  }

  @Test
  public void b_timeUpShowsScorePlusCrystalBonusAndOpensTheTopMedal() throws Exception {
    GameCanvas.totalScore = EARLIER_POINTS; // for the statistics
    GameCanvas.totalCrystals = EARLIER_CRYSTALS;
    GameCanvas.chestStates[39] = 1; // the last level's star, the others not yet earned
    GameCanvas.tipsShown[8] = GameCanvas.tipsShown[9] = true; // the results' tips seen
    GameField field = GameCanvas.instance.fieldView;
    for (long end = System.currentTimeMillis() + 180000; field.timeLeft > 0; swap())
      assertTrue("timed out waiting for the time-up", System.currentTimeMillis() < end);
    until("the results", 60000, GameTest.screen(10));
    crystals = (Short) GameTest.field(field, "collectedCount");
    // 300 a crystal while the crystal upgrade is not bought, times the crystal multiplier
    int bonus = crystals * 300 * (Byte) GameTest.field(field, "multiplier");
    assertEquals(GameField.score, GameCanvas.lastScore);
    assertEquals(bonus, GameCanvas.crystalBonus);
    total = GameField.score + bonus;
    // the highest medal the total reaches drops onto the chest; the others stay closed
    java.util.Vector medals = MainMenu.chestMedals[0];
    int top = -1;
    for (int i = 0; i < medals.size(); i++)
      if (total >= (Short) medals.elementAt(i) * 1000) top = i;
    assertTrue("the round reached no medal: " + total, top >= 0);
    GameTest.key(FIRE); // confirmed while the score bar still fills: the same star and medal
    for (int i = 0; i < medals.size(); i++)
      assertEquals(i == top, GameCanvas.medalOpen[i]);
    assertFalse(GameCanvas.achievements[18]); // not every level has its star
  }

  @Test
  public void c_shopBuysWithAPointAndRefusesWithNone() throws Exception {
    until("the board", 60000, GameTest.board); // the results confirmed: a new round of the level
    GameTest.pause(9);
    pick(4); // Main menu
    pick(0); // Yes
    until("the main menu", 60000, GameTest.screen(3));
    option(2); // Shop
    until("the shop", 30000, GameTest.screen(18));
    GameTest.closeTips();
    assertEquals(1, GameCanvas.chestStates[0]); // the round earned the level's star
    assertEquals(1, GameCanvas.upgradePoints); // and a point with it
    byte[][] levels = (byte[][]) GameTest.field(GameTest.menu(), "upgradeLevels");
    int item = belowCap(levels, 0);
    byte level = levels[0][item];
    shop(item, UP);
    assertEquals(0, GameCanvas.upgradePoints);
    assertEquals(level + 1, levels[0][item]);
    int other = belowCap(levels, item + 1);
    level = levels[0][other];
    shop(other, UP);
    assertEquals(0, GameCanvas.upgradePoints);
    assertEquals(level, levels[0][other]);
    GameTest.key(-7); // the right soft key: back to the main menu, which saves the levels
    until("the main menu", 30000, GameTest.screen(3));
    // the saved levels: totemLevels's items, then upgradeLevels's
    assertEquals(levels[0][item], GameCanvas.upgradeLevels[item - GameCanvas.totemLevels.length]);
  }

  @Test
  public void d_statisticsShowTheRoundsTotals() throws Exception {
    option(1); // Achievements and statistics
    pick(1); // Statistics
    until("the statistics", 30000, GameTest.screen(20));
    assertEquals(EARLIER_POINTS + total, GameCanvas.totalScore);
    assertEquals(EARLIER_CRYSTALS + crystals, GameCanvas.totalCrystals);
    // the saved record: totalScore and the crystals follow 8 bytes of options and 18 tip flags
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadRecord("ToM Storage")));
    in.skipBytes(26);
    assertEquals(EARLIER_POINTS + total, in.readLong());
    assertEquals(EARLIER_CRYSTALS + crystals, in.readInt());
  }

  /** Focuses the menu entry and confirms it. */
  static void pick(int index) throws InterruptedException {
    GameTest.select(index);
    GameTest.fire();
  }

  /** Turns the main menu's entry to the option and confirms it. */
  static void option(int value) throws InterruptedException {
    GameTest.turn(value);
    GameTest.fire();
  }

  /** Moves the shop to the item and presses the key there. */
  static void shop(int item, int code) throws Exception {
    for (int i = 0; i < 30 && (Byte) GameTest.field(GameTest.menu(), "selectedUpgrade") != item; i++)
      GameTest.key(RIGHT);
    GameTest.key(code);
    Thread.sleep(1000);
  }

  static int belowCap(byte[][] levels, int from) {
    for (int i = from; i < levels[0].length; i++)
      if (levels[0][i] < levels[1][i]) return i;
    throw new AssertionError("no item below its cap");
  }

  /** Waits, closing the tips that hold the game still. */
  static void until(String what, long ms, GameTest.Condition c) throws InterruptedException {
    for (long end = System.currentTimeMillis() + ms; !c.met(); Thread.sleep(100)) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      if (GameCanvas.tipVisible) GameTest.closeTips();
    }
  }

  /** One scoring swap, tapped quickly, when the board is still and the clock runs. */
  static void swap() throws Exception {
    GameField f = GameCanvas.instance.fieldView;
    if (GameCanvas.tipVisible) GameTest.closeTips();
    boolean still = GameCanvas.screenState == 1 && f.timeLeft > 0 && !(Boolean) GameTest.field(f, "animating");
    int[] s = still ? GameTest.findSwap(f.cells, true, 0) : null;
    if (s == null) {
      Thread.sleep(200);
      return;
    }
    GameTest.dropPick(f);
    for (int i = 0; i < 4; i += 2) {
      GameCanvas.instance.pointerPressed(11 + (s[i] - 1) * 15 + 7, 28 + (s[i + 1] - 1) * 15 + 7);
      GameCanvas.instance.pointerReleased(0, 0);
      Thread.sleep(250);
    }
    Thread.sleep(400);
  }
}
