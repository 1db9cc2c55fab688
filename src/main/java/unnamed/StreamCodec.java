package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static utility class for reading and writing primitive data types
 * to/from byte streams using little-endian byte order.
 *
 * Supported types: boolean, int, String, byte[], int[], String[].
 * Null values for arrays and strings are normalized to empty
 * collections/strings before writing.
 */
public final class StreamCodec {

  // ── Write methods ──────────────────────────────────────────────────────

  /** Writes a single boolean as 1 byte (0 or 1). */
  public static final void writeBoolean(boolean value,
      OutputStream stream) throws IOException {
    // Only the values 0 and 1 are written; readBoolean maps any byte other than 1 to false.
    if (value) {
      stream.write(1);
    } else {
      stream.write(0);
    }
  }

  /** Writes an int array as length (4 bytes) + elements (4 bytes each). */
  public static final void writeIntArray(int[] values,
      OutputStream stream) throws IOException {
    if (values == null) {
      values = new int[0];
    }
    writeInt(values.length, stream);
    for (int i = 0; i < values.length; i++) {
      writeInt(values[i], stream);
    }
  }

  /** Writes a 32-bit signed integer as 4 bytes, little-endian. */
  public static final void writeInt(int value,
      OutputStream stream) throws IOException {
    // Little-endian, low byte first: 0x12345678 is written as 78 56 34 12.
    stream.write(value & 255);
    stream.write(value >> 8 & 255);
    stream.write(value >> 16 & 255);
    // No mask is needed because OutputStream.write keeps only the low 8 bits; -1 >> 24 is still -1
    // and is written as 0xFF.
    stream.write(value >> 24);
  }

  /** Writes a string as length (4 bytes) + 2 bytes per char. */
  public static final void writeString(String value,
      OutputStream stream) throws IOException {
    if (value == null) {
      value = "";
    }
    char[] chars = value.toCharArray();
    if (chars == null) {
      chars = new char[0];
    }
    writeInt(chars.length, stream);
    for (int i = 0; i < chars.length; i++) {
      int ch = chars[i];
      // Each UTF-16 code unit is written low byte first, so a surrogate pair becomes two separate
      // 2-byte units.
      stream.write(ch & 255);
      stream.write(ch >> 8 & 255);
    }
  }

  /** Writes a byte array as length (4 bytes) + raw bytes. */
  public static final void writeBytes(byte[] data,
      OutputStream stream) throws IOException {
    if (data == null) {
      data = new byte[0];
    }
    writeInt(data.length, stream);
    for (int i = 0; i < data.length; i++) {
      // write(int) keeps the low 8 bits, so negative bytes round-trip unchanged.
      stream.write(data[i]);
    }
  }

  /** Writes a string array as length (4 bytes) + each string. */
  public static final void writeStringArray(String[] values,
      OutputStream stream) throws IOException {
    if (values == null) {
      values = new String[0];
    }
    writeInt(values.length, stream);
    for (int i = 0; i < values.length; i++) {
      writeString(values[i], stream);
    }
  }

  // ── Read methods ───────────────────────────────────────────────────────

  /** Reads a boolean from 1 byte (1 = true, anything else = false). */
  public static final boolean readBoolean(
      InputStream stream) throws IOException {
    // End of stream (-1) also reads as false.
    if (stream.read() == 1) {
      return true;
    }
    return false;
  }

  /** Reads an int array (length 4 bytes + elements). Returns null if length <= 0. */
  public static final int[] readIntArray(
      InputStream stream) throws IOException {
    final int length;
    // Zero and negative lengths both give null, so an empty or null array that was written reads
    // back as null, not as an empty array.
    if ((length = readInt(stream)) <= 0) {
      return null;
    } else {
      // The first allocation is capped at 1024 so that a corrupt, huge length does not allocate
      // all at once before any data arrives.
      int[] values = new int[Math.min(length, 1024)];
      try {
        for (int i = 0; i < length; i++) {
          if (i == values.length) {
            // Doubles until the array holds more than half of length, then jumps straight to
            // length. For length 3000 the sizes are 1024, 2048, 3000.
            int[] grown = new int[values.length > length / 2 ? length : values.length * 2];
            System.arraycopy(values, 0, grown, 0, i);
            values = grown;
          }
          values[i] = readFullInt(stream);
        }
      } catch (EOFException e) {
        return null;
      }
      return values;
    }
  }

  /** Reads 4 bytes as a little-endian int, failing if the stream ends first. */
  private static int readFullInt(InputStream stream) throws IOException {
    final int b0 = stream.read();
    final int b1 = stream.read();
    final int b2 = stream.read();
    final int b3 = stream.read();
    // Any read that hits end of stream returns -1, which makes the OR negative.
    if ((b0 | b1 | b2 | b3) < 0) {
      throw new EOFException();
    }
    // Shifting b3 into the top byte restores the sign of the value.
    return b0 | b1 << 8 | b2 << 16 | b3 << 24;
  }

  /** Reads length chars of 2 bytes each. Returns null if the stream ends first. */
  private static String readChars(InputStream stream, int length) throws IOException {
    // The initial capacity is capped at 1024 for the same reason as the array readers.
    StringBuffer buffer = new StringBuffer(Math.min(length, 1024));
    for (int i = 0; i < length; i++) {
      final int lo = stream.read();
      final int hi = stream.read();
      if (lo < 0 || hi < 0) {
        return null;
      }
      // Low byte first, matching writeString.
      buffer.append((char) (lo | hi << 8));
    }
    return buffer.toString();
  }

  /** Reads a 32-bit signed integer (4 bytes, little-endian). */
  public static final int readInt(
      InputStream stream) throws IOException {
    // End of stream is not detected here: -1 & 255 is 255, so each missing byte reads as 0xFF.
    // readFullInt is the variant that fails instead.
    return stream.read() & 255
        | (stream.read() & 255) << 8
        | (stream.read() & 255) << 16
        | (stream.read() & 255) << 24;
  }

  /** Reads a string (length 4 bytes + 2 bytes per char). Returns null if length <= 0. */
  public static final String readString(
      InputStream stream) throws IOException {
    final int length;
    String result = null;
    // A written empty or null string reads back as null.
    if ((length = readInt(stream)) > 0) {
      result = readChars(stream, length);
    }
    return result;
  }

  /** Reads a byte array (length 4 bytes + raw bytes). Returns null if length <= 0. */
  public static final byte[] readBytes(
      InputStream stream) throws IOException {
    final int length;
    if ((length = readInt(stream)) <= 0) {
      return null;
    } else {
      try {
        ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(length, 1024));
        for (int i = 0; i < length; i++) {
          final int ch;
          if ((ch = stream.read()) < 0) {
            return null;
          }
          data.write(ch);
        }
        return data.toByteArray();
      } catch (Exception e) {
        return null;
      }
    }
  }

  /** Reads a string array (length 4 bytes + each string). Returns null if length <= 0. */
  public static final String[] readStringArray(
      InputStream stream) throws IOException {
    final int length;
    if ((length = readInt(stream)) <= 0) {
      return null;
    } else {
      String[] values = new String[Math.min(length, 1024)];
      try {
        for (int i = 0; i < length; i++) {
          if (i == values.length) {
            String[] grown = new String[values.length > length / 2 ? length : values.length * 2];
            System.arraycopy(values, 0, grown, 0, i);
            values = grown;
          }
          final int size = readFullInt(stream);
          // An element written as "" or null reads back as null. If the stream ends inside a
          // string, null is stored here.
          values[i] = size > 0 ? readChars(stream, size) : null;
        }
      } catch (EOFException e) {
        return null;
      }
      return values;
    }
  }
}
