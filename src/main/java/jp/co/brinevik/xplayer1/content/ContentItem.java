/*
 * Holds the metadata and local-file state of one content item. It is filled either from server
 * JSON through parseJson or from a library database row through loadFromLibrary, and saveToLibrary
 * writes it back. File locations are built from AppConfig.saveDirectory: items with a decryption
 * key use fileId-based .dod names (movies) or contentId .zip names (comics), and the others use
 * the stored filePath. HLS items instead name each file by encrypting its path with the content
 * key, and they keep their size in HlsFileSizeStore. The class also matches search text, asks a
 * remote URL whether the item may play, and deletes both the files and the library row.
 */
package jp.co.brinevik.xplayer1.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

import jp.co.brinevik.xplayer1.R;
import jp.co.brinevik.xplayer1.cleanup.HlsLibrary;
import jp.co.brinevik.xplayer1.cleanup.LibraryFactory;
import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.config.ResourceUtil;
import jp.co.brinevik.xplayer1.database.LibraryDao;
import jp.co.brinevik.xplayer1.jsonlist.GroupedItemList;
import jp.co.brinevik.xplayer1.jsonlist.GroupedMediaList;
import jp.co.brinevik.xplayer1.jsonlist.GroupedPersonList;
import jp.co.brinevik.xplayer1.jsonlist.LabelListParser;
import jp.co.brinevik.xplayer1.utility.LogUtil;
import jp.co.brinevik.xplayer1.utility.CryptoUtil;
import jp.co.brinevik.xplayer1.utility.DocumentTreeHelper;
import jp.co.brinevik.xplayer1.utility.FileUtils;
import jp.co.brinevik.xplayer1.utility.HlsFileSizeStore;
import jp.co.brinevik.xplayer1.utility.HttpClient;
import jp.co.brinevik.xplayer1.utility.KanaConverter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link ContentItem} クラスは、コンテンツアイテムの情報を保持するためのクラスです。
 *
 * <p>
 * このクラスには、以下の情報が保持されます：
 * - コンテンツのタイトル，タイプ，カテゴリーなどの基本情報
 * - 出演者，ラベル，シリーズ，監督，メーカーなどの出演者情報
 * - ファイル情報やダウンロードURLなどのリソース情報
 * - サブカテゴリ情報，VR情報など
 *
 * <p>
 * また、`ContentItem` クラスは以下の機能を提供します：
 * - コンテンツのJSONオブジェクトをパースして情報を更新
 * - コンテンツのライブラリへの保存，削除
 * - HLS形式のコンテンツのファイルサイズの計算
 * - コンテンツの再生可能性のチェック
 * - コンテンツの検索キーワードの一致チェック
 * - コンテンツのVRタイプの取得
 *
 */

@SuppressWarnings("unused")
public final class ContentItem {
    private String placeholder = "";
    /** コンテンツのタイトル */
    private String title;
    /** コンテンツのカテゴリー名 */
    private String categoryName = "";
    /** コンテンツのタイプ */
    private String contentType = "";
    /** 出演者の名前 */
    private String peopleName = "";
    /** 出演者のカナ名 */
    private String peopleKana = "";
    /** ラベルの名前 */
    private String labelName = "";
    /** ラベルのカナ名 */
    private String labelKana = "";
    /** シリーズの名前 */
    private String seriesName = "";
    /**
     * Comma-terminated tag names appended by parseJson, or the raw value of the "tags" column
     * after loadFromLibrary.
     */
    private String tags = "";
    /** 監督の名前 */
    private String directorName = "";
    /** 監督のカナ名 */
    private String directorKana = "";
    /** メーカーの名前 */
    private String makerName = "";
    /** メーカーのカナ */
    private String makerKana = "";
    /**
     * True when is_sample is greater than zero, whether it comes from JSON or the database.
     */
    private boolean sample;
    /**
     * Set only through setSourceName; no parse or load method touches it.
     */
    private String sourceName = "";
    /**
     * Comes from cover_url in JSON or from the image_url column.
     */
    private String imageUrl;
    /** コンテンツのユーザID */
    private String userId = "";
    /** コンテンツのID */
    private String contentId = "";
    /** 復号用の鍵 */
    private String decryptionKey;
    /** コンテンツのファイルID */
    private String fileId = "";
    /** ダウンロードURL */
    private String downloadUrl;
    /** 詳細ページのURL */
    private String detailPageUrl;
    /** 有効期限 */
    private String expirationDate = "";
    /** 購入日時 */
    private String paidDatetime = "";
    /** ファイルのサイズ */
    private String fileSize = "";
    /** サブカテゴリコード */
    private String subcategoryCode = "";
    /** サブカテゴリ名 */
    private String subcategoryName = "";
    /**
     * Changed only through setPinned; the library columns do not include it.
     */
    private boolean pinned;
    /**
     * Changed only through setFlagged; the library columns do not include it.
     */
    private boolean flagged;
    /**
     * Written by setPosition only.
     */
    private int position;
    /**
     * Read from download_type in JSON; saveToLibrary does not write it, so it stays 0 after a
     * database load.
     */
    private int downloadType = 0;
    /**
     * Filled from download_page_url in JSON and never persisted.
     */
    private String downloadPageUrl = "";
    /** ページトークン */
    private String pageToken = "";
    /** ファイルの拡張子 */
    private String extension = "";
    /** ファイルのパス */
    private String filePath = "";
    /** カバー画像のパス */
    private String coverPath = "";
    /** ストリームのURL */
    private String streamUrl = null;

