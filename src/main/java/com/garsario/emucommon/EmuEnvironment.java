/*
 * Returns true only when the masked screenLayout size class is large or extra large; every other
 * class, including undefined, gives false.
 */
package com.garsario.emucommon;

import android.content.Context;
import android.content.res.Configuration;

public class EmuEnvironment {

	public static boolean isTablet(Context context) {
		
		boolean ret = false;
		
		int layout =
				context.getResources().getConfiguration().screenLayout;
		switch (layout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			ret = true;
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			ret = true;
			break;
		}
		
		return ret;
	}
}
