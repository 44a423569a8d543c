/*
 * Looks up a string resource by id through the given context's Resources.
 */
package jp.co.brinevik.xplayer1.config;

import android.content.Context;

public final class ResourceUtil {
    public static String getString( final Context context, final int id ) {
        return context.getResources().getString( id );
    }
}
