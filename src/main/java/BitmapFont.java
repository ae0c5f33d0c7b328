/*
 * Renders strings from glyph strips packed in images and splits text into lines that fit a pixel
 * width. One shared instance sizes its per-font arrays once, and loadFont fills a slot with an
 * image, a sorted character table and glyph rectangles. drawText and wrapText both map each
 * character to a glyph by binary search over slot 0's table, so slot 0 must be loaded before
 * either is used.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
  static BitmapFont instance = null;
  private Image[] images = null;
  /**
   * Per font, the characters in table order; findGlyph needs them ascending.
   */
  private char[][] charTables = null;
  /**
   * Per font and glyph: source x, source y, width, height, and a vertical offset added when
   * drawing.
   */
  private short[][][] glyphs = null;
  private byte[] spacing = null;
  private byte[] ascents = null;

  /**
   * Only the first call's fontCount takes effect; later calls return the existing instance.
   */
  public static BitmapFont getInstance(int fontCount) {
    if (instance == null) {
      return instance = new BitmapFont(fontCount);
    }
    return instance;
  }

  private BitmapFont(int fontCount) {
    images = new Image[fontCount];
    charTables = new char[fontCount][];
    glyphs = new short[fontCount][][];
    spacing = new byte[fontCount];
    ascents = new byte[fontCount];
  }

  public final int getAscent() {
    return ascents[0];
  }

  /**
   * An f outside the slots is ignored. Data layout: a short byte count, that many UTF-8 bytes of
   * characters, then for each decoded character two shorts (x, y) and three bytes (width, height,
   * offset). Any read error is swallowed, and glyph rows not yet read stay zero.
   */
  public final void loadFont(int f, Image img, byte[] data, byte xSpacing, byte ascent) {
    if (f < 0 || f >= images.length)
      return;
    if (images[f] != null) {
      images[f] = null;
      charTables[f] = null;
      glyphs[f] = null;
    }
    images[f] = img;
    spacing[f] = xSpacing;
    ascents[f] = ascent;
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    try {
      int count = in.readShort();
      byte[] encoded = new byte[count];
      in.readFully(encoded);
      String decoded = ResourceLoader.decodeUtf8(encoded);
      char[] chars = new char[decoded.length()];
      for (int i = 0; i < chars.length; i++)
        chars[i] = decoded.charAt(i);
      charTables[f] = new char[(short)chars.length];
      glyphs[f] = new short[(short)chars.length][5];
      for (int i = 0; i < chars.length; i++)
        charTables[f][i] = chars[i];
      for (int i = 0; i < charTables[f].length; i++) {
        glyphs[f][i][0] = in.readShort();
        glyphs[f][i][1] = in.readShort();
        glyphs[f][i][2] = in.readByte();
        glyphs[f][i][3] = in.readByte();
        glyphs[f][i][4] = in.readByte();
      }
    } catch (Exception e) {
    }
  }

  /**
   * positions[0] gets the total width and positions[1..len] the glyph indices. The width leaves
   * out the spacing after the last glyph: three glyphs of width 6 with spacing 1 give 20. Anchor 0
   * centres on x (x moves left by 10), anchor 2 right-aligns, and any other value left-aligns.
   */
  public final void drawText(Graphics g, int font, String text, int x, int y, int anchor) {
    if (text == null || text.length() == 0 || images[0] == null || glyphs[0] == null || charTables[0] == null)
      return;
    int[] positions = null;
    int len = text.length();
    if (len != 0) {
      positions = new int[len + 1];
      int width = 0;
      for (int i = 0; i < len; i++) {
        positions[i + 1] = findGlyph(0, text.charAt(i));
        width += (glyphs[0][positions[i + 1]][2] + (i < len - 1 ? spacing[0] : 0));
      }
      positions[0] = width;
    }
    if (anchor == 0)
      x -= positions[0] >> 1;
    if (anchor == 2)
      x -= positions[0];
    for (int i = 1; i < positions.length; i++) {
      // Space glyphs are not drawn but still advance x; each drawn glyph has its bottom at y plus
      // its offset.
      if (charTables[0][(short)positions[i]] != ' ') {
        g.drawRegion(images[0], glyphs[0][(short)positions[i]][0], glyphs[0][(short)positions[i]][1], glyphs[0][(short)positions[i]][2], glyphs[0][(short)positions[i]][3], 0, x, (y - glyphs[0][(short)positions[i]][3]) + glyphs[0][(short)positions[i]][4], 0);
      }
      x += (glyphs[0][(short)positions[i]][2] + spacing[0]);
    }
  }

  /**
   * Checks the last and first entries, then bisects; a character not in the table maps to index 0,
   * so it draws as the first glyph.
   */
  private int findGlyph(int font, char ch) {
    int low = 0;
    int high = charTables[0].length - 1;
    int idx = high >> 1;
    if (charTables[0][high] != ch) {
      if (charTables[0][0] != ch) {
        while (high - low > 1) {
          if (charTables[0][idx] > ch)
            high = idx;
          else if (charTables[0][idx] < ch)
            low = idx;
          else
            break;
          idx = (low + high) >> 1;
        }
        if (charTables[0][idx] != ch)
          idx = 0;
      } else
        idx = 0;
    } else
      idx = high;
    return idx;
  }

  /**
   * A '\n' adds a full width to the line, so the next character overflows and forces a break
   * there; '\r' is skipped. Breaking at a break point rewinds i to it, and each emitted line has
   * newlines turned into spaces and is trimmed.
   */
  public final Vector wrapText(int font, String text, int width) {
    Vector lines = new Vector();
    int breakIndex = 0;
    int lineBegin = 0;
    int lineWidth = 0;
    int len = text.length();
    char c;

    int i = 0;
    while (breakIndex != len && i < len) {
      if ((c = text.charAt(i)) == '\r') {
        i++;
        continue;
      }
      int glyph = findGlyph(0, c);
      int cellWidth = glyphs[0][glyph][2] + spacing[0];
      // When a character would overflow, the line breaks at the last break point, or mid-word if
      // the line has none; a line takes at least one character.
      if (lineWidth > 0 && lineWidth + cellWidth > width) {
        if (lineBegin != breakIndex) {
          lines.addElement(text.substring(lineBegin, breakIndex).replace('\n', ' ').trim());
          lineBegin = breakIndex;
          i = breakIndex;
          lineWidth = 0;
        } else {
          lines.addElement(text.substring(lineBegin, i).replace('\n', ' ').trim());
          lineBegin = i;
          breakIndex = i;
          lineWidth = 0;
        }
      } else {
        // These characters set the break point just after themselves.
        if (c == ' ' || c == ',' || c == ' ') {
          breakIndex = i + 1;
        }
        lineWidth += cellWidth;
        if (c == '\n') {
          lineWidth += width;
          breakIndex = i + 1;
        }
        i++;
      }
    }
    // The remaining text from lineBegin becomes the last line, which may be empty.
    if (i > breakIndex)
      breakIndex = i;
    if (lineBegin != breakIndex) {
      lines.addElement(text.substring(lineBegin, breakIndex).replace('\n', ' ').trim());
    } else {
      lines.addElement(text.substring(lineBegin, i).replace('\n', ' ').trim());
    }
    return lines;
  }
}
