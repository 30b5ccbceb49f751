/*
 * Renders a device's name in red into a 150 × 35 dp bitmap for a map marker, shrinking the text to
 * fit after a 22 dp left indent.
 */
package com.velrito.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import com.velrito.struct.MyDevice;
import com.velrito.ui.view.AutofitTextView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class DevTitleMaker {

	private static final int ICON_SIZE = 35; // dp
	private static final int TITLE_SIZE = 150; // dp

	/**
	 * Create a bitmap with the name of the device.
	 */
	
	public static BitmapDescriptor make(Context c, MyDevice dev) {
		final float scale = c.getResources().getDisplayMetrics().density;
		final int height = (int) (ICON_SIZE * scale + 0.5f); // px
		final int width = (int) (TITLE_SIZE * scale + 0.5f); // px
		final int indent = (int) (22 * scale + 0.5f); // px
		final AutofitTextView text = new AutofitTextView(c);
		text.setPadding(indent, 0, 0, 0);
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		// The size cap is the indent in pixels, 44 at density 2.0. AutofitTextView refits only
		// when layout below changes its width from zero, because its view width is still zero when
		// the text is set.
		text.setMaxTextSize(indent);
		text.setText(dev.usingName);
		text.setTextColor(Color.RED);
		text.setGravity(Gravity.CENTER_VERTICAL);
		final Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(b);
		text.layout(0, 0, width, height);
		text.draw(canvas);
		return BitmapDescriptorFactory.fromBitmap(b);
	}

}
