/*
 * Reads typed values out of a JSONObject without throwing: each getter returns the value under the
 * key, or a default when the object is null, the key is missing or the read fails. The
 * one-argument forms use fixed defaults, and the two date helpers parse timestamp strings with
 * Portuguese-locale formats.
 */
package pt.rtp.rtpplay.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import pt.rtp.rtpplay.utils.D;

public class Helpers {

    static final String TAG = "Helpers";

    /**
     * Defaults to the empty string, so callers get "" rather than null for a missing key.
     */
    public static String getStringFromJSON(JSONObject json, String key) {
        return getStringFromJSON(json, key, "");
    }

    public static String getStringFromJSON(JSONObject json, String key, String defaultValue) {
        String r = defaultValue;
        if (json != null && json.has(key)) {
            try {
                String s = json.getString(key);
                // A JSON null read with getString comes back as the text "null", so it is treated
                // like a missing key and the default is kept.
                if (s != null && !s.equals("null")) r = s;
            } catch (Exception e) {}
        }
        return r;
    }

    public static Boolean getBooleanFromJSON(JSONObject json, String key) {
        return getBooleanFromJSON(json, key, false);
    }

    public static Boolean getBooleanFromJSON(JSONObject json, String key, Boolean defaultValue) {
        Boolean r = defaultValue;
        if (json != null && json.has(key)) {
            try {
                r = json.getBoolean(key);
            } catch (Exception e) {}
        }
        return r;
    }

    /**
     * -1 marks a missing or unreadable number here, and in the long and double forms below.
     */
    public static int getIntFromJSON(JSONObject json, String key) {
        return getIntFromJSON(json, key, -1);
    }

    public static int getIntFromJSON(JSONObject json, String key, int defaultValue) {
        int r = defaultValue;
        if (json != null && json.has(key)) {
            try {
                r = json.getInt(key);
            } catch (Exception e) {}
        }
        return r;
    }

    public static double getDoubleFromJSON(JSONObject json, String key) {
        return getDoubleFromJSON(json, key, -1.0);
    }

    public static double getDoubleFromJSON(JSONObject json, String key, double defaultValue) {
        double r = defaultValue;
        if (json != null && json.has(key)) {
            try {
                r = json.getDouble(key);
            } catch (Exception e) {}
        }
        return r;
    }

    public static long getLongFromJSON(JSONObject json, String key) {
        return getLongFromJSON(json, key, -1);
    }

    public static long getLongFromJSON(JSONObject json, String key, long defaultValue) {
        long r = defaultValue;
        if (json != null && json.has(key)) {
            try {
                r = json.getLong(key);
            } catch (Exception e) {}
        }
        return r;
    }

    /**
     * Reads a yyyy-MM-dd string and rewrites it as dd MMM yyyy with Portuguese short month names
     * in lower case; when the key is missing or the text does not parse, today's date is formatted
     * the same way.
     */
    public static String getDateFromJSONEpisode(JSONObject json, String key) {
        Date defaultValue = new Date();
        Date r = defaultValue;
        if (json != null && json.has(key)) {
            try {
                String strDate = json.getString(key);
                Date d = new SimpleDateFormat("yyyy-MM-dd", new Locale("pt", "PT")).parse(strDate);
                return new SimpleDateFormat("dd MMM yyyy", new Locale("pt", "PT")).format(d).toLowerCase();
            } catch (Exception e) {
                D.log(TAG, e);
            }
        }
        return new SimpleDateFormat("dd MMM yyyy", new Locale("pt", "PT")).format(r).toLowerCase();
    }

    /**
     * Accepts text shaped like yyyy-MM-ddTHH:mm:ss.S, where every T becomes a space to fit the
     * pattern. The text is read in the default time zone, and a missing key or a parse failure
     * gives the current time, so this never returns null.
     */
    public static Date getDateFromJSON(JSONObject json, String key) {
        Date defaultValue = new Date();
        Date r = defaultValue;
        if (json != null && json.has(key)) {
            try {
                String s = json.getString(key).replace("T", " ");
                D.log(TAG, "DATE:: " + s);
                r = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", new Locale("pt", "PT")).parse(s);
            } catch (Exception e) {
                D.log(TAG, e);
            }
        }
        return r;
    }
}
