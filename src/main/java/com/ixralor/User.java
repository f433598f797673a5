/*
 * Keeps the signed-in account in SharedStorage: its id, username, hashed password, auth token,
 * login type, phone-verification flag and terms acceptance. The three login methods write these
 * keys and then call subscribe and setVerifyStatus, and both of those check isLoggedIn, which only
 * means a non-empty username is stored. Logout removes a different set of keys for each login
 * type. The social helpers and the GCM receiver are kept in static fields, so they live only as
 * long as the process, while the stored keys persist across restarts.
 */
package com.ixralor;

import android.content.Context;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.SharedStorage;
import com.dalmeria.studio.social.helpers.FacebookHelper;
import com.dalmeria.studio.social.helpers.GoogleAuthHelper;

import rs.dalmeria.debug.LogCat;

public class User {

    /**
     * Replaced by a new registered receiver on every subscribe call while a user is logged in; it
     * stays null until the first such call.
     */
    public static GCMReceiver GCM_RECEIVER = null;

    private static final String KEY_USERNAME = "user_username";
    private static final String KEY_PASSWORD = "user_password";
    private static final String KEY_LOGIN_TYPE = "user_login_type";
    private static final String KEY_TOKEN = "user_auth_token";
    private static final String KEY_VERIFIED = "user_verified";
    private static final String KEY_CONDITIONS = "user_conditions";
    private static final String KEY_ID = "user_id";

    /**
     * Kept only so logout can call signOut on the same helper that performed the login; it is lost
     * when the process restarts.
     */
    private static GoogleAuthHelper mGoogleAuthHelper;
    private static FacebookHelper mFacebookHelper;

    public enum LoginTypes {
        NONE, EMAIL, GOOGLE, FACEBOOK
    }

    /**
     * Does nothing unless a username is stored, so the login methods must store the username
     * before calling this.
     */
    public static void subscribe(Context context) {
        if (isLoggedIn(context)) {
            GCM_RECEIVER = new GCMReceiver();
            GCM_RECEIVER.register(context, null);
        }
    }

    public static void login(Context context, String id, String username, String password, String token, Record user) {
        SharedStorage.put(context, User.KEY_ID, id);
        // Only the salted hash is stored, never the plain password; getPassword therefore returns
        // the hash.
        SharedStorage.put(context, User.KEY_PASSWORD, User.hashPassword(context, password));
        SharedStorage.put(context, User.KEY_USERNAME, username);
        SharedStorage.put(context, User.KEY_LOGIN_TYPE, LoginTypes.EMAIL.name());
        if (token != null) SharedStorage.put(context, User.KEY_TOKEN, token);
        User.subscribe(context);
        // Verified means the server record has a non-empty "mobile" field. This runs after the
        // username is stored because setVerifyStatus ignores calls made while logged out.
        if (user != null) User.setVerifyStatus(context, !user.isEmpty("mobile"));

    }

    /**
     * When token is null no username is stored, so subscribe and setVerifyStatus only act if an
     * earlier login left a username behind.
     */
    public static void loginGoogle(Context context, String token, GoogleAuthHelper googleAuthHelper, Record user) {
        SharedStorage.put(context, User.KEY_LOGIN_TYPE, LoginTypes.GOOGLE.name());
        if (token != null) {
            SharedStorage.put(context, User.KEY_USERNAME, user.get("email"));
            SharedStorage.put(context, User.KEY_TOKEN, token);
        }
        mGoogleAuthHelper = googleAuthHelper;
        User.subscribe(context);
        if (user != null) User.setVerifyStatus(context, !user.isEmpty("mobile"));
    }

    public static void loginFacebook(Context context, String token, FacebookHelper facebookHelper, Record user) {
        SharedStorage.put(context, User.KEY_LOGIN_TYPE, LoginTypes.FACEBOOK.name());
        if (token != null) {
            SharedStorage.put(context, User.KEY_USERNAME, user.get("name"));
            SharedStorage.put(context, User.KEY_TOKEN, token);
        }
        mFacebookHelper = facebookHelper;
        User.subscribe(context);
        if (user != null) User.setVerifyStatus(context, !user.isEmpty("mobile"));
    }

    /**
     * The login type defaults to NONE when nothing is stored, and then none of the branches match
     * and nothing is removed. The EMAIL branch leaves KEY_LOGIN_TYPE and KEY_ID in storage.
     */
    public static void logout(Context context) {
        String type = SharedStorage.getString(context, User.KEY_LOGIN_TYPE, LoginTypes.NONE.name());
        if (type.equals(LoginTypes.EMAIL.name()))
            SharedStorage.remove(context, KEY_USERNAME, KEY_PASSWORD, KEY_TOKEN);
        else if (type.equals(LoginTypes.GOOGLE.name())) {
            if (mGoogleAuthHelper != null) {
                mGoogleAuthHelper.signOut();
                mGoogleAuthHelper = null;
            }
            SharedStorage.remove(context, KEY_USERNAME, KEY_TOKEN, KEY_LOGIN_TYPE);
        } else if (type.equals(LoginTypes.FACEBOOK.name())) {
            if (mFacebookHelper != null) {
                mFacebookHelper.signOut();
                mFacebookHelper = null;
            }
            SharedStorage.remove(context, KEY_USERNAME, KEY_TOKEN, KEY_LOGIN_TYPE);
        }
    }

    public static String getUsername(Context context) {
        final String result = SharedStorage.getString(context, User.KEY_USERNAME, null);
        // An empty stored username is treated as no username, so isLoggedIn is false for "".
        return "".equals(result) ? null : result;
    }

    public static String getID(Context context) {
        // Falls back to the string "0" when no id has been stored.
        return SharedStorage.getString(context, User.KEY_ID, "0");
    }


    public static String getPassword(Context context) {
        final String result = SharedStorage.getString(context, User.KEY_PASSWORD, null);
        return "".equals(result) ? null : result;
    }

    public static String getKeyToken(Context context) {
        String token = SharedStorage.getString(context, User.KEY_TOKEN, null);
        // Empty and missing tokens are both returned as null, so callers only need a null check.
        if ((token == null || token.isEmpty())) token = null;
        return token;
    }

    public static void setVerifyStatus(final Context context, boolean verified) {
        if (isLoggedIn(context)) {
            LogCat.verbose("User verified:", verified);
            SharedStorage.put(context, KEY_VERIFIED, verified);
        }
    }

    public static boolean getVerifyStatus(Context context) {
        // Reports false once logged out, even if a true flag is still stored.
        return isLoggedIn(context) && SharedStorage.getBoolean(context, KEY_VERIFIED, false);
    }

    public static String hashPassword(Context context, String password) {
        // The configured salt string is placed in front of the password before hashing, so the
        // salt must not change or stored hashes will no longer match.
        return Global.md5(Config.getString(R.string._password_salt, context) + password);
    }

    public static boolean isLoggedIn(Context context) {
        return getUsername(context) != null;
    }

    public static void acceptTermsAndConditions(Context context) {
        SharedStorage.put(context, User.KEY_CONDITIONS, true);
    }

    public static boolean hasAcceptedTermsAndConditions(Context context) {
        return SharedStorage.getBoolean(context, User.KEY_CONDITIONS, false);
    }

}
