package com.priribex.wallpaper;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
    ActivityBoundFragment overlay = null;

    @Override
    public void onBackPressed() {
        // While an overlay is set and its content is loaded, back is consumed.
        if (overlay != null && overlay.isContentLoaded()) return;
        super.onBackPressed();
    }
}
