package com.priribex.wallpaper;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
    ActivityBoundFragment overlay = null;

    @Override
    public void onBackPressed() {
        // While an overlay is set and it consumes the press, back goes no further.
        if (overlay != null && overlay.consumeBackPress()) return;
        super.onBackPressed();
    }
}
