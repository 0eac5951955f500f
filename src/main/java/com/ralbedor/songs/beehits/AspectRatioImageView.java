/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, driven by XML attributes
 * read once in the constructor. The flag bits choose whether height follows the available width,
 * width follows the available height, or the drawable is scaled to fit both. An optional ancestor,
 * found by id, can cap the available space at a fraction of its own size. onMeasure computes the
 * content space from the incoming specs minus padding, applies any ancestor cap, then hands
 * EXACTLY specs to ImageView.onMeasure, or falls back to the default measurement when no rule
 * applies.
 */
package com.ralbedor.songs.beehits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean useWidthForHeight;
    private final boolean useHeightForWidth;
    private final int referenceViewId;
    /**
     * Fraction of the reference ancestor's width the content may use; if both ratios stay at the
     * default 1, the reference view is not consulted at all.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // defStyle is passed as the default style attribute; the array is recycled below once all
        // five values are read, and none is read after that.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 0x01 of aspectFlags derives height from width and bit 0x02 derives width from
        // height. A value of 3 sets both, which fits the drawable inside both bounds.
        this.useWidthForHeight = ( a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x01 ) == 0x01;
        this.useHeightForWidth = ( a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x02 ) == 0x02;
        // NO_ID means there is no reference view, so the ancestor cap is skipped.
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize =  MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize =  MeasureSpec.getSize(heightMeasureSpec);

        // Padding is removed before scaling and added back onto each exact spec, so the aspect
        // ratio applies to the content area only.
        final int paddingHoriz = this.getPaddingLeft()+this.getPaddingRight();
        final int paddingVert = this.getPaddingTop()+this.getPaddingBottom();

        double maxWidth = MeasureSpec.getSize(widthMeasureSpec)-paddingHoriz;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec)-paddingVert;

        // The ancestor walk runs only when a reference id is set and at least one ratio differs
        // from 1.
        if (this.referenceViewId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1)) {
            ViewParent parent = this.getParent();
            while (parent != null) {
                final View container = ((View) parent);
                if (container.getId() == this.referenceViewId) {
                    final ViewGroup.LayoutParams containerLayoutParams = container.getLayoutParams();
                    if (containerLayoutParams != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the last measured width is used instead.
                        // Example: measured width 600, widthRatio 0.5, horizontal padding 20 gives
                        // a cap of 600*0.5-20 = 280.
                        final double widthSource = (containerLayoutParams.width > 0) ? containerLayoutParams.width : container.getMeasuredWidth();
                        final double maxContainerWidth = (widthSource*this.widthRatio)-paddingHoriz;
                        final double heightSource = (containerLayoutParams.height > 0) ? containerLayoutParams.height : container.getMeasuredHeight();
                        final double maxContainerHeight = (heightSource*this.heightRatio)-paddingVert;
                        // A cap replaces the spec-derived limit only when it is positive and
                        // tighter, so a container not yet measured (size 0) leaves the spec limits
                        // in place.
                        if (maxContainerWidth > 0 && maxWidth > maxContainerWidth) maxWidth = maxContainerWidth;
                        if (maxContainerHeight > 0 && maxHeight > maxContainerHeight) maxHeight = maxContainerHeight;
                    }
                    // Only the nearest ancestor with the matching id is used.
                    break;
                }
                parent = container.getParent();
            }
        }

        final Drawable drawable = this.getDrawable();
        if (drawable != null) {
            if (this.useWidthForHeight && this.useHeightForWidth) {
                final double drawableWidth = drawable.getIntrinsicWidth();
                final double drawableHeight = drawable.getIntrinsicHeight();

                // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no
                // intrinsic size, so these skip scaling and use the default measurement.
                if (drawableWidth <= 0 || drawableHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Scales uniformly by the tighter of the two ratios, then rounds by adding 0.5.
                // Example: limits 300x400, drawable 200x100 give ratios 1.5 and 4.0; 1.5 wins, so
                // the content is 300x150 before padding.
                final double ratio = Math.min(Math.abs(maxWidth/drawableWidth),Math.abs(maxHeight/drawableHeight));
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec((int) ((drawableWidth*ratio)+0.5)+paddingHoriz, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) ((drawableHeight*ratio)+0.5)+paddingVert, MeasureSpec.EXACTLY)
                );
            }
            else if (this.useWidthForHeight) {
                final double drawableWidth = drawable.getIntrinsicWidth();

                if (drawableWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Height keeps the drawable's ratio at the full available width, while the width
                // spec passes through unchanged. Example: maxWidth 300, drawable 200x100 gives
                // (300*100)/200 = 150.
                final int base = (int) (((maxWidth* drawable.getIntrinsicHeight())/drawableWidth)+0.5);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(base+paddingVert, MeasureSpec.EXACTLY));
            }
            else if (useHeightForWidth) {
                final double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Mirror of the width case: maxHeight 150 with a 200x100 drawable gives a width of
                // (150*200)/100 = 300.
                final int base = (int) (((maxHeight*drawable.getIntrinsicWidth())/drawableHeight)+0.5);
                super.onMeasure(MeasureSpec.makeMeasureSpec(base+paddingHoriz, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
            else {
                // With neither flag set, the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
