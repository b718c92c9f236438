/*
 * Static helpers for the payment code: string cleanup and masking, conversion between BigDecimal
 * amounts and whole cents, bitmap compositing, scaling and compression, hashing and hex or Base64
 * encoding, buffering PAPI typed bodies into byte arrays, case-insensitive map lookups, ISO-8601
 * date parsing and CRC32 or Adler32 checksums. The class holds no state of its own and cannot be
 * instantiated, so every helper is called statically. Some helpers build on others:
 * readInputToBytesIfNeeded uses inputStreamToBytes, and maskWithAsterisks, capitalize and
 * parseDateFromIso8601 use isNullOrEmpty.
 */
package de.talnetec.payment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Base64;

import de.talnetec.papi.PapiTypedByteArray;
import de.talnetec.papi.PapiTypedInput;
import de.talnetec.papi.PapiTypedOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

final class Utils {
  private static final String EMPTY_STRING = "";

  private Utils() {

  }

  public static String leaveDigitsOnly(String originalString) {
    if (originalString == null) {
      return null;
    }

    // Dots are kept along with digits, so "EUR 12.50" becomes "12.50"; a null input returns null.
    return originalString.replaceAll("[^\\d.]", "");
  }

  public static String nullToEmpty(String originalString) {
    if (originalString == null) {
      return EMPTY_STRING;
    }

    return originalString;
  }

  public static boolean isNullOrEmpty(String originalString) {
    return (originalString == null || originalString.length() == 0);
  }

  /**
   * Returns a string representation of {@code d}.  Guaranteed to be a plain decimal string
   * (no exponents).
   */
  public static String formatDoubleToString(Double d) {
    // BigDecimal.valueOf goes through Double.toString, and toPlainString then expands any
    // exponent, so 1.0E7 comes out as "10000000".
    return (d == null) ? null : BigDecimal.valueOf(d).toPlainString();
  }

  /**
   * Returns a number of decimal places of a given BigDecimal object.
   */
  public static int getNumberOfDecimalPlaces(BigDecimal bigDecimal) {
    // Trailing zeros are stripped first, so 12.50 counts one place and 12.00 counts none, because
    // "12" has no dot.
    String stringAmount = bigDecimal.stripTrailingZeros().toPlainString();
    int index = stringAmount.indexOf(".");
    return index < 0 ? 0 : stringAmount.length() - index - 1;
  }

  /**
   * Converts long to a BigDecimal representation of the amount with 2 decimal digits (assuming
   * they have the same cents support).
   */
  public static BigDecimal fromCents(long amount) {
    // The amount 1234 becomes 12.34, with scale 2.
    return BigDecimal.valueOf(amount).movePointLeft(2);
  }

  /**
   * Converts BigDecimal to the long representation of the amount (assuming they have the same
   * cents support).
   */
  public static long toCents(BigDecimal amount) {
    // Any digits beyond the cents are truncated, not rounded: 12.345 becomes 1234.5, and longValue
    // gives 1234.
    return amount.movePointRight(2).longValue();
  }

