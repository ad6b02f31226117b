/*
 * A frame that inflates a layout of four edge panels with a crop area between them and four
 * handles, and reports the crop as fractions of its own size. Panel sizes are changed only through
 * a ConstraintSet cloned from the inner layout and applied back. A touch-down snapshots the panel
 * sizes and the start point; later events add the total finger offset to that snapshot, either
 * resizing the panel of the grabbed handle or shifting all four panels. A stored aspect ratio is
 * reapplied whenever the view's bounds change.
 */
package com.priribex.support_library;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.priribex.wallpaper.R;

import app.utils.ResourceIds;
import app.utils.Size;

public class CropView extends FrameLayout {

    private ConstraintLayout layout;
    private View leftPanel;
    private View rightPanel;
    private View topPanel;
    private View bottomPanel;
    private View leftHandle;
    private View topHandle;
    private View rightHandle;
    private View bottomHandle;
    /**
     * Stored ratio terms; a 0 in either means no ratio, and the layout listener then leaves the
     * panels alone.
     */
    private int ratioWidth;
    private int ratioHeight;
    /**
     * The handle grabbed at touch-down, or null when the touch began elsewhere and the whole crop
     * area is moved.
     */
    private View draggedHandle;
    private Point touchOrigin; //x and y are relative to the top-left corner of the crop-view
    /**
     * Panel and crop sizes captured at touch-down; moves are computed from these, not from the
     * live sizes.
     */
    private Size leftPanelSize;
    private Size topPanelSize;
    private Size rightPanelSize;
    private Size bottomPanelSize;
    private Size cropAreaSize;

