/*
 * Lets the user browse folders on external storage and pick one as the app's save directory.
 * currentPath always names the listed folder with a trailing "/", and a DirectoryState is pushed
 * onto directoryStack before moving into a child, moving up or jumping to the default folder's
 * parent, so the Back key can pop it. The list adapter wraps currentEntries itself, so refreshList
 * refills that shared list and resets selectedIndex, which the row radio buttons, the Select
 * button and getView all read. When a folder is not directly writable on Lollipop and later, the
 * code looks for a granted document tree or asks for one through OPEN_DOCUMENT_TREE, finishing the
 * setting in onActivityResult.
 */
package jp.co.brinevik.xplayer1;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Stack;

import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.config.ResourceUtil;
import jp.co.brinevik.xplayer1.ui.DialogEx;
import jp.co.brinevik.xplayer1.ui.ImageViewEx;
import jp.co.brinevik.xplayer1.ui.ToastHelper;
import jp.co.brinevik.xplayer1.utility.AppDialogs;
import jp.co.brinevik.xplayer1.utility.DensityUtil;
import jp.co.brinevik.xplayer1.utility.DocumentTreeHelper;
import jp.co.brinevik.xplayer1.utility.FileUtils;
import jp.co.brinevik.xplayer1.utility.SettingPrefs;

public class DirectorySettingActivity extends BaseActivity
{
	private String storageRoot;
	/**
	 * Folder being listed, kept ending in "/" so child paths are built by appending name + "/".
	 */
	private String currentPath;
	/**
	 * Previous folders, pushed before navigation and popped by the Back key in dispatchKeyEvent.
	 */
	private Stack directoryStack;
	/**
	 * Folder names shown in the list; the same list object backs the adapter, so its contents
	 * change whenever refreshList runs.
	 */
	private ArrayList currentEntries;
	private ListView listView;
	private FolderAdapter adapter;
	/**
	 * Folder named by the save directory when the activity was built; its name picks the default
	 * selected row in getView.
	 */
	private File defaultDirectory;
	/**
	 * True while the create-folder panel is open, so a second New Folder press does not reset the
	 * typed name; refreshList clears it.
	 */
	private boolean creatingFolder;
	/**
	 * Ensures onResume shows the info dialog only once per activity instance.
	 */
	boolean dialogShown;
	private Button selectButton;
	/**
	 * Radio views currently drawn as selected, so a new choice can unmark them; emptied together
	 * with the adapter.
	 */
	private ArrayList selectedViews;
	/**
	 * Position in currentEntries of the chosen folder, or -1 for none; adapter.clear() resets it.
	 */
	private int selectedIndex;

	public DirectorySettingActivity()
	{
		this.directoryStack = new Stack();
		this.currentEntries = new ArrayList();
		this.creatingFolder = false;
		this.dialogShown = false;
		this.selectedIndex = -1;
		this.selectedViews = new ArrayList();
		this.storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		this.currentPath = AppConfig.saveDirectory;
		this.defaultDirectory = new File(AppConfig.saveDirectory);
	}

