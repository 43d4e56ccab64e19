/*
 * Process-wide singleton that holds the application context, the image display options shared by
 * list screens, and helpers used across the app. Favorites are Realm objects looked up by id, and
 * each save, delete or lookup opens its own Realm instance. The class also stores a favorites
 * string and a last-ad time in SharedPreferences. It provides MD5 hex helpers, a fixed version
 * string and the device's telephony id.
 */
package com.daltevan.daltevan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;

import com.daltevan.daltevan.model.Favorite;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ChaHeZi {
    private static Context context;
    /**
     * Built eagerly when the class loads, which runs the constructor; DalteVanApplication's
     * context must already be available then.
     */
    private static ChaHeZi instance = new ChaHeZi();
    private RealmResults<Favorite> favoritesList;
    private DisplayImageOptions options;

    private ChaHeZi() {
        context = DalteVanApplication.getContext();

        context.getSharedPreferences("favorites", Context.MODE_PRIVATE).getString("favorites", "[]");

        // Options shared through getDisplayImageOptions: cached in memory and on disk, scaled
        // exactly, and decoded as RGB_565, which takes 2 bytes per pixel against 4 for ARGB_8888.
        options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .displayer(new SimpleBitmapDisplayer())
            .build();

        // A failure opening Realm is only printed, leaving favoritesList null until
        // getFavoritesList runs.
        try {
            Realm realm = Realm.getInstance(context);
            favoritesList = realm.where(Favorite.class).findAll();
            // false sorts descending, so the newest created_at comes first.
            favoritesList.sort("created_at", false);
            
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static ChaHeZi getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Stamps the record with Unix time in seconds, so 1700000000123 ms becomes 1700000000, before
     * copying it in; exceptions here are not caught and reach the caller.
     */
    public void saveAFavoritesRecord(Favorite aRecord) {
        Realm realm = Realm.getInstance(context);

        realm.beginTransaction();

        aRecord.setCreated_at(System.currentTimeMillis()/1000);
        realm.copyToRealm(aRecord);

        realm.commitTransaction();
        realm.close();
    }

    /**
     * Removes only the first record with a matching id; with no match no transaction is opened,
     * and exceptions are printed, not thrown.
     */
    public void deleteAFavoritesRecord(Favorite aRecord) {
        try {
            Realm realm = Realm.getInstance(context);

            RealmQuery<Favorite> query = realm.where(Favorite.class);
            query.equalTo("id", aRecord.getId());
            RealmResults<Favorite> result = query.findAll();

            if(result.size() > 0) {
                realm.beginTransaction();

                result.get(0).removeFromRealm();

                realm.commitTransaction();
            }
            realm.close();
        }catch (Exception e ){
            e.printStackTrace();
        }
    }

    /**
     * True when at least one record has this id; any Realm failure is printed and reported as
     * false.
     */
    public boolean hasAFavoritesRecord(String id) {
        boolean hasFavorites = false;

        try {
            Realm realm = Realm.getInstance(context);

            RealmQuery<Favorite> query = realm.where(Favorite.class);
            query.equalTo("id", id);
            RealmResults<Favorite> result = query.findAll();

            if(result.size() > 0) {
                hasFavorites = true;
            }
            realm.close();
        }catch (Exception e ){
            e.printStackTrace();
        }

        return hasFavorites;
    }

    /**
     * Writes the string form of the cached results under the same key the constructor reads.
     */
    public void saveFavoritesList() {
        SharedPreferences sp = context.getSharedPreferences("favorites", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("favorites",favoritesList.toString());
        editor.commit();
    }

    public String getVersion() {
        return "1.0.0";
    }

    /**
     * MD5 of the string's bytes in the platform default charset as lowercase hex; %02x pads each
     * byte to two digits, so 0x0a becomes "0a".
     */
    public static String getMD5(String val) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(val.getBytes());
        byte[] m = md5.digest();

        return getString(m);
    }

    private static String getString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < b.length; i ++){
            sb.append(String.format("%02x", b[i]));
        }
        return sb.toString();
    }

    /**
     * UTF-8 variant that returns null if MD5 or UTF-8 is unavailable; masking with 0xFF turns -1
     * into "ff", and bytes below 0x10 get a leading zero, so 0x07 gives "07".
     */
    public static String stringToMD5(String string) {
        byte[] hash;

        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

            return null;
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);

        for (byte b : hash) {
            if ((b & 0xFF) < 0x10) hex.append("0");

            hex.append(Integer.toHexString(b & 0xFF));
        }

        return hex.toString();
    }

    public void clearSharedPreferences() {
        SharedPreferences sp = context.getSharedPreferences("favorites", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Seconds since the epoch stored under "addate"; with nothing stored it returns the current
     * time, so a caller subtracting it from now gets zero.
     */
    public Long getLastAdDate() {
        SharedPreferences sp = context.getSharedPreferences("addate", Context.MODE_PRIVATE);

        return sp.getLong("addate", System.currentTimeMillis()/1000);
    }

    public void setLastAdDate(Long date) {
        SharedPreferences sp = context.getSharedPreferences("addate", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("addate", date);
        editor.commit();
    }

    /**
     * Returns the telephony device id, which needs the phone-state permission and can be null on
     * devices without telephony.
     */
    public String getUnique() {
        TelephonyManager TelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String szImei = TelephonyMgr.getDeviceId();

        return szImei;
    }

    /**
     * Opens a fresh Realm, re-queries all favorites newest first, caches the results in the field
     * saveFavoritesList writes, and returns them.
     */
    public RealmResults<Favorite> getFavoritesList() {
        Realm realm = Realm.getInstance(context);

        favoritesList = realm.where(Favorite.class).findAll();
        favoritesList.sort("created_at", false);

        return favoritesList;
    }

    public DisplayImageOptions getDisplayImageOptions() {
        return options;
    }
}
