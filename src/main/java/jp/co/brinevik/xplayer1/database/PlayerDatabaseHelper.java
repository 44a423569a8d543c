/*
 * Creates and migrates the player's SQLite database. onCreate builds the bookshelf,
 * content-to-bookshelf and library tables in one transaction, and onUpgrade adds the columns that
 * later schema versions introduced. SQLiteOpenHelper calls onCreate on first open, and calls
 * onUpgrade when the stored version is below DB_VERSION.
 */
package jp.co.brinevik.xplayer1.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.brinevik.xplayer1.utility.LogUtil;

public final class PlayerDatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "xplayer.db";
	/**
	 * Raising this makes onUpgrade run on existing databases, so each new version needs a branch
	 * there that leaves upgraded databases with the same columns onCreate makes.
	 */
	private static final int DB_VERSION = 5;

	public PlayerDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * データベースの作成
	 *
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			LogUtil.logStackTrace();
			// All CREATE statements share one transaction, so if one throws, endTransaction rolls
			// the others back because setTransactionSuccessful was never reached.
			db.beginTransaction();

			StringBuffer sb = new StringBuffer();
			sb.append("CREATE TABLE IF NOT EXISTS bookshelf_data (")
					.append(" no INTEGER,").append(" name TEXT").append(");");
			db.execSQL(sb.toString());

			sb.setLength(0);
			sb.append("CREATE TABLE IF NOT EXISTS contents_bookshelf_data (")
					.append(" bookshelf_id INTEGER,")
					.append(" file_path TEXT").append(");");
			db.execSQL(sb.toString());

			sb.setLength(0);
			sb.append("CREATE TABLE IF NOT EXISTS library_data (")
					.append(" ROWID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,")

					.append(" content_id TEXT,").append(" is_sample INTEGER,")
					.append(" title TEXT,").append(" search_words TEXT,")
					.append(" category_name TEXT,")
					.append(" content_type TEXT,")
					.append(" people_name TEXT,").append(" people_kana TEXT,")
					.append(" maker_name TEXT,").append(" maker_kana TEXT,")
					.append(" cover_path TEXT,").append(" file_path TEXT,")
					.append(" image_url TEXT,").append(" file_id TEXT,")
					.append(" file_size_url TEXT,").append(" user_id TEXT,")
					.append(" decryption_key TEXT,")
					.append(" label_name TEXT,").append(" label_kana TEXT,")
					.append(" series_name TEXT,").append(" tags TEXT,")
					.append(" director_name TEXT,")
					.append(" director_kana TEXT,")
					.append(" download_url TEXT,")
					.append(" detail_page_url TEXT,")
					.append(" expiration_date TEXT,")
					.append(" paid_datetime TEXT,").append(" file_size TEXT,")
					.append(" subcategory_code TEXT,")
					.append(" subcategory_name TEXT,")
					.append(" download_type INTEGER,").append(" is_vr INTEGER,")
					.append(" vr_type TEXT,")
					.append(" play_check_url TEXT,")
					.append(" format TEXT").append(");");
			db.execSQL(sb.toString());

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase,
	 *      int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		StringBuilder sbLog = new StringBuilder();
		sbLog.append("SQLiteOpenHelper.onUpgrade start oldVersion[")
			 .append(oldVersion)
			 .append("], newVersion[")
			 .append(newVersion)
			 .append("]");

		LogUtil.logStackTrace();

		// When oldVersion is not below newVersion, nothing is changed.
		if (oldVersion < newVersion) {
			try {
				db.beginTransaction();

				// Versions 1 to 3 all lack play_check_url, so each branch runs the same ALTER.
				// Version 4 already has the column and only gets format below. For example,
				// oldVersion 2 adds play_check_url and then format, while oldVersion 4 adds only
				// format.
				if (oldVersion == 1) {
					
					String sql = "alter table library_data add play_check_url TEXT;";
					db.execSQL(sql);
					
				} else if (oldVersion == 2) {
					String sql = "alter table library_data add play_check_url TEXT;";
					db.execSQL(sql);
				} else if (oldVersion == 3) {
					String sql = "alter table library_data add play_check_url TEXT;";
					db.execSQL(sql);
				} 
				
				// This check is kept outside the chain above so that every version up to 4 also
				// gains the format column.
				if (oldVersion <= 4) {
					String sql = "alter table library_data add format TEXT;";
					db.execSQL(sql);
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

}
