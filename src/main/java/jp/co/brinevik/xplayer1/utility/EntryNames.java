package jp.co.brinevik.xplayer1.utility;

/**
 * The media-file and save-folder helpers of FileUtils, under the name the library scan, the
 * comic readers and the image viewer use.
 */
public final class EntryNames extends FileUtils {
}
