/*
 * Size and free-space helpers. getFolderSize walks a directory tree recursively, summing file
 * lengths but skipping every directory named appli or cache, and hasEnoughSpace compares that
 * total with a cap. isSamePartition treats two paths whose FileUtils.getAvailableSpace values are
 * equal as one partition.
 */
package jp.co.brinevik.xplayer1.utility;

import java.io.File;

import jp.co.brinevik.xplayer1.config.AppConfig;

/**
 * 制限ユーティリティ定義.
 */
public final class Limits {

	/**
	 * キャッシュサイズ取得
	 *
	 * @return キャッシュサイズ
	 */
	public static long getStorageLimit() {
		return FileUtils.getAvailableSpace(new File(AppConfig.saveDirectory));
	}

	/**
	 * ファイル/ディレクトリサイズ取得
	 *
	 * @param directory
	 *            ディレクトリ
	 * @return 指定位置のサイズ
	 */
	public static long getFolderSize(File directory) {
		long ret = 0;
		// A null or missing path counts as 0 bytes.
		if (null != directory && directory.exists()) {
			if (directory.isDirectory()) {
				// DIRECTORY
				if ("appli".equals(directory.getName()) || "cache".equals(directory.getName())) {
					// 例外で何もしない
				} else {
					// listFiles returns null when the directory cannot be read, which also counts
					// as 0.
					File[] children = directory.listFiles();
					if (null != children) {
						for (int index = 0; index < children.length; index++) {
							ret += getFolderSize(children[index]);
						}
					}
				}
			} else {
				// FILE
				ret = directory.length();
			}
		}
		return ret;
	}

	/**
	 * 対象ディレクトリが指定キャパシティを満たすか判定
	 *
	 * @param capacity
	 *            キャパシティ-MAX
	 * @param path
	 *            ディレクトリ情報
	 * @return 判定結果
	 */
	public static final boolean hasEnoughSpace(long capacity, String path) {
		boolean ret = false;
		if (null != path) {
			// True only when the size is strictly below capacity: 100 bytes used with capacity 100
			// gives false. A null path gives false.
			ret = capacity > getFolderSize(new File(path));
		}
		return ret;
	}

	/**
	 * 指定したパスが同一のパーティションかを確かめる.
	 *
	 * @param path
	 *            パス
	 * @param other
	 *            パス比較用
	 * @return 結果
	 */
	public final static boolean isSamePartition(String path, String other) {
		boolean ret = false;
		long size = FileUtils.getAvailableSpace(new File(path));
		// A negative free-space value gives false without checking other.
		if (size >= 0) {
			ret = size == FileUtils.getAvailableSpace(new File(other));
		}
		return ret;
	}
}
