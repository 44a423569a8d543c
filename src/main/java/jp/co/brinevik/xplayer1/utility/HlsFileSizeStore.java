/*
 * Keeps a map from HLS file paths to byte sizes in SharedPreferences and turns a playlist stream
 * into MediaLink objects. The map is stored as one string of "path=size" pairs joined by ';',
 * under "hls_file_size" in the "hls_preferences_data" preferences. Every read parses the whole
 * string, and every save rewrites it. saveHlsFileSize and clearHlsFileSizes are the writers and
 * getHlsFileSize is the reader.
 */
package jp.co.brinevik.xplayer1.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.brinevik.xplayer1.config.MediaLink;

public final class HlsFileSizeStore {

	public static long getHlsFileSize(final Context context, final String hlsFilePath) {
		new StringBuilder().append("getHlsFileSize start key[").append(hlsFilePath).append("]").toString();
		LogUtil.logStackTrace();

		// A path with no stored entry yields 0.
		long hlsFileSize = 0l;
		// 共有のキーを取得
		Map<String, Long> map = loadHlsFileSizeMap(context);

		if (map.containsKey(hlsFilePath)) {
			new StringBuilder().append("getHlsFileSize share get key[").append(hlsFilePath).append("]").toString();
			LogUtil.logStackTrace();
			hlsFileSize = map.get(hlsFilePath).longValue();
		}

		return hlsFileSize;

	}

	public static List<MediaLink> parsePlaylist(File playlistFile) throws a.a.a.f, FileNotFoundException {
		return parsePlaylist(new FileInputStream(playlistFile));
	}

	public static List<MediaLink> parsePlaylist(InputStream is) throws a.a.a.f {
		List<MediaLink> mediaLinkList = new ArrayList<MediaLink>();

		//M3U8フォーマットの解析
		List<a.a.a.a_2> segmentList;
		// The stream is closed whether or not parsing throws, so the caller must not reuse it.
		try {
			segmentList = a.a.a.g.a(is).a();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		if (segmentList.isEmpty()) return mediaLinkList;

		// Each parsed entry becomes one MediaLink; path and uri stay unset when the entry's c() is
		// null.
		for (a.a.a.a_2 segment : segmentList) {
			MediaLink mediaLink = new MediaLink();
			mediaLink.setSubtitle(segment.a());
			mediaLink.setTitle(segment.b().toString()); // TSの名前

			//暗号化情報の取得
			a.a.a.d encryptKey = segment.c();
			if(encryptKey != null){
				mediaLink.setPath(encryptKey.b());
				mediaLink.setUri(encryptKey.a());
			}
			new StringBuilder().append("title==[").append(mediaLink.getSubtitle())
                               .append("], tsName==[").append(mediaLink.getTitle())
                               .append("], encryptMethod==[").append(mediaLink.getPath())
                               .append("], encryptKeyUri==[").append(mediaLink.getUri()).append("]");
            LogUtil.logStackTrace();

			mediaLinkList.add(mediaLink);
		}

		return mediaLinkList;
	}

	public static void clearHlsFileSizes(final Context context) {
		LogUtil.logStackTrace();

		saveHlsFileSizeMap(context, null);
	}

	public static void saveHlsFileSize(final Context context, final String hlsFilePath, final long hlsFileSize) {
		new StringBuilder().append("saveHlsFileSize start key[").append(hlsFilePath).append("], hlsFileSize[").append(hlsFileSize).append("]").toString();
		LogUtil.logStackTrace();

        // A size of 0 is never stored, since 0 is also what getHlsFileSize reports for an unknown
        // path.
        if (hlsFileSize == 0l) {
    		return;
        }

		// 共有のキーを取得
		Map<String, Long> map = loadHlsFileSizeMap(context);

		// An existing entry for the same path is overwritten.
		map.put(hlsFilePath, hlsFileSize);

		saveHlsFileSizeMap(context, map);
	}

	private static void saveHlsFileSizeMap(
			final Context context,
			final Map<String, Long> map) {

		StringBuilder sb = new StringBuilder();
		// A null map writes an empty string; on load that splits into one empty token, which is
		// skipped, so the map comes back empty.
		if (map != null) {
			for (String key : map.keySet()) {
				if (sb.length() != 0) {
					sb.append(";");
				}
			    sb.append(key).append("=").append(map.get(key));
			}
		}
		String saveHlsFileSize = sb.toString();

		// 共有の環境設定にHLSをプレビューしたファイルのサイズを書き込む
		SharedPreferences.Editor editor =
				context.getSharedPreferences("hls_preferences_data", Context.MODE_PRIVATE).edit();
		editor.putString("hls_file_size", saveHlsFileSize);
		// apply() updates the in-memory preferences at once and writes them to disk in the
		// background.
		editor.apply();
	}

	private static Map<String, Long> loadHlsFileSizeMap(final Context context) {
		Map<String, Long> map = new HashMap<String, Long>();

		// 共有の環境設定からHLSをプレビューしたファイルのサイズを取得
		SharedPreferences pref =
				context.getSharedPreferences("hls_preferences_data", Context.MODE_PRIVATE);
		String saveHlsFileSize = pref.getString("hls_file_size", null);

		if (saveHlsFileSize != null) {

			new StringBuilder().append("getHlsFileSizeMap saveHlsFileSize[").append(saveHlsFileSize).append("]");
			LogUtil.logStackTrace();

			String[] toks = saveHlsFileSize.split(";");
			for (final String tok : toks) {
				String[] keyValNames = tok.split("=");
				// Tokens that do not split into exactly one key and one value are dropped;
				// "a.ts=100;b.ts" loads only a.ts.
				if (keyValNames.length == 2) {
					map.put(keyValNames[0], Long.parseLong(keyValNames[1]));
				}
			}
		}

	    return map;
	}
}
