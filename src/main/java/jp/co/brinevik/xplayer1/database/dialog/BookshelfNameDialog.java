/*
 * Shows a single-line text dialog for naming a bookshelf and writes the result through
 * BookshelfDao only when OK is pressed. With a null name it adds a new shelf; otherwise it renames
 * the shelf found under that name. The caller's dismiss listener is passed to the dialog as is, so
 * it runs however the dialog closes.
 */
package jp.co.brinevik.xplayer1.database.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import jp.co.brinevik.xplayer1.content.Bookshelf;
import jp.co.brinevik.xplayer1.database.BookshelfDao;
import jp.co.brinevik.xplayer1.ui.DialogEx;

/**
 * 本棚名の入力ダイアログ。OKで本棚を追加または名前を変更し、閉じたときに listener を呼ぶ
 */
public final class BookshelfNameDialog {

	/**
	 * 新しい本棚を末尾に追加する
	 */
	public static void show(Context context, DialogInterface.OnDismissListener listener) {
		show(context, null, listener);
	}

	/**
	 * name の本棚の名前を変更する。name が null なら本棚を追加する
	 */
	public static void show(final Context context, final String name, DialogInterface.OnDismissListener listener) {
		final EditText edit = new EditText(context);
		edit.setSingleLine(true);
		edit.setText(name);

		new DialogEx.Builder(context)
			.setTitle("本棚名")
			.setContentView(edit)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					// Surrounding spaces are trimmed; a name that is empty after trimming saves
					// nothing.
					String newName = edit.getText().toString().trim();
					if (newName.length() == 0) {
						return;
					}
					BookshelfDao dao = new BookshelfDao(context);
					if (name == null) {
						// A new shelf is numbered one past the highest existing number, e.g. a
						// maximum of 4 gives 5.
						dao.insertBookshelf(dao.getMaxNo() + 1, newName);
					} else {
						// The shelf is looked up again by its old name at click time; if it no
						// longer exists, nothing is renamed.
						Bookshelf bookshelf = dao.findByName(name);
						if (bookshelf != null) {
							dao.updateNameByNo(bookshelf.getNo(), newName);
						}
					}
				}
			})
			.setNegativeButton("キャンセル", null)
			.setOnDismisListener(listener)
			.show();
	}
}
