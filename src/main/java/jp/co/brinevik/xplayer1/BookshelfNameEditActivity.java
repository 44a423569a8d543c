/*
 * Lets the user reorder, add, rename and delete bookshelves in a sortable list. Names come from
 * BookshelfDao ordered by their stored number, and the activity and the adapter share one list of
 * them. BookshelfSortListener rearranges that list during a drag and saves each name's index as
 * its number on drop, while the adapter draws the rows and wires their icons for selection and
 * deletion. The add button and a tap on a name open BookshelfNameDialog; after an add the list and
 * adapter are rebuilt, and after a rename the names are reloaded into a new shared list.
 */
package jp.co.brinevik.xplayer1;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.content.Bookshelf;
import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.database.BookshelfContentDao;
import jp.co.brinevik.xplayer1.database.BookshelfDao;
import jp.co.brinevik.xplayer1.database.dialog.BookshelfNameDialog;
import jp.co.brinevik.xplayer1.ui.DialogEx;
import jp.co.brinevik.xplayer1.ui.SortableListView;

public class BookshelfNameEditActivity extends BaseActivity {

	/**
	 * Names in display order. onItemMoved edits this list and saveBookshelfOrder writes its indexes, so
	 * the adapter's names must refer to the same list.
	 */
	private ArrayList                bookshelfNames = null;
	/**
	 * Index of the row held in a drag, or -1 when none; getView draws that row invisible, and the
	 * sort listener sets it on press, move and drop.
	 */
	private int                      draggedIndex = -1;
	private BookshelfNameAdapter     adapter = null;
	private SortableListView         listView = null;
	
	/**
	 * Builds a fresh names list, adapter and sort listener from the database. It runs on create
	 * and again after the add dialog closes, so the new adapter replaces the old one along with
	 * its selection state. The count is set explicitly because the adapter is built with no items
	 * and reports only what setCount gives it.
	 */
	private void setupList() {
		this.bookshelfNames = this.loadBookshelfNames();
		this.adapter = new BookshelfNameAdapter(this, this.bookshelfNames);
		this.adapter.setCount(this.bookshelfNames.size());

		this.listView = (SortableListView)this.findViewById(R.id.list);
		this.listView.setSortListener(new BookshelfSortListener());
		this.listView.setAdapter(this.adapter);
		this.listView.setFastScrollEnabled(true);
	}
	
	/**
	 * Returns names ordered by the stored number ascending; when the DAO returns null or an empty
	 * list, the result holds the single entry "default", so the screen never shows an empty list.
	 */
	protected final ArrayList loadBookshelfNames() {
		ArrayList names = new ArrayList();
		BookshelfDao dao = new BookshelfDao(this);
		ArrayList bookshelves = dao.getAllSortedBy("no ASC");
		if (bookshelves != null && !bookshelves.isEmpty()) {
			for (Object o:bookshelves) {
				Bookshelf bookshelf = (Bookshelf)o;
				names.add(bookshelf.getName());
			}
		} else {
			// add default name when no bookshelf is stored
			names.add("default");
		}
		return names;
	}
	
