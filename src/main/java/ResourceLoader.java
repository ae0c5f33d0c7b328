/*
 * Reads packed game resources from the JAR, string tables, and single-record saves. Resource ids
 * pack a file number in the high 16 bits and an entry index in the low 16, and setPrefix selects
 * which file set is read. Checked exceptions from reads and record stores are rethrown unchecked
 * through sneakyThrow, so callers see them without declaring them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader {
  private static String prefix = "";

  public static final void setPrefix(String pack) {
    // With pack "en", file 2 is read as "/en_2"; before any call the prefix is empty.
    prefix = pack + "_";
  }

  public static final byte[] loadResource(int id) {
    DataInputStream in = null;
    try {
      byte[] data;
      in = new DataInputStream(ResourceLoader.class.getResourceAsStream("/" + prefix + (id >> 16)));
      // The leading int is skipped; each entry is an int length followed by its bytes. Id
      // 0x00020003 opens file 2, skips three entries and returns the fourth.
      in.readInt();
      for (int i = id & 0xffff; i-- > 0;)
        in.readFully(new byte[in.readInt()]);
      data = new byte[in.readInt()];
      in.readFully(data);
      in.close();
      return data;
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  public static final Image loadImage(int id) {
    byte[] data = loadResource(id);
    return Image.createImage(data, 0, data.length);
  }

  public static final String lookupString(int id, String[][] strings) {
    return strings[id >> 16][id & 0xffff];
  }

  public static final String[][] loadStrings(String fileName, String encoding) throws IOException {
    InputStream fin = null;
    int count = 0;
    // Counts consecutive files fileName_0, fileName_1 and so on up to the first missing one; each
    // stream found is closed before the next is opened.
    do {
      if (fin != null) fin.close();
      fin = ResourceLoader.class.getResourceAsStream("/" + fileName + "_" + count);
      if (fin != null) count++;
    } while (fin != null);

    String[][] table = new String[count][];
    for (int i = 0; i < count; i++)
      table[i] = loadStringBlock(fileName, i, encoding);
    return table;
  }

  private static String[] loadStringBlock(String fileName, int block, String encoding) throws IOException {
    DataInputStream din = null;
    // A block is an int count, then each string as an int length and its bytes.
    String[] strings = new String[(din = new DataInputStream(ResourceLoader.class.getResourceAsStream("/" + fileName + "_" + block))).readInt()];
    for (int i = 0; i < strings.length; i++) {
      byte[] s = new byte[din.readInt()];
      din.readFully(s);
      if (encoding.equals("UTF-8"))
        strings[i] = decodeUtf8(s);
      else
        strings[i] = new String(s, encoding);
    }
    din.close();
    return strings;
  }

  /**
   * Decodes 1-, 2-, 3- and 4-byte sequences by their lead-byte pattern; a byte matching none of
   * the patterns produces no character.
   */
  public static final String decodeUtf8(byte[] bytes) {
    int len = bytes.length;
    char[] ca = new char[len];
    int count = 0;
    for (int i = 0; i < len; i++) {
      char c = 0;
      int c1 = bytes[i] & 0xff;
      if (c1 <= 127)
        ca[count++] = (char)c1;
      else if (c1 >> 3 == 30) {
        int c2 = bytes[i + 1] & 0xff;
        int c3 = bytes[i + 2] & 0xff;
        int c4 = bytes[i + 3] & 0xff;
        c = (char)((char)((char)((char)((char)((char)(c1 & 0x07) << 6) | (char)(c2 & 0x3f)) << 6) | (char)(c3 & 0x3f)) << 6 | (char)(c4 & 0x3f));
        ca[count++] = c;
        i += 3;
      } else if (c1 >> 4 == 14) {
        int c2 = bytes[i + 1] & 0xff;
        int c3 = bytes[i + 2] & 0xff;
        c = (char)((char)((char)((char)(c1 & 0x0f) << 6) | (char)(c2 & 0x3f)) << 6 | (char)(c3 & 0x3f));
        ca[count++] = c;
        i += 2;
      } else if (c1 >> 5 == 6) {
        int c2 = bytes[i + 1] & 0xff;
        c = (char)((char)((char)(c1 & 0x1f) << 6) | (char)(c2 & 0x3f));
        ca[count++] = c;
        i++;
      }
    }
    return new String(ca, 0, count);
  }

  public static void saveRecord(String name, byte[] data) {
    try {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      // The save always lives in record 1: it is added to an empty store and overwritten
      // otherwise.
      if (rs.getNumRecords() == 0)
        rs.addRecord(data, 0, data.length);
      else
        rs.setRecord(1, data, 0, data.length);
      rs.closeRecordStore();
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Opening creates the store when absent; null is returned when it holds no record.
   */
  public static byte[] loadRecord(String name) {
    try {
      byte[] data = null;
      RecordStore rs = RecordStore.openRecordStore(name, true);
      if (rs.getNumRecords() > 0)
        data = rs.getRecord(1);
      if (rs != null)
        rs.closeRecordStore();
      return data;
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
