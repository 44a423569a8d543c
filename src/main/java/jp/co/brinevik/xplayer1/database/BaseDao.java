/*
 * Abstract base that builds a database helper from the given context and holds the table name and
 * column list each subclass assigns.
 */
package jp.co.brinevik.xplayer1.database;

import android.content.Context;

public abstract class BaseDao {
	

	protected PlayerDatabaseHelper helper  = null;
	protected String    tableName          = null;
	protected String[]  columns            = null;
	
	/**
	 * 指定コンテキストのデータベースヘルパーを生成します。
	 * @param context
	 */
	public BaseDao(Context context){
		helper   = new PlayerDatabaseHelper(context);
	}
}
