/*
 * A RecyclerView holder sets each cell's height to half the screen width, applies the image scale
 * type and the title size, hides the progress bar, and puts an ItemTag and the click listener on
 * the root view so the click handler can read the item's position.
 */
package com.priribex.wallpaper;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.utils.AppUtils;

import com.priribex.support_library.XImageView;

public class ImageViewHolder extends RecyclerView.ViewHolder {
    View rootView;
    TextView titleView;
    XImageView imageView;

    ImageViewHolder(View itemView, float textSizeInSp, View.OnClickListener listener, ItemTag itemTag, ImageView.ScaleType scaleType) {
        super(itemView);
        this.rootView = itemView;
        // The height is half the screen width; a 1080 px wide screen gives 540 px tall cells.
        this.rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.getScreenSize(itemView.getContext()).width / 2));
        this.imageView = itemView.findViewById(R.id.imageView);
        this.imageView.setScaleType(scaleType);
        this.titleView = itemView.findViewById(R.id.textView);
        // A text size of 0 hides the title.
        this.titleView.setVisibility( textSizeInSp == 0 ? View.GONE : View.VISIBLE );
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeInSp);
        this.rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        this.rootView.setTag(itemTag);
        this.rootView.setOnClickListener(listener);
    }

    ItemTag getItemTag() { return (ItemTag) rootView.getTag(); }

    /**
     * Stored as the root view's tag; position can be changed when the holder is bound again.
     */
    static public class ItemTag {
        public int position;
        ItemTag(String imageUrl, int position) { this.position = position; }
    }
}
