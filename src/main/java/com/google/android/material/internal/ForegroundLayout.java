/*
 * A LinearLayoutCompat that paints one drawable over its children. The constructor reads the
 * gravity, the drawable and a fill flag from styled attributes. setForeground makes the view the
 * drawable's callback, and overrides forward state, hotspot and jump requests to it. Layout and
 * size changes set a dirty flag, and the next draw recomputes the drawable's bounds from the whole
 * view or the padded box and the gravity, then paints it after the children.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.priribex.wallpaper.R;

public class ForegroundLayout extends LinearLayoutCompat {
    /**
     * The box that gravity is applied in: the whole view or the area inside the padding, depending
     * on foregroundFillsView.
     */
    private final Rect selfBounds = new Rect();
    private final Rect overlayBounds = new Rect();
    private int foregroundGravity = Gravity.FILL;
    protected boolean foregroundFillsView = true;
    /**
     * Dirty flag that draw reads and clears; onSizeChanged sets it, and onLayout sets it when the
     * layout changed.
     */
    boolean foregroundBoundsChanged = false;

    private Drawable foreground;

    public ForegroundLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ForegroundLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        TypedArray typedArray = ThemeEnforcement.obtainStyledAttributes(context, attributeSet, R.styleable.ForegroundLayout, defStyleAttr, 0);
        this.foregroundGravity = typedArray.getInt(R.styleable.ForegroundLayout_android_foregroundGravity, this.foregroundGravity);
        Drawable drawable = typedArray.getDrawable(R.styleable.ForegroundLayout_android_foreground);
        if (drawable != null) {
            setForeground(drawable);
        }
        this.foregroundFillsView = typedArray.getBoolean(R.styleable.ForegroundLayout_foregroundFillsView, true);
        typedArray.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw paints the children first, so the foreground lands on top of them.
        super.draw(canvas);
        Drawable drawable = this.foreground;
        if (drawable != null) {
            // Bounds are recomputed only when dirty. Example: a 200x100 view with 10 px padding
            // and foregroundFillsView false gives selfBounds (10,10,190,90); CENTER gravity with a
            // 40x40 drawable then yields overlayBounds (80,30,120,70).
            if (this.foregroundBoundsChanged) {
                this.foregroundBoundsChanged = false;
                int width = this.getRight() - this.getLeft();
                int height = this.getBottom() - this.getTop();
                if (this.foregroundFillsView) {
                    this.selfBounds.set(0, 0, width, height);
                } else {
                    this.selfBounds.set(this.getPaddingLeft(), this.getPaddingTop(), width - this.getPaddingRight(), height - this.getPaddingBottom());
                }
                Gravity.apply(this.foregroundGravity, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), this.selfBounds, this.overlayBounds);
                drawable.setBounds(this.overlayBounds);
            }
            drawable.draw(canvas);
        }
    }

    @Override
    @TargetApi(value = 21)
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        Drawable drawable = this.foreground;
        if (drawable != null) {
            // Forwards the touch point so a drawable such as a ripple can center its effect there;
            // setHotspot exists from API 21.
            drawable.setHotspot(x, y);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable drawable = this.foreground;
        // Only stateful drawables need the pressed, focused and other states copied to them.
        if (drawable != null && drawable.isStateful()) {
            drawable.setState(this.getDrawableState());
        }
    }

    @Override
    public Drawable getForeground() {
        return this.foreground;
    }

    @Override
    public int getForegroundGravity() {
        return this.foregroundGravity;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        Drawable drawable = this.foreground;
        if (drawable != null) {
            drawable.jumpToCurrentState();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The OR keeps a flag already set by onSizeChanged from being cleared by a later layout
        // that reports no change.
        this.foregroundBoundsChanged |= changed;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.foregroundBoundsChanged = true;
    }

    @Override
    public void setForeground(Drawable drawable) {
        Drawable oldForeground = this.foreground;
        if (oldForeground != drawable) {
            if (oldForeground != null) {
                // Detaching the old drawable and cancelling its scheduled frames stops it from
                // invalidating or animating this view after it is replaced.
                oldForeground.setCallback(null);
                this.unscheduleDrawable(this.foreground);
            }
            this.foreground = drawable;
            if (drawable != null) {
                // A view group marked as not drawing skips its own draw pass, so the flag must be
                // cleared for the foreground to be painted.
                this.setWillNotDraw(false);
                // With this view as callback, the drawable's invalidate and schedule requests
                // reach the view; verifyDrawable must accept the drawable for them to take effect.
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(this.getDrawableState());
                }
                if (this.foregroundGravity == Gravity.FILL) {
                    Rect rect = new Rect();
                    drawable.getPadding(rect);
                }
            } else {
                this.setWillNotDraw(true);
            }
            this.requestLayout();
            this.invalidate();
        }
    }

    @Override
    public void setForegroundGravity(int gravity) {
        if (this.foregroundGravity != gravity) {
            // Fill in a missing axis: no horizontal gravity becomes START, and no vertical gravity
            // becomes TOP.
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.START;
            }
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }
            this.foregroundGravity = gravity;
            if (this.foregroundGravity == Gravity.FILL && this.foreground != null) {
                Rect rect = new Rect();
                this.foreground.getPadding(rect);
            }
            this.requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable drawable) {
        // Accepting the foreground here lets its invalidateSelf and animation callbacks redraw
        // this view.
        return super.verifyDrawable(drawable) || drawable == this.foreground;
    }

}
