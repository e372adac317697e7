/*
 * Reads and writes BIFF string bodies, where a flag byte of 0 means one byte per char and 1 means
 * two bytes per char. The readers take a start offset, stop at the end of the array instead of
 * failing, and return NFC-normalized text. getStringByteSize tells a caller how many bytes a
 * flagged string used so it can move its own offset on, as FileNameRecord does. writeString picks
 * the flag itself and writeUnicodeChars writes bare two-byte chars with no flag, so callers write
 * any length prefix and terminator.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteCodec;
import com.valsalia.global.DataBuffer;

/**
 * <p>
 * Title: BIFF8 report
 * </p>
 * <p>
 * Description: string reading and writing for BIFF records.
 */
class BiffStringUtil {

  /********************* constants for string writing and reading **************************/

  protected static final short flagCompressed = 0;
  protected static final short flagUnicode = 1;
  protected static final short flagNone = -1;


  protected static final short optionZero = 0;
  protected static final short optionOne =1;

  protected static final double defaultSplitRatio = 0.75D;


  protected static final int shortNameLength = 9;
  protected static final double fullRatio = 1D;
  protected static final double halfRatio = .5D;
  protected static final double halfRatioAlt = 0.5d;

  protected static final int zeroInt = 0;
  protected static final int twoInt = 2;
  protected static final short eightShort = 8;


  protected static final int maxCharsPerRun = 300;
  protected static final int hundredInt = 100;
  protected static final int byteLimit256 = 0xFF + 1;
  protected static final int sixtyFiveKBLimit = 65536;


  protected static final int sixtyFiveKBMask = 0x10000;


  protected static final boolean noFlag = false;


  protected static final byte zeroByte = 0;
  protected static final byte oneByte = 1;



  /**
   * Returns null for a null array; otherwise the whole array is read as one flagged string and the
   * array length is passed as the char count, so reading simply stops at the array end.
   */
  protected static String readString(byte[] bytes) {
    return bytes == null? null: readFlaggedString(bytes, 0, bytes.length);
  }

  /**
   * begin points at the flag byte and len counts chars, not bytes. A len of zero or less, or a
   * begin outside the array, gives "". Example: with flag 1 at begin 0 and len 2, two-byte values
   * are read at offsets 1 and 3.
   */
  protected static String readFlaggedString(byte[] bytes, int begin, int len) {
    if (len <= 0) {
      return "";
    }

    if (begin < 0 || begin >= bytes.length) {
      return "";
    }

    StringBuffer b = new StringBuffer(Math.min(len, bytes.length - begin));
    if (len > 0) {
      if (bytes[begin] == flagUnicode) {
        begin++;
        for (int i = 0; i < len; i++) {
          int offset = begin + (i << 1);
          // A string cut short by the end of the array comes back shorter rather than throwing.
          if (offset >= bytes.length) {
            break;
          }
          try {
            b.append( (char) ByteCodec.readInt(bytes, offset, 2));
          }catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
            b.append( (char) ByteCodec.unsignedByte(bytes[offset]));
            return java.text.Normalizer.normalize(b.toString(), java.text.Normalizer.Form.NFC);
          }
        }
        return java.text.Normalizer.normalize(b.toString(), java.text.Normalizer.Form.NFC);
      } else if (bytes[begin] == flagCompressed) {
        begin++;
      }

      for (int i = 0; i < len && begin + i < bytes.length; i++) {
        b.append( (char) (bytes[begin + i] & 0xFF));
      }
    }
    return java.text.Normalizer.normalize(b.toString(), java.text.Normalizer.Form.NFC);
  }

  /**
   * Gives the bytes a flagged string takes, flag included. Example: len 3 is 1 + 6 = 7 bytes with
   * flag 1, or 1 + 3 = 4 with flag 0. For any other first byte, or a begin outside the array, len
   * itself is returned, and a negative len becomes 0.
   */
  protected static int getStringByteSize(byte[] bytes, int begin, int len) {
    if (len > 0 && begin >= 0 && begin < bytes.length) {
      if (bytes[begin] == flagUnicode) {
        return 1 + len * 2;
      } else if (bytes[begin] == flagCompressed) {
        return 1 + len;
      }
    } else if (len < 0) {
      len=zeroInt;
    }
    return len;
  }

  /**
   * Unlike readFlaggedString, there is no flag byte and len is a byte count that is halved into
   * chars. Example: len 7 reads 3 chars and drops the odd byte.
   */
  protected static String readUnicodeString(byte[] bytes, int begin, int len) {
    if (len <= 0) {
      return "";
    }

    if (begin < 0 || begin >= bytes.length) {
      return "";
    }

    len >>= 1; // converts char number from byte number.
    StringBuffer b = new StringBuffer(Math.min(len, bytes.length - begin));
    for (int i = 0; i < len; i++) {
      int offset = begin + (i << 1);
      if (offset >= bytes.length) {
        break;
      }
      try {
        b.append( (char) ByteCodec.readInt(bytes, offset, 2));
      }catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
        b.append( (char) ByteCodec.unsignedByte(bytes[offset]));
        break;
      }
    }

    return java.text.Normalizer.normalize(b.toString(), java.text.Normalizer.Form.NFC);
  }

  /**
   * Writes the flag byte and the chars but no length, so the caller writes the char count first. A
   * null or empty string writes nothing at all, not even a flag.
   */
  protected static void writeString(DataBuffer b,String str){
    if (str != null && str.length() > 0) {
      // compressed form only when every char fits in one byte and is above 1
      int i0 = 0;
      for (; i0 < str.length(); i0++) {
        char c = str.charAt(i0);
        if ( ( (c & 0xFF00) != 0)
             || ( (c & 0xFF) <= 1)) {
          break;
        }
      }
      if (i0 == str.length()) {
        b.writeByte((byte) flagCompressed);
        for (int i = 0; i < str.length(); i++) {
          b.writeByte( (byte) ( (int) str.charAt(i) & 0xFF));
        }
      } else {
        b.writeByte((byte) flagUnicode);
        for (int i = 0; i < str.length(); i++) {
          char c = str.charAt(i);
          // Low byte first, then high byte.
          b.writeByte( (byte) (c & 0xFF));
          b.writeByte( (byte) (c >>> 8));
        }
      }
    }
  }

  /**
   * Writes only the chars, low byte first, with no flag, length or terminator; callers append the
   * two zero bytes themselves.
   */
  protected static void writeUnicodeChars(DataBuffer b,String str) {
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      b.writeByte( (byte) (c & 0xFF));
      b.writeByte( (byte) (c >>> 8));
    }
  }


}
