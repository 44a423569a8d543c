/*
 * Accesses the library_data table, whose rows are identified by the pair content_id and file_id,
 * matched with bound arguments in queryByIds, deleteByIds and update. List queries return
 * ContentItem objects holding only content_id and file_id, while the single-row lookup returns a
 * Cursor over the full column list. findAllSorted, findAll, insert, delete, update and findByIds
 * each open the database and close it in a finally block. For transactional deletes, openForWrite
 * begins a transaction, deleteInTransaction works inside it, and finishTransaction commits only
 * when told the work succeeded, then closes the database.
 */
package jp.co.brinevik.xplayer1.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.utility.LogUtil;
import jp.co.brinevik.xplayer1.utility.SettingPrefs;

/**
 * 「library_data」テーブルにアクセスするコントローラークラスです。
 */
public final class LibraryDao extends BaseDao {
	
	/**
	 * コンテキストを指定してインスタンスを生成します。
	 */
	public LibraryDao(Context context){
		super(context);
		
		// The index comments count from zero, so image_url is the twenty-first entry; inserting or
		// reordering names shifts those positions.
		this.columns = new String[]{
				"ROWID",
				"content_id",
				"is_sample",
				"user_id",
				"decryption_key",
				"file_id",
				"title",
				"search_words",
				"category_name",
				"content_type",
				"people_name",
				"people_kana",
				"maker_name",
				"maker_kana",
				"label_name",
				"label_kana",
				"series_name",
				"director_name",
				"director_kana",
				"tags",
				"image_url",                // 20
				"cover_path",               // 21
				"file_path",                // 22
				"file_size_url",            // 23
				"download_url",
				"detail_page_url",
				"expiration_date",
				"paid_datetime",
				"file_size",
				"subcategory_code",
				"subcategory_name",
				"download_type",
				"is_vr",
				"vr_type",
				"play_check_url",
				"format",
		};
		
		this.tableName = "library_data";
	}

	/**
	 * Runs an unfiltered query over the whole table in the given order and keeps only file_id and
	 * content_id per row; an empty table yields an empty list, and a query error is printed and
	 * returns the rows read before it.
	 */
	private ArrayList queryOrdered(SQLiteDatabase db, String orderBy){
		new StringBuilder("getContentIdList [where]").append((String) null)
				.append(" [groupBy]").append((String) null)
				.append(" [having]").append((String) null)
				.append(" [orderBy]").append(orderBy);
		LogUtil.logStackTrace();
		
		ArrayList items = new ArrayList();
		
		Cursor cursor = null;
		try{
			cursor = db.query(tableName, columns, null,
					null, null,
					null, orderBy);
			if(cursor.moveToFirst()){
				do {
					ContentItem cItem = new ContentItem();
					
					String fileId = cursor.getString(
							cursor.getColumnIndex("file_id"));
					String contentId = cursor.getString(
							cursor.getColumnIndex("content_id"));
					cItem.setFileId(fileId);
					cItem.setContentId(contentId);

					items.add(cItem);
				} while (cursor.moveToNext());
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return items;
	}
	
	/**
	 * トランザクションを完了させます。
	 * @param db 対象のデータベース
	 * @param isSuccess 成否
	 */
	public static boolean finishTransaction(SQLiteDatabase db, boolean isSuccess){
		try{
			try{
				if(isSuccess)
					db.setTransactionSuccessful();
			}
			finally{
				if(db != null && db.isOpen()){
					db.endTransaction();
					db.close();
				}
			}
			return true;
		}
		catch(Exception ex){
			return false;
		}
	}
	
	/**
	 * トランザクションを開始します。
	 * @return トランザクションを開始したデータベース
	 */
	public final SQLiteDatabase openForWrite(){
		// The caller owns the returned database and its open transaction and must end it, for
		// example through finishTransaction, which also closes it.
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		return db;
	}
	
	/**
	 * 表示順設定に従い、ライブラリの内容を取得します。
	 */
	public final ArrayList findAllSorted(Context context){
		SQLiteDatabase db = null;
		try{
			String orderBy = "";
			
			// 表示順設定を取得し、クエリのOrderByを組み立てる
			int sort = SettingPrefs.getSortItem(context);
			// Codes 0 and 1 order by row id; codes 2 to 9 give ascending and descending sorts on
			// title, label, file size or purchase time, each tie broken by the highest row id
			// first. For example, code 7 puts the largest file first and, among equal sizes, the
			// latest-added row. Any other code leaves orderBy empty.
			switch (sort){
			case 0:
				orderBy = "rowid asc";
				break;
				
			case 1:
				orderBy = "rowid desc";
				break;
				
			case 2:
				orderBy = "title asc, rowid desc";
				break;
				
			case 3:
				orderBy = "title desc, rowid desc";
				break;
				
			case 4:
				orderBy = "label_name asc, rowid desc";
				break;
				
			case 5:
				orderBy = "label_name desc, rowid desc";
				break;
				
			case 6:
				// abs() makes SQLite compare the value as a number, so a size stored as text sorts
				// by magnitude rather than character by character.
				orderBy = "abs(file_size) asc, rowid desc";
				break;
				
			case 7:
				orderBy = "abs(file_size) desc, rowid desc";
				break;
				
			case 8:
				orderBy = "paid_datetime asc, rowid desc";
				break;
				
			case 9:
				orderBy = "paid_datetime desc, rowid desc";
				break;
			}
			
			db = helper.getReadableDatabase();
			return queryOrdered(db, orderBy);
		}
		finally{
			if(db != null){
				try{
					if(db.isOpen()) db.close();
				}
				catch(Exception ex2){};
			}
		}
	}
	
	/**
	 * ライブラリにレコードを追加します。
	 * @param values 追加するレコードの内容
	 */
	public final void insert(ContentValues values){
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			// insertOrThrow passes constraint and other SQL failures up to the caller instead of
			// returning -1 as insert would, and the database is still closed in finally.
			db.insertOrThrow(tableName, null, values);
		}
		catch(SQLiteConstraintException ex){
			throw ex;
		}
		catch(SQLException ex){
			throw ex;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			if(db != null){
				try{
					if(db.isOpen()) db.close();
				}
				catch(Exception ex2){}
			}
		}
	}
	
	/**
	 * トランザクションのもと、ライブラリからレコードを削除します。
	 * @param db トランザクションのデータベース
	 * @param contentId 削除するレコードのコンテントID
	 * @param fileId 削除するレコードのファイルID
	 * @return true=削除成功 false=削除失敗
	 */
	public final boolean deleteInTransaction(SQLiteDatabase db, String contentId, String fileId){
		boolean isSuccess = false;
		try{
			isSuccess = deleteByIds(db, contentId, fileId);
		}
		finally{
			if(!isSuccess && db != null && db.isOpen()){
				db.endTransaction();
				db.close();
			}
		}
		return isSuccess;
	}
	
	/**
	 * ライブラリからレコードを削除します。
	 * トランザクションが不要な場合に使用します。
	 * @param contentId 削除するレコードのコンテントID
	 * @param fileId 削除するレコードのファイルID
	 */
	public final boolean delete(String contentId, String fileId){
		boolean isSuccess = false;
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			isSuccess = deleteByIds(db, contentId, fileId);
		}
		catch(SQLiteConstraintException ex){
			throw ex;
		}
		catch(SQLException ex){
			ex.printStackTrace();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			if(db != null){
				try{
					if(db.isOpen()) db.close();
				}
				catch(Exception ex2){}
			}
		}
		return isSuccess;
	}
	
