/*
 * Keeps string values under string keys, each with an expiry time, in a map that is mirrored to
 * one serialized file named cacheFile in the app's cache directory. The constructor loads that
 * file, putItem saves the whole map after each insert, and readers call hasItem, then getItem or
 * isOutdated. Entries are not removed when they expire; isOutdated only reports that the stored
 * time has passed.
 */
package pt.rtp.rtpplay.api;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import pt.rtp.rtpplay.utils.D;

public class LocalCache implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String TAG = "LocalCache";

    File file;
    private Map<String,CachedItem> cache;

    public LocalCache(Context context, Activity c) {
        D.log(TAG, "new Cache");
        File cacheDir = context.getCacheDir();
        D.log(TAG, "cacheDir: " + cacheDir + " ; canWrite:" + cacheDir.canWrite() + " ; canRead:" + cacheDir.canRead());

        file = new File(cacheDir, "cacheFile");
        D.log(TAG, "file: " + file);

        loadCache();
    }

    /**
     * Replaces the map with the file's contents; any failure, such as a missing file or one that
     * cannot be deserialized, leaves an empty map and returns false.
     */
    public boolean loadCache(){
        boolean success = false;
        ObjectInputStream input = null;
        FileInputStream in = null;
        try
        {
            in = new FileInputStream(file);
            input = new ObjectInputStream(in);
            cache = (Map<String,CachedItem>) input.readObject();
            success = true;
        }
        catch (Exception e)
        {
            cache = new HashMap<String,CachedItem>();
            D.log(TAG, e);
            e.printStackTrace();
        }
        finally
        {
            // Closing input closes in too; in alone is open when the stream header could not be
            // read (an empty or cut file), and neither when the file is missing.
            try{ if (input != null) input.close(); else if (in != null) in.close(); }
            catch (Exception e) { D.log(TAG, e); e.printStackTrace(); }
        }

        D.log(TAG, "loadCache: " + success);
        return success;
    }

    /**
     * Overwrites the file with the full map each time and returns false if writing fails, leaving
     * the in-memory map as it was.
     */
    public boolean saveCache(){
        boolean success = false;

        ObjectOutputStream output = null;
        try
        {
            output = new ObjectOutputStream(new FileOutputStream(file));
            output.writeObject(cache);
            success = true;
        }
        catch (Exception e)
        {
            D.log(TAG, e);
            e.printStackTrace();
        }
        finally
        {
            try{ if (output != null) output.close(); }
            catch (Exception e) { D.log(TAG, e); e.printStackTrace(); }
        }

        D.log(TAG, "saveCache: " + success);
        return success;
    }

    public boolean hasItem(String key) {
        boolean r = cache.containsKey(key);
        D.log(TAG, "hasItem:" + key + " -> " + r);
        return r;
    }

    public CachedItem getItem(String key) {
        D.log(TAG, "getItem:" + key);
        return cache.get(key);
    }

    /**
     * Call only for a key that hasItem reports, since for a missing key cache.get returns null.
     * True once the entry's absolute expiry time lies before now.
     */
    public boolean isOutdated(String key) {
        D.log(TAG, key);
        D.log(TAG, "VT:" + cache.get(key).valid_time);
        D.log(TAG, "CT:" + Calendar.getInstance().getTimeInMillis());
        boolean r = cache.get(key).valid_time < Calendar.getInstance().getTimeInMillis();
        D.log(TAG, "isOutdated:" + key + " -> " + r);
        return r;
    }

    /**
     * An existing key is replaced and its expiry restarts from now; the in-memory entry stays even
     * if the save fails, because this method does not look at saveCache's result.
     */
    public void putItem(String key, String obj, long valid_time) {
        D.log(TAG, "putItem:" + key);
        cache.put(key, new CachedItem(obj, valid_time));
        saveCache();
    }


    /////////////////////
    // Inner Class

    public class CachedItem implements Serializable {

        /**
         * Each CachedItem holds its enclosing LocalCache, which is serialized along with it, so
         * LocalCache has to stay Serializable.
         */
        private static final long serialVersionUID = 1L;

        String obj;
        /**
         * Absolute expiry in epoch ms: the constructor adds the given lifetime to now, so an item
         * put with 60000 at time T stores T + 60000.
         */
        long valid_time;

        public CachedItem(String obj, long valid_time) {
            super();
            this.obj = obj;
            this.valid_time = Calendar.getInstance().getTimeInMillis() + valid_time;
        }

        public Object getObject() {
            return obj;
        }

        public void setObject(String obj) {
            this.obj = obj;
        }

        public long getValidTime() {
            return valid_time;
        }

        /**
         * Takes an absolute time, unlike the constructor, which treats its argument as a lifetime
         * added to now.
         */
        public void setValidTime(long valid_time) {
            this.valid_time = valid_time;
        }



    }

}
