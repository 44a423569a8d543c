/*
 * Shows confirmation and error dialogs and runs the save-folder change, using strings from
 * ResourceUtil and files through FileUtils. Simple notices go through showSimpleDialog,
 * showDialogWithButtons or showMessageDialog. confirmFolderChange chains several dialogs: first it
 * picks which folders to copy or rename into newPath, then either moves the data or deletes the
 * app's files, and in both cases writes the key file on a worker thread. The result is posted back
 * through a Handler. It then either starts ErrorActivity and kills the process, or, for a
 * BaseActivity, shows a dialog that calls returnToMain.
 */
package jp.co.brinevik.xplayer1.utility;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Process;

import java.io.File;
import java.util.ArrayList;

import jp.co.brinevik.xplayer1.BaseActivity;
import jp.co.brinevik.xplayer1.ErrorActivity;
import jp.co.brinevik.xplayer1.R;
import jp.co.brinevik.xplayer1.SettingActivity;
import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.config.ResourceUtil;
import jp.co.brinevik.xplayer1.ui.DialogEx;

/**
 * Static helpers that build DialogEx dialogs from ResourceUtil.getString strings and run the
 * save-folder change flow.
 */
public final class AppDialogs {

	/**
	 * Gives a dialog with a single labelled button and no click listener. It passes null for the
	 * positive listener and for the neutral text and listener.
	 */
	private static void showSimpleDialog(Context context, String title,
			String message, String positiveButtonText) {
		showDialogWithButtons(context, title, message, positiveButtonText, null,
				null, null);
	}

	/**
	 * Every call sets all three button slots, and the negative slot always gets null text and a
	 * null listener. Callers therefore choose only the positive and neutral buttons.
	 */
	private static void showDialogWithButtons(Context context, String title,
			String message, String positiveButtonText,
			DialogInterface.OnClickListener positiveListener,
			String neutralButtonText,
			DialogInterface.OnClickListener neutralListener) {
		new DialogEx.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(positiveButtonText, positiveListener)
				.setNeutralButton(neutralButtonText, neutralListener)
				.setNegativeButton(null, null).show();
	}

	/**
	 * The base message always appears. Only on API levels KITKAT and KITKAT_WATCH does it get a
	 * second paragraph naming the app folder on the card, in the form "[sdcard]/" + appDirName +
	 * "/". On every other level device stays empty and the message is unchanged.
	 */
	public static final void showCreateFolderError(Context context) {
		String message = ResourceUtil.getString(context,
				R.string.dialog_not_create_folder_message);
		String device = "";
		// Both SDK constants are compared exactly, so no range of versions is meant. Levels above
		// or below these two fall through.
		if (Build.VERSION_CODES.KITKAT == Build.VERSION.SDK_INT
				|| Build.VERSION_CODES.KITKAT_WATCH == Build.VERSION.SDK_INT) {
			device = "\n\n"
					+ ResourceUtil.getString(context,
							R.string.dialog_os44_sd_write_message1) + "\n\n";
			device += "[sdcard]/" + AppConfig.appDirName + "/\n";
		}
		showMessageDialog(context, message + device);
	}

	/**
	 * Follows the same pattern as showCreateFolderError, but uses the not-setting message and the
	 * second SD-write string.
	 */
	public static final void showNotSettingError(Context context) {
		String message = ResourceUtil.getString(context,
				R.string.dialog_not_setting_message);
		String device = "";
		if (Build.VERSION_CODES.KITKAT == Build.VERSION.SDK_INT
				|| Build.VERSION_CODES.KITKAT_WATCH == Build.VERSION.SDK_INT) {
			device = "\n\n"
					+ ResourceUtil.getString(context,
							R.string.dialog_os44_sd_write_message2) + "\n\n";
			device += "[sdcard]/" + AppConfig.appDirName + "/\n";
		}
		showMessageDialog(context, message + device);
	}

	/**
	 * Sets only a positive close button with no listener. It shows the fixed confirmation title
	 * above whatever message the caller builds.
	 */
	private static void showMessageDialog(Context context, String message) {
		new DialogEx.Builder(context)
				.setTitle(
						ResourceUtil
								.getString(context, R.string.dialog_confirmation))
				.setMessage(message)
				.setPositiveButton(
						ResourceUtil.getString(context, R.string.dialog_close),
						null).show();
	}

