package jp.co.brinevik.xplayer1.utility;

/**
 * All URLs derive from SITE_HOME, which needs its trailing slash for the XP page. getSiteUrl and
 * getHomeUrl return the same value. The system property "xplayer.site" (read on each call) puts
 * another site in place of SITE_HOME, e.g. the store stand-in (stubs/store/StoreServer).
 */
public final class ServerUrls {

	private static String REFERRER_KEY = "referrer";

	private static final String SITE_HOME = "https://service.example/";

    private static String site() {
        return System.getProperty("xplayer.site", SITE_HOME);
    }

    public static String getHomeUrl() {
		return site();
	}
	
	public static String getXpUrl() {
		return site() + "XP/";
	}
	
	public static String getSiteUrl() {
		return site();
	}
}
