/*
 * Checks that resource packs and text tables load, and that BitmapFont wraps text to a pixel
 * width. A glyph table is loaded once before all tests and handed to BitmapFont. A helper parses
 * the same table on its own to measure each wrapped line. ResourceLoader's prefix is static state
 * that picks the pack for later loadResource calls, so each test sets it before reading.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Reads the shipped packs and tables through ResourceLoader and BitmapFont (no Image is created). */
public class ResourceLoaderTest {
  private static final String LONG = "Start a new game? Progress will be lost, and every medal starts again.";
  private static byte[] glyphTable;

  @BeforeClass
  public static void loadFont() {
    // The prefix must be set first, because loadResource reads from whichever pack was chosen
    // last.
    ResourceLoader.setPrefix("font");
    glyphTable = ResourceLoader.loadResource(1);
    BitmapFont.getInstance(2).loadFont(0, null, glyphTable, (byte) 1, (byte) 5);
  }

  /** Pixel width of a line as BitmapFont lays it out: glyph width plus spacing 1 per character. */
  private static int width(String s) throws Exception {
    // The table layout, as parsed here, is a short count, then that many character bytes, then
    // five fields per character, of which the third is the width.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(glyphTable));
    byte[] chars = new byte[in.readShort()];
    in.readFully(chars);
    // Only the first 128 character codes are covered; a character missing from the table adds 0 to
    // the width.
    int[] w = new int[128];
    for (int i = 0; i < chars.length; i++) {
      in.readShort();
      in.readShort();
      w[chars[i]] = in.readByte() + 1;
      in.readByte();
      in.readByte();
    }
    int total = 0;
    for (int i = 0; i < s.length(); i++) total += w[s.charAt(i)];
    return total;
  }

  @Test
  public void glyphTableWrapsLongTextIntoLinesThatFit() throws Exception {
    Vector lines = BitmapFont.instance.wrapText(0, LONG, 42);
    assertTrue(lines.size() > 3);
    for (int i = 0; i < lines.size(); i++)
      assertTrue(lines.elementAt(i) + " is too wide", width((String) lines.elementAt(i)) <= 42);
  }

  @Test(timeout = 10000)
  public void newlineBreaksAndLongWordIsCutMidWord() {
    assertArrayEquals(new Object[] {"Yes", "No"}, BitmapFont.instance.wrapText(0, "Yes\nNo", 42).toArray());
    // a line narrower than one glyph still takes one glyph a line
    assertArrayEquals(new Object[] {"N", "o"}, BitmapFont.instance.wrapText(0, "No", 1).toArray());
    // Neither word fits in 42 pixels, so it must be cut, and joining the parts must give back the
    // input exactly.
    Vector parts = BitmapFont.instance.wrapText(0, "Congratulations!Congratulations!", 42);
    assertTrue(parts.size() > 1);
    StringBuffer joined = new StringBuffer();
    for (int i = 0; i < parts.size(); i++) joined.append(parts.elementAt(i));
    assertEquals("Congratulations!Congratulations!", joined.toString());
  }

  @Test
  public void soundPackHoldsMidi() {
    ResourceLoader.setPrefix("sound");
    // Standard MIDI files begin with the "MThd" header chunk.
    assertEquals("MThd", new String(ResourceLoader.loadResource(14), 0, 4));
  }

  @Test
  public void englishTextTableHasEveryId() throws Exception {
    String[][] table = ResourceLoader.loadStrings("CoA_MTF_en", "UTF-8");
    assertEquals(1, table.length);
    assertTrue(table[0].length >= 239);
    assertEquals("Play", ResourceLoader.lookupString(23, table));
  }
}
