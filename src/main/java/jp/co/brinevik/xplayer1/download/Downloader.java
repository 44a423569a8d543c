package jp.co.brinevik.xplayer1.download;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.utility.HttpClient;
import jp.co.brinevik.xplayer1.utility.SettingPrefs;

import org.apache.http.HttpEntity;

/**
 * <p>
 * ダウンロード機能を管理するクラスです。
 * 通常のファイルはもちろんダウンロード先がSDカードの場合も透過的に取り扱うことを目的としています。
 * </p>
 * 
 */
public abstract class Downloader {

	/**
	 * コンテンツのダウンロードを行います。
	 * ストリームからの書き込みの際に、コンテンツのキーが
	 * {@link jp.co.brinevik.xplayer1.config.AppConfig#getDownloadCancelKey()} と一致した場合には
	 * 即座に処理を中断し、{@link DownloadException} を送出します。
	 * 
	 * 
	 * @param context
	 * @param item
	 * @param entity
	 * @param tempFile
	 * @param targetFile
	 * @param listener
	 * @throws java.io.IOException
	 * @throws jp.co.brinevik.xplayer1.download.DownloadException
	 * @throws jp.co.brinevik.xplayer1.download.WifiException
	 */
	public abstract void download(Context context, ContentItem item, HttpEntity entity, File tempFile, File targetFile, ProgressListener listener) 
			throws IOException, DownloadException, WifiException;

	/**
	 * ダウンロードが可能な状態にあるかをチェックします。
	 * 
	 * @param context
	 *            アクティビティコンテキスト
	 * @return ダウンロード可能な場合true それ以外はfalse
	 */
	static boolean canDownload(Context context) {
		// True when Wi-Fi is connected, or on any connection when the Wi-Fi-only setting is off.
		// Downloads check this periodically during the transfer.
		return (HttpClient.isWifiAvailable(context)|| !SettingPrefs.isWifiOnlyDownload(context));
	}
}
