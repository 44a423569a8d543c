/*
 * Reads and writes bookshelf rows in the "bookshelf_data" table through the helper inherited from
 * BaseDao, opening a fresh database connection for each public call and closing it in a finally
 * block that swallows close errors. Reads by name or row id go through queryBookshelves, which
 * turns each cursor row into a Bookshelf via loadFromCursor; getAllSortedBy repeats that loop
 * inline so it can pass an ORDER BY clause. Writes match rows by name, except updateNameByNo,
 * which matches by no. Only insertBookshelf and deleteBookshelf rethrow constraint failures; the
 * write methods print other errors and return normally.
 */
package jp.co.brinevik.xplayer1.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.co.brinevik.xplayer1.content.Bookshelf;

public final class BookshelfDao extends BaseDao {

	public BookshelfDao(Context context) {
		super(context);
		// Every query below selects these columns in this order; ROWID is listed explicitly so
		// SQLite's hidden row id is read along with no and name.
		this.columns = new String[] {
				"ROWID", 
				"no",
				"name"
		};
		this.tableName = "bookshelf_data";
	}

	/**
	 * Returns an empty list when no rows match and null if the query throws; the caller owns and
	 * closes db.
	 */
	private ArrayList queryBookshelves(SQLiteDatabase db, String where) {
		ArrayList<Bookshelf> ret = new ArrayList<Bookshelf>();
        Cursor cursor = null;
        
        try {
        	cursor = db.query(
                    this.tableName,
                    this.columns,
                    where,
                    null,
                    null,
                    null,
                    null);
            // moveToFirst is false on an empty result, so the loop is skipped and the empty list
            // is returned rather than null.
            if (cursor.moveToFirst()) {
                do {
                	Bookshelf obj = new Bookshelf();
                	obj.loadFromCursor(cursor);
                	ret.add(obj);
                } while (cursor.moveToNext());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        	// A null result tells callers the query failed, which differs from an empty list
        	// meaning no rows matched.
        	ret = null;
        }
        finally {
        	if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        
        return ret;
    }
	
	/**
	 * Looks up ROWID 1, not the lowest "no"; returns null when that row does not exist.
	 */
	public Bookshelf findFirst() {
		SQLiteDatabase db = null;
		Bookshelf ret = null;
		
		try {
			db = this.helper.getReadableDatabase();
			ArrayList<Bookshelf> bookshelves = queryBookshelves(db, "ROWID = 1");
			// The null check covers a failed query, so a failure and a missing row both give null.
			if (bookshelves != null && bookshelves.size() > 0) {
				ret = bookshelves.get(0);
			}
		}
		finally {
			try {
				if (db != null && db.isOpen()) {
					db.close();
				}
			} 
			catch (Exception e) {
				//none
			}
		}
		
		return ret;
	}
	
	public void insertBookshelf(int no, String name) {
		
		SQLiteDatabase db = null;
		try {
			db = this.helper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("no", no);
			values.put("name", name);
			
			// insertOrThrow raises an exception on failure where insert would return -1, so a
			// constraint violation reaches the catch that rethrows it.
			db.insertOrThrow(
	            this.tableName,
	            null,
	            values);
		}
        catch (SQLiteConstraintException sce) {
        	// Constraint failures reach the caller; other SQL errors are only printed, so the
        	// insert fails silently.
        	throw sce;
        }
        catch (SQLException e) {
        	e.printStackTrace();
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        finally {
        	try {
				if (db != null && db.isOpen()) {
					db.close();
				}
			} 
			catch (Exception e) {
				//none
			}
        }
	}
	
	
	public void deleteBookshelf(String name) {
		
		SQLiteDatabase db = null;
		try {
			db = this.helper.getWritableDatabase();
			
			// Deletes every row with this name; String.valueOf turns null into the text "null",
			// which is then escaped.
			db.delete(
	            this.tableName,
	            "name = " + DatabaseUtils.sqlEscapeString(String.valueOf(name)),
	            null);
		}
        catch (SQLiteConstraintException sce) {
        	// The finally block still closes db before this exception leaves the method.
        	throw sce;
        }
        catch (SQLException e) {
        	e.printStackTrace();
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        finally {
        	try {
				if (db != null && db.isOpen()) {
					db.close();
				}
			} 
			catch (Exception e) {
				//none
			}
        }
	}
	
	public ArrayList getAllBookshelves() {
		
		SQLiteDatabase db = null;
		// There is no catch here, so an exception from getReadableDatabase propagates; db then
		// stays null and the finally skips the close.
		try {
			db = this.helper.getReadableDatabase();
			// The list is fully built before finally closes db.
			return queryBookshelves(db, null);
		}
        finally {
        	try {
				if (db != null && db.isOpen()) {
					db.close();
				}
			} 
			catch (Exception e) {
				//none
			}
        }
	}
	
	public Bookshelf findByName(String name) {
		
		// sqlEscapeString quotes the name and doubles inner quotes, so O'Neil becomes 'O''Neil' in
		// the where clause.
		SQLiteDatabase db = null;
		Bookshelf ret = null;
		
		try {
			db = this.helper.getReadableDatabase();
			// Several rows may share a name; only the first returned is used.
			ArrayList<Bookshelf> bookshelves = queryBookshelves(db, "name = " + DatabaseUtils.sqlEscapeString(String.valueOf(name)));
			if (bookshelves != null && bookshelves.size() > 0) {
				ret = bookshelves.get(0);
			}
		}
		finally {
			try {
				if (db != null && db.isOpen()) {
					db.close();
				}
			} 
			catch (Exception e) {
				//none
			}
		}
		
		return ret;
	}
	
	public void updateNoByName(int no, String name) {
		SQLiteDatabase db = null;
		try {
			db = this.helper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("no", no);
			
			// Updates every row with this name.
			db.update(
				this.tableName, 
				values, 
				"name = " + DatabaseUtils.sqlEscapeString(String.valueOf(name)), 
				null);
		} 
		catch (SQLException e) {
			e.printStackTrace();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (db != null && db.isOpen()) {
					db.close();
				}
			} 
			catch (Exception e) {
				//none
			}
		}
	}
	
	public int getMaxNo() {
		SQLiteDatabase db = null;
		try {
			db = this.helper.getReadableDatabase();
			// max(no) is NULL on an empty table, which the cursor reads as 0; any error also gives
			// 0.
			String sql = "select max(no) from bookshelf_data";
			Cursor cursor = db.rawQuery(sql, null);
			// The aggregate query always yields exactly one row, so the result of moveToFirst is
			// not checked.
			cursor.moveToFirst();
			int ret = cursor.getInt(0);
			cursor.close();
			return ret;
		}
		catch (Exception e) {
			e.printStackTrace();
			// The finally block still runs after this value is chosen, so db is closed on the
			// error path too.
			return 0;
		}
		finally {
			try {
				if (db != null && db.isOpen()) {
					db.close();
				}
			} 
			catch (Exception e) {
				//none
			}
		}
	}
	
	
	/**
	 * orderby is used unchanged as the ORDER BY clause, for example "no ASC" to sort by no, and
	 * null leaves the order to SQLite; like queryBookshelves, this returns null on error.
	 */
	public ArrayList getAllSortedBy(String orderby) {
		ArrayList<Bookshelf> ret = new ArrayList<Bookshelf>();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = this.helper.getReadableDatabase();
            cursor = db.query(
                    this.tableName,
                    this.columns,
                    null,
                    null,
                    null,
                    null,
                    orderby);
            if (cursor.moveToFirst()) {
                do {
                	Bookshelf obj = new Bookshelf();
                	obj.loadFromCursor(cursor);
                	ret.add(obj);
                } while (cursor.moveToNext());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        	ret = null;
        }
        finally {
            // The cursor is closed before its database, and each close is guarded separately so a
            // failed query still releases db.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            try {
				if (db != null && db.isOpen()) {
					db.close();
				}
			} 
			catch (Exception e) {
				//none
			}
        }
        return ret;
    }
	
	public void updateNameByNo(int no, String name) {
		SQLiteDatabase db = null;
		try {
			db = this.helper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("name", name);
			
			// no is an int, so the concatenated clause is a plain number; every row with that no
			// is renamed.
			db.update(
				this.tableName, 
				values, 
				"no = " + no, 
				null);
		} 
		catch (SQLException e) {
			e.printStackTrace();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (db != null && db.isOpen()) {
					db.close();
				}
			} 
			catch (Exception e) {
				//none
			}
		}
	}
}
