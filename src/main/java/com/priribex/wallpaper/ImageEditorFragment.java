/*
 * Shows one wallpaper for editing: a large preview, a strip of styled thumbnails and a crop frame
 * whose aspect ratio is picked from a popup menu. setWallpaperItem must be called before the view
 * is created, because onViewCreated and every thumbnail load read the item's url. Tapping a
 * thumbnail stores its style in selectedStyle and reloads the preview with it. The share, download
 * and set-wallpaper buttons pass that style and the current crop rectangle to WallpaperHelper. The
 * crop counts only while the frame is visible, so hiding it through Clear or the back key drops
 * the crop from later actions.
 */
package com.priribex.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.priribex.support_library.CropView;
import com.priribex.support_library.XImageView;

import app.utils.AppUtils;
import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;
import jp.wasabeef.glide.transformations.CropCircleTransformation;
import jp.wasabeef.glide.transformations.gpu.BrightnessFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.ContrastFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.InvertFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.KuwaharaFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.PixelationFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.SepiaFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.SketchFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.SwirlFilterTransformation;
import jp.wasabeef.glide.transformations.gpu.ToonFilterTransformation;
import app.utils.CropTransformation;
import app.utils.Size;

public class ImageEditorFragment extends ActivityBoundFragment
        implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    /**
     * Set by setWallpaperItem and null until then; onViewCreated dereferences it.
     */
    private SearchResult wallpaperItem = null;
    private LinearLayout previewContainer;
    private XImageView previewImage;
    private CropView cropView;
    private ProgressBar progressBar;
    /**
     * Style chosen from the thumbnail strip, where null means the plain image. It is handed to
     * share, download and set-wallpaper as soon as a thumbnail is tapped, even while its preview
     * load is still running or after that load failed.
     */
    private Transformation<Bitmap> selectedStyle = null;
    /**
     * Menu titles in menu order; each item's id and order are its index here. onMenuItemClick
     * matches the last two by title and parses every other title as two integers around a colon,
     * so any new ratio must use the "w:h" form.
     */
    private String[] ratioOptions = new String[]{
            "1:1",
            "1:2",
            "2:1",
            "3:2",
            "2:3",
            "3:4",
            "4:3",
            "16:9",
            "9:16",
            "Screen Ratio",
            "Clear"
    };

    /**
     * Gives a crop only while the frame is visible, so a hidden frame means no crop. A new
     * transformation is built on each call from the frame's rectangle at the moment an action
     * runs.
     */
    private CropTransformation currentCropRect() {
        return (cropView.getVisibility() == View.VISIBLE)
                ? new CropTransformation(cropView.getCropRect())
                : null;

    }

    /**
     * Builds one 50 dp thumbnail of the wallpaper with the given style; a null style gives the
     * plain image. Returns null when getContext() returns null.
     */
    private View createPreviewItem(Transformation<Bitmap> style) {
        Context ctx = getContext();
        if (ctx == null)
            return (null);
        FrameLayout container = new FrameLayout(ctx);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(50),
                AppUtils.dpToPx(50));
        container.setLayoutParams(layoutParams);
        // The style rides on the view's tag so the click handler can read it back; a null tag
        // restores the plain image.
        container.setTag(style);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Taps are ignored while the progress bar is showing, so one style reload cannot
                // start over another.
                if (progressBar.getVisibility() == View.VISIBLE) {
                    AppUtils.showLongToast(v.getContext(), R.string.please_wait, Gravity.CENTER);
                    return;
                }
                // Unchecked cast: the tag is whatever this method stored, either a
                // Transformation<Bitmap> or null.
                selectedStyle = (Transformation<Bitmap>) v.getTag();
                progressBar.setVisibility(View.VISIBLE);
                // A fresh signature keeps the cached result from being reused
                RequestBuilder<Drawable> template = Glide.with(v.getContext())
                        .load(wallpaperItem.url)
                        .signature(new ObjectKey(System.currentTimeMillis()));
                // With no style the request loads the untransformed image, which is how the first
                // thumbnail resets the preview.
                if (selectedStyle != null) {
                    template.apply(RequestOptions.bitmapTransform(selectedStyle));
                }
                // Both outcomes hide the progress bar and return false, so Glide still puts the
                // image or its error result into previewImage.
                template.listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                     Target<Drawable> target, DataSource dataSource,
                                     boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                     Target<Drawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                }).into(previewImage);
            }
        });
        // The thumbnail fills its 50 dp container, center-cropped, and its red background shows
        // wherever no image covers it.
        ImageView image = new XImageView(ctx, null);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        image.setBackgroundColor(Color.RED);
        container.addView(image);
        // Unlike the click handler, this request gets no fresh signature, so Glide may serve the
        // thumbnail from its cache.
        RequestBuilder<Drawable> template = Glide.with(ctx)
                .load(wallpaperItem.url);
        if (style != null) {
            template.apply(RequestOptions.bitmapTransform(style));
        }
        template.into(image);
        return (container);
    }

    /**
     * Does nothing when getView() returns null.
     */
    private void setCropVisible(boolean visible) {
        // This checks only that the fragment has a view; cropView itself was looked up in
        // onViewCreated.
        View parent = getView();
        if (parent == null)
            return;
        if (visible)
            cropView.setVisibility(View.VISIBLE);
        else
            cropView.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WallpaperHelper.setHeader(this, getString(R.string.edit_image), false, false);

        // The screen size sets the crop frame's starting aspect ratio, which is the same ratio the
        // Screen Ratio menu item restores.
        Size screenSize = AppUtils.getScreenSize(view.getContext());


        // Consume all touches on the root view
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        previewImage = view.findViewById(R.id.imageView);
        previewImage.setBackgroundColor(Color.BLACK);
        previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cropView = view.findViewById(R.id.cropView);
        // The area outside the crop frame is dimmed with translucent black.
        cropView.setCroppedOutZoneBackColor(Color.argb(100, 0, 0, 0));
        cropView.setAspectRatio(screenSize.width, screenSize.height);
        cropView.setVisibility(View.GONE);
        progressBar = view.findViewById(R.id.progressBar);
        previewContainer = view.findViewById(R.id.linearLayout_PreviewImages);

        view.findViewById(R.id.imageView_Crop).setOnClickListener(this);
        view.findViewById(R.id.imageView_Share).setOnClickListener(this);
        view.findViewById(R.id.imageView_Download).setOnClickListener(this);
        view.findViewById(R.id.imageView_SetWallpaper).setOnClickListener(this);
        view.findViewById(R.id.linearLayout_Arg1).setVisibility(View.GONE);
        view.findViewById(R.id.linearLayout_Arg2).setVisibility(View.GONE);

        // The full image is loaded once. When it arrives, the preview view is resized to the
        // image's aspect ratio.
        Glide.with(this)
                .load(wallpaperItem.url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                                Target<Drawable> target, DataSource dataSource,
                                                boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        ConstraintLayout constraintLayout = view.findViewById(R.id.mainLayout);
                        // Fits the image inside the current preview bounds: the view's width is
                        // used first and the height is derived from it; if that is too tall, the
                        // height is capped and the width derived instead. For example, a 1000x2000
                        // image in a 1080x1500 view gives a ratio of 0.5 and a height of 2160,
                        // which exceeds 1500, so the view becomes 750x1500.
                        float ratio = (float) resource.getIntrinsicWidth() / (float) resource.getIntrinsicHeight();
                        int imageWidth = previewImage.getWidth();
                        int imageHeight = Math.round((float) imageWidth / ratio);
                        if (imageHeight > previewImage.getHeight()) {
                            imageHeight = previewImage.getHeight();
                            imageWidth = Math.round((float) imageHeight * ratio);
                        }
                        // The ConstraintSet is cloned from the layout, so every other constraint
                        // is kept and only the preview's width and height change.
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(constraintLayout);
                        constraintSet.constrainWidth(R.id.imageView, imageWidth);
                        constraintSet.constrainHeight(R.id.imageView, imageHeight);
                        constraintSet.applyTo(constraintLayout);

                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                 Target<Drawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(previewImage);
        setCropVisible(false);

        // The thumbnails appear in the order they are added here. The first has a null style and
        // returns the preview to the plain image.
        previewContainer.addView(createPreviewItem(null));
        previewContainer.addView(createPreviewItem(new CropCircleTransformation()));
        previewContainer.addView(createPreviewItem(new SepiaFilterTransformation()));
        previewContainer.addView(createPreviewItem(new PixelationFilterTransformation()));
        previewContainer.addView(createPreviewItem(new ContrastFilterTransformation()));
        previewContainer.addView(createPreviewItem(new InvertFilterTransformation()));
        previewContainer.addView(createPreviewItem(new KuwaharaFilterTransformation()));
        previewContainer.addView(createPreviewItem(new SketchFilterTransformation()));
        previewContainer.addView(createPreviewItem(new BrightnessFilterTransformation()));
        previewContainer.addView(createPreviewItem(new ToonFilterTransformation()));
        previewContainer.addView(createPreviewItem(new ColorFilterTransformation(Color.argb(100, 1, 0, 0))));
        previewContainer.addView(createPreviewItem(new BlurTransformation()));
        previewContainer.addView(createPreviewItem(new SwirlFilterTransformation()));
    }

    @Override
    boolean consumeBackPress() {
        // Back closes an open crop frame first, which also drops the crop from later actions.
        // Otherwise the method returns false and leaves the press unhandled here.
        if (cropView.getVisibility() == View.VISIBLE) {
            setCropVisible(false);
            return (true);
        }
        return (false);
    }

    /**
     * Must be called before the view is created, because onViewCreated and every thumbnail load
     * read item.url.
     */
    public void setWallpaperItem(SearchResult item) {
        wallpaperItem = item;
    }

    @Override
    public void onClick(View v) {
        // The crop button opens the ratio menu, and a pick comes back through this fragment's
        // onMenuItemClick.
        if (v.getId() == R.id.imageView_Crop) {
            PopupMenu pm = new PopupMenu(v.getContext(), v);
            pm.setOnMenuItemClickListener(this);
            Menu menu = pm.getMenu();
            for (int x = 0; x < ratioOptions.length; x++)
                menu.add(0, x, x, ratioOptions[x]);
            pm.show();
        } else if (v.getId() == R.id.imageView_Share) {
            // Share, download and set-wallpaper each read the chosen style and the crop at tap
            // time.
            WallpaperHelper.shareImage((ActivityMain) getActivity(), v, wallpaperItem, selectedStyle, currentCropRect());
        } else if (v.getId() == R.id.imageView_Download) {
            WallpaperHelper.downloadWallpaper((ActivityMain) getActivity(), v, wallpaperItem, selectedStyle, currentCropRect());
        } else if (v.getId() == R.id.imageView_SetWallpaper) {
            // From Android N on, the user first picks a target from a menu whose item ids are read
            // as WallpaperTarget ordinals; older versions pass a null target.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                WallpaperHelper.createTargetMenu(v, new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The crop is read when the target is picked, not when the menu was
                        // opened.
                        WallpaperHelper.setWallpaper((ActivityMain) getActivity(), v,
                                WallpaperHelper.WallpaperTarget.fromOrdinal(item.getItemId()),
                                wallpaperItem,
                                selectedStyle,
                                currentCropRect()
                        );
                        return (false);
                    }
                });

            } else {
                WallpaperHelper.setWallpaper((ActivityMain) getActivity(), v, null, wallpaperItem, selectedStyle, currentCropRect());
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Crop changes are refused while a load is in progress.
        if (progressBar.getVisibility() == View.VISIBLE) {
            AppUtils.showLongToast(getContext(), R.string.please_wait, Gravity.CENTER);
            return (false);
        }
        // The titles compared here come from ratioOptions. Clear only hides the frame and leaves
        // its last ratio in place.
        if (item.getTitle().equals("Clear")) {
            cropView.setVisibility(View.GONE);
        } else if (item.getTitle().equals("Screen Ratio")) {
            View parent = getView();
            // "Screen Ratio" changes nothing and returns false when getView() returns null.
            if (parent == null)
                return (false);
            Size screenSize = AppUtils.getScreenSize(parent.getContext());
            cropView.setAspectRatio(screenSize.width, screenSize.height);
            cropView.setVisibility(View.VISIBLE);
        } else {
            int x, y;
            // Any other title is split at the colon: "16:9" gives x=16 and y=9, and the frame
            // takes that ratio and is shown.
            String[] parts = item.getTitle().toString().split(":");
            x = Integer.parseInt(parts[0]);
            y = Integer.parseInt(parts[1]);
            cropView.setAspectRatio(x, y);
            cropView.setVisibility(View.VISIBLE);
        }
        return (false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without being attached; the fragment framework adds the returned
        // view to the container.
        return inflater.inflate(R.layout.fragment_image_editor, container, false);
    }
}
