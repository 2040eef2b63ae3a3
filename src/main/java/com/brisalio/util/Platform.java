/*
 * Static helpers that wrap Android and Java APIs for the rest of the app: date formatting and
 * parsing, files in the app's private storage, big-endian binary reads, hashing, package and build
 * info, language selection, device identity and screen-unit conversion. Most helpers reach the
 * Android context through Autour.getAndroidApplication(), so they need the application to be set
 * first. Each file helper passes its name through cleanFilename, so the same logical name always
 * maps to the same flat file. Language selection combines the saved preference, the device locale
 * and the app config.
 */
package com.brisalio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Pack;
import com.brisalio.db.ExternalConfig;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * The purpose of this class is to encapsulate the platform specific functionality required
 * by Autour, such as file handling, dates and device information.
 */
public class Platform {
  /**
   * Each call returns a new formatter because SimpleDateFormat holds mutable state and must not be
   * shared across threads; Locale.US keeps the digits ASCII.
   */
  public static SimpleDateFormat dateTimeFormatter() {
    return new SimpleDateFormat(iso8601DateTime, Locale.US);
  }

  public static SimpleDateFormat dateFormatter() {
    return new SimpleDateFormat(iso8601Date, Locale.US);
  }

  /**
   * Both patterns use the default time zone and carry no zone or offset, so text written on one
   * device reads back as local time.
   */
  private static final String iso8601Date = "yyyy-MM-dd";
  private static final String iso8601DateTime = "yyyy-MM-dd HH:mm:ss";

  /**
   * Formats the provided date/time representation according to the ISO 8601 form used here.
   */
  public static String dateToString(Date date) {
    SimpleDateFormat dateFormatter = new SimpleDateFormat(iso8601DateTime, Locale.US);
    return dateFormatter.format(date);
  }

  /**
   * Parses the provided ISO-8601 string into a Date and Time value.  Should this not succeed,
   * a ParseException is thrown.
   */
  public static Date stringToDateTime(String dateTimeString) throws ParseException {
    SimpleDateFormat dateFormatter = new SimpleDateFormat(iso8601DateTime, Locale.US);
    return dateFormatter.parse(dateTimeString);
  }

