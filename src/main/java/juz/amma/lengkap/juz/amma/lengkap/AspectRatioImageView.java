/*
 * Keeps an ImageView's drawable in proportion by rewriting the measure specs before ImageView
 * measures itself. The constructor reads three settings from styled attributes: which dimensions
 * to adjust, an optional ancestor id, and width and height ratios. onMeasure first caps the
 * available content size at a fraction of that ancestor's size. It then derives one or both
 * dimensions from the drawable's intrinsic size and passes EXACTLY specs to the superclass.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Attribute indices within the AspectRatioImageView styleable
		heightFromWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		// Bit 1 of adjust means height follows width, and bit 2 means width follows height. A
		// value of 3 sets both, which fits the whole drawable inside both bounds.
		widthFromHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		// NO_ID means no ancestor is named, and onMeasure skips the ancestor walk.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// Both ratios default to 1.0, and when both stay at 1.0 onMeasure skips the ancestor
		// lookup even if parentId is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);
		int pWidth = getPaddingLeft() + getPaddingRight();
		int pHeight = getPaddingTop() + getPaddingBottom();
		// Bounds are for content only, so padding is subtracted here and added back when the exact
		// specs are built.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - pWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - pHeight;
		// Adjust measure specs to fit parent if necessary
		if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (getParent() instanceof View) ? (View) getParent() : null;
			// The walk stops at the first ancestor whose id matches, even if that ancestor has no
			// layout params.
			while (parent != null) {
				if (parent.getId() == parentViewId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						// A positive layout width is a fixed pixel size; otherwise the ancestor's
						// last measured width is used. For example, ratio 0.5, measured width 800
						// and padding 20 give a cap of 380.
						double pMaxWidth = ((lp.width > 0)
								? (lp.width * widthRatio) : (parent.getMeasuredWidth() * widthRatio)) - pWidth;
						double pMaxHeight = ((lp.height > 0)
								? (lp.height * heightRatio) : (parent.getMeasuredHeight() * heightRatio)) - pHeight;
						// The ancestor cap can only shrink a bound, and a cap that is zero or
						// negative is ignored.
						maxHeight = (pMaxHeight > 0 && maxHeight > pMaxHeight) ? pMaxHeight : maxHeight;
						maxWidth = (pMaxWidth > 0 && maxWidth > pMaxWidth) ? pMaxWidth : maxWidth;
					}
					break;
				}
				parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
			}
		}
		// Perform layout
		Drawable d = getDrawable();
		if (d != null) {
			// If we're not adjusting either dimension, call super method.
			if (!heightFromWidth && !widthFromHeight) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			// If we are adjusting both dimensions, determine scale factor that yields
			// largest dimensions that fit in max bounds.
			else if (heightFromWidth && widthFromHeight) {
				double desiredHeight = d.getIntrinsicHeight();
				double desiredWidth = d.getIntrinsicWidth();
				if (desiredWidth > 0 && desiredHeight > 0) {
					// The smaller ratio decides the scale. For a 200x100 drawable with bounds of
					// 300x300, min(1.5, 3) = 1.5, which gives 300x150.
					double scale = Math.min(Math.abs(maxWidth / desiredWidth),
							Math.abs(maxHeight / desiredHeight));	
					desiredWidth *= scale;
					desiredHeight *= scale;
					// Adding 0.5 before the int cast rounds to the nearest pixel. EXACTLY makes
					// the superclass take these sizes as given.
					int adjMeasuredWidth = (int) (desiredWidth + 0.5) + pWidth;
					int adjMeasuredHeight = (int) (desiredHeight + 0.5) + pHeight;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(adjMeasuredWidth, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(adjMeasuredHeight, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			// If we are adjusting only the height
			else if (heightFromWidth) {
				double desiredHeight = d.getIntrinsicHeight();
				double desiredWidth = d.getIntrinsicWidth();
				if (desiredWidth > 0) {
					// The width spec is left unchanged and only the height is derived. A 300 width
					// with a 200x100 drawable gives a height of 150.
					desiredHeight = maxWidth * desiredHeight / desiredWidth;
					int adjMeasuredHeight = (int) (desiredHeight + 0.5) + pHeight;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(adjMeasuredHeight, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			// If we are adjusting only the width.
			else {
				double desiredHeight = d.getIntrinsicHeight();
				double desiredWidth = d.getIntrinsicWidth();
				if (desiredHeight > 0) {
					// Mirror of the height case: a 150 height with a 200x100 drawable gives a
					// width of 300.
					desiredWidth = desiredWidth * maxHeight / desiredHeight;
					int adjMeasuredWidth = (int) (desiredWidth + 0.5) + pWidth;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(adjMeasuredWidth, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
		} else {
			// With no drawable there is nothing to match, so the specs pass through unchanged.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
}
