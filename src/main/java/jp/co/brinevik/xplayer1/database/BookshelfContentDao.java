/*
 * Reads and updates rows of the contents_bookshelf_data table through the inherited helper. The
 * constructor fixes the table and its column list. findByBookshelfId opens a readable database and
 * hands it to queryItems, which turns each row into a ContentItem carrying only the file path.
 * resetBookshelf sets the bookshelf_id of rows with a given file path back to 1. Each public
 * method opens its own database and closes it in a finally block, so no connection outlives the
 * call.
 */
package jp.co.brinevik.xplayer1.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.co.brinevik.xplayer1.content.ContentItem;

/**
 * コンテンツと所属本棚の情報を格納したデータベースにアクセスするコントローラーです。
 */
public final class BookshelfContentDao extends BaseDao {
	/**
	 * コンテキストを指定してインスタンスを生成します。
	 */
	public BookshelfContentDao(Context context) {
		super(context);
		
		this.columns = new String[]{
				"ROWID",
				"bookshelf_id", 
				"file_path", 
				};
		
		this.tableName = "contents_bookshelf_data";
	}
	
	/**
	 * Walks the cursor from the first row to the last; on an empty result moveToFirst is false and
	 * an empty list is returned, and a query error is printed while the rows read before it are
	 * kept.
	 */
	private ArrayList queryItems(SQLiteDatabase db, String where){
		ArrayList items = new ArrayList();
		
		Cursor cursor = null;
		try{
			cursor = db.query(tableName, columns, where,
					null, null,
					null, null);
			if(cursor.moveToFirst()){
				do {
					ContentItem cItem = new ContentItem();
					
					cItem.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));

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
	 * 本棚IDを指定してコンテンツを検索します。
	 * @param bookshelfId
	 * @return ArrayList<ContentItem> コンテンツ情報のリスト
	 */
	public final ArrayList findByBookshelfId(int bookshelfId){
		SQLiteDatabase db = null;
		try{
			db = helper.getReadableDatabase();
			return queryItems(db, "bookshelf_id = " + bookshelfId);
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
	 * 指定パスのコンテンツの本棚IDを1に設定します。
	 * @param path ファイルパス
	 */
	public final void resetBookshelf(String path){
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("bookshelf_id", 1);
			db.update(tableName, values, "file_path = ?", new String[]{String.valueOf(path)});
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
