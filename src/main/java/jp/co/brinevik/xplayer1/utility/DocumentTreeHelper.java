/*
 * Maps real file paths onto a Storage Access Framework tree through DocumentFile. An instance
 * pairs a tree URI with a root path, taken either from a chosen tree or from the saved settings.
 * Every operation resolves its path against that root and walks down with findDocument, and the
 * static helpers search every tree granted in the settings. Lookups return null rather than throw
 * when the tree is missing or does not hold the path.
 */
package jp.co.brinevik.xplayer1.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;

import jp.co.brinevik.xplayer1.config.AppConfig;

/**
 * Files on a granted document tree (SDカード), named by their real paths. A path is reached by
 * walking the tree from its root, whose real path comes from the tree's document id:
 * "primary:dir" lies on the shared storage, "ABCD-1234:dir" on /storage/ABCD-1234.
 */
public final class DocumentTreeHelper {

	private final Context context;
	private final Uri treeUri;
	// The root document's folder; names that are not absolute are taken inside it.
	private final String rootPath;

	/**
	 * Works on the tree chosen with ACTION_OPEN_DOCUMENT_TREE; the root is the chosen folder.
	 */
	public DocumentTreeHelper(Context context, Intent result) {
		this.context = context;
		this.treeUri = result.getData();
		this.rootPath = getPathFromTreeUri(context, treeUri);
	}

	/**
	 * Works on the tree saved in the settings; the root is the save folder.
	 */
	public DocumentTreeHelper(Context context) {
		this.context = context;
		String uri = SettingPrefs.getTreeUri(context);
		this.treeUri = uri == null ? null : Uri.parse(uri);
		// Here the root is the save folder, not the tree's own root, so relative names are taken
		// inside the save folder, and lookups succeed only if that folder lies within the tree.
		this.rootPath = AppConfig.saveDirectory;
	}

	public Uri getTreeUri() {
		return treeUri;
	}

	public DocumentFile getRootDocument() {
		return findFile(new File(rootPath));
	}

	private File resolve(File file) {
		// With rootPath "/storage/ABCD-1234/comics", "a.zip" becomes
		// "/storage/ABCD-1234/comics/a.zip"; an absolute path is used unchanged.
		return file.isAbsolute() ? file : new File(rootPath, file.getPath());
	}

	public DocumentFile findFile(File file) {
		return findDocument(context, treeUri, resolve(file), false);
	}

	public boolean containsName(String name) {
		return findFile(new File(name)) != null;
	}

	public boolean deleteFile(File file) {
		DocumentFile document = findFile(file);
		return document != null && document.delete();
	}

	/**
	 * Deletes the file if present and creates it again, empty.
	 */
	public DocumentFile replaceFile(File file) {
		deleteFile(file);
		// The parent is looked up without creating folders, so a missing parent yields null and no
		// file.
		DocumentFile parent = findFile(resolve(file).getParentFile());
		return parent == null ? null : parent.createFile("application/octet-stream", file.getName());
	}

	/**
	 * Renames a file of the root folder. As with File.renameTo, a file already holding the new
	 * name is replaced.
	 */
	public boolean renameFile(String from, String to) {
		DocumentFile document = findFile(new File(from));
		// A missing source returns before anything is deleted, so a file named to is then left
		// alone.
		if (document == null) {
			return false;
		}
		deleteFile(new File(to));
		return document.renameTo(to);
	}

	/**
	 * Creates the folder, and any missing folder above it, inside the tree.
	 */
	public void createDirectoryFor(File dir) {
		findDocument(context, treeUri, resolve(dir), true);
	}

	/**
	 * Creates the folder name inside the folder document parent (from findUriForFile).
	 */
	public DocumentFile createDirectory(String name, Uri parent) {
		// findDocument walks from the tree root named in the parent URI down to the folder whose
		// real path the parent's document id gives.
		DocumentFile folder = findDocument(context, parent, new File(toPath(DocumentsContract.getDocumentId(parent))), false);
		return folder == null ? null : folder.createDirectory(name);
	}

	public UriFileWriter getDocumentWrapper(Uri uri) {
		return new UriFileWriter(uri, context);
	}

	/**
	 * Document URI of the file in the first granted tree that holds it, or null.
	 */
	public static Uri findUriForFile(Context context, File file) {
		for (String uri : SettingPrefs.getTreeUris(context)) {
			DocumentFile document = findDocument(context, Uri.parse(uri), file, false);
			if (document != null) {
				return document.getUri();
			}
		}
		return null;
	}

	public static String getPathFromTreeUri(Context context, Uri treeUri) {
		return toPath(DocumentsContract.getTreeDocumentId(treeUri));
	}

	private static String toPath(String documentId) {
		// Limit 2 keeps any later ':' in the folder part. "primary" (in any case) or an id with no
		// folder maps to the volume root, and "ABCD-1234:Music/x" gives
		// "/storage/ABCD-1234/Music/x".
		String[] parts = documentId.split(":", 2);
		String volume = "primary".equalsIgnoreCase(parts[0]) ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + parts[0];
		return parts.length < 2 || parts[1].length() == 0 ? volume : volume + "/" + parts[1];
	}

	/**
	 * The document for file in the tree, or null when the tree does not hold it. With create,
	 * missing folders on the way are made.
	 */
	static DocumentFile findDocument(Context context, Uri tree, File file, boolean create) {
		if (tree == null) {
			return null;
		}
		// Both paths get a trailing '/' so the prefix test matches whole folder names: root
		// "/storage/X/a/" rejects "/storage/X/ab/f", and the root itself matches with an empty
		// rest.
		String root = getPathFromTreeUri(context, tree) + "/";
		String path = file.getAbsolutePath() + "/";
		if (!path.startsWith(root)) {
			return null;
		}
		DocumentFile document = DocumentFile.fromTreeUri(context, tree);
		for (String name : path.substring(root.length()).split("/")) {
			// Empty names from doubled or trailing slashes are skipped, and once a step finds
			// nothing the document stays null to the end.
			if (document != null && name.length() > 0) {
				DocumentFile child = document.findFile(name);
				// Missing steps are created only in create mode, and then as folders, so with
				// create even the last name, if missing, is made a folder.
				document = child == null && create ? document.createDirectory(name) : child;
			}
		}
		return document;
	}
}