    public CropView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(ResourceIds.cropViewLayoutRes, this, true);
        layout = findViewById(R.id.container);
        leftPanel = findViewById(R.id.left_panel);
        rightPanel = findViewById(R.id.right_panel);
        topPanel = findViewById(R.id.top_panel);
        bottomPanel = findViewById(R.id.bottom_panel);
        leftHandle = findViewById(R.id.left_handle);
        topHandle = findViewById(R.id.top_handle);
        rightHandle = findViewById(R.id.right_handle);
        bottomHandle = findViewById(R.id.bottom_handle);
        ratioWidth = 0;
        ratioHeight = 0;
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Reapplies the ratio after a resize, which also covers a ratio set before the
                // first layout, when setAspectRatio only stored it.
                if(left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom){
                    if(ratioWidth != 0 && ratioHeight != 0) setAspectRatio(ratioWidth, ratioHeight);
                }
            }
        });
    }

    private View findHandleAt(MotionEvent ev){
        // Handles are tested in left, top, right, bottom order, and the first whose hit rectangle
        // holds the touch point wins.
        View[] handles= new View[]{leftHandle, topHandle, rightHandle, bottomHandle};
        Rect rect = new Rect();
        for(int i=0; i<4; i++){
            handles[i].getHitRect(rect);
            if(rect.contains((int) ev.getX(), (int) ev.getY())){
                return handles[i];
            }
        }
        return null;
    }

    /**
     * Sets aspect ratio of the crop area. The maximum possible will be set fitting into the bounds of the crop-view.
     *
     * @param w Numerator of the ratio
     * @param h Denominator of the ratio
     */
    public void setAspectRatio(int w, int h){
        ratioWidth = w;
        ratioHeight = h;
        // Before layout the size is 0, so only the ratio is kept; the layout listener applies it
        // later.
        if(getWidth() == 0 || getHeight() == 0) return;
        float imageAspectRatio = (float) w / (float) h;
        int newWidth = getWidth();
        // Fit the width first, then the height if the result is too tall. Example: a 1000x800 view
        // with 4:3 gives height 750, which fits, so the margins are 0 raised to 1 horizontally and
        // (800-750)/2=25 vertically; with 1:1 the height 1000 is too tall, so the square is
        // 800x800 with 100 px side margins.
        int newHeight = Math.round(newWidth / imageAspectRatio);
        if(newHeight > getHeight()){
            newHeight = getHeight();
            newWidth = Math.round(newHeight * imageAspectRatio);
        }
        int marginHor = (getWidth() - newWidth) / 2;
        // A size of 0 in a ConstraintSet means match-constraints, not zero, so the panels never
        // drop below 1 px.
        if (marginHor <= 0) marginHor = 1;
        int marginVer = (getHeight() - newHeight) / 2;
        if (marginVer <= 0) marginVer = 1;

        ConstraintSet constraintSet = new ConstraintSet();
        // Cloning keeps every other constraint of the layout; only the four panel sizes are
        // overwritten.
        constraintSet.clone(layout);
        constraintSet.constrainWidth(R.id.left_panel, marginHor);
        constraintSet.constrainWidth(R.id.right_panel, marginHor);
        constraintSet.constrainHeight(R.id.top_panel, marginVer);
        constraintSet.constrainHeight(R.id.bottom_panel, marginVer);
        constraintSet.applyTo(layout);
    }

    public RectF getCropRect(){
        // Each edge is a fraction of the view size: a 1000 px view with a 100 px left panel and a
        // 200 px right panel gives left 0.1 and right 0.8.
        float left = (float) leftPanel.getWidth() / getWidth();
        float top = (float) topPanel.getHeight() / getHeight();
        float right = (float) (getWidth() - rightPanel.getWidth()) / getWidth();
        float bottom = (float) (getHeight() - bottomPanel.getHeight()) / getHeight();
        return new RectF(left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN starts a gesture; every other action, including up and cancel, is
        // treated as a move.
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            touchOrigin = new Point((int) ev.getX(), (int) ev.getY());
            draggedHandle = findHandleAt(ev);
            leftPanelSize = new Size(leftPanel.getWidth(), leftPanel.getHeight());
            topPanelSize = new Size(topPanel.getWidth(), topPanel.getHeight());
            rightPanelSize = new Size(rightPanel.getWidth(), rightPanel.getHeight());
            bottomPanelSize = new Size(bottomPanel.getWidth(), bottomPanel.getHeight());
            cropAreaSize = new Size(getWidth() - leftPanel.getWidth() - rightPanel.getWidth(), getHeight() - topPanel.getHeight() - bottomPanel.getHeight());
        } else {
            // Offsets are measured from the down point, not from the previous event, so the
            // snapshot plus the total offset gives the size; a 100 px left panel dragged 30 px
            // right becomes 130 however many move events arrive.
            int changeInTouchX = (int)(ev.getX() - touchOrigin.x);
            int changeInTouchY = (int)(ev.getY() - touchOrigin.y);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(layout);
            // Not on a handle, so the whole area moves. Opposite panels change by equal and
            // opposite amounts, keeping the crop size. Each panel is clamped to between 1 and the
            // view size minus the crop size and the opposite panel's 1 px, so width 1000 with a
            // crop of 600 allows 1 to 399.
            if(draggedHandle == null) {
                    int newLeftPanelWidth = leftPanelSize.width + changeInTouchX;
                    int newRightPanelWidth = rightPanelSize.width - changeInTouchX;
                    int newTopPanelHeight = topPanelSize.height + changeInTouchY;
                    int newBottomPanelHeight = bottomPanelSize.height - changeInTouchY;
                    if(newLeftPanelWidth <= 0) newLeftPanelWidth = 1;
                    if(newLeftPanelWidth > getWidth() - cropAreaSize.width - 1) newLeftPanelWidth = getWidth() - cropAreaSize.width - 1;
                    if(newRightPanelWidth <= 0) newRightPanelWidth = 1;
                    if(newRightPanelWidth > getWidth() - cropAreaSize.width - 1) newRightPanelWidth = getWidth() - cropAreaSize.width - 1;
                    if(newTopPanelHeight <= 0) newTopPanelHeight = 1;
                    if(newTopPanelHeight > getHeight() - cropAreaSize.height - 1) newTopPanelHeight = getHeight() - cropAreaSize.height - 1;
                    if(newBottomPanelHeight <= 0) newBottomPanelHeight = 1;
                    if(newBottomPanelHeight > getHeight() - cropAreaSize.height - 1) newBottomPanelHeight = getHeight() - cropAreaSize.height - 1;
                    constraintSet.constrainWidth(R.id.left_panel, newLeftPanelWidth);
                    constraintSet.constrainWidth(R.id.right_panel, newRightPanelWidth);
                    constraintSet.constrainHeight(R.id.top_panel, newTopPanelHeight);
                    constraintSet.constrainHeight(R.id.bottom_panel, newBottomPanelHeight);

            } else {
                if(draggedHandle.equals(leftHandle)){
                    int newLeftPanelWidth = leftPanelSize.width + changeInTouchX;
                    // The left panel is kept between 1 px and the right panel's current left edge,
                    // so the crop area can shrink to nothing but not invert.
                    if (newLeftPanelWidth <= 0) newLeftPanelWidth = 1;
                    if (newLeftPanelWidth > rightPanel.getLeft()) newLeftPanelWidth = rightPanel.getLeft();
                    constraintSet.constrainWidth(R.id.left_panel, newLeftPanelWidth);
                } else if(draggedHandle.equals(topHandle)){
                    int newTopPanelHeight = topPanelSize.height + changeInTouchY;
                    if (newTopPanelHeight <= 0) newTopPanelHeight = 1;
                    if (newTopPanelHeight > bottomPanel.getTop()) newTopPanelHeight = bottomPanel.getTop();
                    constraintSet.constrainHeight(R.id.top_panel, newTopPanelHeight);
                } else if(draggedHandle.equals(rightHandle)){
                    int newRightPanelWidth = rightPanelSize.width - changeInTouchX;
                    if (newRightPanelWidth <= 0) newRightPanelWidth = 1;
                    // Mirror of the left handle: the right panel cannot reach past the left
                    // panel's current right edge.
                    if (newRightPanelWidth > getWidth() - leftPanel.getRight()) newRightPanelWidth = getWidth() - leftPanel.getRight();
                    constraintSet.constrainWidth(R.id.right_panel, newRightPanelWidth);
                } else if(draggedHandle.equals(bottomHandle)){
                    int newBottomPanelHeight = bottomPanelSize.height - changeInTouchY;
                    if (newBottomPanelHeight <= 0) newBottomPanelHeight = 1;
                    // Same limits vertically: at least 1 px, and not past the top panel's current
                    // bottom edge.
                    if (newBottomPanelHeight > getHeight() - topPanel.getBottom()) newBottomPanelHeight = getHeight() - topPanel.getBottom();
                    constraintSet.constrainHeight(R.id.bottom_panel, newBottomPanelHeight);
                }
            }
            // All changed sizes are applied together in one call.
            constraintSet.applyTo(layout);
        }
        // Returning true claims the gesture, so the later move and up events are delivered to this
        // view.
        return true;
    }

    /**
     * Sets the color of the area cropped off.
     *
     * @param colorValue the color to fill the cropped-off panels with
     */
    public void setCroppedOutZoneBackColor(int colorValue){
        leftPanel.setBackgroundColor(colorValue);
        topPanel.setBackgroundColor(colorValue);
        rightPanel.setBackgroundColor(colorValue);
        bottomPanel.setBackgroundColor(colorValue);
    }
}
