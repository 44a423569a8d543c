/*
 * Static helpers for HTTP requests and connectivity checks. GET and form POST requests build a new
 * Apache DefaultHttpClient per call and share one session cookie through AppConfig: each request
 * sends the cached cookie and caches the last cookie in the client's store afterwards. request
 * also reads PreferencesCookieStore when no cookie is cached and a context is given, and writes
 * the reply's cookie back there; init preloads that cookie into AppConfig. Plain-text POSTs go
 * through OkHttp without cookies. Failures surface as IOException rethrown through SneakyThrows
 * even where no throws clause is declared.
 */
package jp.co.brinevik.xplayer1.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import jp.co.brinevik.xplayer1.config.AppConfig;

/**
 * HTTPクライアント定義
 */
public final class HttpClient {
	private static ExecutorService executor = Executors.newFixedThreadPool(5);

	/**
	 * 該当文字列を取得
	 *
	 * @param context
	 *            コンテキスト
	 * @param url
	 *            URL
	 * @param headers
	 *            追加ヘッダー
	 * @return 文字列情報
	 */
	@SneakyThrows
	public static String getString(Context context, String url, Map headers) {
		// The body comes from a GET made through request with retries enabled and a 10 s read
		// timeout; any failure there reaches the caller.
		StringBuilder str = new StringBuilder();
		HttpResponse httpResponse = request(context, url, true, headers, 10000);
		// InputStreamReader here decodes with the platform default charset.
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
		String line = null;
		while ((line = bufferedReader.readLine()) != null) {
			str.append(line);
		}
		return str.toString();
	}

