import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
  static BitmapFont instance = null;
  private Image[] images = null;
  private char[][] charTables = null;
  private short[][][] glyphs = null;
  private byte[] spacing = null;
  private byte[] ascents = null;

  public static BitmapFont getInstance(int MAX_FONTS) {
    if (instance == null) {
      return instance = new BitmapFont(MAX_FONTS);
    }
    return instance;
  }

  private BitmapFont(int MAX_FONTS) {
    images = new Image[MAX_FONTS];
    charTables = new char[MAX_FONTS][];
    glyphs = new short[MAX_FONTS][][];
    spacing = new byte[MAX_FONTS];
    ascents = new byte[MAX_FONTS];
  }

  public final int getAscent() {
    return ascents[0];
  }

  /**
   * Indexes outside the table are ignored; a reload replaces the earlier font in that slot.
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
      // Layout: a short byte count, UTF-8 characters, then per glyph x and y shorts and width,
      // height and offset bytes.
      int count = in.readShort();
      byte[] s = new byte[count];
      in.readFully(s);
      String tmp = ResourceLoader.decodeUtf8(s);
      char[] name = new char[tmp.length()];
      for (int i = 0; i < name.length; i++)
        name[i] = tmp.charAt(i);
      charTables[f] = new char[(short)name.length];
      glyphs[f] = new short[(short)name.length][5];
      for (int i = 0; i < name.length; i++)
        charTables[f][i] = name[i];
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
   * Only font 0 is used whatever font is passed.
   */
  public final void drawText(Graphics g, int font, String text, int x, int y, int anchor) {
    if (text == null || text.length() == 0 || images[0] == null || glyphs[0] == null || charTables[0] == null)
      return;
    int[] positions = null;
    int len = text.length();
    if (len != 0) {
      // Slot 0 holds the total width and slots 1 onward hold glyph indexes, so the layout pass
      // runs once.
      positions = new int[len + 1];
      int width = 0;
      for (int i = 0; i < len; i++) {
        positions[i + 1] = findGlyph(0, text.charAt(i));
        width += (glyphs[0][positions[i + 1]][2] + (i < len - 1 ? spacing[0] : 0));
      }
      positions[0] = width;
    }
    // Anchor 0 centres the text on x, anchor 2 right-aligns it, anything else left-aligns.
    if (anchor == 0)
      x -= positions[0] >> 1;
    if (anchor == 2)
      x -= positions[0];
    for (int i = 1; i < positions.length; i++) {
      if (charTables[0][(short)positions[i]] != ' ') {
        // Each glyph's bottom sits at y minus its height plus its offset byte, letting descenders
        // drop below the baseline.
        g.drawRegion(images[0], glyphs[0][(short)positions[i]][0], glyphs[0][(short)positions[i]][1], glyphs[0][(short)positions[i]][2], glyphs[0][(short)positions[i]][3], 0, x, (y - glyphs[0][(short)positions[i]][3]) + glyphs[0][(short)positions[i]][4], 0);
      }
      x += (glyphs[0][(short)positions[i]][2] + spacing[0]);
    }
  }

  /**
   * The character table must be sorted for the binary search; unknown characters map to glyph 0.
   */
  private int findGlyph(int font, char ch) {
    int i = 0;
    int s = charTables[0].length - 1;
    int idx = s >> 1;
    if (charTables[0][s] != ch) {
      if (charTables[0][0] != ch) {
        while (s - i > 1) {
          if (charTables[0][idx] > ch)
            s = idx;
          else if (charTables[0][idx] < ch)
            i = idx;
          else
            break;
          idx = (i + s) >> 1;
        }
        if (charTables[0][idx] != ch)
          idx = 0;
      } else
        idx = 0;
    } else
      idx = s;
    return idx;
  }

  public final Vector wrapText(int font, String text, int width) {
    Vector v = new Vector();
    int lineStart = 0;
    int cutStart = 0;
    int prevPos = 0;
    int len = text.length();
    char c;

    int i = 0;
    while (lineStart != len && i < len) {
      if ((c = text.charAt(i)) == '\r') {
        i++;
        continue;
      }
      int ch = findGlyph(0, c);
      int cellWidth = glyphs[0][ch][2] + spacing[0];
      // When a character would overflow, the line breaks at the last break point, or mid-word if
      // the line has none; a line takes at least one character.
      if (prevPos > 0 && prevPos + cellWidth > width) {
        if (cutStart != lineStart) {
          v.addElement(text.substring(cutStart, lineStart).replace('\n', ' ').trim());
          cutStart = lineStart;
          i = lineStart;
          prevPos = 0;
        } else {
          v.addElement(text.substring(cutStart, i).replace('\n', ' ').trim());
          cutStart = i;
          lineStart = i;
          prevPos = 0;
        }
      } else {
        // Spaces and commas mark where a line may be broken after the character.
        if (c == ' ' || c == ',' || c == ' ') {
          lineStart = i + 1;
        }
        prevPos += cellWidth;
        if (c == '\n') {
          // Adding the full width forces a break on the next character, so a newline always ends
          // the line.
          prevPos += width;
          lineStart = i + 1;
        }
        i++;
      }
    }
    // Whatever remains is emitted as the last line; an empty text still yields one empty string.
    if (i > lineStart)
      lineStart = i;
    if (cutStart != lineStart) {
      v.addElement(text.substring(cutStart, lineStart).replace('\n', ' ').trim());
    } else {
      v.addElement(text.substring(cutStart, i).replace('\n', ' ').trim());
    }
    return v;
  }
}
