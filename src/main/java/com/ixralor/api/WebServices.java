/*
 * Wraps the server's endpoints in static methods. Each method builds a request Record, sends it
 * through withDefaults and then RemoteContent.readJSON, and returns the part of the JSON reply its
 * caller needs. withDefaults merges device, network, version, locale and stored login fields into
 * the caller's data. execute puts the configured base URL in front of the endpoint path and can
 * narrow the reply to one sub-record. Paged list calls also send the ids of rows already on
 * screen. Some calls store their results in Cache, and the three login calls update the user's
 * verify status from the returned profile.
 */
package com.ixralor.api;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.Polyglot;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.ixralor.Cache;
import com.ixralor.R;
import com.ixralor.UnauthroziedException;
import com.ixralor.User;
import com.ixralor.index.ImageForSplashBackground;

import java.io.IOException;

import org.json.JSONException;

import rs.dalmeria.debug.LogCat;

public class WebServices {
	/**
	 * getProperCategoryService compares a category's non-numeric id against these values to pick
	 * the list endpoint, so they must match the ids the server sends for built-in categories.
	 */
	public static final String CATEGORY_TOP10 = "top10";
	public static final String CATEGORY_LATEST = "latest";
	public static final String CATEGORY_POPULAR = "popular";
	public static final String CATEGORY_FAVORITES = "favorites";
	public static final String CATEGORY_UPCOMING = "upcoming";
	public static final String CATEGORY_LIBRARY = "library";
	public static final String CATEGORY_GENRES = "genres";

	/**
	 * Fetches the start data in one call and caches its genres, categories and both wall
	 * backgrounds, portrait and landscape, before returning the whole reply. The caller therefore
	 * still sees every field.
	 */
	public static Record home(Context c) throws IOException, JSONException,
			UnauthroziedException {
		Record res = execute(c, "home", null, null, new Record());
		Cache.putGenres(c, res.getRecordSet("genres"));
		Cache.putCategories(c, res.getRecordSet("categories"));
		Cache.putWallBackground(c, res.get("wall_port"), "port");
		Cache.putWallBackground(c, res.get("wall_land"), "land");

		// load background images
		new ImageForSplashBackground(c, res.get("wall_port")).getDrawable(c, null);
		new ImageForSplashBackground(c, res.get("wall_land")).getDrawable(c, null);
		
		return res;
	}

	/**
	 * The password is hashed with User.hashPassword before it is sent, and the username is sent as
	 * typed. The fields in data are merged with the stored identification and password that
	 * withDefaults adds.
	 */
	public static Record login(DalmeriaActivity c, EditText username,
			EditText password) throws IOException, JSONException,
			UnauthroziedException {
		Record data = new Record("identification", username.getText()
				.toString(), "password",
				User.hashPassword(c, password.getText().toString()));

		Record res = execute(c, "auth/login", null, null, data);
		// The user counts as verified only when the reply has a profile whose mobile field is not
		// empty. If the reply has no profile, the stored status is left unchanged.
		if (!res.isEmpty("profile"))
			User.setVerifyStatus(c, !res.getRecord("profile").isEmpty("mobile"));
		return res;
	}

	/**
	 * Same flow as login, but it sends only the third-party token. The verify status is derived
	 * from the profile in the same way.
	 */
	public static Record loginFacebook(DalmeriaActivity c, String token)
			throws IOException, JSONException, UnauthroziedException {
		Record data = new Record("token", token);
		Record res = execute(c, "auth/login-facebook", null, null, data);
		if (!res.isEmpty("profile"))
			User.setVerifyStatus(c, !res.getRecord("profile").isEmpty("mobile"));
		return res;
	}
	
	public static Record loginGoogle(DalmeriaActivity c, String token)
			throws IOException, JSONException, UnauthroziedException {
		Record data = new Record("token", token);
		Record res = execute(c, "auth/login-google", null, null, data);
		if (!res.isEmpty("profile"))
			User.setVerifyStatus(c, !res.getRecord("profile").isEmpty("mobile"));
		return res;
	}

	public static Record logout(DalmeriaActivity c) throws IOException,
			JSONException, UnauthroziedException {
		// Log out from all sessions
		Record data = new Record("all", 1);
		return execute(c, "auth/logout", null, null, data);
	}

	/**
	 * The new password is hashed the same way as in login before it is sent.
	 */
	public static Record password_change(DalmeriaActivity c, String newPassword)
			throws IOException, JSONException, IllegalArgumentException,
			UnauthroziedException {
		return execute(c, "auth/password_change", null, null, new Record(
				"new_password", User.hashPassword(c, newPassword)));
	}

