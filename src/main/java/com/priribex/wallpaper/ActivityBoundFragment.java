package com.priribex.wallpaper;

import androidx.fragment.app.Fragment;

/**
 * Sets the host BaseActivity's overlay to this fragment in N0 and clears it to null in I0.
 */
public abstract class ActivityBoundFragment extends Fragment {
    abstract boolean isContentLoaded();

    @Override
    public void I0() {
        super.I0();
        BaseActivity activity = (BaseActivity) i();
        if (activity != null) {
            activity.overlay = null;
        }
    }

    @Override
    public void N0() {
        super.N0();
        BaseActivity activity = (BaseActivity) i();
        if (activity != null) {
            activity.overlay = this;
        }
    }
}
