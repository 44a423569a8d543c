/*
 * Runnable that builds a review-lookup URL from its three strings, fetches it with HttpClient.get,
 * and copies the boolean "result" of the JSON reply into the activity's hasReview field. It
 * returns and signals nothing, so the activity learns the answer only when it next reads
 * hasReview.
 */
package jp.co.brinevik.xplayer1.curl;

import jp.co.brinevik.xplayer1.utility.HttpClient;
import jp.co.brinevik.xplayer1.utility.LogUtil;

import org.json.JSONObject;

final class ReviewCheckTask
    implements Runnable
{

    final String baseUrl;
    final String contentId;
    final String userId;

    // Asks the server whether a review already exists and stores the answer on the activity.
    @Override
    public final void run()
    {
        try
        {
            // The path is appended straight after baseUrl with no separator, so baseUrl must
            // already end with a slash. Example: base plus "review/has/12/3".
            String response = HttpClient.get((new StringBuilder(String.valueOf(baseUrl))).append("review/has/").append(contentId).append("/").append(userId).toString());
            JSONObject json = new JSONObject(response);
            LogUtil.logStackTrace();
            // A response without "result" leaves hasReview at its previous value.
            if (json.has("result"))
            {
                activity.hasReview = json.getBoolean("result");
            }
        } catch (Exception e)
        {
            // A network error, unparsable JSON or a result getBoolean cannot read is logged and
            // swallowed, leaving hasReview unchanged.
            LogUtil.logError((new StringBuilder("e=")).append(e).toString());
            e.printStackTrace();
        }
    }

    final CurlActivity activity;

    ReviewCheckTask(CurlActivity activity, String baseUrl, String contentId, String userId)
    {
        this.activity = activity;
        this.baseUrl = baseUrl;
        this.contentId = contentId;
        this.userId = userId;
    }
}