	/**
	 * Writes each name's current list index as its number, matched by name: for [B, C, A] it
	 * stores B=0, C=1, A=2.
	 */
	protected final void saveBookshelfOrder() {
		BookshelfDao dao = new BookshelfDao(this);
		int i = 0;
		for (Object o:this.bookshelfNames) {
			String bookshelfName = (String)o;
			dao.updateNoByName(i, bookshelfName);
			i++;
		}
	}

	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.bookshelf_name_edit);
		super.onCreate(savedInstanceState);

		this.setupList();

		Button backButton = (Button)this.findViewById(R.id.back);
		Button addButton = (Button)this.findViewById(R.id.add_bookshelf);

		// Each button is looked up by id and wired only when the layout has it.
		if (backButton != null) {
			backButton.setOnClickListener(new Button.OnClickListener() {
				@Override public void onClick(View v) {
					BookshelfNameEditActivity.this.finish();
				}
			});
		}
		if (addButton != null) {
			addButton.setOnClickListener(new Button.OnClickListener() {
				@Override public void onClick(View v) {
					// However the dialog closes, the whole list is rebuilt from the database so an
					// added bookshelf appears.
					BookshelfNameDialog.show(v.getContext(), new DialogInterface.OnDismissListener() { 
						@Override public void onDismiss(DialogInterface dialog) {
							BookshelfNameEditActivity.this.setupList();
						}
					});
				}
			});
		}
	}

    /**
     * Drag callbacks from SortableListView; each one keeps draggedIndex and the shared names list
     * in step with the dragged row, then redraws the views.
     */
    final class BookshelfSortListener extends SortableListView.SortableListener {
        /**
         * A press starts a drag: the pressed row is hidden and its position is returned unchanged.
         */
        @Override public final int onItemPressed(final int position) {
    		BookshelfNameEditActivity.this.draggedIndex = position;
    		BookshelfNameEditActivity.this.listView.invalidateViews();
        	return position;
        }
        /**
         * Shifts the names between the two positions by one and puts the dragged name at
         * newPosition. Moving down, [A,B,C,D] from 0 to 2 copies B into 0, C into 1, then A into
         * 2, giving [B,C,A,D]; moving up from 3 to 1 gives [A,D,B,C]. Returns the position the
         * dragged row now holds, or oldPosition when either index is negative or they are equal.
         */
        @Override public final int onItemMoved(int oldPosition, int newPosition) {
        	// move item to the new position, shifting the items between
        	if (oldPosition >= 0 && newPosition >= 0 && oldPosition != newPosition) {
        		if (oldPosition < newPosition) {
        			String oldName = (String)BookshelfNameEditActivity.this.bookshelfNames.get(oldPosition);
        			for (int i=oldPosition; i<newPosition; i++) {
        				BookshelfNameEditActivity.this.bookshelfNames.set(i, BookshelfNameEditActivity.this.bookshelfNames.get(i+1));
        			}
    				BookshelfNameEditActivity.this.bookshelfNames.set(newPosition, oldName);
        		} else if (oldPosition > newPosition) {
        			String oldName = (String)BookshelfNameEditActivity.this.bookshelfNames.get(oldPosition);
        			for (int i=oldPosition; i>newPosition; i--) {
        				BookshelfNameEditActivity.this.bookshelfNames.set(i, BookshelfNameEditActivity.this.bookshelfNames.get(i-1));
        			}
    				BookshelfNameEditActivity.this.bookshelfNames.set(newPosition, oldName);
        		}
        		// The hidden row follows the drag, so the name just placed at newPosition stays
        		// invisible.
        		BookshelfNameEditActivity.this.draggedIndex = newPosition;
        		BookshelfNameEditActivity.this.listView.invalidateViews();
        	} else {
        		newPosition = oldPosition;
        	}
        	return newPosition;
        }
        /**
         * Ends the drag by showing every row again, and saves the whole order on each drop, even
         * when the row did not move.
         */
        @Override public final boolean onItemDropped(int oldPosition, int newPosition) {
        	BookshelfNameEditActivity.this.draggedIndex = -1;
        	BookshelfNameEditActivity.this.listView.invalidateViews();
        	BookshelfNameEditActivity.this.saveBookshelfOrder();
        	return super.onItemDropped(oldPosition, newPosition);
        }
    };

    /**
     * Row adapter over the shared names list. Selection is kept by name in selectedName, and
     * leftIcon/rightIcon hold the icon views of the row selected last, so they can be set back to
     * move icons when another row is selected or the same one is deselected.
     */
    public final class BookshelfNameAdapter extends ArrayAdapter {
    	
    	protected LayoutInflater inflater;
        protected ArrayList      names = null;
        /**
         * Number of rows reported to the list; it is kept apart from names, so setCount must
         * follow any change to the list's size.
         */
        protected int            count = 0;
        protected String         selectedName = null;
        protected ImageView      leftIcon = null;
        protected ImageView      rightIcon = null;

    	public BookshelfNameAdapter(Context context, ArrayList names) {
			super(context, 0);
    		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		this.names = names;
		}

		public final void setCount(int count) {
    		this.count = count;
    	}
    	
        @Override
        public final int getCount() { 
            return this.count;
        }

        @Override
        public final Object getItem(int pos) {
            return this.names.get(pos);
        }

        @Override
        public final View getView(final int pos, View convertView, ViewGroup parent) {
        	TextView name_edit = null;
        	View view = convertView;

        	if (view == null) {
                view = this.inflater.inflate(R.layout.bookshelf_name_edit_row, parent, false);
            }
        	
        	// Both branches are needed because a recycled view may still be hidden from an earlier
        	// drag.
        	if (pos == BookshelfNameEditActivity.this.draggedIndex) {
        		view.setVisibility(View.INVISIBLE);
        	} else {
        		view.setVisibility(View.VISIBLE);
        	}
        	view.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
        	
        	final String name = (String)this.names.get(pos);
        	final ImageView leftIcon = (ImageView)view.findViewById(R.id.left_icon);
        	final ImageView rightIcon = (ImageView)view.findViewById(R.id.right_icon);
        	name_edit = (TextView)view.findViewById(R.id.name_edit);
        	
        	// Icons are chosen by comparing names, not positions, so a selected row keeps its
        	// delete icons after scrolling or a drag.
        	if (rightIcon != null && leftIcon != null) {
        		// selected row shows delete icons, others show move icons
        		if (name.equals(this.selectedName)) {
        			leftIcon.setImageResource(R.drawable.cross);
        			rightIcon.setImageResource(R.drawable.dust);
        		} else {
        			leftIcon.setImageResource(R.drawable.hyphen);
        			rightIcon.setImageResource(R.drawable.updown_arrow);
        		}

        		leftIcon.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						// check name is default
						BookshelfDao dao = new BookshelfDao(v.getContext());
						// The bookshelf returned by findFirst cannot be deleted; when none is
						// found the alert is shown as well, so no row can be selected.
						Bookshelf defaultBookshelf = dao.findFirst();

						if (defaultBookshelf == null || name.equals(defaultBookshelf.getName())) {
		        			// display alert dialog
							DialogEx.Builder builder = new DialogEx.Builder(v.getContext());
							builder.setTitle("確認");
							builder.setMessage("この本棚は削除できません。");
							builder.setPositiveButton("閉じる", null);
							builder.show();
		        		} else {
		        			// A second tap on the selected row deselects it; a tap on another row
		        			// first resets the previous row's icons, and the null checks cover the
		        			// first selection, when no row was selected before.
		        			if (name.equals(BookshelfNameAdapter.this.selectedName)) {
		        				// deselect: back to move icons
		        				BookshelfNameAdapter.this.selectedName = null;
		        				BookshelfNameAdapter.this.leftIcon.setImageResource(R.drawable.hyphen);
		        				BookshelfNameAdapter.this.rightIcon.setImageResource(R.drawable.updown_arrow);
		        	        } else {
		        				// select this row and reset the previously selected one
		        	        	BookshelfNameAdapter.this.selectedName = name;
		        	        	if (BookshelfNameAdapter.this.leftIcon != null) BookshelfNameAdapter.this.leftIcon.setImageResource(R.drawable.hyphen);
		        	        	if (BookshelfNameAdapter.this.rightIcon != null) BookshelfNameAdapter.this.rightIcon.setImageResource(R.drawable.updown_arrow);
		        	        	BookshelfNameAdapter.this.leftIcon = leftIcon;
		        	        	BookshelfNameAdapter.this.rightIcon = rightIcon;
		        				leftIcon.setImageResource(R.drawable.cross);
		        				rightIcon.setImageResource(R.drawable.dust);
		        	        }
		        		}
					}
        		});

	        	// A touch on the selected row asks to delete it. A touch on any other row clears
	        	// the selection and enables the drag. Returning false leaves the event unconsumed.
	        	rightIcon.setOnTouchListener(new View.OnTouchListener() {
					@Override public boolean onTouch(View v, MotionEvent event) {
						// Only ACTION_DOWN is acted on, so one touch asks once or enables the drag
						// once.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if (name.equals(BookshelfNameAdapter.this.selectedName)) {
				        		// display alert dialog
								DialogEx.Builder builder = new DialogEx.Builder(v.getContext());
								builder.setTitle("確認");
								builder.setMessage(name + " 本棚を削除しますか？");
								builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface dialog, int which) {
										BookshelfDao bookshelfDao = new BookshelfDao(BookshelfNameEditActivity.this);
										Bookshelf bookshelf = bookshelfDao.findByName(name);
										// reset the bookshelf of contents stored in the deleted bookshelf
						    			BookshelfContentDao dao = new BookshelfContentDao(BookshelfNameEditActivity.this);
										// Every content item in the bookshelf being deleted has
										// its bookshelf reset before the record goes; the stored
										// path is passed with the AppConfig.saveDirectory prefix
										// cut off.
										ArrayList list = dao.findByBookshelfId(bookshelf.getId());
						    			for (Object o:list) {
											ContentItem content = (ContentItem)o;
						    				dao.resetBookshelf(content.getStoredFilePath().substring(AppConfig.saveDirectory.length()));
						    			}
										// delete bookshelf record from table
						    			bookshelfDao.deleteBookshelf(name);
										// delete item from names
						    			BookshelfNameAdapter.this.names.remove(pos);
										// delete item from sortable list view
						    			BookshelfNameEditActivity.this.adapter.setCount(BookshelfNameAdapter.this.names.size());
						    			// Since names is the same list as bookshelfNames, the
						    			// removal also drops the name from the activity's order;
						    			// the count is updated first so the list shows one row
						    			// fewer.
						    			BookshelfNameEditActivity.this.adapter.notifyDataSetChanged();
									}
								});
								builder.setNegativeButton("いいえ", null);
								builder.show();
							} else {
				        		// destroy selection
								BookshelfNameAdapter.this.selectedName = null;
			    				BookshelfNameEditActivity.this.listView.enableDrag();
							}
						}
						return false;
					}
	        	});
        	}
        	
        	if (name_edit != null) {
        		name_edit.setText(name);
        		name_edit.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) {
						// The dialog opens with this row's name; on dismiss the names are reloaded
						// whether or not anything changed.
						BookshelfNameDialog.show(view.getContext(), name, new DialogInterface.OnDismissListener() {
							@Override public void onDismiss(DialogInterface dialog) {
								// A rename reloads from the database. Both references are pointed
								// at the new list so onItemMoved and getView keep sharing it.
								BookshelfNameEditActivity.this.bookshelfNames = BookshelfNameEditActivity.this.loadBookshelfNames();
								BookshelfNameAdapter.this.names = BookshelfNameEditActivity.this.bookshelfNames;
								BookshelfNameEditActivity.this.adapter.notifyDataSetChanged();
							}
						});
					}
        		});
        	}

        	return view;
        }
    };
}