	public static String post(String url, String body) {
		String response = "";
		// text/plainでPOST送信
		RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), body);
		try {
			Response rawResponse = new OkHttpClient().newCall(new Request.Builder()
					.url(url)
					.post(requestBody)
					.build()).execute();
			new StringBuilder("doPostBody response.code[").append(rawResponse.code()).append("], isSuccessful[")
					.append(rawResponse.isSuccessful()).append("]");
			LogUtil.logStackTrace();
			// A failed status and an IOException both give the empty string, the same as an empty
			// body.
			if (rawResponse.isSuccessful()) {
				response = rawResponse.body().string();
			}
		} catch (IOException e) {
			LogUtil.logError("error :"+e.getMessage());
		}
		return response;
	}


	/**
	 * 該当レスポンスを取得
	 * @return レスポンス
	 */
	@SneakyThrows
	public static HttpResponse request(Context context, String url, boolean retry, Map headers, int timeout) {
		HttpResponse ret = null;
		BasicHttpParams basicHttpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(basicHttpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(basicHttpParams, "UTF-8");
		if(AppConfig.getInstance().getUserAgent()!=null){
			// The User-Agent header carries the WebView user agent stored in AppConfig.
			HttpProtocolParams.setUserAgent(basicHttpParams, AppConfig.getInstance().getUserAgent());
		}
		// Connecting waits up to 10 s whatever timeout is; timeout only limits waiting for data on
		// the socket.
		HttpConnectionParams.setConnectionTimeout(basicHttpParams, 10000);
		HttpConnectionParams.setSoTimeout(basicHttpParams, timeout);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ThreadSafeClientConnManager threadSafeClientConnManager = new ThreadSafeClientConnManager(basicHttpParams, schemeRegistry);
		DefaultHttpClient client = new DefaultHttpClient(threadSafeClientConnManager, basicHttpParams);
		// DefaultHttpRequestRetryHandler retries up to 3 times, and retry decides whether requests
		// already sent may be retried.
		client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, retry));
		Cookie cookie = null;
		PreferencesCookieStore cookieStore = null;
		try {
			LogUtil.logError(url);
			HttpGet httpGet = new HttpGet(url);
			// 追加ヘッダーの設定
			if (null != headers && 0 < headers.size()) {
				// headers is a raw Map whose entries are read as String pairs; other types fail
				// with ClassCastException while iterating.
				Set<Map.Entry<String, String>> entryset = headers.entrySet();
				for (Map.Entry<String, String> entry : entryset) {
					httpGet.addHeader(entry.getKey(), entry.getValue());
				}
			}
			if(AppConfig.getInstance().getVersionName()!=null){
				// The app version name is sent in a header named "Version".
				httpGet.addHeader("Version", AppConfig.getInstance().getVersionName());
			}
			// 再認証時のcookieの設定
			cookie = AppConfig.getInstance().getCookie();
			// The cookie cached in AppConfig is used first; only when none is cached and a context
			// is given is the preferences store opened, and it is kept so the reply's cookie is
			// saved there too.
			if (cookie == null) {
				// 起動後初回のリクエストの場合
				if (context != null) {
					cookieStore = new PreferencesCookieStore(context);
					cookie = cookieStore.getCookie();
					LogUtil.logError("[pCookie][get]" + (cookie != null ? cookie.getName() : null));
					client.getCookieStore().addCookie(cookie);
				}
			} else {
				client.getCookieStore().addCookie(cookie);
			}

			ret = client.execute(httpGet);
			StatusLine statusLine = ret.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Only 200 OK and 206 Partial Content count as success; any other status becomes an
			// IOException, so no error response is returned.
			if ( HttpStatus.SC_OK == statusCode || HttpStatus.SC_PARTIAL_CONTENT == statusCode ) {
			} else {
				throw new IOException("HTTP STATUS " + statusCode);
			}

			// 取得したcookieの保存
			List cookies = client.getCookieStore().getCookies();
			// The last cookie in the store's list becomes the session cookie, cached in AppConfig
			// and, if the preferences store was opened above, saved there.
			if (!cookies.isEmpty()) {
				cookie = (Cookie)cookies.get(cookies.size() -1);
				AppConfig.getInstance().setCookie(cookie);
				if(cookieStore !=null){
					cookieStore.addCookie(cookie);
					LogUtil.logError("[pCookie][set]" + cookie.getName());
				}else{
					LogUtil.logError("[cookie][set]" + cookie.getName());
				}
			}
		} catch (IOException e) {
			// The trace is printed and the same exception rethrown.
			e.printStackTrace();
			throw e;
		}
		return ret;
	}


	public static HttpResponse getResponse(String url) {
		// Same as request with no context, so no preferences fallback, with retries on and a 10 s
		// read timeout.
		return request(null, url, true, null, 10000);
	}

	public static HttpResponse postForResponse(String url, List param, Map headers) {
		return executePostRequest(url, param, headers);
	}

	/**
	 * ネットワーク接続確認.
	 *
	 * @param context
	 *            コンテキストデータ
	 * @return 結果(true=接続、false=未接続)
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which counts as not
		// connected.
		NetworkInfo networkInfo = conn.getActiveNetworkInfo();
		boolean ret = false;
		if (null != networkInfo) {
			new StringBuilder("netWorkCheck ").append(networkInfo.isConnected());
			LogUtil.logStackTrace();
			ret = networkInfo.isConnected();
		}else{
			LogUtil.logStackTrace();
		}

		return ret;
	}

	public static String fetchTextSimple(String webUrl) {
		// A GET with no context and no headers, the same as get.
		return getString(null, webUrl, null);
	}

	/**
	 * POSTによるテキスト取得.
	 *
	 * @param webUrl
	 *            URL
	 * @param params
	 *            BasicNameValuePair
	 * @param headers
	 *            Header
	 * @return テキスト
	 */
	public static String postString(String webUrl, List params, Map headers) throws IOException {
		return executePostText(webUrl, params, headers);
	}

	/**
	 * Wi-Fi接続判定.
	 *
	 * @param context
	 *            コンテキストデータ
	 * @return 結果(true=Wi-Fi接続中、false=Wi-Fi未接続)
	 */
	public static boolean isWifiAvailable(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conn.getActiveNetworkInfo();
		boolean ret = false;
		if (null != networkInfo) {
			// Only a connected network of TYPE_WIFI counts; mobile data gives false.
			ret = networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected();
		}
		return ret;
	}

	/**
	 * @param webUrl
	 *            URL
	 * @return 文字列情報
	 */
	public static String get(String webUrl) {
		return getString(null, webUrl, null);
	}

	/**
	 * 保存済みcookieの読み込み
	 *
	 * @param context
	 *            コンテキストデータ
	 */
	public static void init(Context context) {
		// The cookie kept in preferences is cached in AppConfig, so requests without a context send it too.
		if (AppConfig.getInstance().getCookie() == null) {
			// AppConfig is filled only while it holds no cookie, so a cookie from a later response
			// is not replaced.
			AppConfig.getInstance().setCookie(new PreferencesCookieStore(context).getCookie());
		}
	}

	/**
	 * POSTリクエストの実行
	 *
	 * @param url
	 *            URL
	 * @param params
	 *            パラメータ
	 * @param headers
	 *            追加ヘッダー
	 * @return レスポンス
	 */
	@SneakyThrows
	private static HttpResponse executePostRequest(String url, List params, Map headers) {
		HttpResponse ret = null;
		BasicHttpParams basicHttpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(basicHttpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(basicHttpParams, "UTF-8");
		// タイムアウトの設定.
		HttpConnectionParams.setConnectionTimeout(basicHttpParams, 3000);
		// Connecting waits up to 3 s here versus 10 s in request; reading still waits up to 10 s.
		HttpConnectionParams.setSoTimeout(basicHttpParams, 10000);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// HttpClient クライアントの取得.
		ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(basicHttpParams, schemeRegistry);
		DefaultHttpClient client = new DefaultHttpClient(mgr, basicHttpParams);
		// With zero retries a failed POST is not resent by the client.
		client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
		try {
			HttpPost request = new HttpPost(url);
			// 追加ヘッダーの設定
			if (null != headers && 0 < headers.size()) {
				Set<Map.Entry<String, String>> entryset = headers.entrySet();
				for (Map.Entry<String, String> entry : entryset) {
					request.addHeader(entry.getKey(), entry.getValue());
				}
			}
			// 再認証時のcookieの設定
			Cookie cookie = AppConfig.getInstance().getCookie();
			// Only the AppConfig cookie is sent; the preferences store is not read here.
			if (null != cookie) {
				client.getCookieStore().addCookie(cookie);
			}
			// params is a raw List given to UrlEncodedFormEntity, so it must hold NameValuePair
			// items; the form is encoded as UTF-8.
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// Unlike request, the status is not checked, so error responses reach the caller.
			ret = client.execute(request);
			// 取得したcookieの保存
			List cookies = client.getCookieStore().getCookies();
			if (!cookies.isEmpty()) {
				// As in request, the last cookie replaces the cached one, but here it is not saved
				// to preferences.
				cookie = (Cookie) cookies.get(cookies.size() - 1);
				AppConfig.getInstance().setCookie(cookie);
				LogUtil.logError("[cookie][set]" + cookie.getName());
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		return ret;
	}

	/**
	 * POSTレスポンスの文字列取得
	 *
	 * @param url
	 *            URL
	 * @param params
	 *            パラメータ
	 * @param headers
	 *            追加ヘッダー
	 * @return 文字列情報
	 */
	@SneakyThrows
	private static String executePostText(String url, List params, Map headers) {
		HttpResponse httpResponse = null;
		StringBuilder stringBuilder = new StringBuilder();

		// An IOException from the request or the read reaches the caller, matching the throws
		// clause of postString.
		httpResponse = executePostRequest(url, params, headers);
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
		String line = null;
		// Line breaks are dropped, as in getString.
		while ((line = bufferedReader.readLine()) != null) {
			stringBuilder.append(line);
		}

		return stringBuilder.toString();
	}
}
