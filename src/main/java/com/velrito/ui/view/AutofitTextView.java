package com.velrito.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.lang.ref.SoftReference;

/**
 * Shrinks the text so it fits inside the view, found by a binary search between mMinTextSize and
 * mMaxTextSize.
 */
public class AutofitTextView extends AppCompatTextView {
	
	private static final String LOG_TAG = "me.grantland.widget.AutoFitTextView";
	private static final boolean SPEW = false;

	// Minimum text size for this text view
	private float mMinTextSize;
	private static final int DEFAULT_MIN_TEXT_SIZE = 8; // 8sp

	// Maximum text size for this text view
	private float mMaxTextSize;

	// Precision to use when determining text size
	private float mPrecision;
	private static final float PRECISION = 0.5f;
	
	// Scaled density
	private float mScaledDensityFactor;

	// Various members needed for computations
	private Rect mBounds = new Rect();
	private Paint mPaint;
	private SoftReference<TextView> mTestView = new SoftReference<TextView>(null);

	// Temporary upper bounds on the starting text size
	private float mCurTextSize;

	/**
	 * Public constructor
	 */
	public AutofitTextView(Context context) {
		super(context);
		init(context);
	}

	public AutofitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mMinTextSize = DEFAULT_MIN_TEXT_SIZE;
		// getTextSize() returns pixels, so the upper bound is the text size at construction, in
		// pixels.
		mMaxTextSize = getTextSize();
		mPrecision = PRECISION;
		mPaint = new Paint();
		mScaledDensityFactor = context.getResources().getDisplayMetrics().scaledDensity;
	}

	public float getMinTextSize() {
		return mMinTextSize;
	}

	public void setMinTextSize(int minTextSize) {
		this.mMinTextSize = minTextSize;
	}

	public float getMaxTextSize() {
		return mMaxTextSize;
	}

	public void setMaxTextSize(int maxTextSize) {
		this.mMaxTextSize = maxTextSize;
	}

	public float getPrecision() {
		return mPrecision;
	}

	public void setPrecision(float precision) {
		this.mPrecision = precision;
	}

	/*
	 * Re size the font so the specified text fits in the text box * assuming
	 * the text box is the specified width.
	 */
	private void refitText(String text, int textWidth, int textHeight) {
		if (textWidth > 0) {
			Context context = getContext();
			Resources resources = null;
			if (context != null) {
				resources = context.getResources();
			} else {
				resources = Resources.getSystem();
			}
			// Only the area inside the padding is available to the text.
			int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
			int availableHeight = textHeight - this.getPaddingTop() - this.getPaddingBottom();
			// mMinTextSize is in sp and the search in pixels, so the floor is converted.
			float minTextSize = mMinTextSize * mScaledDensityFactor;
			float maxTextSize = mMaxTextSize;
			// Keeps the helper paint in step with this view's current typeface and flags.
			mPaint.set(getPaint());
			mCurTextSize = getTextSize(resources, text, availableWidth,
					availableHeight, minTextSize, maxTextSize);
			// The search works in pixels, and setTextSize takes sp. Dividing by the scaled density
			// converts, e.g. 30px at density 2.0 gives 15sp.
			this.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCurTextSize / mScaledDensityFactor);
		}
	}

	// Binary search for the largest text size that still fits into width x height
	private float getTextSize(Resources resources, String text, float width, float height, float minTextSize, float maxTextSize) {
		// The test view is reused while it stays softly reachable. Its layout params hold the size
		// it had when it was first made.
		TextView textView = mTestView.get();
		if (textView == null) {
			textView = new TextView(this.getContext());
			textView.setLayoutParams(new ViewGroup.LayoutParams((int) width,
					(int) height));
			mTestView = new SoftReference<TextView>(textView);
		}
		textView.setText(text);
		float textSize = minTextSize;
		// Each pass halves the range until it is within mPrecision. With max 40 and precision 0.5
		// it takes 7 passes: 40, 20, 10, 5, 2.5, 1.25, 0.625, 0.3125.
		while ((maxTextSize - minTextSize) > mPrecision) {
			textSize = (maxTextSize - minTextSize) / 2f + minTextSize;
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize / mScaledDensityFactor);
			// Two zero specs are UNSPECIFIED, so the measured size is the natural size of the text
			// at that text size.
			textView.measure(0, 0);
			if ((textView.getMeasuredWidth() > width) || (textView.getMeasuredHeight() > height)) {
				maxTextSize = textSize;
			} else {
				minTextSize = textSize;
			}
		}
		// The lower bound is the largest size known to fit, or the minimum if no tried size fit.
		textSize = minTextSize;
		return textSize;
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		super.onTextChanged(text, start, before, after);

		refitText(text.toString(), this.getWidth(), this.getHeight());

	}

	@Override
	protected void onSizeChanged(int width, int height, int oldwidth,
			int oldheight) {
		super.onSizeChanged(width, height, oldwidth, oldheight);
		// The view refits only when its width changes. A height-only change keeps the current
		// size.
		if (width != oldwidth) {
			refitText(this.getText().toString(), width, height);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Get the width and height of the view
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// With UNSPECIFIED specs the size can be 0, and refitText then does nothing.
		refitText(this.getText().toString(), width, height);

	}

}
