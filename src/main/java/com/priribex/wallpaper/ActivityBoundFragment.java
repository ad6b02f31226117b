package com.priribex.wallpaper;

import androidx.fragment.app.Fragment;

/**
 * Sets the host BaseActivity's overlay to this fragment in onResume and clears it to null in onPause.
 */
public abstract class ActivityBoundFragment extends Fragment {
    abstract boolean consumeBackPress();

    @Override
    public void onPause() {
        super.onPause();
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.overlay = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.overlay = this;
        }
    }
}
