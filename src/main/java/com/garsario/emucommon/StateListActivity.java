/*
 * Shows the save-state slots of the running game so the user can pick one to save into or load
 * from, and returns the slot's display name and file name. makeStateList first saves the
 * emulator's current state to a temporary file. It then builds one StateItem per slot, with a
 * thumbnail from EmuEngine.getStateBitmap, loads the temporary state back and deletes that file.
 * StateAdapter renders mStateList, and the "save" intent extra chooses the title and whether empty
 * slots can be picked. onDestroy recycles the bitmaps created for the list.
 */
package com.garsario.emucommon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsario.nes.EmuEngine;
import com.garsario.nes.MainActivity;
import com.garsario.nesemu.R;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;

public class StateListActivity extends Activity implements
		AdapterView.OnItemClickListener {
	/**
	 * empty is true when the slot file does not exist; fileName is relative to the ROM path passed
	 * in the intent.
	 */
	class StateItem {
		public String name;
		public String time;
		public Bitmap bitmap;
		public boolean empty;
		public String fileName;
	}

	public static final String INTENT_ROMNAME = "name";
	public static final String INTENT_ROMPATH = "path";
	public static final String INTENT_SAVE = "save";
	public static final String INTENT_STATENAME = "state_name";
	public static final String INTENT_STATEFILE = "state_file";
	private ArrayList<StateItem> mStateList = new ArrayList<StateItem>(); 
	private StateAdapter mAdapter = null;
	private boolean mSave = false;

	public class StateAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public StateAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mStateList.size();
		}

		public Object getItem(int position) {
			return mStateList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Every view is set on each call, so a reused row never keeps the image or text of another
		 * slot.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.statelist_item, null);
			}

			StateItem stateItem = mStateList.get(position);

			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.imageView_state_image);
			imageView.setImageBitmap(stateItem.bitmap);
			TextView tvName = (TextView) convertView
					.findViewById(R.id.textView_state_name);
			tvName.setText(stateItem.name);
			TextView tvTime = (TextView) convertView
					.findViewById(R.id.textView_state_time);
			tvTime.setText(stateItem.time);

			return convertView;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.statelist);

		setStyles();

		Intent intent = getIntent();
		mSave = intent.getBooleanExtra(INTENT_SAVE, false);
		int titleId = mSave ? R.string.title_statelist_save
				: R.string.title_statelist_load;
		setTitle(getString(titleId));

		String name = intent.getStringExtra(INTENT_ROMNAME);
		String path = intent.getStringExtra(INTENT_ROMPATH);

		// The list is built before the adapter is attached; if no game is open or the temporary
		// save fails, it stays empty and no slots are shown.
		makeStateList(path, name);
		mAdapter = new StateAdapter(this);

		ListView listView = (ListView) findViewById(R.id.listView_state);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

	}

	public void onDestroy() {
		// Recycle bitmap objects
		if (mStateList != null) {
			for (int i = 0; i < mStateList.size(); i++) {
				Bitmap bmp = mStateList.get(i).bitmap;
				if (bmp != null) {
					bmp.recycle();
				}
			}
		}

		super.onDestroy();
	}

	private void setStyles() {
		// set full screen
		if (EmuPreferences.getBoolean(this,
				R.string.pref_key_other_fullscreen, true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// set screen orientation
		setRequestedOrientation(EmuPreferences.getInt(this,
				R.string.pref_key_other_orientation,
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
	}

	private void makeStateList(String path, String name) {
		// save the current state and create list of states
		String tmpstate = path + name + MainActivity.STATE_EXT_TEMP;
		if (EmuEngine.isOpened()
				&& EmuEngine.saveState(tmpstate)) {
			for (int i = 0; i < MainActivity.STATE_MAX; i++) {
				// Status information
				StateItem item = new StateItem();
				// Slot i uses the file name plus STATE_EXT_PREFIX plus i, while its label counts
				// from 1, so slot 0 is shown as slot 1.
				item.fileName = name + MainActivity.STATE_EXT_PREFIX + i;
				
				File stateFile = new File(path + item.fileName);
				if (!stateFile.exists()) {
					// A state that has yet to be saved
					item.empty = true;
					// Empty slots still get a black-filled bitmap, so every row has an image.
					item.bitmap =getStateBitmap(path + item.fileName);
					item.name = getString(R.string.title_state_slot)
							+ (i + 1);
					item.time = getString(R.string.title_state_empty);
				} else {
					// A saved state
					item.empty = false;
					
					item.name = getString(R.string.title_state_slot)
							+ (i + 1);
					item.bitmap = getStateBitmap(path + item.fileName);
					item.time = getStateTime(stateFile);
				}

				mStateList.add(item);
			}

			// Restore the original state
			EmuEngine.loadState(tmpstate);
			
			File tmpFile = new File(tmpstate);
			tmpFile.delete();
		}
	}

	private Bitmap getStateBitmap(String fname) {
		int width = EmuEngine.getBitmapWidth();
		int height = EmuEngine.getBitmapHeight();
		// Sized from the engine's frame and filled with black, so any area the engine does not
		// draw stays black.
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		bmp.eraseColor(Color.BLACK);
		EmuEngine.getStateBitmap(fname, bmp);
		return bmp;
	}

	private String getStateTime(File fi) {
		// java.sql.Date extends java.util.Date; the result is the file's modification time as a
		// date and a time in the default locale.
		Date date = new Date(fi.lastModified());
		DateFormat df1 = DateFormat.getDateInstance();
		DateFormat df2 = DateFormat.getTimeInstance();
		return df1.format(date) + " " + df2.format(date);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ListView listView = (ListView) parent;
		StateItem stateItem = (StateItem) listView
				.getItemAtPosition(position);

		// In load mode, taps on empty slots are ignored; in save mode any slot can be chosen.
		if (!mSave && stateItem.empty) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra(INTENT_STATENAME, stateItem.name);
		intent.putExtra(INTENT_STATEFILE, stateItem.fileName);
		setResult(RESULT_OK, intent);
		finish();
	}
}
