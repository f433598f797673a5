/*
 * Calls WebServices directly, with no screens, against the stub server reset before each test. The
 * login helper registers, reads the mailed password from the outbox, logs in through
 * WebServices.login and stores the session in User only when the server reports success. Tests
 * then use the stub's test endpoints to grant packages, coupons and provider tokens, and check
 * home data, paging, watchability, coupon reuse, the verified status after each kind of login, and
 * that a failed login leaves no session.
 */
package com.ixralor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.ixralor.User;
import com.ixralor.account.AccountActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {

	private static final String EMAIL = "ana@example.com";

	private Context c;

	@Before
	public void setUp() throws Exception {
		c = RuntimeEnvironment.getApplication();
		StubServer.reset(c);
	}

	/** Registers through the API and logs in, as AccountActivity does, with the mailed password. */
	private Record login(boolean rightPassword) throws Exception {
		// Right after reset the first outbox message to EMAIL is the one this registration sent.
		assertTrue(WebServices.register(c, EMAIL).getBool("success"));
		String password = StubServer.call("_test/outbox", "to", EMAIL).getJSONArray("messages")
				.getJSONObject(0).getString("password");
		// The activity is built but never created; it only serves as a Context for the EditTexts
		// and as the login argument.
		AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).get();
		EditText username = new EditText(activity);
		EditText typed = new EditText(activity);
		username.setText(EMAIL);
		// Appending "x" makes the typed password differ from the mailed one.
		typed.setText(rightPassword ? password : password + "x");
		Record response = WebServices.login(activity, username, typed);
		// Only a successful login stores the session, which is why a failed one leaves the key
		// token null.
		if (response.getBool("success")) {
			User.login(c, null, EMAIL, typed.getText().toString(), response.get("token"), response.getRecord("profile"));
		}
		return response;
	}

	@Test
	public void homeLoginAndAPagedListReachTheServer() throws Exception {
		Record home = WebServices.home(c);
		assertFalse(home.getRecordSet("genres").isEmpty());
		assertFalse(home.getRecordSet("categories").get(0).isEmpty("icon"));
		assertFalse(home.getRecordSet("top10").get(0).isEmpty("landscape_image"));
		assertFalse(home.getRecordSet("slider").isEmpty());

		Record response = login(true);
		assertTrue(response.getBool("success"));
		assertEquals(EMAIL, response.getRecord("profile").get("email"));
		assertEquals(response.get("token"), User.getKeyToken(c));

		// Paying package 1 for the user fills the library with three watchable items that carry
		// streams.
		StubServer.call("_test/pay", "user", EMAIL, "package", "1");
		RecordSet library = WebServices.getProperCategoryService(c,
				new Record("id", WebServices.CATEGORY_LIBRARY), 0, new RecordSet());
		assertEquals(3, library.size());
		assertTrue(library.get(0).getBool("is_watchable"));
		assertFalse(library.get(0).getRecordSet("streams").isEmpty());
	}

	@Test
	public void eachLoginTakesTheVerifiedMobileFromTheServersProfile() throws Exception {
		login(true);
		String hash = User.getPassword(c), mobile = "0641234567";
		// The stored password goes straight to the update and confirm endpoints, which set and
		// verify the mobile on the server.
		StubServer.call("api/auth/update", "identification", EMAIL, "password", hash, "mobile", mobile);
		String code = StubServer.call("_test/outbox", "to", mobile).getJSONArray("messages").getJSONObject(0).getString("code");
		StubServer.call("api/verification/confirm", "identification", EMAIL, "password", hash, "code", code);
		// One provider token for EMAIL serves both the Facebook and the Google login below.
		StubServer.call("_test/provider", "token", "t-1", "email", EMAIL);
		AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).get();
		EditText username = new EditText(activity), typed = new EditText(activity);
		username.setText(EMAIL);
		typed.setText(StubServer.call("_test/outbox", "to", EMAIL).getJSONArray("messages").getJSONObject(0).getString("password"));
		// The status starts false and must turn true after each kind of login; resetting it
		// between logins lets each show its own effect.
		assertFalse(User.getVerifyStatus(c));
		assertTrue(WebServices.login(activity, username, typed).getBool("success"));
		assertTrue(User.getVerifyStatus(c));
		User.setVerifyStatus(c, false);
		WebServices.loginFacebook(activity, "t-1");
		assertTrue(User.getVerifyStatus(c));
		User.setVerifyStatus(c, false);
		WebServices.loginGoogle(activity, "t-1");
		assertTrue(User.getVerifyStatus(c));
	}

	@Test
	public void aWrongPasswordGetsNoSession() throws Exception {
		Record response = login(false);
		assertFalse(response.getBool("success"));
		assertFalse(response.isEmpty("message"));
		assertNull(User.getKeyToken(c));
		// Without a session the favorites list comes back empty.
		assertTrue(WebServices.favorites(c, 0, new RecordSet()).isEmpty());
	}

	@Test
	public void pagingEndsWithAnEmptyPage() throws Exception {
		RecordSet shown = new RecordSet();
		RecordSet page = WebServices.latest(c, 0, shown);
		// At most five pages are fetched, each from the count shown so far, so an endless paging
		// cannot hang the test.
		for (int pages = 0; !page.isEmpty() && pages < 5; pages++) {
			shown.addAll(page);
			page = WebServices.latest(c, shown.size(), shown);
		}
		assertTrue(page.isEmpty());
		// every available movie once: the catalogue's twelve, less the one still upcoming
		assertEquals(11, shown.size());
		// The one upcoming movie is listed by its own call.
		assertEquals(1, WebServices.upcoming(c, 0, new RecordSet()).size());
	}

	@Test
	public void anUnpaidMovieIsNotWatchable() throws Exception {
		// Movie 3 is watchable with no session, while movie 1 is not for a new account and comes
		// with no streams.
		assertTrue(WebServices.details(c, 3).getRecord("movie").getBool("is_watchable"));
		login(true);
		Record movie = WebServices.details(c, 1).getRecord("movie");
		assertFalse(movie.getBool("is_watchable"));
		assertTrue(movie.getRecordSet("streams").isEmpty());

		// A purchase made with days -1 does not make the movie watchable; the same purchase
		// without days does.
		StubServer.call("_test/pay", "user", EMAIL, "variation", "11", "days", "-1");
		assertFalse(WebServices.details(c, 1).getRecord("movie").getBool("is_watchable"));
		StubServer.call("_test/pay", "user", EMAIL, "variation", "11");
		assertTrue(WebServices.details(c, 1).getRecord("movie").getBool("is_watchable"));
	}

	@Test
	public void aUsedCouponIsRefused() throws Exception {
		login(true);
		// The coupon is registered for package 3; the first use returns the package with its
		// expiry and movies, and the second is refused with a message.
		StubServer.call("_test/coupon", "code", "LETO2017", "package", "3");
		Record result = WebServices.coupon(c, "LETO2017");
		assertTrue(result.getBool("success"));
		assertFalse(result.getRecord("package").isEmpty("purchased_until"));
		assertFalse(result.getRecord("package").getRecordSet("movies").isEmpty());

		result = WebServices.coupon(c, "LETO2017");
		assertFalse(result.getBool("success"));
		assertFalse(result.isEmpty("message"));
	}
}
