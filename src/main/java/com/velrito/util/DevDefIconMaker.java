package com.velrito.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.view.View;
import android.widget.FrameLayout;

import com.velrito.struct.DeviceIcon;

/**
 * All calls share one view and its drawables, so icons must not be made concurrently.
 */
public class DevDefIconMaker {

	private static final int ACTIVE_STATE_COLOR = 0xff00ff00; // GREEN
	private static final int OLD_STATE_COLOR = 0xffffff00; // Yellow
	private static final int CUR_STATE_COLOR = 0xff000000; // Black
	private static final int NOCOORDS_STATE_COLOR = Color.rgb(255, 128, 0); // Orange
	private static final int VERYOLD_STATE_COLOR = 0xffff0000; // RED
	private static final int NORMAL_COLOR = 0xffff0000; // RED

	private static final int BACK_COLOR = 0xffffffff; // WHITE

	private final View mIcon;
	private final float mScale;
	private ShapeDrawable mColoredCircleBackground; //to set color
	private ShapeDrawable mMove; //to set its visibility
	private ShapeDrawable mStop; //to set its visibility

	public DevDefIconMaker(Context context) {
		mScale = context.getResources().getDisplayMetrics().density;
		mIcon = new FrameLayout(context);
		mIcon.setBackgroundDrawable(makeIconBackground());
	}

	/**
	 * Make icon background for device state. Returns a semitransparent white
	 * circle with a colored circle inside and the move and stop marks on top.
	 */
	private LayerDrawable makeIconBackground() {
		mColoredCircleBackground = new ShapeDrawable(new OvalShape()); // to set color
		mMove = makeMove(); //to set its visibility
		mStop = makeStop(); //to set its visibility
		final ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		circle.getPaint().setColor(0x80ffffff); // semitransparent frame
		// Layer order is outer ring, then colored fill, then the move and stop marks on top.
		final Drawable layers[] = {circle, mColoredCircleBackground, mMove, mStop};
		final LayerDrawable layerDrawable = new LayerDrawable(layers);
		// make a circle border
		final int strokeWidth = (int) (3 * mScale);
		// Insetting the colored layer by 3dp leaves the semitransparent circle visible as a
		// border.
		layerDrawable.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
		return layerDrawable;
	}

	/**
	 * Flags: 0x01 on move, 0x02 current state, 0x04 active, 0x08 old,
	 * 0x10 very old (normal color), 0x20 no coordinates.
	 */
	public Bitmap makeIcon(int flags, int size){
		// Priority is current, then very old (normal color), no coordinates, old and active, as in the cache key
		// (DeviceIcon.getIconId). The first matching bit sets the color.
		int color = NORMAL_COLOR;
		if(((flags)&(DeviceIcon.STATE_CUR_STATE))!=0){
			color = CUR_STATE_COLOR;
		} else if(((flags)&(DeviceIcon.STATE_VERYOLD))!=0){
			color = NORMAL_COLOR;
		} else if(((flags)&(DeviceIcon.STATE_NOOCOORDS))!=0){
			color = NOCOORDS_STATE_COLOR;
		} else if(((flags)&(DeviceIcon.STATE_OLD))!=0){
			color = OLD_STATE_COLOR;
		} else if(((flags)&(DeviceIcon.STATE_ACTIVE))!=0){
			color = ACTIVE_STATE_COLOR;
		}
		mColoredCircleBackground.getPaint().setColor(color);
		// Both marks are always drawn, and alpha decides which one shows.
		if((flags & DeviceIcon.STATE_MOVE)!=0){
			mMove.setAlpha(255);
			mStop.setAlpha(0);
		} else {
			mMove.setAlpha(0);
			mStop.setAlpha(255);
		}
		// The view is never attached, so it must be laid out by hand before it can draw.
		mIcon.layout(0, 0, size, size);
		final Bitmap res = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		res.eraseColor(Color.TRANSPARENT);
		final Canvas canvas = new Canvas(res);
		mIcon.draw(canvas);
		return res;
	}

	/**
	 * Creates and return the the arrow.
	 */
	private ShapeDrawable makeMove() {
		// Coordinates are in a unit square that PathShape(…, 1, 1) scales to the drawable's
		// bounds.
		final Path triangle = new Path();
		triangle.moveTo(0.24f, 0.76f);
		triangle.lineTo(0.76f, 0.76f);
		triangle.lineTo(0.5f, 0.15f);
		final ShapeDrawable shape = new ShapeDrawable(new PathShape(triangle, 1, 1));
		shape.getPaint().setColor(BACK_COLOR); // white
		shape.getPaint().setStyle(Paint.Style.FILL);
		return shape;
	}

	/**
	 * Creates and return the the square.
	 */
	private ShapeDrawable makeStop() {
		final Path square = new Path();
		square.moveTo(0.24f, 0.24f);
		square.lineTo(0.24f, 0.76f);
		square.lineTo(0.76f, 0.76f);
		square.lineTo(0.76f, 0.24f);
		final ShapeDrawable shape = new ShapeDrawable(new PathShape(square, 1, 1));
		shape.getPaint().setColor(BACK_COLOR); // white
		shape.getPaint().setStyle(Paint.Style.FILL);
		return shape;
	}

}
