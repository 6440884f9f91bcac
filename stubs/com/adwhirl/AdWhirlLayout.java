/*
 * Stand-in of the AdWhirl ad view, whose SDK no registry serves: a solid placeholder with the
 * word "Ad" where the ad would be shown. It loads no ads.
 */
package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdWhirlLayout extends TextView {

	public AdWhirlLayout(Activity context, String adWhirlKey) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.DKGRAY);
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}
}
