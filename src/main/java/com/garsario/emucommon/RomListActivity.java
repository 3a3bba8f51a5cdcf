/*
 * Lists ROM files found on the device so the user can pick one, and returns the chosen path to the
 * caller as an activity result. A background SearchRomRunnable walks the tree under mRomRootDir
 * and collects paths into mRomPathList. It writes them to shared preferences and then posts a
 * message, which mHandler turns into onSearchRomFilesFinish on the UI thread. That callback
 * rebuilds the visible list from the stored keys rather than from the search result itself. On
 * start, a stored flag decides whether to search again or just reload the saved list; the menu and
 * the directory chooser each start a new search.
 */
package com.garsario.emucommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garsario.nes.EmuEngine;
import com.garsario.nesemu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

public class RomListActivity extends Activity implements
		AdapterView.OnItemClickListener {
	
	/**
	 Quick Game List
	 */

	// Returned result from activity
	public static final String INTENT_RESULT_PATH = "Path";

	private static final String MAP_ELEM_NAME = "Name";
	private static final String MAP_ELEM_PATH = "Path";
	/**
	 * PREF_PATH is a key prefix: paths are stored as RomList_Path0, RomList_Path1 and so on with
	 * no gaps, and readers stop at the first key that is missing or empty.
	 */
	private static final String PREF_SEARCH = "RomList_Search";
	private static final String PREF_PATH = "RomList_Path";
	private static final String PREF_LASTPOSITION = "RomList_LastPosition";
	private static final int HANDLER_ID_SEARCH_ROM_FINISHED = 1;
	/**
	 * Top-level subdirectories are searched at level 1, and the recursive search returns as soon
	 * as its level exceeds this, so at most 64 directory levels below the root are read.
	 */
	private static final int PATH_LEVEL_LIMIT = 64; // directory level limit.
	/**
	 * Shared static search root: the full-search menu item resets it to "/", and the directory
	 * chooser's result replaces it.
	 */
	public static String mRomRootDir = "/"; // root of searching
	/**
	 * Backs the adapter; each map holds the file name under Name and the full path under Path,
	 * shown as text1 and text2 of a two-line row.
	 */
	private List<Map<String, String>> mListRomInfo = null;
	private SimpleAdapter mAdapter = null;
	private Thread mThread = null;
	private SearchRomRunnable mRunnable = null;
	/**
	 * Filled by the worker thread and non-null only between the start and finish of a search;
	 * savePreferences does nothing when it is null.
	 */
	private ArrayList<String> mRomPathList = null;
	private ProgressDialog mProgressDlg = null;
	/**
	 * Index of the last clicked row, restored only when a non-empty stored list is loaded;
	 * otherwise it stays 0.
	 */
	private int mLastPosition = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.romlist);
		InitRomList();
	}

	private void InitRomList() {
		// Init ListView
		mListRomInfo = new ArrayList<Map<String, String>>();
		mAdapter = new SimpleAdapter(this, mListRomInfo,
				android.R.layout.simple_list_item_2, new String[] {
						MAP_ELEM_NAME, MAP_ELEM_PATH }, new int[] {
						android.R.id.text1, android.R.id.text2 });

		ListView listView = (ListView) findViewById(R.id.listView_rom);
		listView.setOnItemClickListener(this);

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// PREF_SEARCH is set true only after a search that found at least one ROM, so when nothing
		// was found or nothing was stored yet, every launch searches again.
		if (!pref.getBoolean(PREF_SEARCH, false)) {
			searchRomFiles();
		} else {
			loadPreferences();
		}

		listView.setAdapter(mAdapter);
		listView.setSelection(mLastPosition);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Only sets the flag; the recursion sees it before its next entry, and the thread still
		// posts its finished message so the handler clears the search state.
		if (mRunnable != null) // Thread terminator
			mRunnable.mCancel = true;
	}

	@Override
	public void onDestroy() {
		if (mRunnable != null) // Thread terminator
			mRunnable.mCancel = true;
		// Wait for the thread before clearing mProgressDlg, because run() still calls it. Its
		// finished message is dropped, as it would come after the dialog is gone.
		if (mThread != null) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
			}
			mHandler.removeMessages(HANDLER_ID_SEARCH_ROM_FINISHED);
		}

		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}

		super.onDestroy();
	}

	void searchRomFiles() {
		// A cancelled search may still be ending. It is waited for and its finished message
		// dropped, so it neither adds to the new list nor ends the new search.
		if (mThread != null) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
			}
			mHandler.removeMessages(HANDLER_ID_SEARCH_ROM_FINISHED);
		}
		mRomPathList = new ArrayList<String>();
		// display searching dialog
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setCancelable(true);
		mProgressDlg.setMessage(getString(R.string.msg_romlist_searching));
		mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling makes run() skip savePreferences and makes the finish handler skip
				// the reload, so the previously stored list stays as it was.
				if (mRunnable != null && mThread != null)
					mRunnable.mCancel = true;
			}
		});
		mProgressDlg.show();

		// do searching rom files
		mRunnable = new SearchRomRunnable();
		mThread = new Thread(mRunnable);
		mThread.start();
	}

	private void loadPreferences() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);

		// clear view
		mListRomInfo.clear();

		// load from pref(the following logic depends on format of putting key.)
		int index = 0;
		String path;
		// Depends on the contiguous numbering that savePreferences writes: with Path0 and Path1
		// stored, index 2 reads "" and the loop ends after two entries.
		while ((path = pref.getString(PREF_PATH + index, "")).length() != 0) {
			File file = new File(path);
			Map<String, String> info = new HashMap<String, String>();
			info.put(MAP_ELEM_NAME, file.getName());
			info.put(MAP_ELEM_PATH, path);
			mListRomInfo.add(info);
			index++;
		}

		// sort and render view
		Collections.sort(mListRomInfo, new RomInfoComparator());
		mAdapter.notifyDataSetChanged();

		// An empty list shows the not-found alert; otherwise the saved row index is restored.
		if (mListRomInfo.size() == 0) {
			showEmptyMessage();
		} else {
			mLastPosition = pref.getInt(PREF_LASTPOSITION, 0);
		}
	}

	class RomInfoComparator implements Comparator<Map<String, String>> {
		public int compare(Map<String, String> obj1, Map<String, String> obj2) {
			String name1 = obj1.get(MAP_ELEM_NAME);
			String name2 = obj2.get(MAP_ELEM_NAME);
			return name1.compareToIgnoreCase(name2);
		}
	}

	private void savePreferences() {
		if (mRomPathList == null)
			return;

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();

		// delete old entries
		int index = 0;
		String path;
		// Removes every old consecutive key so that a shorter new list leaves no stale entries:
		// with 5 old and 3 new paths, Path3 and Path4 would otherwise remain and the reload would
		// show 5.
		while ((path = pref.getString(PREF_PATH + index, "")).length() != 0) {
			editor.remove(PREF_PATH + index);
			index++;
		}
		// The removals are committed first; the same editor then takes the new keys, which the
		// final commit writes.
		editor.commit();

		// set new entries
		for (int i = 0; i < mRomPathList.size(); i++) {
			editor.putString(PREF_PATH + i, mRomPathList.get(i));
		}
		// Written through a separate editor; true only when the search found at least one path.
		pref.edit().putBoolean(PREF_SEARCH, mRomPathList.size() > 0).commit();
		editor.commit();
	}

	class SearchRomRunnable implements Runnable {
		/**
		 * Written on the UI thread (stop, destroy, dialog cancel) and read by the worker thread,
		 * hence volatile.
		 */
		public volatile boolean mCancel = false;

		@Override
		public void run() {

			// Only at this top level are system directories skipped. ROM files directly under
			// the root are listed too.
			File dir_list_root[] = new File(mRomRootDir).listFiles();
			System.out.println("＊＊＊＊＊＊＊＊＊＊"+mRomRootDir.toString());
			// listFiles() returns null for an unreadable directory
			if (dir_list_root != null) {
				for (int i = 0; i < dir_list_root.length; i++) {
					
					File f = dir_list_root[i];
					// Plain files directly under the root are checked as ROMs here, because the
					// recursive search is started only for directories.
					if (!f.isDirectory()) {
						if (EmuEngine.isROM(f.getPath()))
							mRomPathList.add(f.getPath());
						continue;
					}
					if (isSymbolicLink(f))
						continue;
					if (isSystemDir(f))
						continue;
					searchRomFiles(f, 1);
				}
			}

			// Once results are being saved, the dialog can no longer be cancelled, so a saved list
			// is always followed by a reload.
			if (!mCancel) {
				mProgressDlg.setCancelable(false);
				savePreferences();
			}

			// Posted even after a cancel, because the handler is what resets the thread, runnable,
			// dialog and path list.
			mHandler.sendEmptyMessage(HANDLER_ID_SEARCH_ROM_FINISHED);
		}

		/**
		 * Treats a directory as a link when its absolute and canonical paths differ, whether from
		 * a link anywhere in the path or from "." or ".." parts; an I/O error also counts as a
		 * link, so that directory is skipped.
		 */
		boolean isSymbolicLink(File dir) {
			try {
				String str_dirname = dir.getAbsolutePath();
				String str_canonical_path = dir.getCanonicalPath();
				if (str_dirname.equals(str_canonical_path) == false)
					return true;
			} catch (Exception e) {
				return true;
			}

			return false;
		}

		/**
		 * Exact, case-insensitive match on the absolute path. Only run() calls it, for top-level
		 * entries, so with a root other than "/" a path such as /sdcard/data never matches.
		 */
		boolean isSystemDir(File dir) {
			// databases define
			final String ROOT_DIRS[] = { "/system", "/data", "/root", "/proc",
					"/dev", "/sys", "/cache", "/config", "/sbin" };

			String str_dirname = dir.getAbsolutePath();
			int dirs = ROOT_DIRS.length;
			for (int i = 0; i < dirs; i++) {
				if (str_dirname.equalsIgnoreCase(ROOT_DIRS[i])) {
					return true;
				}
			}

			return false;
		}

		void searchRomFiles(File dir, int level) {
			if (level > PATH_LEVEL_LIMIT) {
				return;
			}

			File files[] = dir.listFiles();
			if (files == null) {
				return;
			}

			int fileNum = files.length;
			for (int i = 0; i < fileNum; i++) {
				// Checked before each entry at every depth, so a cancel unwinds the whole
				// recursion without reading further entries.
				if (mCancel) {
					break;
				}

				File file = files[i];
				if (file.isDirectory()) {
					if (!isSymbolicLink(file))
						searchRomFiles(file, level + 1);
				} else {
					if (EmuEngine.isROM(file.getPath())) {
						mRomPathList.add(file.getPath());
					}
				}
			}

			return;
		}
	}

	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs
	 * there and may touch the views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_ID_SEARCH_ROM_FINISHED:
				onSearchRomFilesFinish();
				break;
			}
		}
	};

	/**
	 * Clears all search state; with mRunnable null afterwards, later stop and destroy calls have
	 * nothing to cancel.
	 */
	private void onSearchRomFilesFinish() {
		if (!mRunnable.mCancel) {
			loadPreferences();
		}
		mProgressDlg.dismiss();
		mRomPathList = null;
		mProgressDlg = null;
		mRunnable = null;
		mThread = null;
	}

	/**
	 Menu
	 */

	// Initialize options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.romlist, menu);
		return true;
	}

	// Selected options menu item
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_romlist_search:
			// full search 
			mRomRootDir = "/";
			searchRomFiles();
			break;

		case R.id.menu_romlist_direct:
			showRomDirActivity();

			break;

		case R.id.menu_romlist_preferences:
			showPreferencesActivity();
			break;
		}
		return true;
	}
	
	private void showPreferencesActivity() {
        Intent intent = new Intent(this, EmuPrefActivity.class);
        startActivityForResult(intent, 0);
    }
	/**
	 ListView
	 */

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ListView listView = (ListView) parent;
		// The item is one of the maps in mListRomInfo, so its Path key holds the full file path.
		Map<String, String> data = (Map) listView.getItemAtPosition(position);

		String path = data.get(MAP_ELEM_PATH);

		// make result 
		Intent intent = new Intent();
		intent.putExtra(INTENT_RESULT_PATH, path);
		setResult(RESULT_OK, intent);

		// save value
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Stored so that the next load of the saved list selects this row again.
		pref.edit().putInt(PREF_LASTPOSITION, position).commit();

		finish();
	}

	/**
	 Dialog
	 */

	private void showEmptyMessage() {
		// Avoids showing a dialog on an activity that is already finishing.
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(R.string.msg_rom_not_found);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.show();
	}
	private void showRomDirActivity() {
		Intent intent = new Intent(this, DirectoryChooserActivity.class);
		intent.putExtra("StartPath", mRomRootDir);
		startActivityForResult(intent, 0);
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Both the chooser and the preferences screen use request code 0 and end here; when data
		// is null, getStringExtra throws, the exception is swallowed and no search starts.
		try
		{
			mRomRootDir = data.getStringExtra("ResultPath");
			searchRomFiles();
		}
		catch (Exception e)
		{
		}
	}	
}