  public static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat compressFormat) {
    // Uses the maximum quality of 100.
    return compressBitmap(bitmap, compressFormat, 100);
  }

  public static byte[] compressBitmap(Bitmap bitmap,
                                      Bitmap.CompressFormat compressFormat,
                                      int quality) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

    try {
      bitmap.compress(compressFormat, quality, byteArrayOutputStream);
    } finally {
      try {
        byteArrayOutputStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Closing a ByteArrayOutputStream has no effect, so its bytes are still readable after the
    // finally block.
    return byteArrayOutputStream.toByteArray();
  }

  public static Bitmap createBitmapWithBackground(Bitmap bmp, int color) {
    Bitmap b = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(b);
    // The colour is filled before the bitmap is drawn, so transparent pixels of the source show
    // that colour in the new ARGB_8888 copy.
    canvas.drawColor(color);
    canvas.drawBitmap(bmp, 0, 0, null);

    return b;
  }

  public static Bitmap createBitmapWithBackground(Bitmap bmp, float scale, int color) {
    Bitmap b = Bitmap.createBitmap((int) (bmp.getWidth() * scale),
                                   (int) (bmp.getHeight() * scale), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(b);
    // The scale is set before any drawing, so both the fill and the bitmap are scaled; the new
    // size is truncated, so a 101 px side at 0.5 becomes 50.
    canvas.scale(scale, scale);
    canvas.drawColor(color);
    canvas.drawBitmap(bmp, 0, 0, null);

    return b;
  }

  public static Bitmap scaleBitmapIfNeeded(Bitmap bmp, int maxSideLength) {
    int originalWidth = bmp.getWidth();
    int originalHeight = bmp.getHeight();

    int longestSide = Math.max(originalHeight, originalWidth);
    // Only shrinks, keeping the aspect ratio: 2000x1000 with a maximum of 500 gives a ratio of
    // 0.25 and a size of 500x250. Smaller bitmaps come back as the same instance.
    if (longestSide > maxSideLength) {
      float ratio = (float) maxSideLength / (float) (longestSide);
      int width = (int) (originalWidth * ratio);
      int height = (int) (originalHeight * ratio);
      bmp = Bitmap.createScaledBitmap(bmp, width, height, false);
    }

    return bmp;
  }

  public static String maskWithAsterisks(int numberOfAsterisks, String stringAtTheEnd) {
    // With zero asterisks the input is returned unchanged, even when it is null.
    if (numberOfAsterisks == 0) {
      return stringAtTheEnd;
    }

    if (isNullOrEmpty(stringAtTheEnd)) {
      stringAtTheEnd = EMPTY_STRING;
    }

    int symbolsCount = numberOfAsterisks + stringAtTheEnd.length();
    // Left-pads with spaces to the full width, then turns every space into '*'; for example, 4 and
    // "1234" give "****1234". Spaces inside stringAtTheEnd also become asterisks.
    return String.format("%" + symbolsCount + "s", stringAtTheEnd).replace(' ', '*');
  }

  public static String capitalize(String string) {
    // Null or empty input gives "", not null; the English locale keeps the upper-casing
    // independent of the device locale.
    return isNullOrEmpty(string) ?
        EMPTY_STRING : string.substring(0, 1).toUpperCase(Locale.ENGLISH) + string.substring(1);
  }

  public static byte[] inputStreamToBytes(InputStream in) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    int nRead;
    byte[] data = new byte[2048];
    // Copies in 2048-byte chunks until read returns -1; the stream is left open for the caller to
    // close.
    while ((nRead = in.read(data, 0, data.length)) != -1) {
      buffer.write(data, 0, nRead);
    }

    buffer.flush();
    return buffer.toByteArray();
  }

  /**
   * Returns hashed byte array of the input bytes.
   */
  public static byte[] constructSha256Hash(byte[] bytesToHash)
      throws UnsupportedEncodingException, NoSuchAlgorithmException {
    return constructHash(bytesToHash, "SHA-256");
  }

  public static byte[] constructHash(byte[] bytesToHash, String algorithm)
      throws UnsupportedEncodingException, NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance(algorithm);
    digest.update(bytesToHash);
    return digest.digest();
  }

  public static String toBase64(byte[] bytes, int flag) throws UnsupportedEncodingException {
    // The flag is an android.util.Base64 option such as NO_WRAP, which controls line breaks and
    // padding in the output.
    return new String(Base64.encode(bytes, flag), "UTF-8");
  }

  public static String bytesToHex(byte[] bytes) {
    StringBuilder hexString = new StringBuilder();
    for (int i = 0; i < bytes.length; i++) {
      // The mask turns a signed byte into 0..255, so -1 becomes "ff" rather than a sign-extended
      // int.
      String hex = Integer.toHexString(0xFF & bytes[i]);
      // Values below 16 give a single hex digit, so 0x0A becomes "a" and is padded to "0a".
      while (hex.length() < 2) {
        hex = "0" + hex;
      }
      hexString.append(hex);
    }
    return hexString.toString();
  }

  public static PapiTypedByteArray readInputToBytesIfNeeded(PapiTypedInput body)
      throws IOException {
    PapiTypedByteArray typedByteArray;

    // A body that is already in memory is returned as the same object.
    if (body instanceof PapiTypedByteArray) {
      typedByteArray = ((PapiTypedByteArray) body);
    } else {
      String bodyMime = body.mimeType();
      InputStream bodyInputStream = null;
      try {
        // Reads the whole body into memory, then closes the stream in finally; a failure while
        // closing is ignored.
        bodyInputStream = body.in();
        byte[] bodyBytes = inputStreamToBytes(bodyInputStream);
        typedByteArray = new PapiTypedByteArray(bodyMime, bodyBytes);
      } finally {
        if (bodyInputStream != null) {
          try {
            bodyInputStream.close();
          } catch (IOException ignore) {
          }
        }
      }
    }

    return typedByteArray;
  }

  public static PapiTypedByteArray readOutputToBytesIfNeeded(PapiTypedOutput body)
      throws IOException {
    PapiTypedByteArray typedByteArray;

    if (body instanceof PapiTypedByteArray) {
      // As with input bodies, an in-memory body is returned as is; any other body writes itself
      // into a buffer.
      typedByteArray = ((PapiTypedByteArray) body);
    } else {
      String bodyMime = body.mimeType();
      ByteArrayOutputStream bodyOutputStream = null;
      try {
        bodyOutputStream = new ByteArrayOutputStream();
        body.write(bodyOutputStream);
        byte[] bodyBytes = bodyOutputStream.toByteArray();
        typedByteArray = new PapiTypedByteArray(bodyMime, bodyBytes);
      } finally {
        if (bodyOutputStream != null) {
          try {
            bodyOutputStream.close();
          } catch (IOException ignore) {
          }
        }
      }
    }

    return typedByteArray;
  }

  public static void throwIfOnMainThread() {
    // Throws when called on the Android main thread; blocking work must run on a background
    // thread.
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      throw new IllegalStateException("Can not execute this method on the UI thread");
    }
  }

  public static <V> V getCaseInsensitive(Map<String, V> map, String key) {
    // Linear scan that skips null keys and returns the value of the first match in iteration
    // order. A missing key and a key mapped to null both yield null.
    for (String mapKey : map.keySet()) {
      if (mapKey != null && mapKey.equalsIgnoreCase(key)) {
        return map.get(mapKey);
      }
    }

    return null;
  }

  public static boolean containsCaseInsensitive(Map<String, ?> map, String key) {
    for (String mapKey : map.keySet()) {
      if (mapKey != null && mapKey.equalsIgnoreCase(key)) {
        return true;
      }
    }

    return false;
  }

  public static Date parseDateFromIso8601(String dateString) throws ParseException {
    // A new SimpleDateFormat is created on every call because that class is not thread-safe; it
    // uses the default locale.
    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    if (isNullOrEmpty(dateString)) {
      throw new IllegalArgumentException("Date string can not be null");
    }

    // Turns an offset like +02:00 into +0200 so the 'Z' pattern can parse it
    String dateToParse;
    // With "T10:15:30+02:00", the substring keeps everything up to "+02", drops the colon and
    // appends "00", giving "+0200". A string with no '+' gets "+0000" appended, so it is read as
    // UTC.
    int plusIndex = dateString.lastIndexOf('+');
    if (plusIndex != -1) {
      dateToParse = dateString.substring(0, plusIndex + 3) + dateString.substring(plusIndex + 4);
    } else {
      dateToParse = dateString + "+0000";
    }

    return format.parse(dateToParse);
  }

  public static String mapToString(Map<?, ?> map, String delimiter) {
    StringBuilder out = new StringBuilder();

    for (Map.Entry<?, ?> entry : map.entrySet()) {
      // The delimiter goes only between entries, so {a=1, b=2} with "&" gives "a=1&b=2", and an
      // empty map gives "". The order follows the map's iteration order.
      if (out.length() > 0) {
        out.append(delimiter);
      }

      out.append(entry.getKey()).append('=').append(entry.getValue());
    }

    return out.toString();
  }

  public static long calculateChecksum(String checksumAlgorithm, byte[] content)
      throws NoSuchAlgorithmException {
    long result;

    // Algorithm names are matched case-sensitively, so "CRC32" throws. Both checksums are unsigned
    // 32-bit values held in a long.
    if ("crc32".equals(checksumAlgorithm)) {
      CRC32 crc32 = new CRC32();
      crc32.update(content);
      result = crc32.getValue();
    } else if ("adler32".equals(checksumAlgorithm)) {
      Adler32 adler32 = new Adler32();
      adler32.update(content);
      result = adler32.getValue();
    } else {
      throw new NoSuchAlgorithmException("Unknown checksum algorithm " + checksumAlgorithm);
    }

    return result;
  }
}
