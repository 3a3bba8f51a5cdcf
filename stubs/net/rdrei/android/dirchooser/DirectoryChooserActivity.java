/*
 * Stand-in for a directory chooser library's activity, written for this app. It opens at the
 * folder given as the extra "StartPath", lists that folder's subfolders under a ".." row that goes
 * up, opens a folder when its row is tapped, and its Select button returns RESULT_OK with the
 * folder shown as the extra "ResultPath". Back returns RESULT_CANCELED with no data. Its views are
 * built in code, so it needs no resources of its own.
 */
package net.rdrei.android.dirchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryChooserActivity extends Activity implements AdapterView.OnItemClickListener {

	private static final String PARENT_ROW = "..";

	private File mDir;
	private final List<String> mRows = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;
	private TextView mPathView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mPathView = new TextView(this);
		layout.addView(mPathView);
		Button select = new Button(this);
		select.setText("Select");
		select.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("ResultPath", mDir.getPath());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		layout.addView(select);
		ListView listView = new ListView(this);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mRows);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		layout.addView(listView);
		setContentView(layout);

		String start = getIntent().getStringExtra("StartPath");
		showDir(new File(start == null ? "/" : start));
	}

	private void showDir(File dir) {
		mDir = dir;
		mPathView.setText(dir.getPath());
		mRows.clear();
		if (dir.getParentFile() != null) {
			mRows.add(PARENT_ROW);
		}
		List<String> names = new ArrayList<String>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					names.add(file.getName());
				}
			}
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		mRows.addAll(names);
		mAdapter.notifyDataSetChanged();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String row = mRows.get(position);
		showDir(PARENT_ROW.equals(row) ? mDir.getParentFile() : new File(mDir, row));
	}
}