	public static Record recovery(DalmeriaActivity c, String login)
			throws IOException, JSONException, IllegalArgumentException,
			UnauthroziedException {
		return execute(c, "auth/recovery", null, null, new Record(
				"identification", login));
	}

	public static Record register(Context c, String login) throws IOException,
			JSONException, UnauthroziedException {
		return execute(c, "auth/register", null, null, new Record(
				"identification", login));
	}

	/**
	 * Reads the text of all six fields and sends them through the Record overload. Empty fields
	 * are sent as empty strings, not left out.
	 */
	public static Record update(Context c, EditText name, EditText surname,
			EditText email, EditText city, EditText address, EditText mobile)
			throws IOException, JSONException, UnauthroziedException {

		Record data = new Record("name", name.getText().toString(), "surname",
				surname.getText().toString(), "email", email.getText()
						.toString(), "city", city.getText().toString(),
				"address", address.getText().toString(), "mobile", mobile
						.getText().toString());

		return update(c, data);
	}

	/**
	 * Passes "profile" as map, so execute returns the profile sub-record. If there is none, it
	 * falls back to "result".
	 */
	public static Record update(Context c, Record record) throws IOException,
			JSONException, UnauthroziedException {

		return execute(c, "auth/update", "profile", null, record);
	}

	public static Record profile(Context c) throws IOException, JSONException,
			UnauthroziedException {
		return execute(c, "auth/profile", "profile", null, new Record());
	}

	public static Record triggerVerification(DalmeriaActivity c)
			throws IllegalArgumentException, IOException, JSONException,
			UnauthroziedException {
		return execute(c, "verification/request", null, null, new Record());
	}

	public static Record verifyCode(DalmeriaActivity c, String code)
			throws IllegalArgumentException, IOException, JSONException,
			UnauthroziedException {
		return execute(c, "verification/confirm", null, null, new Record(
				"code", code));
	}

	public static RecordSet top10(Context c) throws IllegalArgumentException,
			IOException, JSONException, UnauthroziedException {
		return execute(c, "movies/top10", null, null, new Record())
				.getRecordSet("movies");
	}

	/**
	 * offset and shown together support paging. execute sends the offset plus the ids of movies
	 * already displayed as a comma-separated "ids" field.
	 */
	public static RecordSet latest(Context c, int offset, RecordSet shown)
			throws IllegalArgumentException, IOException, JSONException,
			UnauthroziedException {
		return execute(c, "movies/latest", null, null,
				new Record("offset", offset), shown).getRecordSet("movies");
	}

	public static RecordSet popular(Context c, int offset, RecordSet shown)
			throws IllegalArgumentException, IOException, JSONException,
			UnauthroziedException {
		return execute(c, "movies/popular", null, null,
				new Record("offset", offset), shown).getRecordSet("movies");
	}

	public static RecordSet autocomplete(Context c, String term)
			throws IllegalArgumentException, IOException, JSONException,
			UnauthroziedException {
		return execute(c, "movies/autocomplete", null, null,
				new Record("term", term)).getRecordSet("movies");
	}

	public static RecordSet search(Context c, String term, int offset,
			RecordSet shown) throws IllegalArgumentException, IOException,
			JSONException, UnauthroziedException {
		return execute(c, "movies/search", null, null, new Record("term", term,
				"offset", offset), shown).getRecordSet("movies");
	}

	public static RecordSet upcoming(Context c, int offset, RecordSet shown)
			throws IllegalArgumentException, IOException, JSONException,
			UnauthroziedException {
		// The fixed string is passed through execute as the p argument of RemoteContent.readJSON.
		// That is also the only way the other methods with such a string differ in how they call
		// execute.
		return execute(c, "movies/upcoming", null,
				"*q[<9(,+F%]72OP", new Record("offset", offset), shown)
						.getRecordSet("movies");
	}

	public static RecordSet favorites(Context c, int offset, RecordSet shown)
			throws IllegalArgumentException, IOException, JSONException,
			UnauthroziedException {
		return execute(c, "movies/favorites", null, "=K~T*3P$5D#731l",
				new Record("offset", offset), shown).getRecordSet("movies");
	}

	public static RecordSet library(Context c, int offset, RecordSet shown)
			throws IllegalArgumentException, IOException, JSONException,
			UnauthroziedException {
		return execute(c, "movies/library", null, "J8{Oh2x8Gz5YY<f",
				new Record("offset", offset), shown).getRecordSet("movies");
	}

