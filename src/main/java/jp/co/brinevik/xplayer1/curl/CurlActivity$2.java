package jp.co.brinevik.xplayer1.curl;

import jp.co.brinevik.xplayer1.utility.HttpClient;
import jp.co.brinevik.xplayer1.utility.LogUtil;

import org.json.JSONObject;

final class CurlActivity$2
    implements Runnable
{

    final String baseUrl;
    final String comicId;
    final String leafId;

    // Asks the server whether a review already exists and stores the answer on the activity.
    @Override
    public final void run()
    {
        try
        {
            // The path is appended straight after baseUrl with no separator, so baseUrl must
            // already end with a slash. Example: base plus "review/has/12/3".
            String s = HttpClient.get((new StringBuilder(String.valueOf(baseUrl))).append("review/has/").append(comicId).append("/").append(leafId).toString());
            JSONObject jsonobject = new JSONObject(s);
            LogUtil.logStackTrace();
            // A response without "result" leaves hasReview at its previous value.
            if (jsonobject.has("result"))
            {
                curlActivity.hasReview = jsonobject.getBoolean("result");
            }
        } catch (Exception exception)
        {
            LogUtil.logError((new StringBuilder("e=")).append(exception).toString());
            exception.printStackTrace();
        }
    }

    final CurlActivity curlActivity;

    CurlActivity$2(CurlActivity curlactivity, String s, String s1, String s2)
    {
        curlActivity = curlactivity;
        baseUrl = s;
        comicId = s1;
        leafId = s2;
    }
}
