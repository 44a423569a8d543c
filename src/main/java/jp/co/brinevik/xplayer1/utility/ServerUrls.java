package jp.co.brinevik.xplayer1.utility;

/**
 * All URLs derive from SITE_HOME, which needs its trailing slash for SITE_XP. getSiteUrl and
 * getHomeUrl return the same value.
 */
public final class ServerUrls {

	private static String REFERRER_KEY = "referrer";

	private static final String SITE_HOME = "https://service.example/";
    private static final String SITE_XP = SITE_HOME + "XP/";

    public static String getHomeUrl() {
		return SITE_HOME;
	}
	
	public static String getXpUrl() {
		return SITE_XP;
	}
	
	public static String getSiteUrl() {
		return SITE_HOME;
	}
}
