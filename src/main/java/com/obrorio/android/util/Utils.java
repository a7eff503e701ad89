package com.obrorio.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.logging.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;

/**
 * This class provides a variety of utility methods operating on strings
 * and files.
 */
public final class Utils {
    private static String logTag = "Utils";
    private static Logger log = Logger.root().createChild(Utils.logTag);

    /**
     * This method returns current wall clock in seconds.
     *
     * @return long current wall clock time in seconds
     */
    public static long currentTimeSeconds() {
        // The result is truncated, e.g. 1999 ms gives 1.
        Date d = Calendar.getInstance().getTime();
        return d.getTime() / 1000;
    }

    public static Boolean getBooleanSetting(JsonInterface json, String key, Boolean defaultValue) {
        // Lookup order is boolean, then integer, then string. defaultValue is returned only when
        // all three are missing.
        Boolean b = json.getBoolean(key, null);

        if (b == null) {
            /*
             * fall back to integer and string representations of the value
             */
            Integer value = json.getInt(key, null);

            if (value == null) {
                String stringVal = json.getString(key, null);
                if (stringVal == null) {
                    return defaultValue;
                } else {
                    stringVal = stringVal.toLowerCase().trim();
                    // Case and surrounding spaces are ignored: "FALSE " and "0" give false, and
                    // any other text such as "yes" gives true.
                    return !(stringVal.equals("0") || stringVal.equals("false"));
                }
            } else {
                // Any nonzero integer, e.g. 2, counts as true.
                return value.intValue() != 0;
            }
        } else {
            return b;
        }
    }

    /**
     * Helper function to get app's version name.
     */
    private static String getAppVersion(Context c) {
        String ret = "NA";
        try {
            // "NA" is returned when the package record is missing.
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            ret = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        return ret;
    }

    /**
     * utility function to SHA1 hash a given String given as param
     * and return the hex string output of the digested input
     */
    public static String sha1Hex(String toHash) {
        MessageDigest digest = null;
        try {
            digest = java.security.MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            Logger.root().logException(e);
        }
        // getBytes() uses the platform default charset, so non-ASCII input can hash differently
        // across charsets.
        byte[] hash = digest.digest(toHash.getBytes());
        return toHex(hash);
    }

    /**
     * utility to convert a byte array to string buffer printable characters
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits so that substring(1) keeps a leading zero, e.g.
            // 0x0a becomes "10a" and then "0a". Output is lowercase, unlike hexEncode.
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * Accepts null, and an IOException from close is swallowed.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }

    private static void assertTrue(boolean mustBeTrue, String message) {

        if (!mustBeTrue) {
            // Only logs; execution continues.
            Logger.root().error("ASSERT FAILED: " + message);
        }
    }

    // scrub foreign characters and prefix the filename with its SHA-1 string to avoid any
    // FS mishaps in case of very long file names
    public static String toSafeFileName(String foreignFileName) {
        // Each run of disallowed characters becomes a single underscore, e.g. "a b.c" becomes
        // "a_b_c".
        String safeFileName = foreignFileName.replaceAll("[^a-zA-Z0-9_-]+", "_");
        if (safeFileName.length() > 80) {
            // Keeps the first 30 and last 40 characters plus "__", so the result is 72 characters
            // long.
            safeFileName = safeFileName.substring(0, 30) + "__" + safeFileName.substring(safeFileName.length() - 40);
        }
        // Names made only of allowed characters and at most 80 long are returned unchanged. Other
        // names get the SHA-1 of the original as a prefix (40 uppercase hex characters), so names
        // that scrub to the same text are told apart by the digest.
        if (!foreignFileName.equals(safeFileName)) {
            String sha1 = "";
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.reset();
                md.update(foreignFileName.getBytes());
                byte[] digestOfFName = md.digest();
                sha1 = hexEncode(digestOfFName);
            } catch (NoSuchAlgorithmException e) {
                log.error(e.getMessage());
                log.logStackTrace(e);
            }
            safeFileName = sha1 + "_" + safeFileName;
        }
        return safeFileName;
    }

    private static char[] hexDigits =
            {'0', '1', '2', '3', '4', '5',
             '6', '7', '8', '9', 'A', 'B',
             'C', 'D', 'E', 'F' };

    /**
     * Hex encodes the input byte array and returns a String containing the
     * hex encoding.
     *
     * @param bytes array to hex encode
     * @return hex encoded String of the input byte array
     */
    private static String hexEncode(byte[] bytes) {
        char[] chars = new char[2 * bytes.length];
        for (int i = 0; i < bytes.length; ++i) {
            int val = bytes[i] & 0xFF;
            // High nibble first, e.g. 0x3F becomes "3F".
            chars[2 * i] = hexDigits[val >>> 4];
            chars[2 * i + 1] = hexDigits[val & 0xF];
        }
        return new String(chars);
    }

    /**
     * Uses JSONArray to escape a string for inclusion in JSON text.
     */
    private static String jsonEscape(String s) {
        JSONArray jo = new JSONArray();
        jo.put(s);
        String t = jo.toString();
        // Only the array brackets are stripped, so the quotes stay: abc comes back as "abc" with
        // its quotes.
        return t.substring(1, t.length() - 1);
    }

}
