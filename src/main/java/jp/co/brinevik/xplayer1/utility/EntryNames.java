package jp.co.brinevik.xplayer1.utility;

/**
 * The media-file and save-folder helpers of FileUtils, under the name the library scan, the
 * comic reader and the folder move use.
 */
public final class EntryNames extends FileUtils {
}