	/**
	 * Unlike the other paged lists, this call takes no shown set, so no "ids" field is sent.
	 */
	public static RecordSet category(Context c, int id, int offset)
			throws IllegalArgumentException, IOException, JSONException,
			UnauthroziedException {
		return execute(c, "movies/category", null, "TN~4[DG3>7wWZ1{",
				new Record("id", id, "offset", offset)).getRecordSet("movies");
	}

	public static RecordSet genre(Context c, int id, int offset, RecordSet shown)
			throws IllegalArgumentException, IOException, JSONException,
			UnauthroziedException {
		return execute(c, "movies/genre", null, null, new Record("id", id,
				"offset", offset), shown).getRecordSet("movies");
	}

	public static Record details(Context c, int id)
			throws IllegalArgumentException, IOException, JSONException,
			UnauthroziedException {
		return execute(c, "movies/details", null, null, new Record("id", id));
	}

	public static RecordSet recommended(Context c, int id)
			throws IllegalArgumentException, IOException, JSONException,
			UnauthroziedException {
		return execute(c, "movies/recommended", null, null,
				new Record("id", id)).getRecordSet("movies");
	}

	public static RecordSet genres(Context c) throws IllegalArgumentException,
			IOException, JSONException, UnauthroziedException {
		// The fresh list replaces the cached genres. The method returns whatever Cache.putGenres
		// returns.
		RecordSet rs = execute(c, "genres", null, "D]V4AA#IKJJSe6o",
				new Record()).getRecordSet("genres");
		return Cache.putGenres(c, rs);
	}

	public static Record setFavorite(Context c, int id, boolean is_favorite)
			throws IllegalArgumentException, IOException, JSONException,
			UnauthroziedException {

		return execute(c, "favorites/set", null, null, new Record("id", id,
				"is_favorite", is_favorite));
	}

	public static Record coupon(Context c, String code) throws IOException,
			JSONException, UnauthroziedException {
		// Narrows the reply to its "result" sub-record directly with getRecord, not through
		// execute's map fallback.
		return execute(c, "coupons/redeem", null, "858w*0#BR893vWW", new Record(
				"coupon", code)).getRecord("result");
	}

	/**
	 * Posts to "/log/event" under the base URL by calling RemoteContent.readJSON directly. It
	 * passes no p argument and discards the reply. Because it bypasses execute, the "Calling url"
	 * debug line is not written.
	 */
	public static void statistic(Context c, String JSONStringEvent)
			throws IOException, JSONException {
		RemoteContent.readJSON(Config.getString(R.string._base_url, c)
				+ "/log/event", null, withDefaults(c, new Record("event",
				JSONStringEvent)), c);
	}

	public static RecordSet subscriptions(Context c) throws Exception {
		return execute(c, "subscriptions", null, null, new Record())
				.getRecordSet("subscriptions");
	}

	public static RecordSet purchased(Context c) throws IOException,
			JSONException, UnauthroziedException {
		return execute(c, "purchased", null, null, new Record())
				.getRecordSet("movies");
	}

	public static RecordSet packages(Context c) throws IOException,
			JSONException, UnauthroziedException {
		return execute(c, "packages", null, null, new Record())
				.getRecordSet("packages");
	}

	public static RecordSet packageMovies(Context c, int id, int offset,
			RecordSet shown) throws IOException, JSONException,
			IllegalArgumentException, UnauthroziedException {
		return execute(c, "package_movies", null, null, new Record("id", id,
				"offset", offset), shown).getRecordSet("movies");
	}

	public static Record purchase_movie(Context c, int id, String rent_or_buy)
			throws IllegalArgumentException, IOException, JSONException,
			UnauthroziedException {
		// map "result" picks the reply's "result" sub-record. If execute finds none, it looks for
		// "result" again.
		return execute(c, "purchase_movie", "result", "J8DN..1SDhx}l1z",
				new Record("id", id, "type", rent_or_buy));
	}

	public static Record purchase_package(Context c, int id)
			throws IllegalArgumentException, IOException, JSONException,
			UnauthroziedException {
		return execute(c, "purchase_package", "result", "k(kc>,%2|]v0za1",
				new Record("id", id));
	}

	public static Record purchase_cancel(Context c, String type, int id)
			throws IllegalArgumentException, IOException, JSONException,
			UnauthroziedException {
		return execute(c, "purchase_cancel", "result", "L0-l`8*kSd1mm1A",
				new Record("type", type, "id", id));
	}
	
	public static Record subscribe(Context c, String registration_key)
			throws IllegalArgumentException, IOException, JSONException,
			UnauthroziedException {
		return execute(c, "subscribe", null, "LK0d1Z81S#;=1S1",
				new Record("registration_key", registration_key));
	}

