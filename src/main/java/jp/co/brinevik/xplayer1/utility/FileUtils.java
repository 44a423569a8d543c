package jp.co.brinevik.xplayer1.utility;

import android.content.Context;
import android.net.Uri;
import android.os.StatFs;
import android.support.v4.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

import jp.co.brinevik.xplayer1.config.AppConfig;

/**
 * Static file helpers used by the folder-move flow.
 * ファイル判定・保存フォルダ用ユーティリティ.
 * Media kinds are told apart by the file extension alone (case ignored). The save folder path is
 * kept in the key file AppConfig.dataPathFile. EntryNames is this class under another name.
 */
public class FileUtils {

	private static final String[] IMAGE_EXTENSIONS = { "jpg", "jpeg", "png", "gif", "bmp", "webp" };
	private static final String[] VIDEO_EXTENSIONS = { "mp4", "m4v", "3gp", "3g2", "mov", "mkv", "webm", "avi", "wmv", "flv", "mpg", "mpeg" };
	private static final String[] AUDIO_EXTENSIONS = { "mp3", "m4a", "aac", "wav", "ogg", "flac", "mid", "wma", "amr" };
	// Encrypted movies/pages, HLS playlists, partial downloads and comic archives the app writes.
	private static final String[] APP_EXTENSIONS = { "dod", "dog", "m3u8", "downloading", "zip" };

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

	/**
	 * Text after the last dot of the name, without the dot, or null when the name has none.
	 */
	public static String getExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot <= name.lastIndexOf('/') ? null : name.substring(dot + 1);
	}

	private static boolean hasExtension(String path, String[] extensions) {
		if (path == null) {
			return false;
		}
		String extension = getExtension(path);
		for (String candidate : extensions) {
			if (candidate.equalsIgnoreCase(extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * File name without its folders and without its extension.
	 */
	public static String getBaseName(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public static boolean isImagePath(String path) {
		return hasExtension(path, IMAGE_EXTENSIONS);
	}

	public static boolean isVideoPath(String path) {
		return hasExtension(path, VIDEO_EXTENSIONS);
	}

	public static boolean isAudioPath(String path) {
		return hasExtension(path, AUDIO_EXTENSIONS);
	}

	public static boolean isZipPath(String path) {
		return hasExtension(path, new String[] { "zip" });
	}

	public static boolean isImageFile(File file) {
		return file.isFile() && isImagePath(file.getName());
	}

	/**
	 * ".dog" is an image whose head is encrypted (see BitmapLoader.decodeDogFile).
	 */
	public static boolean isDogFile(File file) {
		return file.isFile() && hasExtension(file.getName(), new String[] { "dog" });
	}

	public static boolean isVideoFile(File file) {
		return file.isFile() && isVideoPath(file.getName());
	}

	public static boolean isAudioFile(File file) {
		return file.isFile() && isAudioPath(file.getName());
	}

	public static boolean isZipFile(File file) {
		return file.isFile() && isZipPath(file.getName());
	}

	// First matching file directly inside dir, by name order. A plain file lists as null.
	private static String findFirst(File dir, boolean dog) {
		File[] files = dir.listFiles();
		if (files == null) {
			return null;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (dog ? isDogFile(file) : isImageFile(file)) {
				return file.getPath();
			}
		}
		return null;
	}

	/**
	 * Path of the first image in the folder, or null (also for a plain file).
	 */
	public static String findFirstImage(File dir) {
		return findFirst(dir, false);
	}

	public static String findFirstImagePath(String dirPath) {
		return findFirstImage(new File(dirPath));
	}

	public static boolean containsImage(File dir) {
		return findFirst(dir, false) != null;
	}

	public static boolean containsDogFile(File dir) {
		return findFirst(dir, true) != null;
	}

	/**
	 * Reads the save folder path recorded by writeKeyFile.
	 */
	public static String readKeyFile() throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(AppConfig.dataPathFile), "UTF-8"));
		try {
			return reader.readLine();
		} finally {
			reader.close();
		}
	}

	/**
	 * Records dir (with its trailing slash) as the save folder; AppConfig.applySaveDirectory
	 * applies it on the next start.
	 */
	public static boolean writeKeyFile(String dir) {
		File keyFile = new File(AppConfig.dataPathFile);
		keyFile.getParentFile().mkdirs();
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(keyFile), "UTF-8");
			try {
				writer.write(dir);
			} finally {
				writer.close();
			}
			return true;
		} catch (IOException e) {
			LogUtil.logError("writeKeyFile failed", e);
			return false;
		}
	}

	/**
	 * Writes and removes a temporary file, since canWrite() can be true on storage that refuses
	 * writes.
	 */
	public static boolean canWriteDirectory(String path) {
		try {
			File.createTempFile("temp", null, new File(path)).delete();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Whether the folder can be written through a granted document tree.
	 */
	public static boolean isWritablePath(Context context, String path) {
		return canWriteToTree(context, new File(path, "temp"), DocumentTreeHelper.findUriForFile(context, new File(path)));
	}

	/**
	 * Creates target in its folder through the tree, then deletes it again. False for a null tree.
	 */
	public static boolean canWriteToTree(Context context, File target, Uri tree) {
		DocumentFile parent = DocumentTreeHelper.findDocument(context, tree, target.getParentFile(), false);
		DocumentFile temp = parent == null ? null : parent.createFile("application/octet-stream", target.getName());
		return temp != null && temp.delete();
	}

	/**
	 * Moves the entries of src into dstDir, by copy or by rename, and adds each entry made in
	 * dstDir to done so that the caller can undo it. The "appli" and "cache" folders, which
	 * Limits.getFolderSize leaves out as well, and dstDir itself stay where they are.
	 */
	public static void transferFiles(String src, String dstDir, boolean copy, ArrayList<File> done) throws IOException {
		if (src == null) {
			return;
		}
		File dst = new File(dstDir);
		File[] entries = new File(src).listFiles();
		if (entries == null) {
			throw new IOException("cannot list " + src);
		}
		for (File entry : entries) {
			if ("appli".equals(entry.getName()) || "cache".equals(entry.getName()) || entry.equals(dst)) {
				continue;
			}
			File target = new File(dst, entry.getName());
			if (copy) {
				FileUtils.copyFile(entry, target);
			} else if (!FileUtils.moveFile(entry, target)) {
				throw new IOException("cannot move " + entry);
			}
			done.add(target);
		}
	}

	/**
	 * Deletes what the app wrote into dir: its downloads and the "cache" and "comic" folders.
	 * Other files stay.
	 */
	public static void deleteAppFiles(String dir) {
		File[] entries = new File(dir).listFiles();
		if (entries == null) {
			return;
		}
		for (File entry : entries) {
			if ("cache".equals(entry.getName()) || "comic".equals(entry.getName()) || hasExtension(entry.getName(), APP_EXTENSIONS)) {
				FileUtils.deleteRecursively(entry);
			}
		}
	}
}
