/*
 * Screen where the user binds a device key to each of the eight controller buttons. Each binding
 * is an int stored in default SharedPreferences under one key per button. The static getKeyCode
 * reads those values and falls back to defaults when nothing is stored. onCreate loads one row map
 * per button into a list shown by a SimpleAdapter. Tapping a row opens a dialog whose key listener
 * assigns the next key pressed and removes that key from every other row, while the Clear button
 * stores 0. All rows are written back in onPause.
 */
package com.garsario.emucommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garsario.nesemu.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeymapActivity extends Activity implements AdapterView.OnItemClickListener, DialogInterface.OnKeyListener,
		DialogInterface.OnClickListener
{
	// A, B, Select, Start, Up, Down, Left, Right
	static final int[] buttons = new int[] { 1, 2, 4, 8, 16, 32, 64, 128, };

	/**
	 * Preference keys for each button's key code, shared by savePreferences and getKeyCode.
	 */
	public static final String PREF_KEYCODE_BUTTON_A = "input_key_code_button_a";
	public static final String PREF_KEYCODE_BUTTON_B = "input_key_code_button_b";
	public static final String PREF_KEYCODE_BUTTON_UP = "input_key_code_button_up";
	public static final String PREF_KEYCODE_BUTTON_DOWN = "input_key_code_button_down";
	public static final String PREF_KEYCODE_BUTTON_LEFT = "input_key_code_button_left";
	public static final String PREF_KEYCODE_BUTTON_RIGHT = "input_key_code_button_right";
	public static final String PREF_KEYCODE_SELECT = "input_key_code_select";
	public static final String PREF_KEYCODE_START = "input_key_code_start";

	/**
	 * Returned by getKeyCode when no value has been stored for the button.
	 */
	public static final int DEF_KEYCODE_BUTTON_A = KeyEvent.KEYCODE_X; // 52
	public static final int DEF_KEYCODE_BUTTON_B = KeyEvent.KEYCODE_Z; // 54
	public static final int DEF_KEYCODE_BUTTON_UP = KeyEvent.KEYCODE_DPAD_UP; // 19
	public static final int DEF_KEYCODE_BUTTON_DOWN = KeyEvent.KEYCODE_DPAD_DOWN; // 20
	public static final int DEF_KEYCODE_BUTTON_LEFT = KeyEvent.KEYCODE_DPAD_LEFT; // 21
	public static final int DEF_KEYCODE_BUTTON_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT; // 22
	public static final int DEF_KEYCODE_SELECT = KeyEvent.KEYCODE_A; // 29
	public static final int DEF_KEYCODE_START = KeyEvent.KEYCODE_S; // 47

	/**
	 * Row map keys: Button and KeyName are displayed, PrefName holds the storage key, and KeyCode
	 * holds the bound code as a decimal string.
	 */
	private static final String MAP_ELEM_PREFNAME = "PrefName";
	private static final String MAP_ELEM_BUTTON = "Button";
	private static final String MAP_ELEM_KEYNAME = "KeyName";
	private static final String MAP_ELEM_KEYCODE = "KeyCode";

	/**
	 * One row per entry of buttons, in the same order. The adapter shows these very maps, so
	 * editing a map and calling notifyDataSetChanged updates the screen.
	 */
	private List<Map<String, String>> mListKeymap = null;

	private SimpleAdapter mAdapter = null;
	private Map<String, String> mCurrentMap = null; // currently selected keymap item

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.keymapping);

		// Must exist before loadPreferences fills it and before the adapter is bound to it.
		mListKeymap = new ArrayList<Map<String, String>>();

		loadPreferences();

		// simple_list_item_2 shows the button label in text1 and the bound key's name in text2.
		mAdapter = new SimpleAdapter(this, mListKeymap, android.R.layout.simple_list_item_2, new String[] { MAP_ELEM_BUTTON,
				MAP_ELEM_KEYNAME }, new int[] { android.R.id.text1, android.R.id.text2 });

		ListView lv = (ListView) findViewById(R.id.listView_keymap);
		lv.setAdapter(mAdapter);

		lv.setOnItemClickListener(this);
	}

	@Override
	public void onPause()
	{
		// Bindings are written only here, so edits are persisted before the screen below resumes
		// and before the process can be killed in the background.
		savePreferences();
		super.onPause();
	}

	/**
	 * Builds a row for each button bit, pairing its preference key and label with the currently
	 * bound key.
	 */
	private void loadPreferences()
	{
		Map<String, String> map = null;

		for (int i = 0; i < buttons.length; i++)
		{
			String prefName;
			String buttonName;

			switch (buttons[i])
			{
			case 1: // A
				prefName = PREF_KEYCODE_BUTTON_A;
				buttonName = getString(R.string.title_button_a);
				break;
			case 2: // B
				prefName = PREF_KEYCODE_BUTTON_B;
				buttonName = getString(R.string.title_button_b);
				break;
			case 4: // Select
				prefName = PREF_KEYCODE_SELECT;
				buttonName = getString(R.string.title_button_select);
				break;
			case 8: // Start
				prefName = PREF_KEYCODE_START;
				buttonName = getString(R.string.title_button_start);
				break;

			case 16: // Up
				prefName = PREF_KEYCODE_BUTTON_UP;
				buttonName = getString(R.string.title_button_up);
				break;
			case 32: // Down
				prefName = PREF_KEYCODE_BUTTON_DOWN;
				buttonName = getString(R.string.title_button_down);
				break;
			case 64: // Left
				prefName = PREF_KEYCODE_BUTTON_LEFT;
				buttonName = getString(R.string.title_button_left);
				break;
			case 128: // Right
				prefName = PREF_KEYCODE_BUTTON_RIGHT;
				buttonName = getString(R.string.title_button_right);
				break;
			default:
				// A value outside the eight handled bits ends the whole method, keeping only the
				// rows built so far.
				return;
			}

			// Reads through the same lookup the rest of the program uses, so a button never bound
			// shows its default key.
			int keyCode = getKeyCode(this, buttons[i]);

			map = new HashMap<String, String>();
			map.put(MAP_ELEM_BUTTON, buttonName);
			map.put(MAP_ELEM_PREFNAME, prefName);
			map.put(MAP_ELEM_KEYNAME, getKeyName(keyCode));
			// Kept as a string because the row maps are String-to-String, and parsed back to an
			// int in savePreferences and checkListKeyMap.
			map.put(MAP_ELEM_KEYCODE, "" + keyCode);

			mListKeymap.add(map);
		}

	}

	/**
	 * Writes every row, including untouched defaults, so after the first save all eight keys hold
	 * explicit values. Cleared rows store 0.
	 */
	private void savePreferences()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();

		Map<String, String> map = null;

		for (int i = 0; i < mListKeymap.size(); i++)
		{
			map = mListKeymap.get(i);

			// The parse holds as long as KeyCode is written only from an int or "0", as it is
			// everywhere in this class.
			editor.putInt(map.get(MAP_ELEM_PREFNAME), Integer.parseInt(map.get(MAP_ELEM_KEYCODE)));
		}

		// commit writes synchronously before onPause continues.
		editor.commit();
	}

	/**
	 * Takes a single button bit. A value matching no case, such as a combination like 3, returns
	 * 0, the same value a cleared binding stores.
	 */
	public static int getKeyCode(Context context, int button)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		int keyCode = 0;

		switch (button)
		{
		case 1: // A
			keyCode = pref.getInt(PREF_KEYCODE_BUTTON_A, DEF_KEYCODE_BUTTON_A);
			break;
		case 2: // B
			keyCode = pref.getInt(PREF_KEYCODE_BUTTON_B, DEF_KEYCODE_BUTTON_B);
			break;
		case 4: // Select
			keyCode = pref.getInt(PREF_KEYCODE_SELECT, DEF_KEYCODE_SELECT);
			break;
		case 8: // Start
			keyCode = pref.getInt(PREF_KEYCODE_START, DEF_KEYCODE_START);
			break;

		case 16: // Up
			keyCode = pref.getInt(PREF_KEYCODE_BUTTON_UP, DEF_KEYCODE_BUTTON_UP);
			break;

		case 32: // Down
			keyCode = pref.getInt(PREF_KEYCODE_BUTTON_DOWN, DEF_KEYCODE_BUTTON_DOWN);
			break;

		case 64: // Left
			keyCode = pref.getInt(PREF_KEYCODE_BUTTON_LEFT, DEF_KEYCODE_BUTTON_LEFT);
			break;

		case 128: // Right
			keyCode = pref.getInt(PREF_KEYCODE_BUTTON_RIGHT, DEF_KEYCODE_BUTTON_RIGHT);
			break;
		}

		return keyCode;
	}

	private String getKeyName(int keyCode)
	{
		String keyName = "";

		switch (keyCode)
		{

		// A cleared binding stores 0, which equals KEYCODE_UNKNOWN, so it shows the "none" string.
		case KeyEvent.KEYCODE_UNKNOWN:
			keyName = getString(R.string.title_keycode_none);
			break;

		case KeyEvent.KEYCODE_SOFT_LEFT:
			keyName = "Soft Left";
			break;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			keyName = "Soft Right";
			break;
		case KeyEvent.KEYCODE_HOME:
			keyName = "Home";
			break;
		case KeyEvent.KEYCODE_BACK:
			keyName = "Back";
			break;
		case KeyEvent.KEYCODE_CALL:
			keyName = "Call";
			break;
		case KeyEvent.KEYCODE_ENDCALL:
			keyName = "End Call";
			break;
		case KeyEvent.KEYCODE_0:
			keyName = "0";
			break;
		case KeyEvent.KEYCODE_1:
			keyName = "1";
			break;
		case KeyEvent.KEYCODE_2:
			keyName = "2";
			break;
		case KeyEvent.KEYCODE_3:
			keyName = "3";
			break;
		case KeyEvent.KEYCODE_4:
			keyName = "4";
			break;
		case KeyEvent.KEYCODE_5:
			keyName = "5";
			break;
		case KeyEvent.KEYCODE_6:
			keyName = "6";
			break;
		case KeyEvent.KEYCODE_7:
			keyName = "7";
			break;
		case KeyEvent.KEYCODE_8:
			keyName = "8";
			break;
		case KeyEvent.KEYCODE_9:
			keyName = "9";
			break;
		case KeyEvent.KEYCODE_STAR:
			keyName = "*";
			break;
		case KeyEvent.KEYCODE_POUND:
			keyName = "#";
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			keyName = "Directional Pad Up";
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			keyName = "Directional Pad Down";
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			keyName = "Directional Pad Left";
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			keyName = "Directional Pad Right";
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			keyName = "Directional Pad Center";
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			keyName = "Volume Up";
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			keyName = "Volume Down";
			break;
		case KeyEvent.KEYCODE_POWER:
			keyName = "Power";
			break;
		case KeyEvent.KEYCODE_CAMERA:
			keyName = "Camera";
			break;
		case KeyEvent.KEYCODE_CLEAR:
			keyName = "Clear";
			break;
		case KeyEvent.KEYCODE_A:
			keyName = "A";
			break;
		case KeyEvent.KEYCODE_B:
			keyName = "B";
			break;
		case KeyEvent.KEYCODE_C:
			keyName = "C";
			break;
		case KeyEvent.KEYCODE_D:
			keyName = "D";
			break;
		case KeyEvent.KEYCODE_E:
			keyName = "E";
			break;
		case KeyEvent.KEYCODE_F:
			keyName = "F";
			break;
		case KeyEvent.KEYCODE_G:
			keyName = "G";
			break;
		case KeyEvent.KEYCODE_H:
			keyName = "H";
			break;
		case KeyEvent.KEYCODE_I:
			keyName = "I";
			break;
		case KeyEvent.KEYCODE_J:
			keyName = "J";
			break;
		case KeyEvent.KEYCODE_K:
			keyName = "K";
			break;
		case KeyEvent.KEYCODE_L:
			keyName = "L";
			break;
		case KeyEvent.KEYCODE_M:
			keyName = "M";
			break;
		case KeyEvent.KEYCODE_N:
			keyName = "N";
			break;
		case KeyEvent.KEYCODE_O:
			keyName = "O";
			break;
		case KeyEvent.KEYCODE_P:
			keyName = "P";
			break;
		case KeyEvent.KEYCODE_Q:
			keyName = "Q";
			break;
		case KeyEvent.KEYCODE_R:
			keyName = "R";
			break;
		case KeyEvent.KEYCODE_S:
			keyName = "S";
			break;
		case KeyEvent.KEYCODE_T:
			keyName = "T";
			break;
		case KeyEvent.KEYCODE_U:
			keyName = "U";
			break;
		case KeyEvent.KEYCODE_V:
			keyName = "V";
			break;
		case KeyEvent.KEYCODE_W:
			keyName = "W";
			break;
		case KeyEvent.KEYCODE_X:
			keyName = "X";
			break;
		case KeyEvent.KEYCODE_Y:
			keyName = "Y";
			break;
		case KeyEvent.KEYCODE_Z:
			keyName = "Z";
			break;
		case KeyEvent.KEYCODE_COMMA:
			keyName = ",";
			break;
		case KeyEvent.KEYCODE_PERIOD:
			keyName = ".";
			break;
		case KeyEvent.KEYCODE_ALT_LEFT:
			keyName = "Left Alt";
			break;
		case KeyEvent.KEYCODE_ALT_RIGHT:
			keyName = "Right Alt";
			break;
		case KeyEvent.KEYCODE_SHIFT_LEFT:
			keyName = "Left Shift";
			break;
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			keyName = "Right Shift";
			break;
		case KeyEvent.KEYCODE_TAB:
			keyName = "Tab";
			break;
		case KeyEvent.KEYCODE_SPACE:
			keyName = "Space";
			break;
		case KeyEvent.KEYCODE_SYM:
			keyName = "Symbol";
			break;
		case KeyEvent.KEYCODE_EXPLORER:
			keyName = "Explorer special function";
			break;
		case KeyEvent.KEYCODE_ENVELOPE:
			keyName = "Envelope special function";
			break;
		case KeyEvent.KEYCODE_ENTER:
			keyName = "Enter";
			break;
		case KeyEvent.KEYCODE_DEL:
			keyName = "Backspace";
			break;
		case KeyEvent.KEYCODE_GRAVE:
			keyName = "`";
			break;
		case KeyEvent.KEYCODE_MINUS:
			keyName = "-";
			break;
		case KeyEvent.KEYCODE_EQUALS:
			keyName = "=";
			break;
		case KeyEvent.KEYCODE_LEFT_BRACKET:
			keyName = "[";
			break;
		case KeyEvent.KEYCODE_RIGHT_BRACKET:
			keyName = "]";
			break;
		case KeyEvent.KEYCODE_BACKSLASH:
			keyName = "\\";
			break;
		case KeyEvent.KEYCODE_SEMICOLON:
			keyName = ";";
			break;
		case KeyEvent.KEYCODE_APOSTROPHE:
			keyName = "'";
			break;
		case KeyEvent.KEYCODE_SLASH:
			keyName = "/";
			break;
		case KeyEvent.KEYCODE_AT:
			keyName = "@";
			break;
		case KeyEvent.KEYCODE_NUM:
			keyName = "Number";
			break;
		case KeyEvent.KEYCODE_HEADSETHOOK:
			keyName = "Headset Hook";
			break;
		case KeyEvent.KEYCODE_FOCUS:
			keyName = "Camera Focus";
			break;
		case KeyEvent.KEYCODE_PLUS:
			keyName = "+";
			break;
		case KeyEvent.KEYCODE_MENU:
			keyName = "Menu";
			break;
		case KeyEvent.KEYCODE_NOTIFICATION:
			keyName = "Notification";
			break;
		case KeyEvent.KEYCODE_SEARCH:
			keyName = "Search";
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			keyName = "Play/Pause media";
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			keyName = "Stop media";
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			keyName = "Play Next media";
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			keyName = "Play Previous media";
			break;
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			keyName = "Rewind media";
			break;
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			keyName = "Fast Forward media";
			break;
		case KeyEvent.KEYCODE_MUTE:
			keyName = "Mute";
			break;
		default:
			// Codes not listed above still get a readable label, for example "keycode: 200".
			keyName = "keycode: " + keyCode;
			break;
		}

		return keyName;
	}

	/**
	 * Opens a dialog that waits for the key to assign to the clicked button
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// SimpleAdapter returns the row map itself, so changes made later through mCurrentMap edit
		// the list entry directly.
		mCurrentMap = (Map) parent.getItemAtPosition(position);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setMessage(getString(R.string.msg_keymap_dialog));
		// Cancel has no listener and only closes the dialog, while Clear is routed to onClick.
		alert.setNeutralButton(getString(R.string.button_cancel), null);
		alert.setNegativeButton(getString(R.string.button_clear), this);

		// Hardware keys pressed while the dialog is open reach onKey before the dialog handles
		// them.
		alert.setOnKeyListener(this);

		AlertDialog dialog = alert.create();
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.show();

	}

	// OnKey
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		// The first event for a key binds it and sets mCurrentMap to null, so later events for the
		// same key, such as its release, fall through and return false.
		if (mCurrentMap != null)
		{
			switch (keyCode)
			{

			// Menu, Power and Home cannot be bound: they return false, so the system still handles
			// them and the dialog stays open.
			case KeyEvent.KEYCODE_MENU: // 82
				break;
			case KeyEvent.KEYCODE_POWER: // 26
				break;
			case KeyEvent.KEYCODE_HOME: // 3
				break;
			default:
				mCurrentMap.put(MAP_ELEM_KEYNAME, getKeyName(keyCode));
				mCurrentMap.put(MAP_ELEM_KEYCODE, "" + keyCode);

				// Runs before notifyDataSetChanged so that one refresh shows both the new binding
				// and any row it cleared.
				checkListKeyMap(mCurrentMap, keyCode);

				mAdapter.notifyDataSetChanged();

				dialog.dismiss();

				mCurrentMap = null;
				// Consumes the key so that the dialog's own key handling does not act on it as
				// well.
				return true;

			}
		}
		return false;
	}

	// OnClick
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (mCurrentMap != null)
		{
			// Only Clear has this class as its listener, but the check keeps any other button from
			// clearing the row.
			if (which == DialogInterface.BUTTON_NEGATIVE)
			{
				// Stores 0 to mean unbound, and getKeyName(0) gives the matching "none" label.
				mCurrentMap.put(MAP_ELEM_KEYNAME, getKeyName(0));
				mCurrentMap.put(MAP_ELEM_KEYCODE, "0");

				mAdapter.notifyDataSetChanged();
			}
			mCurrentMap = null;
		}
	}

	// A key code is bound to one button only
	public void checkListKeyMap(Map<String, String> currentMap, int keyCode)
	{
		// Rows are compared by identity because they are the very maps held in the list. Example:
		// binding X to B while A holds X resets A to 0.
		for (int i = 0; i < mListKeymap.size(); i++)
		{
			Map<String, String> map = mListKeymap.get(i);

			if (map != currentMap)
			{
				if (Integer.parseInt(map.get(MAP_ELEM_KEYCODE)) == keyCode)
				{
					map.put(MAP_ELEM_KEYCODE, "0");
					map.put(MAP_ELEM_KEYNAME, getKeyName(0));
				}
			}
		}
	}
}
