/*
 * Runs one HTTP request on a loader's background thread and delivers the response text as a map
 * with a single entry under the caller's key. Starting the loader always forces a fresh load, and
 * stopping or resetting it cancels any load in progress.
 */
package jp.co.brinevik.xplayer1.task;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.brinevik.xplayer1.utility.HttpClient;
import jp.co.brinevik.xplayer1.utility.LogUtil;

/**
 * Webへのアクセスを行うためネットワークのActivityのライフサイクルを利用するためのローダー
 */
@SuppressWarnings("deprecation")
public final class WebAccessLoader extends AsyncTaskLoader<Map> {
    private String key;
    private String url;
    private Map headers = null;
    private boolean usePost = false;
    private List postParams = null;
    private Context context = null;

    public WebAccessLoader(Context context, String key, String url) {
        this(context, key, url, false);
    }

    private WebAccessLoader(Context context, String key, String url, boolean usePost) {
        super(context);
        this.key = key;
        this.url = url;
        this.context = context;
        if (this.headers == null) {
            this.headers = null;
        }
        LogUtil.logStackTrace();
    }


    /**
     * Returns null when no URL was given. Otherwise the map holds the response string, or "error"
     * after an IOException, so callers can tell a failure from a normal body only by that text.
     * Uses POST with postParams when usePost is set, and GET with the context and headers
     * otherwise.
     */
    private Map fetch() {
        new StringBuilder("WebAccessTask:loadInBackground url=").append(url);
        LogUtil.logStackTrace();
        if (url == null) {
            return null;
        }
        Map map = new HashMap();
        try {
            if (usePost) {
                String result = HttpClient.postString(url, postParams, headers);
                map.put(this.key, result);
            } else {
                String result = HttpClient.getString(this.context, this.url, this.headers);
                map.put(this.key, result);
            }
        } catch (IOException e) {
            e.printStackTrace();
            map.put(key, "error");
        }
        return map;
    }


    //----------------------
    // ライフサイクル系
    //----------------------

    @Override
    public final Map loadInBackground() {
        return fetch();
    }

    @Override
    protected final void onReset() {
        super.onReset();
        onStopLoading();
    }

    @Override
    protected final void onStartLoading() {
        LogUtil.logStackTrace();
        // No result is kept between starts, so every start sends the request again.
        forceLoad();
    }

    @Override
    protected final void onStopLoading() {
        cancelLoad();
    }
}
