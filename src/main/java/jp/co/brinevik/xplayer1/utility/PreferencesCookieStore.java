/*
 * Persists a single cookie in the "cookie" preferences file. addCookie writes its five fields in
 * one commit, overwriting the previous cookie, and getCookie builds a new BasicClientCookie from
 * them on each call.
 */
package jp.co.brinevik.xplayer1.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Keeps the last session cookie across starts: its name, value, domain, path and expiry are
 * stored in preferences and rebuilt as a BasicClientCookie.
 */
public final class PreferencesCookieStore {

	private final SharedPreferences prefs;

	public PreferencesCookieStore(Context context) {
		this.prefs = context.getSharedPreferences("cookie", Context.MODE_PRIVATE);
	}

	/**
	 * The stored cookie, or null when none was stored.
	 */
	public Cookie getCookie() {
		String name = prefs.getString("name", null);
		// The name marks whether a cookie is stored at all; without it the other fields are
		// ignored.
		if (name == null) {
			return null;
		}
		BasicClientCookie cookie = new BasicClientCookie(name, prefs.getString("value", null));
		cookie.setDomain(prefs.getString("domain", null));
		cookie.setPath(prefs.getString("path", null));
		long expiry = prefs.getLong("expiry", -1);
		// -1 stands for no expiry, so the rebuilt cookie has no expiry date, just as the saved one
		// had none.
		if (expiry >= 0) {
			cookie.setExpiryDate(new Date(expiry));
		}
		return cookie;
	}

	/**
	 * Stores the cookie in place of the previous one.
	 */
	public void addCookie(Cookie cookie) {
		Date expiry = cookie.getExpiryDate();
		prefs.edit()
				.putString("name", cookie.getName())
				.putString("value", cookie.getValue())
				.putString("domain", cookie.getDomain())
				.putString("path", cookie.getPath())
				.putLong("expiry", expiry == null ? -1 : expiry.getTime())
				.commit();
	}
}