	private boolean deleteByIds(SQLiteDatabase db, String contentId, String fileId){
		// String.valueOf binds a null id as the text null.
		int rows = db.delete(tableName, 
				"content_id = ? AND file_id = ?", 
				new String[]{String.valueOf(contentId), String.valueOf(fileId)});
		// Success means exactly one row matched the pair; zero rows, or several rows sharing the
		// same ids, count as failure even though every matching row has been deleted.
		return (rows == 1);
	}

	/**
	 * ライブラリを検索し、指定のコンテンツの情報を取得します。
	 * @param contentId コンテントID
	 * @param fileId ファイルID
	 * @return 検索結果のカーソル。見つからなかった場合はnull。
	 */
	public final Cursor findByIds(String contentId, String fileId){
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = helper.getReadableDatabase();
			cursor = queryByIds(db, contentId, fileId);
		}
		finally{
			if(db != null){
				try{
					if(db.isOpen()) db.close();
				}
				catch(Exception ex2){}
			}
		}
		return cursor;
	}
	
	private Cursor queryByIds(SQLiteDatabase db, String contentId, String fileId){
		Cursor cursor = null;
		
		LogUtil.logWarning("contentId=" + contentId
				+ " fileID=" + fileId);

		String where = "content_id = ? AND file_id = ?";
		
		try {
			cursor = db.query(tableName, columns, where, 
					new String[]{String.valueOf(contentId), String.valueOf(fileId)}, null, null, null);
			// 該当レコードが無い場合はnullを返す
			if (cursor.getCount() == 0) {
				cursor.close();
				cursor = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			cursor = null;
		}
		return cursor;
	}

	/**
     * ライブラリーの情報をROWIDの降順で取得します。
	 */
	public final ArrayList findAll(){
		SQLiteDatabase db = null;
		try{
			db = helper.getReadableDatabase();
			return queryOrdered(db, "ROWID DESC");
		}
		finally{
			if(db != null){
				try{
					if(db.isOpen()) db.close();
				}
				catch(Exception ex2){}
			}
		}
	}
    
	
	/**
     * ライブラリーの情報を更新します。
     * @param values 保存データ
     */
	public final void update(ContentValues values){
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			// The row to change is located by the content_id and file_id carried inside values
			// itself, so both keys must be present; a missing key is bound as the text null.
			db.update(tableName, values, 
					"content_id = ? AND file_id = ?",
					new String[]{String.valueOf(values.getAsString("content_id")),
							String.valueOf(values.getAsString("file_id"))});
		}
		catch(SQLiteConstraintException ex){
			throw ex;
		}
		catch(SQLException ex){
			ex.printStackTrace();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			if(db != null){
				try{
					if(db.isOpen()) db.close();
				}
				catch(Exception ex2){}
			}
		}
	}
}
