/*
 * Shows the splash layout; tapping its start button launches MainActivity and finishes the splash,
 * so Back from MainActivity does not return to it.
 */
package com.garsario.nes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garsario.nesemu.R;

public class SplashActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		findViewById(R.id.button_start).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SplashActivity.this, MainActivity.class));
				finish();
			}
		});
	}
}