    /** VR機能の有効性 */
    private boolean vrEnabled = false;
    /**
     * Defaults to "mono" until JSON vr_type or the vr_type column replaces it.
     */
    private String vrType = "mono";
    /**
     * When null, checkPlayable returns null without sending any request.
     */
    private String playCheckUrl;
    /**
     * Filled only from JSON play_url and not saved to the library.
     */
    private String playUrl;
    /**
     * The value "hls" in any letter case makes isHls true, which changes the size, path and delete
     * logic.
     */
    private String format;
    /**
     * Set from JSON hls_file_size or saveFileSize; it has no library column, so a freshly loaded
     * item has 0 here.
     */
    private long hlsFileSize;

    /**
     * 購入日時の文字列を正規化するメソッドです。
     * <p>
     *     引数<span>datetime</span>から「-」「 」「:」を取り除き、<span>paidDatetime</span>に格納します。
     * </p>
     * @param datetime 正規化するタイムスタンプ文字列
     */
    private void normalizePaidDatetime(String datetime) {
        // A value shaped "YYYY-MM-DD hh:mm:ss" becomes "YYYYMMDDhhmmss". A null argument throws
        // NullPointerException, which loadFromLibrary catches and parseJson passes on.
        this.paidDatetime = datetime.replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "");
    }

    /**
     * 保存済みファイルのパスを返すメソッドです。
     * <p>
     *     復号用の鍵がある場合は、コンテンツタイプに応じたファイルパスを返します。
     *     鍵がない場合は保存されているファイルパスを返します。
     * </p>
     * @return ファイルパス，もし、対象ファイルが存在しなければnullを返す。
     */
    public final String getFilePath() {
        LogUtil.logStackTrace();

        // With a key, movies map to saveDirectory + fileId + ".dod" and comics to saveDirectory +
        // contentId + ".zip"; any other content type leaves url null. Without a key, saveDirectory
        // + filePath is used.
        String url = null;
        if (decryptionKey != null) {
             if (this.isMovie()) {
                url = this.getDodFilePath();
            } else if (this.isComic()) {
                url = AppConfig.saveDirectory + contentId + ".zip";
            }
        } else {
            url = getStoredFilePath();
        }

        String retUrl = null;
        if (url == null) {
            LogUtil.logStackTrace();
        } else {
            // A path is returned only when the file exists on disk, so null covers both an unknown
            // type and a file that has not been downloaded or has been removed.
            if (new File(url).exists()) {
                LogUtil.logStackTrace();
                retUrl = url;
            } else {
                LogUtil.logStackTrace();
            }
        }

        return retUrl;
    }

    /**
     * ダウンロード中ファイルが存在するかどうかを判定するメソッドです。
     * <p>
     *     このメソッドは、現在ダウンロード中のファイルパスを取得し、
     *     そのパスが存在するかどうかを判定します。
     * </p>
     * @return ダウンロード中ファイルが存在する場合は<span>true</span>，存在しない場合は<span>false</span>
     */
    public final boolean hasDownloadingFile() {
        LogUtil.logStackTrace();
        // Uses getDownloadingFilePath, so it is only true for keyed movie or comic items with a
        // partial file on disk.
        return this.getDownloadingFilePath() != null;
    }

    /**
     * Mirrors getFilePath but adds the ".downloading" suffix. Items without a decryption key
     * always return null here, even if a partial file exists.
     */
    public final String getDownloadingFilePath() {
        LogUtil.logStackTrace();

        String url = null;
        if (decryptionKey != null) {
            if (this.isMovie()) {
                // For fileId "f1" this checks saveDirectory + "f1.dod.downloading".
                url = AppConfig.saveDirectory + this.getDownloadingFileName();
            } else if (this.isComic()) {
                url = AppConfig.saveDirectory + contentId + ".zip" + ".downloading";
            }
        }

        String retUrl = null;
        if (url == null) {
            LogUtil.logStackTrace();
        } else {
            if (new File(url).exists()) {
                LogUtil.logStackTrace();
                retUrl = url;
            } else {
                LogUtil.logStackTrace();
            }
        }

        return retUrl;
    }

    /**
     * コンテンツIDとファイルIDから得られるコンテンツキーを返すメソッド
     * @return コンテンツキー
     */
    public final String getContentKey() {
        // For contentId "c1" and fileId "f2" this gives "c1+f2". It is the HlsFileSizeStore key
        // and the key passed to CryptoUtil.encryptForHls.
        return this.contentId + "+" + this.fileId;
    }

    /**
     * コンテンツのファイルIDに".dod"拡張子を追加して返すメソッド
     * @return コンテンツのファイル名
     */
    public final String getDodFileName() {
        return this.fileId + ".dod";
    }

    /**
     * コンテンツのダウンロード中ファイル名を返すメソッド
     * @return コンテンツのダウンロード中ファイル名
     */
    public final String getDownloadingFileName() {
        return this.getDodFileName() + ".downloading";
    }

    /**
     * 保存ディレクトリにあるコンテンツの.dodファイルのパスを返すメソッド
     * @return 保存ディレクトリにあるコンテンツの.dodファイルのパス
     */
    public final String getDodFilePath() {
        return AppConfig.saveDirectory + this.getDodFileName();
    }

    /**
     * 映画コンテンツかどうかを判断するメソッド
     * @return 映画コンテンツの場合はtrue，そうでない場合はfalse
     */
    public final boolean isMovie() {
        // The literal comes first, so a null contentType yields false instead of throwing.
        return "movie".equalsIgnoreCase(this.contentType);
    }

    /**
     * コミックコンテンツかどうかを判断するメソッド
     * @return コミックコンテンツの場合はtrue，そうでない場合はfalse
     */
    public final boolean isComic() {
        return "comic".equalsIgnoreCase(this.contentType);
    }

    /**
     * コンテンツのデータサイズを取得するメソッド
     * @param context コンテキスト
     * @return コンテンツのデータサイズ
     */
    public final long getDataSize(Context context) {
        // Adds a 4% margin to the known HLS size, so 1,000,000 becomes 1,040,000.
        long fileSize;
        if (this.isHls()) {
            if (this.hlsFileSize > 0L) {
                fileSize = (long) (hlsFileSize * 1.04);
            } else {
                // Used when no size came from JSON in this instance. The stored value is returned
                // as saved, without the 4% margin.
                fileSize = HlsFileSizeStore.getHlsFileSize(context, this.getContentKey());
            }
        } else {
            // The non-HLS path also scales hlsFileSize, so it returns 0 unless hls_file_size was
            // parsed into this instance.
            fileSize = (long) (hlsFileSize * 1.04);
        }

        return fileSize;
    }

    public final String getSourceName() {
        return sourceName;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    /**
     * Sets the in-memory size and persists it under the content key, so a later instance whose
     * hlsFileSize is 0 can still get a size from getDataSize.
     */
    public final void saveFileSize(Context context, long fileSize) {
        this.hlsFileSize = fileSize;
        HlsFileSizeStore.saveHlsFileSize(context, getContentKey(), fileSize);
    }

    /**
     * ライブラリからコンテンツ情報を読み込む。
     *
     * @param context
     * @param contentId
     * @param fileId
     */
    public final void loadFromLibrary(Context context, String contentId, String fileId) {
        // Overwrites the fields from the library row that matches both ids. streamUrl, playUrl,
        // hlsFileSize, downloadType and pinned/flagged are not touched.
        LogUtil.logStackTrace();

        LibraryDao libraryDao = new LibraryDao(context);
        Cursor cursor = libraryDao.findByIds(contentId, fileId);

        // A null cursor is treated as "no row", the same way saveToLibrary treats it, and the item
        // keeps its current values.
        if (cursor == null) {
            LogUtil.logWarning("getLibraryDao cursor[null] return");
            return;
        }
        try {
            // The result of moveToFirst is not checked. On an empty cursor the first getString
            // throws, and the catch below logs the error and leaves every field unchanged.
            cursor.moveToFirst();

            this.userId = cursor.getString(cursor.getColumnIndex("user_id"));
            this.contentId = cursor.getString(cursor.getColumnIndex("content_id"));
            this.sample = cursor.getInt(cursor.getColumnIndex("is_sample")) > 0;
            this.decryptionKey = cursor.getString(cursor.getColumnIndex("decryption_key"));
            this.fileId = cursor.getString(cursor.getColumnIndex("file_id"));
            this.title = cursor.getString(cursor.getColumnIndex("title"));
            this.categoryName = cursor.getString(cursor.getColumnIndex("category_name"));
            this.contentType = cursor.getString(cursor.getColumnIndex("content_type"));
            this.peopleName = cursor.getString(cursor.getColumnIndex("people_name"));
            this.peopleKana = cursor.getString(cursor.getColumnIndex("people_kana"));
            this.makerName = cursor.getString(cursor.getColumnIndex("maker_name"));
            this.makerKana = cursor.getString(cursor.getColumnIndex("maker_kana"));
            this.labelName = cursor.getString(cursor.getColumnIndex("label_name"));
            this.labelKana = cursor.getString(cursor.getColumnIndex("label_kana"));
            this.seriesName = cursor.getString(cursor.getColumnIndex("series_name"));
            this.directorName = cursor.getString(cursor.getColumnIndex("director_name"));
            this.directorKana = cursor.getString(cursor.getColumnIndex("director_kana"));
            this.tags = cursor.getString(cursor.getColumnIndex("tags"));
            this.coverPath = cursor.getString(cursor.getColumnIndex("cover_path"));
            this.filePath = cursor.getString(cursor.getColumnIndex("file_path"));
            this.imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
            this.downloadUrl = cursor.getString(cursor.getColumnIndex("download_url"));
            this.detailPageUrl = cursor.getString(cursor.getColumnIndex("detail_page_url"));
            this.expirationDate = cursor.getString(cursor.getColumnIndex("expiration_date"));
            this.fileSize = cursor.getString(cursor.getColumnIndex("file_size"));
            this.normalizePaidDatetime(cursor.getString(cursor.getColumnIndex("paid_datetime")));
            this.subcategoryCode = cursor.getString(cursor.getColumnIndex("subcategory_code"));
            this.subcategoryName = cursor.getString(cursor.getColumnIndex("subcategory_name"));
            // The boolean is stored as an integer column, so any value greater than 0 counts as
            // true.
            this.vrEnabled = cursor.getInt(cursor.getColumnIndex("is_vr")) > 0;
            this.vrType = cursor.getString(cursor.getColumnIndex("vr_type"));
            this.playCheckUrl = cursor.getString(cursor.getColumnIndex("play_check_url"));
            this.format = cursor.getString(cursor.getColumnIndex("format"));

            LogUtil.logStackTrace();
        } catch (Exception ex) {
            // Any failure partway leaves the fields that were already assigned updated and the
            // rest as they were.
            LogUtil.logError("getLibraryDao execute error message[" + ex.getMessage() + "]", ex);
        } finally {
            // The cursor is closed on both the success path and the error path.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public final void setSourceName(String fileName) {
        sourceName = fileName;
    }

    /**
     * Only keys that are present overwrite fields; absent keys keep earlier values. List fields
     * are appended to their current text, so parsing into an already filled item adds duplicates.
     * A JSONException from any getter stops parsing with earlier fields already set.
     */
    public final void parseJson(JSONObject jsonObject) throws JSONException {
        LogUtil.logStackTrace();

        if (jsonObject.has("user_id")) {
            this.userId = jsonObject.getString("user_id");
        }
        if (jsonObject.has("content_id")) {
            this.contentId = jsonObject.getString("content_id");
        }
        if (jsonObject.has("is_sample")) {
            LogUtil.logStackTrace();
            this.sample = jsonObject.getInt("is_sample") > 0;
        }
        if (jsonObject.has("file_id")) {
            this.fileId = jsonObject.getString("file_id");
        }
        if (jsonObject.has("title")) {
            this.title = jsonObject.getString("title");
        }
        if (jsonObject.has("category_code")) {
            // The category code, not a display name, is stored in categoryName.
            this.categoryName = jsonObject.getString("category_code");
        }
        if (jsonObject.has("content_type")) {
            this.contentType = jsonObject.getString("content_type");
        }
        // Image
        if (jsonObject.has("cover_url")) {
            this.imageUrl = jsonObject.getString("cover_url");
        }
        if (jsonObject.has("download_url")) {
            this.downloadUrl = jsonObject.getString("download_url");
        }
        if (jsonObject.has("detail_page_url")) {
            this.detailPageUrl = jsonObject.getString("detail_page_url");
        }
        if (jsonObject.has("download_page_url")) {
            this.downloadPageUrl = jsonObject.getString("download_page_url");
        }
        if (jsonObject.has("decryption_key")) {
            this.decryptionKey = jsonObject.getString("decryption_key");
        }

        // 出演者
        if (jsonObject.has("casts")) {
            GroupedItemList<CastMember> cast = new GroupedItemList<CastMember>();
            LogUtil.logStackTrace();

            // Each cast name is followed by a comma: names "A" and "B" give "A,B,". Null names and
            // the literal text "null" in any case are skipped, and kana are collected the same
            // way.
            cast.parse(jsonObject.getString("casts"));
            for(CastMember member: cast) {
                LogUtil.logStackTrace();

                this.peopleName = this.peopleName + ((member.getName() != null && !"null".equalsIgnoreCase(member.getName())) ? (member.getName() + ",") : "");
                this.peopleKana = this.peopleKana + ((member.getKana() != null && !"null".equalsIgnoreCase(member.getKana())) ? (member.getKana() + ",") : "");
            }
            LogUtil.logStackTrace();
        }
        // ラベル
        if (jsonObject.has("label")) {
            // Label entries are collected like the cast list, but a label_name key further down
            // replaces labelName outright while labelKana keeps the list.
            GroupedItemList<LabelEntry> label = new LabelListParser();
            label.parse(jsonObject.getString("label"));
            for(LabelEntry entry: label) {
                this.labelName = this.labelName + ((entry.getName() != null && !"null".equalsIgnoreCase(entry.getName())) ? (entry.getName() + ",") : "");
                this.labelKana = this.labelKana + ((entry.getKana() != null && !"null".equalsIgnoreCase(entry.getKana())) ? (entry.getKana() + ",") : "");
            }
        }
        // タグ
        if (jsonObject.has("tags")) {
            // Tag names come through GroupedPersonList and are joined with the same trailing-comma
            // rule.
            GroupedItemList<Tag> tag = new GroupedPersonList();
            tag.parse(jsonObject.getString("tags"));
            for(Tag bean: tag) {
                this.tags = this.tags + ((bean.getTagName() != null && !"null".equalsIgnoreCase(bean.getTagName())) ? (bean.getTagName() + ",") : "");
            }
        }
        // 監督
        if (jsonObject.has("directors")) {
            // Director entries come through GroupedMediaList into directorName and directorKana.
            GroupedItemList<MediaEntry> mediaSet = new GroupedMediaList();
            mediaSet.parse(jsonObject.getString("directors"));
            for(MediaEntry bean: mediaSet) {
                this.directorName = this.directorName + ((bean.getName() != null && !"null".equalsIgnoreCase(bean.getName())) ? (bean.getName() + ",") : "");
                this.directorKana = this.directorKana + ((bean.getKana() != null && !"null".equalsIgnoreCase(bean.getKana())) ? (bean.getKana() + ",") : "");
            }
        }

        // シリーズ名、ラベル名を取り込む
        if (jsonObject.has("series_name")) {
            String element = jsonObject.getString("series_name");
            // The text "null" is ignored here, so seriesName keeps its earlier value. label_name
            // below has no such check.
            if (!"null".equalsIgnoreCase(element)) {
                this.seriesName = element;
            }
        }
        if (jsonObject.has("label_name")) {
            this.labelName = jsonObject.getString("label_name");
        }

        if (jsonObject.has("paid_datetime")) {
            this.normalizePaidDatetime(jsonObject.getString("paid_datetime"));
        }
        if (jsonObject.has("subcategory_code")) {
            this.subcategoryCode = jsonObject.getString("subcategory_code");
        }
        if (jsonObject.has("subcategory_name")) {
            this.subcategoryName = jsonObject.getString("subcategory_name");
        }
        if (jsonObject.has("download_type")) {
            this.downloadType = jsonObject.getInt("download_type");
        }
        if (jsonObject.has("is_vr")) {
            // Read as a JSON boolean here, whereas the database stores an integer.
            this.vrEnabled = jsonObject.getBoolean("is_vr");
        }
        if (jsonObject.has("vr_type")) {
            this.vrType = jsonObject.getString("vr_type");
        }
        if (jsonObject.has("play_check_url")) {
            this.playCheckUrl = jsonObject.getString("play_check_url");
        }
        if (jsonObject.has("play_url")) {
            this.playUrl = jsonObject.getString("play_url");
        }

        if (jsonObject.has("format")) {
            this.format = jsonObject.getString("format");
            LogUtil.logStackTrace();
        }
        if (jsonObject.has("hls_file_size")) {
            // Stores the size reported by the server; getDataSize applies the 4% margin to it.
            this.hlsFileSize = jsonObject.getLong("hls_file_size");
            LogUtil.logStackTrace();
        }
    }

    public final void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }


    /**
     * コンテンツ情報をライブラリに保存する。
     * - 未登録の場合は挿入する
     * - 登録済みの場合は、<span>isPlayList</span>がtrueのときだけ更新する
     *
     * @param isPlayList trueの場合、登録済みの情報も上書きする
     * @return 保存した場合はtrue，保存しなかった場合やエラーの場合はfalse
     */
    public final boolean saveToLibrary(Context context, boolean isPlayList) {
        // The return value is false both when nothing was written on purpose and when the write
        // failed.
        LogUtil.logStackTrace();

        boolean rc = false;
        LibraryDao libraryDao = new LibraryDao(context);
        // Any non-null cursor counts as an existing row. It is closed straight away because only
        // its presence matters.
        Cursor found = libraryDao.findByIds(this.contentId, this.fileId);
        boolean isExists = found != null;
        if (isExists) {
            found.close();
        }
        // An existing row with isPlayList false is left alone, so this returns false without
        // writing.
        if (!isPlayList && isExists) {
            LogUtil.logStackTrace();
        } else {
            try {
                ContentValues values = new ContentValues();
                values.put("user_id", userId);
                values.put("content_id", contentId);
                // ContentValues stores these booleans directly; loadFromLibrary reads them back as
                // integers and tests for a value greater than 0.
                values.put("is_sample", sample);
                values.put("decryption_key", decryptionKey);
                values.put("title", title);
                // search_words and file_size_url are always written as empty strings.
                values.put("search_words", "");
                values.put("category_name", categoryName);
                values.put("content_type", contentType);
                values.put("people_name", peopleName);
                values.put("people_kana", peopleKana);
                values.put("maker_name", makerName);
                values.put("maker_kana", makerKana);
                values.put("label_name", labelName);
                values.put("label_kana", labelKana);
                values.put("series_name", seriesName);
                values.put("director_name", directorName);
                values.put("director_kana", directorKana);
                values.put("tags", tags);
                values.put("cover_path", coverPath);
                values.put("file_path", filePath);
                values.put("image_url", imageUrl);
                values.put("file_id", fileId);
                values.put("file_size_url", "");
                values.put("download_url", downloadUrl);
                values.put("detail_page_url", detailPageUrl);
                values.put("expiration_date", expirationDate);
                values.put("paid_datetime", paidDatetime);
                values.put("file_size", fileSize);
                values.put("subcategory_code", subcategoryCode);
                values.put("subcategory_name", subcategoryName);
                values.put("is_vr", vrEnabled);
                values.put("vr_type", vrType);
                values.put("play_check_url", playCheckUrl);
                values.put("format", format);

                // The update call gets only the values; content_id and file_id are among them.
                if (isExists) {
                    libraryDao.update(values);
                    LogUtil.logStackTrace();
                } else {
                    libraryDao.insert(values);
                    LogUtil.logStackTrace();
                }
                // Success means no exception was thrown; the results of insert and update are not
                // checked.
                rc = true;
            } catch (Exception ex) {
                LogUtil.logError("addContentLibraryDao execute error[" + ex.getMessage() +"]", ex);
                rc = false;
            }
        }

        return rc;
    }

    public final String getStreamUrl() {
        return this.streamUrl;
    }

    public final void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public final void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public final boolean deleteContent(Context context) {
        boolean successful;
        if (this.isHls()) {
            // A null library counts as a successful delete. This branch leaves the library row in
            // place.
            HlsLibrary library = LibraryFactory.create(context, this);
            successful = library == null ? true : library.deleteHlsFiles();
        } else {
            // Uses the finished file if it exists, otherwise the partial download; both stay null
            // for unkeyed items whose stored file is missing.
            String path = this.getFilePath();
            if (path == null) {
                path = getDownloadingFilePath();
            }
            LogUtil.logError("[delete]" + path);
            // An image folder is emptied first, so that the folder itself can be deleted below.
            if (path != null && new File(path).isDirectory()) {
                for (File child : new File(path).listFiles()) {
                    FileUtils.deleteRecursively(child);
                }
            }
            // A missing path or file counts as a failed file delete, which can lead to the
            // DocumentTree attempt below.
            boolean fileDeleted = path != null && (new File(path)).exists() ? (new File(path)).delete() : false;

            // 通常の削除に失敗した場合はDocumentTree経由で削除する
            if (!fileDeleted && path != null && AppConfig.isAtLeastLollipop && AppConfig.getInstance().isReady()) {
                DocumentTreeHelper helper = new DocumentTreeHelper(context);
                fileDeleted = helper.deleteFile(new File(path));
            }

            // The row is deleted even when the file delete failed, but the result is true only
            // when both succeed.
            boolean dbDeleted = (new LibraryDao(context)).delete(this.contentId, this.fileId);
            successful = fileDeleted && dbDeleted;
        }

        return successful;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final String getPeopleName() {
        return this.peopleName;
    }

    /**
     * 再生チェック用URLにユーザーIDとコンテンツIDを送信し、再生可否を確認する。
     *
     * @return 再生できない場合はエラーメッセージ，再生できる場合はnull
     */
    public final String checkPlayable(Context context) {
        String errmsg = null;
        LogUtil.logStackTrace();
        // With no check URL, the method returns null, meaning playable, without contacting the
        // server.
        if(playCheckUrl != null) {
            try {
                String data = "{\"user_id\":\"" + userId + "\", \"content_id\":\"" + contentId + "\"}";
                LogUtil.logError("playCheck requestJson[" + data + "]");
                // A network error or a non-JSON response is handled by the catch below, which
                // returns the generic error.
                String strResultJson = HttpClient.post(playCheckUrl, data);
                LogUtil.logError("playCheck responseJson[" + strResultJson + "]");
                JSONObject json = new JSONObject(strResultJson);
                // The value "ok" leaves errmsg null. Each known ng code appends its upper-case
                // code to the error text. Any other value, or a missing "ok" key, appends the
                // exception_error string.
                if (json.has("ok")) {
                    String strOk = json.getString("ok");
                    if (!"ok".equals(strOk)) {
                        if (strOk.equals("ng03")) {
                            errmsg = ResourceUtil.getString(context, R.string.play_check_error) + "(NG03)";
                        } else if (strOk.equals("ng04")) {
                            errmsg = ResourceUtil.getString(context, R.string.play_check_error) + "(NG04)";
                        } else if (strOk.equals("ng05")) {
                            errmsg = ResourceUtil.getString(context, R.string.play_check_error) + "(NG05)";
                        } else if (strOk.equals("ng06")) {
                            errmsg = ResourceUtil.getString(context, R.string.play_check_error) + "(NG06)";
                        } else if (strOk.equals("ng99")) {
                            errmsg = ResourceUtil.getString(context, R.string.play_check_error) + "(NG99)";
                        } else {
                            errmsg = ResourceUtil.getString(context, R.string.play_check_error) + "(" + ResourceUtil.getString(context, R.string.exception_error) + ")";
                        }
                    }
                } else {
                    errmsg = ResourceUtil.getString(context, R.string.play_check_error) + "(" + ResourceUtil.getString(context, R.string.exception_error) + ")";

                }
            } catch (Exception ex) {
                // Any exception gives the same generic message as an unknown reply and is logged
                // with it.
                errmsg = ResourceUtil.getString(context, R.string.play_check_error) + "(" + ResourceUtil.getString(context, R.string.exception_error) + ")";
                LogUtil.logError(errmsg, ex);
            }
        }
        LogUtil.logStackTrace();

        return errmsg;
    }

    public final void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public final String getLabelName() {
        return this.labelName;
    }

    public final void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public final String getFileId() {
        return this.fileId;
    }

    public final void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public final String getPaidDatetime() {
        return this.paidDatetime;
    }

    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public final String getFileSize() {
        return this.fileSize;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getSubcategoryCode() {
        return this.subcategoryCode;
    }

    public final void setPageToken(String pageToken) {
        this.pageToken = pageToken;
    }

    public final String getToken() {
        return this.pageToken;
    }

    public final String getSubcategoryName() {
        return this.subcategoryName;
    }

    public final void setDecryptionKey(String decryptionKey) {
        this.decryptionKey = decryptionKey;
    }

    public final String getContentId() {
        return this.contentId;
    }

    public final void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public final boolean isSample() {
        return this.sample;
    }

    public final void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public final String getContentType() {
        return this.contentType;
    }

    /**
     * 指定検索条件に適合する場合、trueが返る。
     */
    public final boolean matchesSearch(String search) {
        // The query is lowercased and then turned into katakana, so a hiragana query matches
        // katakana text. A null query throws NullPointerException.
        search = KanaConverter.toKatakana(search.toLowerCase());
        // Null fields are concatenated as the text "null", so a query of "null" can match them.
        // Local items store the URL-encoded file name as title; they are searched by the decoded
        // title that the list shows.
        String combinedText = (this.decryptionKey == null && this.title != null ? URLDecoder.decode(this.title) : this.title) + " " + this.peopleName + " " + this.peopleKana + " " + this.makerName + " " + this.makerKana + " " + this.labelName + " " + this.labelKana + " " + this.directorName + " " + this.directorKana + " " + this.seriesName + " " + this.tags;
        // The trailing space lets a query ending in a space match the last field.
        combinedText = combinedText + " ";
        combinedText = KanaConverter.toKatakana(combinedText.toLowerCase());
        ArrayList<String> targets = new ArrayList<>();
        targets.add(combinedText);
        // Category and content type are compared as they are, without lowercasing or kana
        // conversion, so only an exact-case substring matches them.
        targets.add(this.categoryName);
        targets.add(this.contentType);

        for (String target : targets) {
            // This is a plain substring test: an empty query matches every item, and one hit in
            // any target is enough.
            if (target != null && -1 != target.indexOf(search)) {
                return true;
            }
        }
        return false;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getEncodedDodName(String path) {
        String key = getContentKey();
        // The file name depends on both the segment path and the content key, so the same path
        // under another item gives a different name.
        String encoded = CryptoUtil.encryptForHls(path, key);
        return encoded + ".dod";
    }

    public final File getDodFile(String path) {
        String dodFileName = getEncodedDodName(path);
        String dodFilePath = AppConfig.saveDirectory + dodFileName;
        return new File(dodFilePath);
    }

    public final String getImageUrl() {
        return this.imageUrl;
    }

    /**
     * HLSのダウンロード中ファイルを返すメソッド。
     *
     * @param path
     * @return
     */
    public final File getDownloadingFile(String path) {
        // The partial-download name is the finished .dod name plus ".downloading"; renaming either
        // scheme breaks finding files in progress.
        String fileName = getEncodedDodName(path) + ".downloading";
        String filePath = AppConfig.saveDirectory + fileName;
        return new File(filePath);
    }

    public final String getDownloadUrl() {
        return this.downloadUrl;
    }

    public final String getDetailPageUrl() {
        return this.detailPageUrl;
    }

    public final String getDecryptionKey() {
        return decryptionKey;
    }

    public final String getStoredFilePath() {
        // filePath is relative to saveDirectory; a null filePath yields a path ending in "null",
        // and getFilePath then finds no file.
        return AppConfig.saveDirectory + this.filePath;
    }

    public final String getCoverPath() {
        return this.coverPath;
    }

    public final boolean isVr() {
        return vrEnabled;
    }

    public final String getVrType() {
        return vrType;
    }

    public final String getPlayCheckUrl() {
        return this.playCheckUrl;
    }

    public final boolean isFlagged() {
        return flagged;
    }

    public final boolean isPinned() {
        return pinned;
    }

    public final boolean isHls() {
        boolean ret = false;

        // Null-safe: an item with no format is treated as non-HLS.
        if (this.format != null && "hls".equalsIgnoreCase(this.format)) {
            ret = true;
        }
        return ret;
    }

    public final boolean hasFile() {
        LogUtil.logStackTrace();
        // True only when getFilePath finds an existing file, so a partial download alone gives
        // false.
        return this.getFilePath() != null;
    }

    @Override
    public final String toString() {
        // The output tells only whether there is a decryption_key, never the key itself.
        StringBuilder builder = new StringBuilder();
        builder.append("user_id[" + userId + "],");
        builder.append("content_id[" + contentId + "],");
        builder.append("is_sample[" + sample + "],");
        builder.append("decryption_key[" + (decryptionKey != null) + "],");
        builder.append("title[" + title + "],");
        builder.append("category_name[" + categoryName + "],");
        builder.append("content_type[" + contentType + "],");
        builder.append("people_name[" + peopleName + "],");
        builder.append("people_kana[" + peopleKana + "],");
        builder.append("maker_name[" + makerName + "],");
        builder.append("maker_kana[" + makerKana + "],");
        builder.append("label_name[" + labelName + "],");
        builder.append("label_kana[" + labelKana + "],");
        builder.append("series_name[" + seriesName + "],");
        builder.append("director_name[" + directorName + "],");
        builder.append("director_kana[" + directorKana + "],");
        builder.append("tags[" + tags + "],");
        builder.append("cover_path[" + coverPath + "],");
        builder.append("file_path[" + filePath + "],");
        builder.append("image_url[" + imageUrl + "],");
        builder.append("file_id[" + fileId + "],");
        builder.append("download_url[" + downloadUrl + "],");
        builder.append("detail_page_url[" + detailPageUrl + "],");
        builder.append("expiration_date[" + expirationDate + "],");
        builder.append("paid_datetime[" + paidDatetime + "],");
        builder.append("file_size[" + fileSize + "],");
        builder.append("subcategory_code[" + subcategoryCode + "],");
        builder.append("subcategory_name[" + subcategoryName + "],");
        builder.append("is_vr[" + vrEnabled + "],");
        builder.append("vr_type[" + vrType + "],");
        builder.append("play_check_url[" + playCheckUrl + "],");
        // Unlike the library columns, the size and format are also printed here.
        builder.append("hlsFileSize[" + hlsFileSize + "],");
        builder.append("format[" + format + "],");
        return builder.toString();
    }

    /**
     * ステート値
     */
    public static final class DownloadState {
        /**
         * The six states are numbered 1 to 6 in order and assigned in the static block below.
         */
        public static final int STATE_ONE;
        public static final int STATE_WAITING;
        public static final int STATE_DOWNLOADING;
        public static final int STATE_COMPLETED;
        public static final int STATE_FAILED;
        public static final int STATE_SIX;
        /**
         * Lists every state in ascending order; no code shown reads it.
         */
        private static final int[] STATES;

        /**
         * Protected, so the holder is not instantiated outside the package or its subclasses.
         */
        protected DownloadState() {
        }

        static {
            STATE_ONE = 1;
            STATE_WAITING = 2;
            STATE_DOWNLOADING = 3;
            STATE_COMPLETED = 4;
            STATE_FAILED = 5;
            STATE_SIX = 6;
            STATES = new int[]{STATE_ONE, STATE_WAITING, STATE_DOWNLOADING, STATE_COMPLETED, STATE_FAILED, STATE_SIX};
        }
    }
}
