/*
 * A full-screen, non-focusable popup is shown centered over an anchor view's window, with a
 * header, a message, two progress bars and two buttons whose clicks go to a PopupListener. A
 * static weak reference tracks the current popup, so building a new one first dismisses the
 * earlier one. The setters return the popup so a caller can chain its configuration and then call
 * show(). dismiss() closes the window and empties the shared reference.
 */
package com.priribex.wallpaper;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class AdPopup implements View.OnClickListener {
    /**
     * Weak, so this static field alone does not keep a popup and its inflated views alive;
     * getInstance() returns null once the popup is collected or dismissed.
     */
    private static WeakReference<AdPopup> instance;
    private ProgressBar progressBar;
    private TextView headerView, messageView;
    private Button negativeButton, positiveButton;
    private PopupWindow popupWindow = null;
    private View anchorView = null;
    private PopupListener listener;
    private View contentView;

    public AdPopup(View anchorView, PopupListener listener) {
        // An earlier popup still showing is closed, which also clears the static reference.
        AdPopup earlier = getInstance();
        if (earlier != null) earlier.dismiss();
        // This must come after the earlier popup's dismiss(), because dismiss() sets this field to
        // null; in the reverse order the new popup would lose its own registration.
        instance = new WeakReference<>(this);
        this.anchorView = anchorView;
        this.listener = listener;
        // No parent is given because the PopupWindow hosts the view; its size comes from the
        // MATCH_PARENT arguments on the next line.
        this.contentView = LayoutInflater.from(anchorView.getContext()).inflate(R.layout.popup_window_with_ad, null, false);
        this.popupWindow = new PopupWindow(this.contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The popup does not take input focus from the window beneath it.
        this.popupWindow.setFocusable(false);
        
        this.headerView = this.contentView.findViewById(R.id.textView_Header);
        this.messageView = this.contentView.findViewById(R.id.textView_Message);
        this.negativeButton = this.contentView.findViewById(R.id.button_Negative);
        this.negativeButton.setOnClickListener(this);
        this.positiveButton = this.contentView.findViewById(R.id.button_Positive);
        this.positiveButton.setOnClickListener(this);
    }

    public static AdPopup getInstance() {
        if (instance == null || instance.get() == null) return null;
        return instance.get();
    }

    public void dismiss() {
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
        }
        if (instance != null) {
            instance.clear();
        }
        // This clears the shared field even when another popup is the registered one.
        instance = null;
    }

    /**
     * Both arguments are string resource ids; 0 hides that button and leaves its text as it was.
     */
    public AdPopup setButtonLabels(int positiveButton, int negativeButton) {
        this.positiveButton.setVisibility(positiveButton == 0 ? View.GONE : View.VISIBLE);
        this.negativeButton.setVisibility(negativeButton == 0 ? View.GONE : View.VISIBLE);
        if (positiveButton != 0) this.positiveButton.setText(positiveButton);
        if (negativeButton != 0) this.negativeButton.setText(negativeButton);
        return this;
    }

    public AdPopup setMessageRes(int resourceId) {
        this.messageView.setVisibility( resourceId == 0 ? View.GONE : View.VISIBLE );
        if (resourceId != 0) this.messageView.setText(resourceId);
        return this;
    }

    public AdPopup setMessage(String message) {
        // A zero-length message hides the view but is still set as its text; a null message throws
        // here.
        this.messageView.setVisibility( message.length() == 0 ? View.GONE : View.VISIBLE );
        this.messageView.setText(message);
        return this;
    }

    public AdPopup showProgress(boolean indeterminate, boolean visible) {
        // Both bars are hidden first, so at most one shows; the chosen one then follows the
        // visible flag.
        this.contentView.findViewById(R.id.progressBar_Round).setVisibility(View.GONE);
        this.contentView.findViewById(R.id.progressBar_Horizontal).setVisibility(View.GONE);

        this.progressBar = (ProgressBar) (indeterminate ? this.contentView.findViewById(R.id.progressBar_Round) : this.contentView.findViewById(R.id.progressBar_Horizontal));
        this.progressBar.setVisibility( visible ? View.VISIBLE : View.GONE );

        return this;
    }

    public AdPopup setProgress(int current, int max) {
        // Only the horizontal bar takes max and progress values. If no bar was chosen, or the
        // round one was, this switches to the horizontal bar and shows it. For example, after
        // showProgress(true, true), setProgress(3, 10) hides the round bar and shows the
        // horizontal one at 3 of 10.
        if (this.progressBar == null || this.progressBar.getId() != R.id.progressBar_Horizontal) {
            showProgress(false, true);
        }

        this.progressBar.setMax(max);
        this.progressBar.setProgress(current);

        return this;
    }

    public AdPopup setHeaderRes(int resourceId) {
        this.headerView.setVisibility( resourceId == 0 ? View.GONE : View.VISIBLE );
        if (resourceId != 0) this.headerView.setText(resourceId);
        return this;
    }

    public AdPopup show() {
        // The anchor view must be attached to a window, because its window hosts the popup.
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
        return this;
    }

    @Override
    public void onClick(View v) {
        // Exceptions thrown by the listener are logged rather than passed on to the click
        // dispatch.
        try {
            if (v.getId() == R.id.button_Positive) {
                listener.onPositive(this);
            } else if (v.getId() == R.id.button_Negative) {
                listener.onNegative(this);
            }
        } catch (Exception e) { WallpaperHelper.logException(e); }
    }

    /**
     * Each callback receives the popup, so the handler can update or dismiss it.
     */
    public interface PopupListener {
        void onPositive(AdPopup current);
        void onNegative(AdPopup current);
    }
}
