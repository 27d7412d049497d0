/*
 * Measures an ImageView so its content box keeps the drawable's intrinsic aspect ratio. XML
 * attributes choose whether it fits the width, the height or both. The constructor reads the
 * flags, an optional ancestor id and the width and height fractions once. onMeasure takes the spec
 * sizes minus padding, caps them by that ancestor's size times the fractions, and derives the
 * other side from the drawable. It then passes EXACTLY specs to ImageView's own measuring. With no
 * drawable, neither flag set, or a non-positive intrinsic size, the unchanged specs pass through.
 */
package com.lannotra.suara.kucing.mp3.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    
    /**
     * With both flags the drawable is fitted inside the target box. With one flag, only the other
     * side is derived and forced.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    
    /**
     * The ancestor to search for is found by this id. The default of -1 turns the cap off.
     */
    private final int ratioSourceId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspect_match holds flag bits: bit 1 sets matchWidth and bit 2 sets matchHeight, so a
        // value of 3 sets both.
        this.matchWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspect_match, 0) & 1) == 1;
        this.matchHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspect_match, 0) & 2) == 2;
        this.ratioSourceId = typedArray.getResourceId(R.styleable.AspectRatioImageView_aspect_ratio_source, -1);
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_aspect_ratio_width, 1);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_aspect_ratio_height, 1);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        
        double targetWidth = widthSize - paddingWidth;
        double targetHeight = heightSize - paddingHeight;
        
        // Limit the target size to a fraction of the given ancestor's size
        if (this.ratioSourceId != -1) {
            // When both fractions are 1, the ancestor is not searched at all, so a ratio source
            // with default fractions caps nothing.
            if (this.widthRatio != 1 || this.heightRatio != 1) {
                View parent = (View) getParent();
                // The walk climbs the parent chain and stops at the first ancestor with the id.
                // Reaching a null parent without a match leaves the targets unchanged.
                while (parent != null) {
                    if (parent.getId() == this.ratioSourceId) {
                        ViewGroup.LayoutParams lp = parent.getLayoutParams();
                        if (lp != null) {
                            final double lpW;
                            // A fixed layout width is used directly. MATCH_PARENT or WRAP_CONTENT,
                            // which are non-positive, fall back to the ancestor's measured width.
                            // Example: width 400, fraction 0.5 and padding 20 give lpW 180.
                            if (lp.width > 0) {
                                lpW = (lp.width * this.widthRatio) - paddingWidth;
                            }
                            else {
                                lpW = (parent.getMeasuredWidth() * this.widthRatio) - paddingWidth;
                            }
                            final double lpH;
                            if (lp.height > 0) {
                                lpH = (lp.height * this.heightRatio) - paddingHeight;
                            }
                            else {
                                lpH = (parent.getMeasuredHeight() * this.heightRatio) - paddingHeight;
                            }
                            // A cap only ever shrinks a target, and a non-positive cap is ignored.
                            if (lpW > 0) {
                                if (targetWidth > lpW) {
                                    targetWidth = lpW;
                                }
                            }
                            if (lpH > 0) {
                                if (targetHeight > lpH) {
                                    targetHeight = lpH;
                                }
                            }
                        }
                        break;
                    }
                    parent = (View) parent.getParent();
                }
            }
        }
        
        Drawable d = getDrawable();

        if (d != null) {
            if (this.matchWidth && this.matchHeight) {
                
                final double origW = d.getIntrinsicWidth();
                final double origH = d.getIntrinsicHeight();

                // A drawable without an intrinsic size gives no ratio to keep, so ImageView
                // measures normally.
                if (origW <= 0 || origH <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // The smaller scale wins, so the drawable fits inside both targets. Example: a
                // 200x100 drawable in a 300x120 target gives scales 1.5 and 1.2, so 1.2 and a
                // 240x120 content box.
                final double fitWidthRatio = targetWidth / origW;
                final double fitHeightRatio = targetHeight / origH;

                // Math.abs makes a negative target, from padding larger than the spec size, count
                // by its magnitude.
                final double ratio = Math.min(Math.abs(fitWidthRatio), Math.abs(fitHeightRatio));

                // Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel.
                // Padding is added back because the targets are content sizes.
                final int nW = (int) ((origW * ratio) + 0.5);
                final int nH = (int) ((origH * ratio) + 0.5);
                
                super.onMeasure(MeasureSpec.makeMeasureSpec(nW + paddingWidth, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(nH + paddingHeight, MeasureSpec.EXACTLY));
            } else if (this.matchWidth) {
                final double origW = d.getIntrinsicWidth();

                if (origW <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                final double origH = d.getIntrinsicHeight();

                // nH is the content height that keeps the drawable's ratio at the target width.
                // Example: a 200x100 drawable at width 300 gives 150. Only the height is forced
                // EXACTLY; the width spec passes through.
                final int nH = (int) ((origH * targetWidth / origW) + 0.5);

                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(nH + paddingHeight, MeasureSpec.EXACTLY));
            } else if (this.matchHeight) {
                final double origH = d.getIntrinsicHeight();

                if (origH <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                final double origW = d.getIntrinsicWidth();

                // nW is the content width that matches the target height. Example: a 200x100
                // drawable at height 50 gives 100. Only the width is forced EXACTLY.
                final int nW = (int) ((origW * targetHeight / origH) + 0.5);
                
                super.onMeasure(MeasureSpec.makeMeasureSpec(nW + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
