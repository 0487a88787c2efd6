/*
 * Sizes an ImageView so its box follows the drawable's intrinsic aspect ratio on the axes chosen
 * by aspectFix. It can first cap the available space by a fraction of a named ancestor's size. The
 * constructor reads the XML attributes once. onMeasure then takes the content space from the
 * measure specs minus padding, shrinks it by the ancestor cap, and passes EXACTLY specs built from
 * that space to ImageView.onMeasure. With no drawable, no fixed axis or a non-positive intrinsic
 * size, the incoming specs pass through unchanged.
 */
package com.syteza.htmlarchive;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Fractions of the ancestor's width and height that form the cap; both default to 1.0, and
	 * while both are 1.0 no ancestor is consulted.
	 */
	private double widthRatio, heightRatio;

	private final boolean fixWidth, fixHeight;
	private final int parentId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attributes are resolved with defStyle as the default style attribute, and the array must
		// be recycled once every value has been read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectFix is a bit mask: bit 1 fixes the width, bit 2 fixes the height, and 3 fixes
		// both.
		fixWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFix, 0) & 1) == 1;
		fixHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFix, 0) & 2) == 2;
		// No id means no ancestor cap.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_limitingAncestor, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		@SuppressWarnings("unused")
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		@SuppressWarnings("unused")
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		@SuppressWarnings("unused")
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		@SuppressWarnings("unused")
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		// Content space offered by the parent: spec size minus padding, taken whatever the spec
		// mode is.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (View) getParent();
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
					if (parentLayoutParams != null) {
						// A positive layout width is an explicit pixel size, while MATCH_PARENT
						// and WRAP_CONTENT are negative, so the ancestor's measured width is used
						// instead; e.g. measured width 1000, widthRatio 0.5 and padding 20 give a
						// cap of 480.
						double parentWidth = parentLayoutParams.width > 0 ? parentLayoutParams.width : parent.getMeasuredWidth();
						parentWidth *= widthRatio;
						double parentHeight;
						if (parentLayoutParams.height > 0) {
							parentHeight = (double) parentLayoutParams.height * heightRatio;
						} else {
							parentHeight = (double) parent.getMeasuredHeight() * heightRatio;
						}
						parentWidth -= (double) paddingWidth;
						parentHeight -= (double) paddingHeight;
						// A cap can only shrink the space, and a cap of zero or less (for example
						// from an ancestor measured as 0) is ignored.
						if (parentWidth > 0 && maxWidth > parentWidth) {
							maxWidth = parentWidth;
						}
						if (parentHeight > 0 && maxHeight > parentHeight) {
							maxHeight = parentHeight;
						}
					}
					// Only the nearest ancestor with the matching id is used, whether or not it
					// had layout params.
					break;
				} else {
					// the top of the hierarchy is not a View, so the walk stops there
					ViewParent grandParent = parent.getParent();
					parent = grandParent instanceof View ? (View) grandParent : null;
				}
			}
		}

		Drawable drawable = getDrawable();
		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		if (fixWidth && fixHeight) {
			double intrinsicWidth = (double) drawable.getIntrinsicWidth();
			double intrinsicHeight = (double) drawable.getIntrinsicHeight();
			if (intrinsicWidth > 0 && intrinsicHeight > 0) {
				// The smaller scale keeps the image inside both limits; e.g. space 300x400 and
				// drawable 100x50 give scales 3 and 8, so min 3 yields 300x150 plus padding,
				// rounded by adding 0.5 before truncating.
				double tempWidth = Math.abs(maxWidth / intrinsicWidth);
				double tempHeight = Math.abs(maxHeight / intrinsicHeight);
				double min = Math.min(tempWidth, tempHeight);
				tempWidth = (intrinsicWidth * min) + paddingWidth;
				tempHeight = (intrinsicHeight * min) + paddingHeight;
				super.onMeasure( 
					MeasureSpec.makeMeasureSpec((int) (tempWidth + 0.5), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int) (tempHeight + 0.5), MeasureSpec.EXACTLY)
				);
				return;
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			
			
		} else if (fixWidth) {
			double intrinsicWidth = (double) drawable.getIntrinsicWidth();
			if (intrinsicWidth > 0) {
				// The height follows from the width; e.g. maxWidth 200 and drawable 100x50 give
				// 100, plus vertical padding, while the width spec passes through unchanged.
				double tempHeight = maxWidth * (double) drawable.getIntrinsicHeight() / intrinsicWidth;
				super.onMeasure(
					widthMeasureSpec,
					MeasureSpec.makeMeasureSpec((int) (tempHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
				);
				return;
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			
		} else if (fixHeight) {
			double intrinsicHeight = (double) drawable.getIntrinsicHeight();
			if (intrinsicHeight > 0) {
				// Mirror of the fixed-width case: the width follows from maxHeight and the height
				// spec passes through.
				double tempWidth = maxHeight * (double) drawable.getIntrinsicWidth() / intrinsicHeight;
				super.onMeasure(
					MeasureSpec.makeMeasureSpec((int) (tempWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
					heightMeasureSpec
				);
				return;
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
