package com.dalrovik.sinach;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that preserves an aspect ratio of the drawable that it contains.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;    

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit set: bit 1 adjusts the width and bit 2 adjusts the
        // height, so a value of 3 adjusts both.
        adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
        // A value of -1 means there is no reference view, and onMeasure then skips the search
        // through the parents.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        @SuppressWarnings("unused")
        int widthSize, widthMode = MeasureSpec.getMode(widthMeasureSpec);
        @SuppressWarnings("unused")
        int heightSize, heightMode = MeasureSpec.getMode(heightMeasureSpec);
        
        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Estimate maximum avaialable width and height without padding
        int paddingH = getPaddingLeft() + getPaddingRight(), paddingV = getPaddingTop() + getPaddingBottom();
        double childWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double childHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;
        
        // If referenceViewId is set, attempt to locate the reference view 
        // among the given parents and get its LayoutParams.width/height and 
        // also constrain max sizes based on found width/height ratios.
        if (referenceViewId != -1) {
            // If both ratios stay at the default 1.0, the reference view is never searched for,
            // even when an id is set.
            if (widthRatio != 1.0 || heightRatio != 1.0) {
                ViewParent par = this.getParent();
                // The reference view must be an ancestor of this view, because the walk only
                // follows getParent().
                while (par != null) {
                    View v = (View) par;
                    if (v.getId() == referenceViewId) {
                        ViewGroup.LayoutParams lp = v.getLayoutParams();
                        if (lp != null) {
                            // Estimate limiting sizes from the views sizes and width/height ratios
                            double maxWidthFromRef = ((double)(lp.width > 0 ? lp.width : v.getMeasuredWidth()) * widthRatio) - paddingH;
                            double maxHeightFromRef = (lp.height > 0 ? (lp.height * heightRatio - paddingV) : (v.getMeasuredHeight() * heightRatio - paddingV));
                            // Constrain actual avaialable space
                            childWidth = (maxWidthFromRef > 0 ? Math.min( childWidth, maxWidthFromRef) : childWidth);
                            childHeight = (maxHeightFromRef > 0 ? Math.min( childHeight, maxHeightFromRef) : childHeight);
                        }
                        break;
                    }
                    par = v.getParent();
                }
            }
        }
        // at end of this loop childWidth and childHeight should 
        // contain space allowed for current view (constrained)
                        
        Drawable d = getDrawable();

        // Without a drawable there is no ratio to keep, so the default measuring is used.
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        
        if (adjustWidth && adjustHeight) {
            // Preserve aspect ratio
            double w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
            if (w <= 0 || h <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // The smaller scale makes the drawable fit both limits. For example, a 200x100
                // drawable in a 300x300 space gives s = 1.5 and a size of 300x150.
                double s = Math.min(Math.abs( childWidth / w), Math.abs(childHeight / h));
                
                w *= s;
                h *= s;
                // Adding 0.5 rounds to the nearest pixel. Padding is added back because an EXACTLY
                // spec covers the whole view.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5) + paddingH, MeasureSpec.EXACTLY), 
                        MeasureSpec.makeMeasureSpec((int)(h + 0.5) + paddingV, MeasureSpec.EXACTLY));
            }            
        }
        else if (adjustWidth) { // maintain proportions based on drawable's original sizes and new widthSize
            double w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
            if (w <= 0.0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // Only the height is forced; the width keeps the incoming spec. For example, a
                // 100x50 drawable with a child width of 300 gets a height of 150.
                h = childWidth * h / w;  // ratio kept, height adjusted
                w = childWidth;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(h + 0.5) + paddingV, MeasureSpec.EXACTLY));
            }
        } 
        else if (adjustHeight) { // maintain proportions based on drawable's original sizes and new heightSize
            double w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
            if (h <= 0.0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // Only the width is forced; the height keeps the incoming spec. For example, a
                // 100x50 drawable with a child height of 100 gets a width of 200.
                w = childHeight * w / h; // ratio kept, width adjusted
                h = childHeight;
                super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5) + paddingH, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
            
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
