/*
 * Holds app-wide settings in one instance built during class init, plus static storage paths and
 * API-level flags. Class init first fills the path constants and then builds the instance. Its
 * constructor calls applySaveDirectory with no context, so that call can only adopt the key-file
 * path and never rewrites the key file. applySaveDirectory reads a directory path from the key
 * file through FileUtils. If that directory exists or can be created and passes a write check, the
 * path is stored in the shared static saveDirectory. The instance fields are plain session values
 * set and read through accessors.
 */
package jp.co.brinevik.xplayer1.config;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import java.io.File;

import jp.co.brinevik.xplayer1.utility.FileUtils;
import jp.co.brinevik.xplayer1.utility.LogUtil;
import jp.co.brinevik.xplayer1.utility.SettingPrefs;

import org.apache.http.cookie.Cookie;

public final class AppConfig {
    public final static String externalDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xplayer/";
    public final static String dataPathFile = new String( "/data/data/jp.co.brinevik.xplayer1/files/pathdata");
    private String downloadCancelKey;

    public final static boolean isAtLeastLollipop = (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT);
    public final static boolean isAtLeastKitKat = (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT);
    public final static boolean isKitKat = (Build.VERSION_CODES.KITKAT == Build.VERSION.SDK_INT || Build.VERSION_CODES.KITKAT_WATCH == Build.VERSION.SDK_INT); // Kit Kat WearがSDKレベル20と報告する
    /**
     * Picks the app-specific external files folder on KitKat (API 19 or 20) and the plain folder
     * name on every other level.
     */
    public final static String appDirName = isKitKat ? "Android/data/jp.co.brinevik.xplayer1/files" : "xplayer";
    /**
     * Starts as a copy of externalDirectory; applySaveDirectory replaces it with the key-file path
     * when that path passes a write check.
     */
    public static String saveDirectory = new String( externalDirectory );
    /**
     * Keeps the externalDirectory value and is what gets written back to the key file when a saved
     * path is rejected.
     */
    public static String defaultSaveDirectory = new String( externalDirectory );
    public Context context;

    public Handler handler;
    private int retryCount = 0;
    private String lastQuery = "";
    private String userAgent = null;

    public static String internalDirectory = new String( "/data/data/jp.co.brinevik.xplayer1/files/");
    private String versionName = null;

    private Cookie cookie = null;
    private boolean autoPlay = true;
    private boolean loggedIn = false;

    private String token = "";
    private int pageSize = 0;
    private String searchText = "";
    private String macAddress = null;
    private boolean networkAvailable = false;
    private boolean premium = false;
    private boolean ready = false;

    /**
     * Returns false on every device and API level.
     */
    public static boolean isLegacyStorage() {
        return false;
    }

    protected AppConfig() {
        applySaveDirectory( false, null );
    }

    /**
     * Returns the instance assigned during class init; code run inside the constructor would still
     * get null here, because the field is set only after the constructor returns.
     */
    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * Computed before the instance and its applySaveDirectory call, so this and movieListDbFile
     * keep the externalDirectory-based folder even when the key file names another one.
     */
    public final static String sampleFile = saveDirectory + "sample.3gp";
    public final static String databaseFile = Environment.getDataDirectory().getAbsolutePath() + "/data/jp.co.brinevik.xplayer1/databases/movielist.db";
    public final static String movieListDbFile = saveDirectory + "movielist.db";

    // 他の静的フィールドの初期化後に生成する
    private final static AppConfig instance = new AppConfig();

    // key設定ファイルをチェックし、exist and writableなディレクトリをグローバルに設定する
    public static boolean applySaveDirectory( boolean isLollipop, Context context ) {
        String path = null;
        boolean result = false;

        LogUtil.logError( "settingSaveDirectorySd overLollipop=" + isLollipop );
        try {
            path = FileUtils.readKeyFile();
        } catch( Exception e ) {
            // 読み込めない場合はpathがnullのまま
        }
        // A missing or unreadable key file leaves path null, so nothing changes and the method
        // still returns true.
        if( path != null ) {
            File conf = new File( path );
            // If the folder neither exists nor can be created, only the Lollipop-with-context
            // branch below acts; otherwise saveDirectory is left as it is.
            if( conf.exists() || conf.mkdirs() ) {
                boolean writable = false;
                if( conf.exists() && conf.isDirectory() && FileUtils.canWriteDirectory( path ) ) {
                    writable = true;
                }
                // The context-based write check is tried only when the plain check failed, a
                // context is given and the caller passed the Lollipop flag.
                if( !writable && context != null && isLollipop ) {
                    if( conf.exists() && conf.isDirectory() && FileUtils.isWritablePath( context, path ) ) {
                        writable = true;
                    }
                    // 書き込めない場合は既定のディレクトリに戻す
                    if ( !writable ) {
                        // Clears the tree-URI setting, points the key file at defaultSaveDirectory
                        // and returns false; saveDirectory itself is not changed in this call.
                        SettingPrefs.setSettingTreeUri( context, false );
                        FileUtils.writeKeyFile( AppConfig.defaultSaveDirectory );
                        return result;
                    }
                }
                result = writable;
            } else if( context != null && isLollipop ) {
                SettingPrefs.setSettingTreeUri( context, false );
                FileUtils.writeKeyFile( AppConfig.defaultSaveDirectory );
                return result;
            }
        }

        // Only a path that passed a write check is adopted, but the return is true here whether or
        // not it was.
        if( path != null && result ) {
            AppConfig.saveDirectory = path;

        }

        return true;
    }

    public final void setUserAgent( final String userAgent ) {
        this.userAgent = userAgent;
    }

    public final void setDownloadCancel( final String contentId, final String fileId ) {
        // Gives null only when both are null. If one is null, concatenation writes "null", so
        // contentId "a" with no fileId gives "a+null".
        if ( contentId == null && fileId == null ) {
            this.downloadCancelKey = null;
        } else {
            this.downloadCancelKey = contentId + "+" + fileId;
        }
    }

    public final void setCookie( final Cookie cookie ) {
        this.cookie = cookie;
    }

    public final void setReady( final boolean ready ) {
        this.ready = ready;
    }

    public final void setVersionName( final String versionName ) {
        this.versionName = versionName;
    }

    public final void setAutoPlay( final boolean autoPlay ) {
        this.autoPlay = autoPlay;
    }

    public final boolean isReady() {
        return ready;
    }

    public final String getUserAgent() {
        return this.userAgent;
    }

    public final void setToken( final String token ) {
        this.token = token;
    }

    public final void setNetworkAvailable( final boolean networkAvailable ) {
        this.networkAvailable = networkAvailable;
    }

    public final String getVersionName() {
        return this.versionName;
    }

    public final void setMacAddress( final String macAddress ) {
        this.macAddress = macAddress;
    }

    public final Cookie getCookie() {
        return this.cookie;
    }

    public final boolean isLoggedIn() {
        return loggedIn;
    }

    public final String getToken() {
        return this.token;
    }

    public final boolean isPremium() {
        return premium;
    }

    public final boolean isNetworkAvailable() {
        return this.networkAvailable;
    }

    /**
     * Returns the key built by setDownloadCancel; it is null until that is called, or after a call
     * with both ids null.
     */
    public final String getDownloadCancelKey() {
        return this.downloadCancelKey;
    }
}