	/**
	 * A null context returns without showing anything. OK runs showListener, and the neutral "not
	 * show thereafter" button runs notShowListener, so the caller decides what each choice stores.
	 */
	public static void showHintDialog(Context context,
			DialogInterface.OnClickListener showListener,
			DialogInterface.OnClickListener notShowListener) {
		if (context == null)
			return;
		String title = ResourceUtil.getString(context, R.string.hint_string);
		String message = ResourceUtil.getString(context,
				R.string.dialog_hint_message);
		String positiveButtonText = ResourceUtil.getString(context,
				R.string.ok);
		String neutralButtonText = ResourceUtil.getString(context,
				R.string.dialog_not_show_thereafter);

		showDialogWithButtons(context, title, message, positiveButtonText,
				showListener, neutralButtonText, notShowListener);
	}

	/**
	 * isOn picks the on-message or the off-message. Both share the confirmation title and the
	 * close button.
	 */
	public static void showWifiSettingDialog(Context context, boolean isOn) {
		if (context == null)
			return;

		String message;
		if (isOn) {
			message = ResourceUtil.getString(context,
					R.string.dialog_wifi_on_setting_message);
		} else {
			message = ResourceUtil.getString(context,
					R.string.dialog_wifi_off_setting_message);
		}

		showSimpleDialog(context, ResourceUtil.getString(context,
				R.string.dialog_confirmation), message, ResourceUtil
				.getString(context, R.string.dialog_close));
	}

	public static void showConnectNetError(Context context) {
		if (context == null)
			return;

		showSimpleDialog(context, ResourceUtil.getString(context,
				R.string.dialog_confirmation), ResourceUtil.getString(context,
				R.string.dialog_connect_net_message), ResourceUtil
				.getString(context, R.string.dialog_close));
	}