  /**
   * Parses the provided ISO-8601 string into a Date and Time value, or null if
   * parsing fails.
   */
  @Nullable
  public static Date stringToDateTimeOrNull(String dateTime) {
    try {
      // Any failure, including a null argument, is turned into null; parse(String) may accept
      // input that has extra text after a valid prefix.
      return dateTimeFormatter().parse(dateTime);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Same as stringToDateTimeOrNull but with the date-only pattern, so the returned Date is
   * midnight local time.
   */
  @Nullable
  public static Date stringToDateOrNull(String date) {
    try {
      SimpleDateFormat dateFormatter = new SimpleDateFormat(iso8601Date, Locale.US);
      return dateFormatter.parse(date);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Same value as getCurrentTimeMillis; wall-clock time, so it can jump when the device clock
   * changes.
   */
  static public long currentTick() {
    return System.currentTimeMillis();
  }

  static public long getCurrentTimeSeconds() {
    // Integer division truncates, e.g. 1999 ms gives 1.
    return System.currentTimeMillis() / 1000;
  }

  static public long getCurrentTimeMillis() {
    return System.currentTimeMillis();
  }

  public static long getFreeDiskSpace() {
    // Bytes available to the app on the filesystem that holds its internal files directory.
    StatFs s = new StatFs(Autour.getAndroidApplication().getFilesDir().getAbsolutePath());
    long result = s.getAvailableBytes();
    return result;
  }

  /**
   * Converts all instances of "/" into "__"
   */
  private static String cleanFilename(String string) {
    int length = string.length();
    // Worst case every character is a slash, so twice the input length always fits; e.g. "a/b"
    // fills 4 slots, giving "a__b".
    char[] stringChar = new char[length * 2];
    int index = 0;

    for (int i = 0; i < length; i++) {
      char c = string.charAt(i);
      if (c == '/') {
        stringChar[index++] = '_';
        stringChar[index++] = '_';
      } else {
        stringChar[index++] = c;
      }
    }
    // Only the filled part is kept; "a/b" and "a__b" map to the same file name.
    return new String(stringChar, 0, index);
  }

  public static FileOutputStream openFileOutput(String fname) throws FileNotFoundException {
    String cleaned = cleanFilename(fname);
    Context c = Autour.getAndroidApplication();
    // MODE_PRIVATE creates the file in app-private storage and truncates an existing one.
    return c.openFileOutput(cleaned, Context.MODE_PRIVATE);
  }

  public static FileInputStream openFileInput(String fname) throws FileNotFoundException {
    String cleaned = cleanFilename(fname);
    Context c = Autour.getAndroidApplication();
    return c.openFileInput(cleaned);
  }

  public static File getFile(String fname) {
    String cleaned = cleanFilename(fname);
    Context c = Autour.getAndroidApplication();
    // Only builds the path inside the app's files directory; no file is created.
    return c.getFileStreamPath(cleaned);
  }

  static public boolean fileExists(String fname) {
    // Any exception, such as a missing application context, is reported as the file being absent.
    try {
      File f = getFile(fname);
      return f.exists();
    } catch (Exception e) {
      return false;
    }
  }


  static public boolean deleteFile(String fname) {
    try {
      File f = getFile(fname);
      // Returns false both when deletion fails and when the file does not exist.
      return f.delete();
    } catch (Exception e) {
      return false;
    }
  }

  public static short readShort(DataInputStream in) throws IOException {
    byte hi = in.readByte();
    byte lo = in.readByte();
    // Big-endian: bytes 0x01 0x02 give 258, and bytes 0xFF 0xFE give 65534, which the cast turns
    // into -2.
    int res = (((hi & 0xFF) << 8) | (lo & 0xFF));
    return (short) res;
  }

  public static int readInt(DataInputStream in, byte[] bytes) throws IOException {
    int actual = in.read(bytes, 0, 4);
    // A single read call must return all four bytes into the caller's scratch buffer; otherwise
    // checkState throws IllegalStateException.
    Preconditions.checkState(actual == 4);
    // Masking with 0xFF stops negative bytes from sign-extending over the higher bits.
    int result = ((bytes[0] & 0xFF) << 24) |
        ((bytes[1] & 0xFF) << 16) |
        ((bytes[2] & 0xFF) << 8) |
        ((bytes[3] & 0xFF));

    return result;
  }

  public static long readLong(DataInputStream in, byte[] bytes) throws IOException {
    byte b0, b1, b2, b3, b4, b5, b6, b7;
    int actual = in.read(bytes, 0, 8);
    Preconditions.checkState(actual == 8);
    b0 = bytes[0];
    b1 = bytes[1];
    b2 = bytes[2];
    b3 = bytes[3];
    b4 = bytes[4];
    b5 = bytes[5];
    b6 = bytes[6];
    b7 = bytes[7];

    // Each byte is widened to long before shifting, because an int shift count is taken mod 32 and
    // could not reach bits 32 to 63.
    long result = (((long) (b0) & 0xFF) << 56) |
        (((long) (b1) & 0xFF) << 48) |
        (((long) (b2) & 0xFF) << 40) |
        (((long) (b3) & 0xFF) << 32) |
        (((long) (b4) & 0xFF) << 24) |
        (((long) (b5) & 0xFF) << 16) |
        (((long) (b6) & 0xFF) << 8) |
        (((long) (b7) & 0xFF));

    return result;
  }

  public static String readString(DataInputStream in) throws IOException {
    // The length prefix is a signed short, so at most 32767 bytes can be read; a negative prefix
    // throws IOException.
    short length = readShort(in);
    if (length < 0)
      throw new IOException();
    byte[] data = new byte[length];
    int offset = 0;
    // read may return fewer bytes than requested, so the loop keeps reading until the buffer is
    // full or the stream ends.
    while (offset < length) {
      int toRead = length - offset;
      int actual = in.read(data, offset, toRead);
      // Stop on end of stream; a short read is reported below
      if (actual <= 0)
        break;
      else
        offset += actual;
    }
    if (offset != length)
      throw new IOException();

    // Decoded with the platform default charset.
    return new String(data);
  }


  public static byte[] md5(byte[] binaryData) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      return md.digest(binaryData);
    } catch (NoSuchAlgorithmException e) {
      // MD5 and SHA-1 are required on every Java platform, so this is not expected to run; the
      // checked exception is wrapped as unchecked.
      throw new RuntimeException(e);
    }
  }

  public static byte[] sha1(byte[] binaryData) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      return md.digest(binaryData);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  public static String getApplicationName() {
    PackageInfo info = null;
    // Returns the empty string when the package info cannot be found.
    String name = "";
    try {
      Context ctx = Autour.getAndroidApplication();
      info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      name = info.packageName;
    } catch (PackageManager.NameNotFoundException exp) {
      TristanLogger.error(exp, "couldn't find manifest packageinfo");
    }
    return name;
  }

  public static String getApplicationVersion() {
    PackageInfo info = null;
    String version = "";
    try {
      Context ctx = Autour.getAndroidApplication();
      info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      // versionName may be null if the manifest does not set it.
      version = info.versionName;
    } catch (PackageManager.NameNotFoundException exp) {
      TristanLogger.error(exp, "couldn't find manifest packageinfo");
    }
    return version;
  }

  public static int compareVersions(String one, String two) {
    String[] oneParts = one.split("\\.");
    String[] twoParts = two.split("\\.");
    for (int i = 0; i < oneParts.length && i < twoParts.length; i++) {
      // Segments compare as numbers, so "1.10" against "1.9" gives 10 - 9 = 1; the result is a
      // signed difference, not just -1, 0 or 1.
      int diff = Util.parseInt32(oneParts[i]) - Util.parseInt32(twoParts[i]);
      if (diff != 0) {
        return diff;
      }
    }
    // With equal shared segments the longer string is greater: "1.2" against "1.2.0" gives -1.
    return (oneParts.length - twoParts.length);
  }

  public static String getApplicationRevision() {
    return Autour.getAndroidApplication().getResources().getString(com.brisalio.autour.R.string.build_revision);
  }

  public static String getApplicationConfiguration() {
    return Autour.getAndroidApplication().getResources().getString(com.brisalio.autour.R.string.build_configuration);
  }

  public static String getSnapshotID() {
    Pack activePack = Pack.activePack();
    if (activePack != null)
      return String.format("%s:%s", activePack.getChangeID(), activePack.name);
    return "N/A";
  }

  public static String getApplicationDate() {
    return Autour.getAndroidApplication().getResources().getString(com.brisalio.autour.R.string.build_date);
  }

  public static long getApplicationID() {
    return AutourActivityBase.getConfig().getApplicationId();
  }

  public static List<String> mappingDeviceLanguage(Locale locale) {
    List<String> deviceLanguages = new ArrayList<String>();
    // Chinese locales are told apart by locale.toString(), which includes the country and script,
    // e.g. "zh_HK" or "zh_TW_#Hant"; a TW match is checked first, so "zh_TW_#Hant" gives "tw".
    if (locale.getLanguage().startsWith("zh")) {
      // Contains TW, or the codes for Hans(Simplified Chinese) and Hant(Traditional Chinese) scripts are used
      if (locale.toString().contains("TW")) {
        deviceLanguages.add("tw");
      } else if (locale.toString().contains("HK") || locale.toString().contains("Hant")) {
        deviceLanguages.add("zt");
      } else {
        deviceLanguages.add(locale.getLanguage());
      }
    } else {
      deviceLanguages.add(locale.getLanguage());
    }
    // if device contains "tw" we want to include "zt", so it is checked as well
    if (deviceLanguages.contains("tw")) {
      // Results: TW gives ["tw", "zt"], HK or Hant gives ["zt"], any other zh gives ["zh"], and
      // "iw" gives ["iw", "he"].
      deviceLanguages.add("zt");
    }
    if (deviceLanguages.contains("iw")) {
      deviceLanguages.add("he");
    }
    return deviceLanguages;
  }

  public static String getDeviceLanguage() {
    Locale locale = Locale.getDefault();
    // The list is never empty, so get(0) returns the primary mapped code.
    return mappingDeviceLanguage(locale).get(0);
  }

  public static List<String> getDeviceLanguages() {
    Locale locale = Locale.getDefault();
    return mappingDeviceLanguage(locale);
  }

  public static String getSavedLanguage() {
    // Null when no language has been saved under "ActiveLanguage".
    return getSharedPreferences().getString("ActiveLanguage", null);
  }

  private static String ifSupported(String language, Collection<String> supportedLanguages) {
    // Returns null for a language not in the supported set, which lets each later step fall back.
    return !supportedLanguages.contains(language) ? null : language;
  }

  /**
   * Precedence: saved language, then device languages in order, then the config default, then the
   * first supported entry. Example: saved "fr" with supported {"zt", "en"} on a zh_TW device skips
   * "fr", skips "tw" and picks "zt". An empty collection gives null.
   */
  public static String findPreferredLanguage(Collection<String> supportedLanguages) {
    // First check to see if the user has customized a language
    String preferredLanguage = ifSupported(getSavedLanguage(), supportedLanguages);
    if (Strings.isNullOrEmpty(preferredLanguage)) {
      // Next check all the device's languages
      for (String deviceLanguage : getDeviceLanguages()) {
        preferredLanguage = ifSupported(deviceLanguage, supportedLanguages);
        if (!Strings.isNullOrEmpty(preferredLanguage)) {
          break;
        }
      }
    }
    if (Strings.isNullOrEmpty(preferredLanguage)) {
      // Then, check to see if the config for this pod has a default language
      preferredLanguage = ifSupported(AutourActivityBase.getConfig().getDefaultLanguage(), supportedLanguages);
    }
    if (Strings.isNullOrEmpty(preferredLanguage)) {
      // Finally, just use the first one in the list
      preferredLanguage = Iterables.getFirst(supportedLanguages, null);
    }
    return preferredLanguage;
  }

  public static String getDeviceID() {
    try {
      // Looks up a static IS_EMULATOR field on Build by reflection; if it is missing, the
      // exception is ignored and the normal ID path runs.
      Field isEmulator = Build.class.getDeclaredField("IS_EMULATOR");
      if ((Boolean) isEmulator.get(null)) {
        return "android-emulator";
      }
    } catch (ReflectiveOperationException ignored) {
    }

    // Order matters: emulator first, then an empty ID when the config disables device IDs, then a
    // configured device_name, then the system ANDROID_ID with a prefix.
    if (AutourActivityBase.getConfig().deviceIdDisabled()) {
      return "";
    } else if (ExternalConfig.get().device_name != null) {
      return ExternalConfig.get().device_name;
    }

    return "android-id-" + Settings.Secure.getString(Autour.getAndroidApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public static boolean deviceIDIsARentalDevice() {
    // In the branches of getDeviceID, this prefix can only come from the external config's
    // device_name; trim ignores surrounding whitespace there.
    return getDeviceID().trim().startsWith("android-rental");
  }

  /**
   * Converts a device level pixel value to a physical pixel value.
   */
  @Deprecated
  public static int diPixels(int dp, Context c) {
    // The cast truncates, so 10.7 px becomes 10.
    return (int) pxFromDpF(dp, c);
  }

  public static int pxFromDp(float dp, Context c) {
    return (int) pxFromDpF(dp, c);
  }

  public static int pxFromSp(float sp, Context c) {
    return (int) pxFromSpF(sp, c);
  }

  public static float pxFromDpF(float dp, Context c) {
    Resources r = c.getResources();
    // Multiplies by the display density, e.g. 16 dp at density 2.0 gives 32 px.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
  }

  public static float pxFromSpF(float sp, Context c) {
    Resources r = c.getResources();
    // Uses the scaled density, so the result follows the user's font-size setting.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
  }

  public static float dpFromPx(int pixels, Context c) {
    Resources r = c.getResources();
    float px = pixels;
    DisplayMetrics metrics = r.getDisplayMetrics();
    float dpi = metrics.xdpi;
    float baseDpi = 160f;
    // Uses the physical horizontal dpi (xdpi), not the logical density; e.g. 320 px at xdpi 320
    // gives 320 / 2 = 160, rounded to a whole number.
    return Math.round(px / (dpi / baseDpi));
  }

  public static float dpFromPxF(float pixels, Context c) {
    Resources r = c.getResources();
    float px = pixels;
    DisplayMetrics metrics = r.getDisplayMetrics();
    float dpi = metrics.xdpi;
    float baseDpi = 160f;
    return px / (dpi / baseDpi);
  }

  public static boolean isTabletDevice(Context c) {
    DisplayMetrics dm = c.getResources().getDisplayMetrics();
    float x = (float) dm.widthPixels / dm.densityDpi;
    float y = (float) dm.heightPixels / dm.densityDpi;
    // Screen diagonal in inches; e.g. 1080 x 1920 px at 480 dpi gives 2.25 and 4, so sqrt(21.06) ≈
    // 4.59, which is not a tablet.
    double screenDiagonal = Math.sqrt(x * x + y * y);
    return screenDiagonal > 6.0;
  }

  public static boolean isHighDensityDevice(Context c) {
    DisplayMetrics dm = c.getResources().getDisplayMetrics();
    // DENSITY_XHIGH is 320 dpi.
    return dm.densityDpi >= DisplayMetrics.DENSITY_XHIGH;
  }

  public static String getFilePathOnDisk(String fileName) {
    // Returns only the cleaned file name, not an absolute path.
    return cleanFilename(fileName);
  }

  /**
   * @return Application's {@code SharedPreferences}
   */
  public static SharedPreferences getSharedPreferences() {
    // The preference file that getSavedLanguage reads.
    return Autour.getAndroidApplication().getSharedPreferences("com.brisalio.autour", Context.MODE_PRIVATE);
  }
}
