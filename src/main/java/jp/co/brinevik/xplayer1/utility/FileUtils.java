package jp.co.brinevik.xplayer1.utility;

import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Static file helpers used by the folder-move flow.
 */
public final class FileUtils {

	/**
	 * This returns 0 for null, for missing paths, and for entries that are neither files nor
	 * directories. Directories are summed recursively.
	 */
	public static long getSize(File file) {
		long size = 0;

		if (file == null)
			return size;

		if (!file.exists())
			return size;

		if (file.isFile()) {
			return file.length();
		} else if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (File f : files) {
				size += getSize(f);
			}
		}

		return size;
	}

	public static void copyFile(File fromFile, File toFile) throws IOException {
		if (fromFile.isDirectory()) {
			copyDirectory(fromFile, toFile);
		} else {
			String fromFileName = fromFile.getPath();
			String toFileName = toFile.getPath();
			FileChannel fromChannel = new FileInputStream(fromFileName)
					.getChannel();
			FileChannel toChannel;
			try {
				toChannel = new FileOutputStream(toFileName).getChannel();
			} catch (IOException e) {
				fromChannel.close();
				throw e;
			}

			try {
				// The copy runs in chunks of 262,144 bytes. It loops because transferTo may copy
				// fewer bytes than requested.
				final int maxCount = 256 * 1024;
				final long size = fromChannel.size();
				long position = 0;
				while (position < size) {
					position += fromChannel.transferTo(position, maxCount,
							toChannel);
				}
			} finally {
				fromChannel.close();
				toChannel.close();
			}
		}
	}

	/**
	 * Children are deleted first, because a directory can only be deleted once it is empty.
	 */
	public static void deleteRecursively(File target) {
		if (!target.exists())
			return;

		if (target.isFile()) {
			target.delete();
		}
		if (target.isDirectory()) {
			File[] files = target.listFiles();
			for (int i = 0; i < files.length; ++i) {
				FileUtils.deleteRecursively(files[i]);
			}
			target.delete();
		}
	}

	/**
	 * This only renames, with no copy fallback. It returns false for null or missing src, or when
	 * the rename fails.
	 */
	public static boolean moveFile(File src, File dst) {
		if (src == null)
			return false;

		if (!src.exists())
			return false;

		return src.renameTo(dst);
	}

	/**
	 * This returns -1 if missing, -2 if not a directory, and 0 if StatFs throws. For example,
	 * 4096-byte blocks × 1000 available gives 4,096,000.
	 */
	public static long getAvailableSpace(File path) {
		long free = 0;

		try {
			if (!path.exists()) {
				free = -1;
			} else if (!path.isDirectory()) {
				free = -2;
			} else {
				StatFs fsStat = new StatFs(path.getPath());
				long blockLen = fsStat.getBlockSize();
				long availBlocks = fsStat.getAvailableBlocks();
				free = blockLen * availBlocks;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return free;
	}

	private static void copyDirectory(File fromFile, File toDir)
			throws IOException {
		if (fromFile.isFile()) {
			copyFile(fromFile, toDir);
		}

		if (!toDir.exists()) {
			toDir.mkdir();
		}

		File[] files = fromFile.listFiles();
		for (File file : files) {
			String fileName = file.getName();
			if (fileName.equals(".") || fileName.equals("..")) {
				continue;
			}

			File newFile = new File(toDir.getPath() + "/" + file.getName());
			if (file.isDirectory()) {
				copyDirectory(file, newFile);
			} else {
				copyFile(file, newFile);
			}
		}
	}
}