	/**
	 * "Yes" opens SettingActivity. "No" sits in the neutral slot with no listener, so it only
	 * dismisses the dialog.
	 */
	public static void showNetSettingDialog(final Context context) {
		if (context == null)
			return;
		String message = ResourceUtil.getString(context,
				R.string.dialog_not_connect_net_message);
		String positiveButtonText = ResourceUtil.getString(context,
				R.string.yes);
		String neutralButtonText = ResourceUtil
				.getString(context, R.string.no);
		DialogInterface.OnClickListener showListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				// The anonymous listener captures context, which is why the parameter is final.
				Intent intent = new Intent(context, SettingActivity.class);
				context.startActivity(intent);
			}

		};

		showDialogWithButtons(context, ResourceUtil.getString(context,
				R.string.dialog_confirmation), message, positiveButtonText,
				showListener, neutralButtonText, null);
	}

	/**
	 * Shared failure notice for the folder change. It is reached when newPath cannot be written or
	 * when the data cannot be moved there.
	 */
	private static void showSettingFailedDialog(Context context) {
		new DialogEx.Builder(context)
				.setTitle(
						ResourceUtil
								.getString(context, R.string.dialog_confirmation))
				.setMessage(
						ResourceUtil.getString(context,
								R.string.dialog_setting_failed_message2))
				.setPositiveButton(
						ResourceUtil.getString(context, R.string.dialog_close),
						null).show();
	}

	/**
	 * Asks whether to change the save folder to newPath and, if confirmed,
	 * moves the existing data there or deletes it.
	 */
	public static final void confirmFolderChange(final Context context,
			final String newPath) {
		// These copies are taken once, when confirmFolderChange is called. The worker threads use
		// them, while the branch tests below read AppConfig.saveDirectory again when Yes is
		// tapped.
		final String saveDir = AppConfig.saveDirectory;
		final String internalDir = AppConfig.internalDirectory;

		// The first dialog shows the current save folder and newPath. Its Yes button works out the
		// plan, and its No button leaves everything as it is.
		new DialogEx.Builder(context)
				.setTitle(
						ResourceUtil
								.getString(context, R.string.dialog_confirmation))
				.setMessage(
						ResourceUtil
								.getString(context,
										R.string.dialog_change_folder_check)
								+ "\n\n"
								+ AppConfig.saveDirectory
								+ "\u3000\u2192\u3000" + newPath)
				.setPositiveButton(
						ResourceUtil.getString(context, R.string.yes),
						new DialogInterface.OnClickListener() {
							// Runs on Yes. It settles the plan before the second dialog appears,
							// so a folder that cannot be written fails at once, while a plan that
							// cannot move fails only after the user picks Move.
							public final void onClick(DialogInterface dialog,
									int whichButton) {
								// This block sets four values that the nested listeners capture:
								// writable, moveable, and the two sources copySource and moveSource.
								// Each branch assigns every final exactly once.
								final boolean writable;
								final boolean moveable;
								final String copySource;
								// copySource is passed to transferFiles with true, and its results
								// are rolled back by deletion. moveSource is passed with false, and
								// its results are rolled back by renaming them into moveSource.
								final String moveSource;
								{
									// The return value of mkdirs is not checked. The canWrite and
									// isDirectory test that follows decides whether the folder is
									// usable.
									File newDir = new File(newPath);
									if (!newDir.exists())
										newDir.mkdirs();

									// A folder that is missing, read-only or not a directory sets
									// writable to false. That stops the flow at the check below
									// with showSettingFailedDialog.
									if (!newDir.canWrite()
											|| !newDir.isDirectory()) {
										copySource = null;
										moveSource = null;
										moveable = false;
										writable = false;
									} else {
										writable = true;
										// When logged in, both internalDir and saveDir can hold
										// data. One of them is copied, and at most one is renamed.
										if (AppConfig.getInstance().isLoggedIn()) {
											// If newPath is already the save folder, nothing is
											// renamed and only internalDir is copied in. Whether
											// that is allowed depends on the space test for
											// internalDir alone.
											if (newPath
													.equals(AppConfig.saveDirectory)) {
												copySource = internalDir;
												// newDir exists and is a directory here, so
												// getAvailableSpace returns block size times
												// available blocks. For example, 4096-byte blocks
												// with 1000 free gives 4,096,000 bytes.
												if (Limits
														.hasEnoughSpace(
																FileUtils
																		.getAvailableSpace(newDir),
																internalDir)) {
													moveSource = null;
													moveable = true;
												} else {
													moveSource = null;
													moveable = false;
												}
											} else if (Limits
													.isSamePartition(
															newPath,
															AppConfig.saveDirectory)) {
												// On the save folder's partition, saveDir's entries
												// are renamed and internalDir's entries are copied.
												// Only internalDir goes to the space test, because
												// renamed entries are not copied.
												moveSource = saveDir;
												copySource = internalDir;
												if (Limits
														.hasEnoughSpace(
																FileUtils
																		.getAvailableSpace(newDir),
																internalDir)) {
													moveable = true;
												} else {
													moveable = false;
												}
											} else if (Limits
													.isSamePartition(
															newPath,
															AppConfig.internalDirectory)) {
												// Roles swap on the internal folder's partition:
												// internalDir is renamed and saveDir is copied. So
												// the space test is made against saveDir.
												moveSource = internalDir;
												copySource = saveDir;
												if (Limits
														.hasEnoughSpace(
																FileUtils
																		.getAvailableSpace(newDir),
																saveDir)) {
													moveable = true;
												} else {
													moveable = false;
												}
											} else {
												// On a third partition the folder stays writable,
												// but moveable is false. The user still sees the
												// second dialog, and picking Move then shows the
												// failure dialog.
												copySource = null;
												moveSource = null;
												moveable = false;
											}
										} else {
											// When not logged in, only saveDir can be a source.
											// Nothing is moved if newPath equals it, and no space
											// check is made when isSamePartition holds.
											if (newPath
													.equals(AppConfig.saveDirectory)) {
												// Nothing needs to move. Both transferFiles calls
												// return at once on a null source, and only the key
												// file is written.
												copySource = null;
												moveSource = null;
												moveable = true;
											} else if (Limits
													.isSamePartition(
															newPath,
															AppConfig.saveDirectory)) {
												// With a rename within one partition, no space test
												// is made.
												moveSource = saveDir;
												copySource = null;
												moveable = true;
											} else {
												// Copying saveDir to another partition needs the
												// space test. If it fails, moveable is false and no
												// source is set.
												if (Limits
														.hasEnoughSpace(
																FileUtils
																		.getAvailableSpace(newDir),
																saveDir)) {
													copySource = saveDir;
													moveSource = null;
													moveable = true;
												} else {
													copySource = null;
													moveSource = null;
													moveable = false;
												}

											}

										}

									}

								}

								// Only writability is checked here. moveable is checked later, and
								// only when the user picks Move.
								if (!writable) {
									showSettingFailedDialog(context);
									return;
								}

								// This builder is final so that the No button of the delete
								// confirmation can show it again and return the user to the
								// move-or-delete choice.
								final DialogEx.Builder windowBuilder = new DialogEx.Builder(
										context);
								windowBuilder
										.setTitle(
												ResourceUtil.getString(
														context,
														R.string.dialog_confirmation))
										.setMessage(
												ResourceUtil.getString(
														context,
														R.string.dialog_move_check)
														+ "\n\n*"
														+ ResourceUtil
																.getString(
																		context,
																		R.string.dialog_move_check_supplemental));
								// Yes on this second dialog takes the move path, and No takes the
								// delete path.
								windowBuilder
										.setPositiveButton(
												ResourceUtil.getString(
														context,
														R.string.yes),
												new DialogInterface.OnClickListener() {
													public final void onClick(
															DialogInterface dialog,
															int whichButton) {
														// Here moveable turns into the failure dialog,
														// before any file is touched.
														if (!moveable) {
															showSettingFailedDialog(context);
															return;
														}

														// The last confirmation before moving. Its No button
														// has a null listener, so it only closes.
														DialogEx.Builder windowBuilder2 = new DialogEx.Builder(
																context)
																.setTitle(
																		ResourceUtil
																				.getString(
																						context,
																						R.string.dialog_confirmation))
																.setMessage(
																		ResourceUtil
																				.getString(
																						context,
																						R.string.dialog_move_recheck))
																.setPositiveButton(
																		ResourceUtil
																				.getString(
																						context,
																						R.string.yes),
																		new DialogInterface.OnClickListener() {
																			@Override
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				// The progress dialog is made non-cancelable so that
																				// it stays up while the worker runs. The Handler
																				// runnable dismisses it once the result is known.
																				final DialogEx progressDialog = new DialogEx.Builder(
																						context)
																						.setTitle(
																								ResourceUtil
																										.getString(
																												context,
																												R.string.dialog_moving))
																						.setMessage(
																								ResourceUtil
																										.getString(
																												context,
																												R.string.dialog_moving_message))
																						.setCancelable(
																								false)
																						.setShowProgess(
																								true)
																						.setShowProgessLayout(
																								true)
																						.create();
																				progressDialog.show();

																				// new Handler() binds to the looper of the thread
																				// running this click listener. Posts to it therefore
																				// run where dialogs and activities may be touched.
																				final Handler handler = new Handler();
																				// All file work runs on this thread. The dialogs are
																				// only touched through handler.post.
																				new Thread(
																						new Runnable() {
																							@Override
																							public final void run() {

																								// Stays false unless every transfer finishes and
																								// writeKeyFile returns true. Any earlier exception
																								// leaves it false.
																								boolean success = false;
																								try {
																									// transferFiles appends each target it makes in
																									// newPath to these lists, so a failure partway
																									// through can still be undone entry by entry.
																									ArrayList<File> copiedFiles = new ArrayList<File>();
																									ArrayList<File> movedFiles = new ArrayList<File>();
																									// The denominator is the size of the first non-null
																									// source (copySource, then moveSource), or of newPath
																									// itself if both are null. When both sources are
																									// set, only copySource is counted.
																									String dir = copySource == null ? moveSource
																											: copySource;
																									if (dir == null) {
																										dir = newPath;
																									}
																									// For example, with a 200 MB source, 50 MB already
																									// in newPath and 150 MB there now, progress is (150
																									// - 50) / 200 * 100 = 50. If targetSize is 0, the
																									// quotient is NaN or infinite, and the loop ends
																									// after its first pass.
																									final long targetSize = Limits
																											.getFolderSize(new File(
																													dir));
																									// Measured before any transfer, so that files
																									// already in newPath do not count as progress.
																									final long startSize = Limits
																											.getFolderSize(new File(
																													newPath));

																									final Thread progressTimerThread = new Thread(
																											new Runnable() {
																												public void run() {
																													double progress = 0.0;
																													// The loop also ends once progress passes 99.0, for
																													// example at 99.5, even if the transfers are still
																													// running.
																													while (progress <= 99.0) {
																														try {
																															progress = (double) (Limits
																																	.getFolderSize(new File(
																																			newPath)) - startSize)
																																	/ (double) targetSize
																																	* 100.0;
																															// The cast truncates, so 99.9 shows as 99.
																															progressDialog.setProgress((int) progress);

																															// The size is polled once a second until an
																															// interrupt. Any other exception is swallowed and
																															// polling goes on.
																															Thread.sleep(1000);
																														} catch (InterruptedException e) {
																															break;
																														} catch (Exception e) {
																														}
																													}
																												}
																											});
																									// The order is: start the timer, move copySource, move
																									// moveSource, then write the key file. An exception at
																									// any step leaves success false, which triggers
																									// the rollback below.
																									try {
																										// Started before the transfers so that polling
																										// covers the whole copy and rename.
																										progressTimerThread
																												.start();
																										// With a null copySource, transferFiles returns at
																										// once. Otherwise it copies each entry and throws
																										// IOException if the source cannot be listed.
																										FileUtils
																												.transferFiles(
																														copySource,
																														newPath,
																														true,
																														copiedFiles);
																										// A failed rename throws IOException after earlier
																										// targets are already in movedFiles. The rollback
																										// can then rename those back.
																										FileUtils
																												.transferFiles(
																														moveSource,
																														newPath,
																														false,
																														movedFiles);
																										// writeKeyFile returns false on IOException instead
																										// of throwing, so a failed key write also triggers
																										// the rollback.
																										success = FileUtils
																												.writeKeyFile(newPath);
																									} catch (Exception e) {
																									} finally {
																										try {
																											// The interrupt makes the timer's sleep throw
																											// InterruptedException, which breaks its loop. If
																											// the timer is not sleeping at that moment, the flag
																											// stays set and the next sleep throws at once.
																											progressTimerThread
																													.interrupt();
																										} catch (Exception e) {
																										}
																									}

																									// roll back the partial move
																									if (!success) {
																										// Entries recorded from the copySource transfer are
																										// deleted.
																										for (File f : copiedFiles) {
																											// Copied targets are simply deleted, since their
																											// originals were never removed.
																											FileUtils
																													.deleteRecursively(f);
																										}
																										// Entries recorded from the moveSource transfer are
																										// renamed back into moveSource under their own names.
																										for (File f : movedFiles) {
																											// The path is rebuilt from moveSource and the
																											// entry's own name, which reverses the rename in
																											// transferFiles. moveFile returns false for an entry
																											// that is missing, and that result is ignored.
																											String externalPath = moveSource
																													+ "/"
																													+ f.getName();
																											File extFile = new File(
																													externalPath);
																											FileUtils
																													.moveFile(
																															f,
																															extFile);
																										}
																									}

																								} finally {
																									// Runs whether or not the block above finished.
																									// mkdir makes only the last level, so the parent of
																									// externalDirectory must already exist.
																									File externalDir = new File(
																											AppConfig.externalDirectory);
																									if (!externalDir
																											.exists()) {
																										externalDir
																												.mkdir();
																									}
																								}

																								// Called on both success and failure, after the file
																								// work and before the UI result.
																								SettingPrefs
																										.setSettingTreeUri(
																												context,
																												false);

																								// success is reassigned above, so the anonymous
																								// Runnable needs this final copy to capture it.
																								final boolean ok = success;

																								handler.post(new Runnable() {
																									@Override
																									public final void run() {
																										if (progressDialog != null) {
																											// A failure to dismiss is printed and does not stop
																											// the result handling below.
																											try {
																												progressDialog.dismiss();
																											} catch (Exception e) {
																												e.printStackTrace();
																											}
																										}

																										// Contexts that are not a BaseActivity must still be
																										// an Activity, because of the cast. Both branches
																										// finish it and kill the process. Only the success
																										// intent adds the "background" and "char" extras.
																										if ((context instanceof BaseActivity) == false) {
																											if (ok) {
																												Intent intent = new Intent(
																														context,
																														ErrorActivity.class);
																												intent.putExtra(
																														"message",
																														ResourceUtil
																																.getString(
																																		context,
																																		R.string.dialog_setting_finish_message));
																												intent.putExtra(
																														"background",
																														"white");
																												intent.putExtra(
																														"char",
																														"black");
																												intent.putExtra(
																														"tab",
																														AppConfig
																																.getInstance()
																																.isPremium());
																												context.startActivity(intent);
																												((Activity) context)
																														.finish();
																												// Ends the whole process right after starting
																												// ErrorActivity and finishing this activity, so
																												// nothing after this line runs in the current
																												// process.
																												Process.killProcess(Process
																														.myPid());
																											} else {
																												Intent intent = new Intent(
																														context,
																														ErrorActivity.class);
																												intent.putExtra(
																														"message",
																														ResourceUtil
																																.getString(
																																		context,
																																		R.string.dialog_setting_failed_message));
																												intent.putExtra(
																														"tab",
																														AppConfig
																																.getInstance()
																																.isPremium());
																												context.startActivity(intent);
																												((Activity) context)
																														.finish();
																												Process.killProcess(Process
																														.myPid());
																											}
																										} else {
																											// A BaseActivity keeps the process alive. Instead it
																											// shows a dialog that cannot be cancelled, and its
																											// only button calls returnToMain.
																											String message = ok ? ResourceUtil
																													.getString(
																															context,
																															R.string.dialog_setting_finish_message)
																													: ResourceUtil
																															.getString(
																																	context,
																																	R.string.dialog_setting_failed_message);
																											new DialogEx.Builder(
																													context)
																													.setTitle(
																															ResourceUtil
																																	.getString(
																																			context,
																																			R.string.dialog_confirmation))
																													.setMessage(
																															message)
																													.setCancelable(
																															false)
																													.setPositiveButton(
																															ResourceUtil
																																	.getString(
																																			context,
																																			R.string.end),
																															new DialogInterface.OnClickListener() {
																																@Override
																																public void onClick(
																																		DialogInterface dialog,
																																		int which) {
																																	((BaseActivity) context)
																																			.returnToMain();
																																}
																															}).show();
																										}
																									}
																								});
																							}
																						}).start();
																			}

																		})
																.setNegativeButton(
																		ResourceUtil
																				.getString(
																						context,
																						R.string.no),
																		null);
														windowBuilder2.show();
													}
												});

						// No on the second dialog switches from moving data to deleting the app's
						// files in the old folders.
						windowBuilder
								.setNegativeButton(
										ResourceUtil.getString(context,
												R.string.no),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													final int which) {

												// Yes leads to the final delete confirmation. No
												// shows windowBuilder again, so the user can still
												// pick Move.
												final DialogEx.Builder windowBuilder2 = new DialogEx.Builder(
														context)
														.setTitle(
																ResourceUtil
																		.getString(
																				context,
																				R.string.dialog_confirmation))
														.setMessage(
																ResourceUtil
																		.getString(
																				context,
																				R.string.dialog_move_check2))
														.setPositiveButton(
																ResourceUtil
																		.getString(
																				context,
																				R.string.yes),
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		// The last confirmation before deleting. Its No
																		// button has a null listener and only closes.
																		DialogEx.Builder windowBuilder2 = new DialogEx.Builder(
																				context)
																				.setTitle(
																						ResourceUtil
																								.getString(
																										context,
																										R.string.dialog_confirmation))
																				.setMessage(
																						ResourceUtil
																								.getString(
																										context,
																										R.string.dialog_move_recheck2))
																				.setPositiveButton(
																						ResourceUtil
																								.getString(
																										context,
																										R.string.yes),
																						new DialogInterface.OnClickListener() {
																							@Override
																							public void onClick(
																									DialogInterface dialog,
																									int which) {
																								// No reference to this progress dialog is kept. Both
																								// result branches below end with killProcess.
																								new DialogEx.Builder(
																										context)
																										.setTitle(
																												ResourceUtil
																														.getString(
																																context,
																																R.string.dialog_setting_change))
																										.setMessage(
																												ResourceUtil
																														.getString(
																																context,
																																R.string.dialog_moving_message2))
																										.setCancelable(
																												false)
																										.setShowProgess(
																												true)
																										.show();

																								// Bound to the looper of the thread running this
																								// click, like the handler on the move path.
																								final Handler handler = new Handler();
																								new Thread(
																										new Runnable() {
																											@Override
																											public final void run() {

																												// On this path only writeKeyFile can set success.
																												// Deletion has no return value to check.
																												boolean success = false;
																												try {

																													// deleteAppFiles removes only the "cache" and
																													// "comic" folders and entries with the app's own
																													// extensions directly inside saveDir. Other files
																													// stay in place.
																													FileUtils
																															.deleteAppFiles(saveDir);
																													// internalDir is cleared only when logged in, which
																													// matches the move path, where internalDir is a
																													// source only in that state.
																													if (AppConfig
																															.getInstance()
																															.isLoggedIn()) {
																														FileUtils
																																.deleteAppFiles(internalDir);
																													}

																													// newPath becomes the save folder even though
																													// nothing was moved into it.
																													success = FileUtils
																															.writeKeyFile(newPath);
																												} finally {
																													File externalDir = new File(
																															AppConfig.externalDirectory);
																													if (!externalDir
																															.exists()) {
																														externalDir
																																.mkdir();
																													}
																												}

																												SettingPrefs
																														.setSettingTreeUri(
																																context,
																																false);

																												final boolean ok = success;
																												handler.post(new Runnable() {
																													@Override
																													public final void run() {
																														// Unlike the move path, there is no BaseActivity
																														// branch here. context is always cast to Activity,
																														// so it must be one.
																														if (ok) {
																															Intent intent = new Intent(
																																	context,
																																	ErrorActivity.class);
																															intent.putExtra(
																																	"message",
																																	ResourceUtil
																																			.getString(
																																					context,
																																					R.string.dialog_setting_finish_message));
																															intent.putExtra(
																																	"background",
																																	"white");
																															intent.putExtra(
																																	"char",
																																	"black");
																															intent.putExtra(
																																	"tab",
																																	AppConfig
																																			.getInstance()
																																			.isPremium());
																															context.startActivity(intent);
																															((Activity) context)
																																	.finish();
																															Process.killProcess(Process
																																	.myPid());
																														} else {
																															Intent intent = new Intent(
																																	context,
																																	ErrorActivity.class);
																															intent.putExtra(
																																	"message",
																																	ResourceUtil
																																			.getString(
																																					context,
																																					R.string.dialog_setting_failed_message));
																															intent.putExtra(
																																	"tab",
																																	AppConfig
																																			.getInstance()
																																			.isPremium());
																															context.startActivity(intent);
																															((Activity) context)
																																	.finish();
																															Process.killProcess(Process
																																	.myPid());
																														}

																													}
																												});
																											}
																										})
																										.start();
																							}
																						})
																				.setNegativeButton(
																						ResourceUtil
																								.getString(
																										context,
																										R.string.no),
																						null);
																		windowBuilder2
																				.show();
																	}
																})
														.setNegativeButton(
																ResourceUtil
																		.getString(
																				context,
																				R.string.no),
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		// Returns to the move-or-delete dialog instead of
																		// ending the flow.
																		windowBuilder
																				.show();
																	}
																});

												windowBuilder2.show();
											}
										});

						// The second dialog is shown only after both its buttons are attached.
						// Before that, the writable check has already passed.
						windowBuilder.show();
					}
				})
				.setNegativeButton(
						ResourceUtil.getString(context, R.string.no),
						new DialogInterface.OnClickListener() {
							// An empty listener: tapping No changes no folder and writes no key
							// file.
							public final void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}
}
