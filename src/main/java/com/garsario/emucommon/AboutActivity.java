/*
 * Shows the app name with the installed version string and offers a button that opens a market
 * search URI through an ACTION_VIEW intent.
 */
package com.garsario.emucommon;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsario.nesemu.R;

public class AboutActivity extends Activity {

	private Button mBtnMoreEmulators;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		PackageInfo packInfo;
		
		try {
			packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// If the own package cannot be looked up, onCreate stops here, so the version text
			// keeps its layout default and the button gets no click listener.
			return;
		}
		
		TextView textView = (TextView)findViewById(R.id.textView_version);
		// The label is built as the app_name string, then " v", then versionName from the package
		// manager.
		textView.setText(getString(R.string.app_name) + " v" + packInfo.versionName);
		       
		mBtnMoreEmulators = (Button) findViewById(R.id.btnMoreEmulators);
		mBtnMoreEmulators.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("market://search?q=pub:sample_publisher"));
				startActivity(viewIntent);
			}
		});		
        		
	}
}
