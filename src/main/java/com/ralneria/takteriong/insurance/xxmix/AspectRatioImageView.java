package com.ralneria.takteriong.insurance.xxmix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that can be used to assure that an image scales to available height/width,
 * maintaining its aspect ratio (depending on the XML attributes).
 * <p>
 * The width & height of the ImageView can also be specified to be a percentage of the
 * width & heigh of its parent ViewGroup, depending on the corresponding XML attributes.
 * </p>
 *
 */
public class AspectRatioImageView extends ImageView {

	/** True if image should fit width and adjust height to maintain aspect ratio. */
	private final boolean scaleToWidth;
	/** True if image should fit height and adjust width to maintain aspect ratio. */
	private final boolean scaleToHeight;
	/** ID of parent ViewGroup, if width/height need to be calculated as percentage
	 * of its parent's width/height. */
	private final int parentId;
	/** Width percentage expressed as fraction (e.g. 0.75 for 75%) of this view's parent's width. */
	private final double widthRatio;
	/** Height percentage expressed as fraction (e.g. 0.75 for 75%) of this view's parent's height. */
	private final double heightRatio;

	/**
	 * Constructs a new ImageView that scales its image according to
	 * the value of the specified XML attributes.
	 *
	 * @param context Context object used to access application assets.
	 * @param attrs The attribute set in XML.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructs a new ImageView that scales its image according to
	 * the value of the specified XML attributes.
	 *
	 * @param context Context object used to access application assets.
	 * @param attrs The attribute set on the XML element that instantiated
	 *        this View.
	 * @param defStyle Default style to apply to this view.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView,
				defStyle, 0);
		int value = a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0);
		// Bit 1 fits width and bit 2 fits height, so 3 sets both. The default 0 sets neither and
		// leaves plain ImageView measuring.
		this.scaleToWidth = (value & 1) == 1;
		this.scaleToHeight = (value & 2) == 2;
		// -1 means no ancestor lookup, and the check below relies on this value.
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int modeW = MeasureSpec.getMode(widthMeasureSpec);
		final int modeH = MeasureSpec.getMode(heightMeasureSpec);

		final int sizeW = MeasureSpec.getSize(widthMeasureSpec);
		final int sizeH = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingW = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingH = this.getPaddingTop() + this.getPaddingBottom();

		double availableW = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
		double availableH = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

		// The ancestor lookup runs only when an id is set and at least one ratio differs from 1.
		if (this.parentId != -1 && (this.widthRatio != 1f || this.heightRatio != 1f)) {
			double parentAvailableW = -1d;
			double parentAvailableH = -1d;
			View parentView = (View) this.getParent();
			// Walks up to the first ancestor with a matching id. If none matches, the available
			// sizes stay as the measure spec gave them.
			while(parentView != null) {
				if (parentView.getId() == this.parentId) {
					ViewGroup.LayoutParams params = parentView.getLayoutParams();
					if (params != null) {
						// An explicit layout size wins. MATCH_PARENT and WRAP_CONTENT are
						// negative, so they fall back to the measured size, which is 0 until the
						// ancestor has been measured once. For example, a width of 400 with ratio
						// 0.75 and padding 20 gives 280.
						int parentW = params.width > 0 ? params.width : parentView.getMeasuredWidth();
						parentAvailableW = parentW*this.widthRatio - paddingW;
						if (params.height > 0) {
							parentAvailableH = params.height*this.heightRatio - paddingH;
						} else {
							int parentH = parentView.getMeasuredHeight();
							parentAvailableH = parentH*this.heightRatio - paddingH;
						}
						// The ratio can only shrink the available space, never enlarge it. A
						// non-positive result is ignored.
						if (parentAvailableW > 0d && availableW > parentAvailableW) {
							availableW = parentAvailableW;
						}
						if (parentAvailableH > 0d && availableH > parentAvailableH) {
							availableH = parentAvailableH;
						}
					}
					break;
				}
				parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
			}
		}

		Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (this.scaleToWidth && this.scaleToHeight) {
				double intrinsicW = drawable.getIntrinsicWidth();
				double intrinsicH = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so they get default measuring.
				if (intrinsicW > 0d && intrinsicH > 0d) {
					double ratioW = Math.abs(availableW / intrinsicW);
					double ratioH = Math.abs(availableH / intrinsicH);
					// The smaller ratio makes the image fit both ways. For example, an available
					// 300x300 with an intrinsic 600x400 gives ratios 0.5 and 0.75, so fit is 0.5
					// and the result is 300x200; the +0.5 rounds to nearest.
					double fit = Math.min(ratioW, ratioH);
					int desiredW = (int)(fit*intrinsicW + 0.5);
					int desiredH = (int)(fit*intrinsicH + 0.5);
					// Padding is added back because an EXACTLY spec covers the whole view.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredW+paddingW, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredH+paddingH, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.scaleToWidth) {
				double intrinsicW = drawable.getIntrinsicWidth();
				if (intrinsicW > 0d) {
					// For example, an available width of 300 with an intrinsic 600x400 gives
					// 200.5, truncated to 200. The width spec is passed on unchanged.
					double desiredH = (availableW * drawable.getIntrinsicHeight()) / intrinsicW + 0.5;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(((int)desiredH)+paddingH, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.scaleToHeight) {
				double intrinsicH = drawable.getIntrinsicHeight();
				if (intrinsicH > 0d) {
					// Mirror of the width case: height stays as given and width follows the aspect
					// ratio.
					double desiredW = (availableH * drawable.getIntrinsicWidth()) / intrinsicH + 0.5;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(((int)desiredW)+paddingW, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