	/**
	 * Builds the "ids" field from the shown rows, then calls the five-argument execute. For
	 * example, rows with ids 5, 9 and 12 give "5,9,12". An empty set gives an empty value, and a
	 * null set throws a NullPointerException in the loop.
	 */
	private static Record execute(Context c, String url, String map, String p,
			Record data, RecordSet shown) throws IOException, JSONException,
			UnauthroziedException {
		StringBuilder ids = new StringBuilder();
		for (Record row : shown) {
			// A comma goes in front of every id except the first, so there is no leading or
			// trailing separator.
			if (ids.length() != 0)
				ids.append(",");
			ids.append(row.get("id"));
		}
		data.put("ids", ids);
		return execute(c, url, map, p, data);
	}

	private static Record execute(Context c, String url, String map, String p,
			Record data) throws IOException, JSONException,
			UnauthroziedException {
		// The endpoint path is appended to the configured base URL exactly as given, with no
		// separator added here.
		url = Config.getString(R.string._base_url, c) + url;

		LogCat.debug("Calling url: " + url);

		Record ret = new Record(RemoteContent.readJSON(url, p,
				withDefaults(c, data), c));
		// A null map returns the whole reply. Otherwise the named sub-record is returned if
		// present, and the "result" sub-record if not. For example, a profile call whose reply has
		// no "profile" key returns ret.getRecord("result").
		if (map != null) {
			if (ret.getRecord(map) != null) {
				ret = ret.getRecord(map);
			} else {
				ret = ret.getRecord("result");
			}
		}
		return ret;
	}

	/**
	 * Builds a Record of common fields and merges the caller's data into it. Any exception is
	 * printed, and the method then returns null instead of a Record.
	 */
	private static Record withDefaults(Context c, Record data) {
		try {
			final TelephonyManager tm = (TelephonyManager) c
					.getSystemService(Context.TELEPHONY_SERVICE);
			final String operator = tm.getNetworkOperator();
			String mcc = null;
			String mnc = null;
			// getNetworkOperator returns MCC followed by MNC, so "310260" gives mcc "310" and mnc
			// "260". A string of three characters or fewer, such as the empty string when there is
			// no network, leaves both null.
			if (operator != null && operator.length() > 3) {
				mcc = operator.substring(0, 3);
				mnc = operator.substring(3);
			}

			// The device field is "android_tablet" or "android_phone", depending on
			// Global.isTablet.
			data = new Record("device", "android_"
					+ (Global.isTablet(c) ? "tablet" : "phone"), "timestamp",
					System.currentTimeMillis(), "mcc", mcc, "mnc", mnc,
					"device_key", Settings.Secure.getString(c.getContentResolver(),
							Settings.Secure.ANDROID_ID), "app_version", c
							.getPackageManager().getPackageInfo(
									c.getPackageName(), 0).versionCode,
					"locale", Polyglot.getLocale(c), "identification",
					User.getUsername(c), "password", User.getPassword(c))
					.merge(data);
		} catch (Exception e) {
			e.printStackTrace();
			data = null;
		}
		return data;
	}

	/**
	 * Chooses the endpoint from the category's id string. For example, "42" matches the
	 * digits-only pattern and calls category with id 42 and the offset, ignoring shown. "top10"
	 * ignores both offset and shown.
	 */
	public static RecordSet getProperCategoryService(Context context,
			Record category, int offset, RecordSet shown)
			throws IllegalArgumentException, IOException, JSONException,
			UnauthroziedException {

		RecordSet movies;

		String id = category.get("id");
		// The numeric check must come first, because numeric ids go to the generic category
		// endpoint, while the named constants go to their own endpoints.
		if (id.matches("^\\d+$")) {
			movies = WebServices.category(context,
					category.getInt("id"), offset);
		} else if (id.equals(WebServices.CATEGORY_TOP10)) {
			movies = WebServices.top10(context);
		} else if (id.equals(WebServices.CATEGORY_LATEST)) {
			movies = WebServices.latest(context, offset, shown);
		} else if (id.equals(WebServices.CATEGORY_POPULAR)) {
			movies = WebServices.popular(context, offset, shown);
		} else if (id.equals(WebServices.CATEGORY_FAVORITES)) {
			movies = WebServices.favorites(context, offset, shown);
		} else if (id.equals(WebServices.CATEGORY_UPCOMING)) {
			movies = WebServices.upcoming(context, offset, shown);
		} else if (id.equals(WebServices.CATEGORY_LIBRARY)) {
			movies = WebServices.library(context, offset, shown);
		} else {
			// Any id that is neither numeric nor a known constant gives an empty list and makes no
			// request.
			movies = new RecordSet();
		}

		return movies;
	}
}