	/**
	 * Shows a non-cancelable result dialog whose only button calls returnToMain, so the user
	 * leaves the screen whether the folder was set or not.
	 */
	private final void showResultAndReturn(final String message) {
		new DialogEx.Builder(this)
				.setTitle(ResourceUtil.getString(this, R.string.dialog_confirmation))
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(ResourceUtil.getString(this, R.string.end), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						DirectorySettingActivity.this.returnToMain();
					}
				})
				.show();
	}
	
	/**
	 * Replaces the list with entries and returns the screen to plain browsing: the create panel
	 * and keyboard are hidden, Select is disabled and creatingFolder is reset.
	 */
	private final void refreshList(final ArrayList entries) {
		this.setCreateFolderVisibility(View.GONE);
		final InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && this.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		}
		// adapter.clear() empties currentEntries and, through the override, drops the selection;
		// entries is a separate list from listDirectories, so it survives the clear.
		this.adapter.clear();
		for (final String name : (ArrayList<String>) entries) {
			this.adapter.add(name);
		}
		this.adapter.notifyDataSetChanged();
		// Stays disabled until a row is selected again; updateSelectButton only ever enables it.
		this.selectButton.setEnabled(false);
		this.creatingFolder = false;
	}
	
	/**
	 * Marks or unmarks one row's radio view and row background. Selecting records the row position
	 * as selectedIndex, remembers the view in selectedViews and may enable Select; unselecting
	 * leaves selectedIndex and selectedViews for the caller to update.
	 */
	private final void setItemSelected(final ImageViewEx view, final boolean selected) {
		if (view != null) {
			final ViewGroup parent = (ViewGroup)view.getParent();
			if (selected) {
				this.selectedIndex = view.getPosition();
				view.setImageResource(R.drawable.radio_enable);
				this.selectedViews.add(view);
				this.updateSelectButton(this.currentEntries);
				// Alpha 127 of 255 gives a roughly half-transparent grey highlight; the unselect
				// branch sets full transparency.
				parent.setBackgroundColor(Color.argb(127, 127, 127, 127));
			}
			else {
				view.setImageResource(R.drawable.radio_disable);
				parent.setBackgroundColor(Color.argb(0, 0, 0, 0));
			}
		}
	}
	
	private final void setCreateFolderVisibility(final int visibility) {
		final View parent = this.findViewById(R.id.create_folder_layout);
		if (parent != null) {
			parent.setVisibility(visibility);
		}
	}
	
	private final void showCurrentPath(final String path) {
		final TextView view = (TextView)this.findViewById(R.id.now_directory);
		if (view != null) {
			view.setText(path);
		}
	}
	
	/**
	 * Enables Select only when selectedIndex points inside entries: index 2 with 3 entries enables
	 * it, index 3 does not. It never disables the button.
	 */
	private final void updateSelectButton(final ArrayList entries) {
		if (this.selectedIndex >= 0 && entries != null && entries.size() > this.selectedIndex) {
			this.selectButton.setEnabled(true);
		}
	}
	
	/**
	 * Returns the names of readable sub-folders of path, sorted. A missing folder is created
	 * first. When listFiles returns null the user gets a toast and the result is an empty list
	 * rather than null, so callers can always iterate it.
	 */
	private final ArrayList listDirectories(final String path) {
		final File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Only readable sub-directories, excluding the "gigicomi" and "googa" folders
		final File[] files = dir.listFiles(new FileFilter() {
			@Override
			public final boolean accept(final File file) {
				return file.isDirectory() && file.canRead() && !file.getName().equalsIgnoreCase("gigicomi") && !file.getName().equalsIgnoreCase("googa");
			}
		});
		final ArrayList list = new ArrayList();
		if (files == null) {
			ToastHelper.makeText(this, ResourceUtil.getString(this, R.string.folder_can_not_reading), Toast.LENGTH_SHORT).show();
		}
		else {
			// String.compareTo is case-sensitive, so capitals sort first: apple, Music and Zoo
			// come out as Music, Zoo, apple.
			Arrays.sort(files, new Comparator() {
				@Override
				public final int compare(final Object o1, final Object o2) {
					return ((File)o1).getName().compareTo(((File)o2).getName());
				}
			});
			for (final File file : files) {
				list.add(file.getName());
			}
		}
		return list;
	}
	
	/**
	 * Asks whether to grant access to a folder the app cannot write. Yes starts the system tree
	 * picker with request code 1, handled in onActivityResult; No shows the error matching type, 1
	 * for folder creation and 2 for setting the folder. The dialog is shown without waiting, and
	 * the method returns true at once.
	 */
	public final boolean showPermissionDialog(final Context context, final String targetFolder, final int type) {
		new DialogEx.Builder(context)
			.setTitle(ResourceUtil.getString(context, R.string.unauthorized_folder))
			.setMessage(ResourceUtil.getString(context, R.string.unauthorized_folder_message))
			.setPositiveButton(ResourceUtil.getString(context, R.string.yes), new DialogInterface.OnClickListener() {
				public final void onClick(final DialogInterface dialogInterface, final int n) {
					DirectorySettingActivity.this.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1);
				}
			})
			.setNegativeButton(ResourceUtil.getString(context, R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog, final int which) {
					if (type == 1) {
						AppDialogs.showCreateFolderError(context);
					}
					else if (type == 2) {
						AppDialogs.showNotSettingError(context);
					}
				}
			})
			.show();
		return true;
	}
	
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		boolean handled;
		// While history remains, Back returns to the previous folder and consumes the event. With
		// an empty stack it falls through to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK && !this.directoryStack.empty()) {
			// Only the saved path is used; the folder is listed again so the rows reflect what is
			// on disk now.
			this.currentPath = ((DirectoryState) this.directoryStack.pop()).path;
			final ArrayList entries = this.listDirectories(this.currentPath);
			this.showCurrentPath(this.currentPath);
			this.refreshList(entries);
			handled = true;
		}
		else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Request code 1 is the OPEN_DOCUMENT_TREE request from showPermissionDialog. A cancelled
		// picker does nothing.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// Resolves the granted tree to a file path and writes the key file there; only on
			// success are the tree URI stored, read and write access made persistable across
			// restarts, and a cache sub-folder created.
			final DocumentTreeHelper treeHelper = new DocumentTreeHelper(this.getApplicationContext(), intent);
			if (treeHelper.getRootDocument() != null) {
				final Uri treeUri = treeHelper.getTreeUri();
				String saveDirectory = DocumentTreeHelper.getPathFromTreeUri(this, treeUri);
				// Normalized to end in "/" so "cache/" appends as a child: /storage/x becomes
				// /storage/x/ and then /storage/x/cache/.
				if (!saveDirectory.endsWith("/")) {
					saveDirectory = saveDirectory + "/";
				}
				String message;
				if (FileUtils.writeKeyFile(saveDirectory)) {
					SettingPrefs.setSettingTreeUri(this.getApplicationContext(), true);
					SettingPrefs.setTreeUri(this.getApplicationContext(), treeUri.toString());
					SettingPrefs.addTreeUri(this.getApplicationContext(), treeUri.toString());
					this.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					message = ResourceUtil.getString(this.getApplicationContext(), R.string.dialog_setting_finish_message);
					final File cacheDir = new File(saveDirectory + "cache/");
					if (!cacheDir.exists()) {
						treeHelper.createDirectoryFor(cacheDir);
					}
				}
				else {
					// Success or not, the result dialog then ends the screen.
					message = ResourceUtil.getString(this, R.string.E0064);
				}
				this.showResultAndReturn(message);
			}
		}
	}
	
	/**
	 * Wires the screen's buttons, starts browsing at the parent of the current save directory and
	 * attaches the folder list.
	 */
	public void onCreate(final Bundle savedInstanceState) {
		super.setContentView(R.layout.directory_setting);
		super.onCreate(savedInstanceState);
		final EditText textEdit = (EditText)this.findViewById(R.id.create_folder_name);
		final Button createFolderButton = (Button)this.findViewById(R.id.create_folder);
		final Button upButton = (Button)this.findViewById(R.id.up_directory);
		final Button newFolderButton = (Button)this.findViewById(R.id.new_folder);
		final TextView settingDirectoryView = (TextView)this.findViewById(R.id.now_setting_directory);
		final Button exitButton = (Button)this.findViewById(R.id.exit);
		final Button initButton = (Button)this.findViewById(R.id.init);
		this.selectButton = (Button)this.findViewById(R.id.select);
		this.setCreateFolderVisibility(View.GONE);
		// Drops the trailing "/" and cuts after the previous one to get the parent:
		// /sdcard/xplayer/ becomes /sdcard/xplayer and then /sdcard/.
		String currentPath = AppConfig.saveDirectory.substring(0, -1 + AppConfig.saveDirectory.length());
		final int lastIndex = currentPath.lastIndexOf("/");
		if (-1 != lastIndex) {
			currentPath = currentPath.substring(0, 1 + lastIndex);
		}
		this.currentPath = currentPath;
		// Assigned before the adapter is created below, because the adapter wraps this exact list
		// object.
		this.currentEntries = this.listDirectories(this.currentPath);
		this.showCurrentPath(this.currentPath);
		if (upButton != null) {
			upButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(final View view) {
					// At the root there is nowhere to go, so nothing is pushed.
					if (!DirectorySettingActivity.this.currentPath.equals("/")) {
						DirectorySettingActivity.this.directoryStack.push(new DirectoryState(DirectorySettingActivity.this.currentPath, DirectorySettingActivity.this.currentEntries));
						// Walk up to the nearest existing parent directory
						if (DirectorySettingActivity.this.currentPath.endsWith("/")) {
							// Each pass removes one path component and repeats while the result
							// does not exist: /a/b/c/ goes to /a/b/, or on to /a/ if /a/b/ is
							// gone.
							do {
								DirectorySettingActivity.this.currentPath = DirectorySettingActivity.this.currentPath.substring(0, -1 + DirectorySettingActivity.this.currentPath.length());
								final int lastIndex = DirectorySettingActivity.this.currentPath.lastIndexOf("/");
								if (-1 != lastIndex) {
									DirectorySettingActivity.this.currentPath = DirectorySettingActivity.this.currentPath.substring(0, lastIndex + 1);
								}
							} while (!new File(DirectorySettingActivity.this.currentPath).exists());
						}
						DirectorySettingActivity.this.showCurrentPath(DirectorySettingActivity.this.currentPath);
						final ArrayList entries = DirectorySettingActivity.this.listDirectories(DirectorySettingActivity.this.currentPath);
						DirectorySettingActivity.this.refreshList(entries);
					}
				}
			});
		}
		if (newFolderButton != null) {
			newFolderButton.setOnClickListener(new View.OnClickListener() {
				public final void onClick(final View view) {
					// A directly writable folder opens the name panel; otherwise, on Lollipop and
					// later, an unwritable path triggers the tree-access prompt, and any other
					// case is reported as unable to create.
					if (FileUtils.canWriteDirectory(DirectorySettingActivity.this.currentPath)) {
						if (!DirectorySettingActivity.this.creatingFolder) {
							DirectorySettingActivity.this.creatingFolder = true;
							textEdit.setText("");
							DirectorySettingActivity.this.setCreateFolderVisibility(View.VISIBLE);
							textEdit.requestFocus();
							((InputMethodManager)DirectorySettingActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(textEdit, InputMethodManager.SHOW_FORCED);
						}
					}
					else if (AppConfig.isAtLeastLollipop && !FileUtils.isWritablePath(view.getContext(), DirectorySettingActivity.this.currentPath)) {
						DirectorySettingActivity.this.showPermissionDialog(view.getContext(), DirectorySettingActivity.this.currentPath, 1);
					}
					else {
						AppDialogs.showCreateFolderError(view.getContext());
					}
				}
			});
		}
		if (this.selectButton != null) {
			this.selectButton.setEnabled(false);
			this.selectButton.setOnClickListener(new View.OnClickListener() {
				public final void onClick(final View view) {
					if (DirectorySettingActivity.this.selectedIndex != -1) {
						// Builds the chosen folder's path from the current folder and the selected
						// name: /sdcard/ plus Music gives /sdcard/Music/.
						String saveDir = DirectorySettingActivity.this.currentPath + (String)DirectorySettingActivity.this.currentEntries.get(DirectorySettingActivity.this.selectedIndex) + "/";
						if (!saveDir.startsWith("/")) {
							saveDir = "/" + saveDir;
						}
						// A directly writable folder goes to the change confirmation. Otherwise,
						// on Lollipop and later, the folder must lie under a granted tree that
						// accepts a test write, or access is requested; when it does, the key file
						// is written and, on success, the tree is recorded here without opening
						// the picker.
						if (FileUtils.canWriteDirectory(saveDir)) {
							AppDialogs.confirmFolderChange(view.getContext(), saveDir);
						}
						else if (AppConfig.isAtLeastLollipop) {
							final Uri uri = DocumentTreeHelper.findUriForFile(view.getContext(), new File(saveDir));
							if (uri == null || !FileUtils.canWriteToTree(view.getContext(), new File(saveDir + "temp"), uri)) {
								DirectorySettingActivity.this.showPermissionDialog(view.getContext(), saveDir, 2);
							}
							else {
								String message;
								if (FileUtils.writeKeyFile(saveDir)) {
									SettingPrefs.setTreeUri(DirectorySettingActivity.this.getApplicationContext(), uri.toString());
									SettingPrefs.addTreeUri(DirectorySettingActivity.this.getApplicationContext(), uri.toString());
									SettingPrefs.setSettingTreeUri(DirectorySettingActivity.this.getApplicationContext(), true);
									final File cacheDir = new File(saveDir + "cache/");
									if (!cacheDir.exists()) {
										new DocumentTreeHelper(view.getContext()).createDirectoryFor(cacheDir);
									}
									message = ResourceUtil.getString(view.getContext(), R.string.dialog_setting_finish_message);
								}
								else {
									message = ResourceUtil.getString(view.getContext(), R.string.E0065);
								}
								DirectorySettingActivity.this.showResultAndReturn(message);
							}
						}
						else {
							AppDialogs.showNotSettingError(view.getContext());
						}
					}
				}
			});
		}
		if (settingDirectoryView != null) {
			// Shows the save directory in effect when the screen opened, in red, matching the red
			// row text in getView.
			settingDirectoryView.setText(AppConfig.saveDirectory);
			settingDirectoryView.setTextColor(Color.RED);
		}
		if (exitButton != null) {
			exitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(final View view) {
					DirectorySettingActivity.this.finish();
				}
			});
		}
		if (initButton != null) {
			initButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(final View view) {
					// Computes the default save directory's parent the same way onCreate does, so
					// the default folder can be shown as a row.
					String parent = AppConfig.defaultSaveDirectory.substring(0, -1 + AppConfig.defaultSaveDirectory.length());
					final int lastIndex = parent.lastIndexOf("/");
					if (-1 != lastIndex) {
						parent = parent.substring(0, lastIndex + 1);
					}
					final File directory = new File(AppConfig.defaultSaveDirectory);
					if (!directory.exists()) {
						final String parentPath = parent;
						new DialogEx.Builder(view.getContext())
							.setTitle(ResourceUtil.getString(view.getContext(), R.string.dialog_confirmation))
							.setMessage(ResourceUtil.getString(view.getContext(), R.string.not_exists_init_folder_message))
							.setPositiveButton(ResourceUtil.getString(view.getContext(), R.string.yes), new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(final DialogInterface dialog, int which) {
									// The folder is created only after the user agrees; on failure
									// the view stays where it is.
									if (!directory.mkdirs()) {
										new DialogEx.Builder(DirectorySettingActivity.this)
										.setTitle(ResourceUtil.getString(view.getContext(), R.string.dialog_confirmation))
										.setMessage(ResourceUtil.getString(view.getContext(), R.string.create_folder_failed))
										.setPositiveButton(ResourceUtil.getString(view.getContext(), R.string.dialog_close), null)
										.show();
									}
									else {
										// No DirectoryState is pushed on this path, so Back does
										// not return to the folder shown before Init.
										DirectorySettingActivity.this.currentPath = parentPath;
										DirectorySettingActivity.this.showCurrentPath(DirectorySettingActivity.this.currentPath);
										final ArrayList entries = DirectorySettingActivity.this.listDirectories(DirectorySettingActivity.this.currentPath);
										DirectorySettingActivity.this.refreshList(entries);
										// Must run after refreshList, whose adapter.clear() resets
										// selectedIndex to -1; the index then marks the xplayer
										// row when notifyDataSetChanged redraws the list.
										for (int i = 0; i < entries.size(); ++i) {
											if ("xplayer".equals(entries.get(i))) {
												DirectorySettingActivity.this.selectedIndex = i;
											}
										}
										DirectorySettingActivity.this.adapter.notifyDataSetChanged();
										// refreshList disabled Select, so it is re-enabled here if
										// the xplayer row was found.
										DirectorySettingActivity.this.updateSelectButton(entries);
										// The toast names the created path.
										ToastHelper.makeText(DirectorySettingActivity.this, directory.getPath() + " を作成しました", Toast.LENGTH_SHORT).show();
									}
								}
							})
							.setNegativeButton(ResourceUtil.getString(view.getContext(), R.string.no), null)
							.show();
					}
					else {
						// Skips the push when the parent is already shown, so repeated Init
						// presses do not stack the same folder.
						if (!parent.equals(DirectorySettingActivity.this.currentPath)) {
							DirectorySettingActivity.this.directoryStack.push(new DirectoryState(DirectorySettingActivity.this.currentPath, DirectorySettingActivity.this.currentEntries));
						}
						DirectorySettingActivity.this.currentPath = parent;
						DirectorySettingActivity.this.showCurrentPath(DirectorySettingActivity.this.currentPath);
						final ArrayList entries = DirectorySettingActivity.this.listDirectories(DirectorySettingActivity.this.currentPath);
						DirectorySettingActivity.this.refreshList(entries);
						for (int i = 0; i < entries.size(); ++i) {
							if ("xplayer".equals(entries.get(i))) {
								DirectorySettingActivity.this.selectedIndex = i;
							}
						}
						DirectorySettingActivity.this.adapter.notifyDataSetChanged();
						DirectorySettingActivity.this.updateSelectButton(entries);
					}
				}
			});
		}
		if (createFolderButton != null) {
			createFolderButton.setOnClickListener(new View.OnClickListener() {
				public final void onClick(final View view) {
					// Creates a child of currentPath with the typed name. mkdirs is tried only
					// when the current folder is writable; on Lollipop and later a failure falls
					// back to the granted document tree, and if that also fails the access prompt
					// is shown and the list is left unchanged.
					if (textEdit != null) {
						final String name = textEdit.getText().toString();
						if (name.length() <= 0) {
							ToastHelper.makeText(DirectorySettingActivity.this, ResourceUtil.getString(view.getContext(), R.string.input_folder_name), Toast.LENGTH_SHORT).show();
						}
						else {
							// File drops the trailing "/", so exists() tests the folder itself.
							final File file = new File(DirectorySettingActivity.this.currentPath + name + "/");
							if (file.exists()) {
								ToastHelper.makeText(DirectorySettingActivity.this, ResourceUtil.getString(view.getContext(), R.string.already_file_message), Toast.LENGTH_SHORT).show();
							}
							else {
								boolean created = false;
								if (new File(DirectorySettingActivity.this.currentPath).canWrite()) {
									created = file.mkdirs();
								}
								if (!created && AppConfig.isAtLeastLollipop) {
									final Uri uri = DocumentTreeHelper.findUriForFile(view.getContext(), new File(DirectorySettingActivity.this.currentPath));
									if (FileUtils.canWriteToTree(view.getContext(), file, uri) && new DocumentTreeHelper(view.getContext()).createDirectory(file.getName(), uri) != null) {
										created = true;
									}
									if (!created) {
										DirectorySettingActivity.this.showPermissionDialog(view.getContext(), DirectorySettingActivity.this.currentPath, 1);
										return;
									}
								}
								if (created) {
									// The new folder appears after relisting; refreshList also
									// hides the name panel and resets creatingFolder.
									final ArrayList entries = DirectorySettingActivity.this.listDirectories(DirectorySettingActivity.this.currentPath);
									DirectorySettingActivity.this.refreshList(entries);
									ToastHelper.makeText(DirectorySettingActivity.this, ResourceUtil.getString(view.getContext(), R.string.create_folder), Toast.LENGTH_SHORT).show();
								}
								else {
									// Reached only below Lollipop, since the Lollipop branch
									// returns when creation fails.
									new DialogEx.Builder(DirectorySettingActivity.this)
									.setTitle(ResourceUtil.getString(view.getContext(), R.string.dialog_confirmation))
									.setMessage(ResourceUtil.getString(view.getContext(), R.string.create_folder_failed))
									.setPositiveButton(ResourceUtil.getString(view.getContext(), R.string.dialog_close), null)
									.show();
								}
							}
						}
					}
				}
			});
		}
		if (textEdit != null) {
			textEdit.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public final boolean onKey(final View view, final int keyCode, final KeyEvent keyEvent) {
					boolean handled = false;
					// Pressing Enter in the name field acts as the Create button and consumes the
					// key.
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						if (textEdit != null) {
							createFolderButton.performClick();
						}
						handled = true;
					}
					return handled;
				}
			});
		}
		this.listView = (ListView)this.findViewById(R.id.list);
		if (this.listView != null) {
			// The adapter is built over currentEntries itself, so ArrayAdapter's clear() and add()
			// in refreshList empty and refill that same list. getView, the Select button and row
			// clicks all read currentEntries.get(position) and rely on it mirroring the adapter.
			this.adapter = new FolderAdapter(this, this.currentEntries);
			this.listView.setAdapter(this.adapter);
			this.listView.setFocusable(false);
			this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// Tapping a row opens that folder; choosing it as the save folder goes through the
				// row's radio button instead.
				public final void onItemClick(final AdapterView adapterView, final View view, final int position, final long id) {
					// Saved before currentPath changes, so Back returns to the folder being left.
					DirectorySettingActivity.this.directoryStack.push(new DirectoryState(DirectorySettingActivity.this.currentPath, DirectorySettingActivity.this.currentEntries));
					final String name = (String) DirectorySettingActivity.this.currentEntries.get(position);
					DirectorySettingActivity.this.currentPath = DirectorySettingActivity.this.currentPath + name + "/";
					DirectorySettingActivity.this.showCurrentPath(DirectorySettingActivity.this.currentPath);
					final ArrayList entries = DirectorySettingActivity.this.listDirectories(DirectorySettingActivity.this.currentPath);
					DirectorySettingActivity.this.refreshList(entries);
				}
			});
		}
	}
	
	/**
	 * Builds the explanatory dialog shown from onResume; id is not checked, so any id passed to
	 * showDialog yields this dialog. The current save directory appears in yellow within white
	 * text.
	 */
	protected Dialog onCreateDialog(final int id) {
		final LinearLayout innerContainer = new LinearLayout(this);
		final TextView textView = new TextView(this);
		String html = "<font color=\"white\">" + ResourceUtil.getString(this, R.string.dialog_path_designation1);
		html = html + "<br><br>" + ResourceUtil.getString(this, R.string.dialog_path_setting) + "<br></font>";
		html = html + "<font color=\"yellow\">" + AppConfig.saveDirectory + "</font><br><br>";
		html = html + "<font color=\"white\">" + ResourceUtil.getString(this, R.string.search_from_folder);
		textView.setText(Html.fromHtml(html + "<br>※" + ResourceUtil.getString(this, R.string.dialog_sample_description2) + "</font>"));
		innerContainer.addView(textView);
		return new DialogEx.Builder(this)
		.setTitle(ResourceUtil.getString(this, R.string.dialog_confirmation))
		.setContentView(innerContainer)
		.setNegativeButton(ResourceUtil.getString(this, R.string.dialog_close), null)
		.create();
	}
	
	protected void onResume() {
		super.onResume();
		if (!this.dialogShown) {
			this.dialogShown = true;
			// showDialog(0) ends up in onCreateDialog.
			this.showDialog(0);
		}
	}

	/**
	 * Draws each folder row as a radio marker, divider, folder icon and name, and overrides clear
	 * so that emptying the list also drops the selection.
	 */
	private final class FolderAdapter extends ArrayAdapter
	{
		private Context context;
		/**
		 * Layout params built once in the constructor and shared by every row.
		 */
		private LinearLayout.LayoutParams dividerParams;
		private LinearLayout.LayoutParams textParams;
		private LinearLayout.LayoutParams iconParams;

		public FolderAdapter(final Context context, final ArrayList list) {
			super(context, 0, list); 
			this.context = context;
			// The divider is 1px wide and full height.
			this.dividerParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
			this.dividerParams.setMargins(10, 0, 10, 0);
			this.textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			// Icons are 50x40 dp.
			this.textParams.gravity = Gravity.CENTER_VERTICAL;
			this.textParams.setMargins(15, 0, 0, 0);
			// dpToPx keeps the icons the same physical size across screen densities.
			final int iconWidth = (int)DensityUtil.dpToPx(this.context, 50);
			final int iconHeight = (int)DensityUtil.dpToPx(this.context, 40);
			(this.iconParams = new LinearLayout.LayoutParams(iconWidth, iconHeight)).gravity = Gravity.CENTER;
		}
		
		@Override
		public final void clear() {
			super.clear();
			DirectorySettingActivity.this.selectedViews.clear();
			DirectorySettingActivity.this.selectedIndex = -1;
		}
		
		@Override
		public final View getView(final int position, final View convertView, final ViewGroup parent) {
			final LinearLayout linearLayout = new LinearLayout(this.context);
			final ImageViewEx radioButton = new ImageViewEx(this.context);
			final ImageView divider = new ImageView(this.context);
			final TextView textView = new TextView(this.context);
			final ImageView folderIcon = new ImageView(this.context);
			linearLayout.setPadding(10, 10, 0, 10);
			linearLayout.addView(radioButton, this.iconParams);
			linearLayout.addView(divider, this.dividerParams);
			linearLayout.addView(folderIcon, this.iconParams);
			linearLayout.addView(textView, this.textParams);
			final String name = (String) DirectorySettingActivity.this.currentEntries.get(position);
			radioButton.setPosition(position);
			radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(final View view) {
					boolean canWrite = true;
					final String dirPath = DirectorySettingActivity.this.currentPath + name + "/";
					final File file = new File(dirPath);
					// A writable folder is accepted as it is. On Lollipop and later, a folder
					// reachable through a granted tree must also be writable through it, or the user
					// is told it cannot be used. The key file is written only by Select.
					if (FileUtils.canWriteDirectory(dirPath)) {
						canWrite = true;
					}
					else if (AppConfig.isAtLeastLollipop) {
						final Uri uri = DocumentTreeHelper.findUriForFile(view.getContext(), new File(dirPath));
						if (uri == null || !FileUtils.canWriteToTree(view.getContext(), new File(dirPath + "temp"), uri)) {
							DirectorySettingActivity.this.showPermissionDialog(view.getContext(), dirPath, 2);
							return;
						}
						if (FileUtils.isWritablePath(view.getContext(), dirPath)) {
							canWrite = true;
						}
						else {
							canWrite = false;
						}
					}
					else {
						canWrite = false;
					}
					if (!canWrite) {
						ToastHelper.makeText(view.getContext(), ResourceUtil.getString(view.getContext(), R.string.folder_can_not_reading), Toast.LENGTH_SHORT).show();
					}
					else {
						// Tapping the row that is already selected does nothing. Otherwise each
						// remembered radio view at another position is unmarked before this one is
						// marked.
						if (DirectorySettingActivity.this.selectedIndex != position) {
							boolean deselected = false;
							for (final ImageViewEx selectedView : (ArrayList<ImageViewEx>) DirectorySettingActivity.this.selectedViews) {
								if (selectedView.getPosition() != position) {
									DirectorySettingActivity.this.setItemSelected(selectedView, false);
									deselected = true;
								}
							}
							if (deselected) {
								DirectorySettingActivity.this.selectedViews.clear();
							}
							DirectorySettingActivity.this.setItemSelected((ImageViewEx)view, true);
						}
					}
				}
			});
			divider.setBackgroundColor(Color.GRAY);
			folderIcon.setImageResource(R.drawable.icon_folder);
			textView.setText(name);
			textView.setTextSize(18.0f);
			// Red marks the folder that is the current save directory; the name is compared with a
			// trailing "/" because saveDirectory keeps one.
			if (AppConfig.saveDirectory.equals(DirectorySettingActivity.this.currentPath + name + "/")) {
				textView.setTextColor(Color.RED);
			}
			else {
				textView.setTextColor(Color.BLACK);
			}
			// With no selection yet, the row matching the save directory's folder name is
			// preselected, else one named xplayer: a save directory /sdcard/Comics/ preselects
			// Comics when it is listed here.
			if (DirectorySettingActivity.this.selectedIndex == -1) {
				if (DirectorySettingActivity.this.currentEntries.indexOf(DirectorySettingActivity.this.defaultDirectory.getName()) >= 0) {
					DirectorySettingActivity.this.selectedIndex = DirectorySettingActivity.this.currentEntries.indexOf(DirectorySettingActivity.this.defaultDirectory.getName());
				}
				else if (DirectorySettingActivity.this.currentEntries.indexOf("xplayer") >= 0) {
					DirectorySettingActivity.this.selectedIndex = DirectorySettingActivity.this.currentEntries.indexOf("xplayer");
				}
			}
			// Runs for every row, so unselected rows get their cleared look, and the selected
			// row's view is added to selectedViews again on each redraw.
			DirectorySettingActivity.this.setItemSelected(radioButton, DirectorySettingActivity.this.selectedIndex == position);
			return linearLayout;
		}
	}

	/**
	 * One history entry for the Back key: a folder path and a copy of its listed names.
	 */
	private final class DirectoryState
	{
		ArrayList entries;
		String path;
		
		DirectoryState(final String path, final ArrayList entries) {
			this.path = new String(path);
			// Copied because currentEntries is refilled in place by the adapter on the next
			// refresh.
			this.entries = new ArrayList(entries);
		}
	}
}
