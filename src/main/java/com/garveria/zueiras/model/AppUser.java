package com.garveria.zueiras.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.parceler.Parcel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * The author of an asset. Also derives this device's id and the credentials of social logins.
 */
@Parcel
public class AppUser {

    private static final String PREFS = "ZWA_PREFS";
    private static final String PREF_UUID = "DEVICE_UUID";

    String username;
    String pictureUrl;

    public String getUsername() {
        return username;
    }

    /** May be null. */
    public String getPictureUrl() {
        return pictureUrl;
    }

    /**
     * A random id made on first use and kept in the preferences, so it stays the same on this
     * device.
     */
    public static String findOrCreateUUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = preferences.getString(PREF_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(PREF_UUID, uuid).commit();
        }
        return uuid;
    }

    /** The account email of a Facebook user, e.g. "fb_123@facebook.zueiras". */
    public static String fbEmail(String fbUserId) {
        return "fb_" + fbUserId + "@facebook.zueiras";
    }

    /** The account password of a Facebook user, derived from the id. */
    public static String fbPassword(String fbUserId) {
        return sha256("fb-zueiras-" + fbUserId);
    }

    /** The account email of a Google user, e.g. "google_123@google.zueiras". */
    public static String googleEmail(String googleId) {
        return "google_" + googleId + "@google.zueiras";
    }

    /** The account password of a Google user, derived from the id. */
    public static String googlePassword(String googleId) {
        return sha256("google-zueiras-" + googleId);
    }

    /** Lower-case hex SHA-256 of the UTF-8 text. */
    private static String sha256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
