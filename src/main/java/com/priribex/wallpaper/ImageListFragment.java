/*
 * Runs a web image search for a configured query and shows its results two ways: a two-column grid
 * of thumbnails and a full-screen pager over the same results, switched by showSingleImage.
 * configure must be called before the view is created, because onViewCreated starts the search
 * with the stored query and size. Each result the WebSearch listener reports is appended to both
 * adapters, which read counts and items directly from webSearch. When saving is enabled, each
 * result is also queued on a background queue that records it under the category's name. Tapping a
 * grid item opens the pager at that index, and the edit, share, download and set-wallpaper buttons
 * act on the pager's current position.
 */
package com.priribex.wallpaper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.priribex.support_library.BackgroundTaskQueue;

import app.utils.AppUtils;
import app.utils.PrefStore;

import java.util.Locale;

public class ImageListFragment extends ActivityBoundFragment implements View.OnClickListener {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout singleImageContainer;
    private FrameLayout multiImageContainer;
    private ViewPager viewPager;
    private TextView infoText;
    private boolean singleImageShown = false;

    /**
     * Its nameRes is the label recorded with each saved result, so it must be set whenever saving
     * is enabled.
     */
    MainFragment.WallpaperCategory category;
    private MainFragment.MainTab wallpaperType;
    private String query;
    private MainFragment.WallpaperSize wallpaperSize;
    private ImageGridAdapter gridAdapter;
    private ImagePagerAdapter pagerAdapter;
    /**
     * When true, every result that arrives is also queued on recordQueue.
     */
    boolean saveEnabled = false;

    /**
     * An index of -1 only switches containers and leaves the pager's page and the size text as
     * they were. A real index also moves the pager; currentPosition is set directly because
     * setCurrentItem fires onPageSelected only when the page actually changes.
     */
    private void showSingleImage(boolean showSingle, int index) {
        if (showSingle) {
            singleImageContainer.setVisibility(View.VISIBLE);
            multiImageContainer.setVisibility(View.GONE);
            if (index >= 0) {
                ImagePagerAdapter adapter = (ImagePagerAdapter) viewPager.getAdapter();
                adapter.currentPosition = index;
                viewPager.setCurrentItem(index);
                // The size text shows width x height, for example "1920 x 1080".
                SearchResult item = webSearch.getResult(index);
                infoText.setText(String.format(Locale.US,
                        "%d x %d",
                        item.width,
                        item.height));
            }
        } else {
            singleImageContainer.setVisibility(View.GONE);
            multiImageContainer.setVisibility(View.VISIBLE);
        }
        // Kept in a field so onViewCreated can reapply it to newly inflated views and
        // consumeBackPress can test it.
        singleImageShown = showSingle;
    }

    private boolean isSingleImageShown() {
        return (singleImageShown);
    }

    /**
     * Results arrive one at a time, and each new one is the last in webSearch. The grid therefore
     * inserts at count - 1, while the pager, which has no per-item notify, is refreshed in full.
     */
    private WebSearch.SearchListener searchListener = new WebSearch.SearchListener() {
        @Override
        public void onResult(WebSearch webSearch, SearchResult result) {
            gridAdapter.notifyItemInserted(webSearch.getResultCount() - 1);
            pagerAdapter.notifyDataSetChanged();
            // Saving is handed to recordQueue, which passes the result to its handler as
            // params[0].
            if(saveEnabled)
                recordQueue.enqueue(result);
        }

        @Override
        public void onError(WebSearch webSearch, Exception ex) {
            // Errors are only logged; the grid keeps whatever results have already arrived.
            WallpaperHelper.logException(ex);
        }
    };
    /**
     * Created in onViewCreated; both adapters read their counts and items from it.
     */
    private WebSearch webSearch;
    private class ImageGridAdapter extends RecyclerView.Adapter<ImageViewHolder> {
        @Override
        public int getItemCount() {
            return webSearch.getResultCount();
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {
            // The bound position is stored in the holder's tag, which onClick reads to open the
            // pager at that result. Rebinding keeps the tag current as holders are reused.
            holder.getItemTag().position = position;
            SearchResult item = webSearch.getResult(position);
            holder.titleView.setText(String.format(Locale.US,
                    "%d x %d",
                    item.width,
                    item.height));
            // override with one argument sets both the width and the height to half the grid's
            // width, which is one column in the two-column layout.
            Glide.with(holder.imageView.getContext())
                    .load(item.url)
                    .override(recyclerView.getWidth() / 2)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                    Target<Drawable> target, DataSource dataSource,
                                                    boolean isFirstResource) {
                            // The shared progress bar is hidden once an item's image is its
                            // target's first resource. Failures are only logged and leave the bar
                            // as it is.
                            if (isFirstResource) {
                                progressBar.setVisibility(View.GONE);
                            }
                            return (false);
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model,
                                                     Target<Drawable> target, boolean isFirstResource) {
                            WallpaperHelper.logException(e);
                            return (false);
                        }
                    })
                    .into(holder.imageView);
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_view_item_1, parent, false);
            // Each holder gets its own ItemTag, which onBindViewHolder updates and onClick
            // recognises by its class. Quotes use FIT_CENTER so the whole image shows; all other
            // types are cropped to fill.
            ImageViewHolder holder = new ImageViewHolder(view,
                    10.0F,
                    ImageListFragment.this,
                    new ImageViewHolder.ItemTag("RecyclerViewItemTag", 0),
                    (wallpaperType == MainFragment.MainTab.QUOTES)
                            ? ImageView.ScaleType.FIT_CENTER
                            : ImageView.ScaleType.CENTER_CROP);
            return (holder);
        }
    }

    /**
     * For each queued result, ImageRecord.insert is called with the category's display name, the
     * source url, the image url and the current time in milliseconds as a decimal string. The
     * queue is started in onCreate and stopped in onDestroy.
     */
    private BackgroundTaskQueue recordQueue = new BackgroundTaskQueue(new BackgroundTaskQueue.TaskHandler() {
        @Override
        public void execute(BackgroundTaskQueue backgroundTaskQueue, Object... params) {
            // params[0] must be a SearchResult, as enqueued in onResult.
            SearchResult item = (SearchResult)params[0];
            Context ctx = getContext();
            ImageRecord.insert(ctx,
                    getString(category.nameRes),
                    item.sourceUrl,
                    item.url,
                    String.format(Locale.US, "%d", System.currentTimeMillis()));
        }
    });
    /**
     * Pager over the same results as the grid. It also listens to its own page changes to keep
     * currentPosition, which the action buttons read.
     */
    private class ImagePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        /**
         * Stays -1 until a page is selected here or showSingleImage sets it; each action button
         * passes webSearch.getResult(currentPosition).
         */
        int currentPosition = -1;

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the FrameLayout that instantiateItem returns.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return webSearch.getResultCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Page layout: child 0 is the image and child 1 is a centered 50 dp spinner. The
            // callbacks below find the spinner by that index, so the add order must stay as it is.
            FrameLayout frameLayout = new FrameLayout(container.getContext());
            ImageView imageView = new ImageView(container.getContext());
            imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            frameLayout.addView(imageView);
            ProgressBar progressBar = new ProgressBar(container.getContext());
            progressBar.setIndeterminate(true);
            progressBar.setLayoutParams(new FrameLayout.LayoutParams(AppUtils.dpToPx(50),
                    AppUtils.dpToPx(50),
                    Gravity.CENTER));
            frameLayout.addView(progressBar);
            // The first request only delivers a drawable. Inside its callback, a second request
            // for the same url is built with that drawable passed in, and it goes to the page's
            // ImageView. When the first request fails, the page shows the error image at once.
            Glide.with(container.getContext())
                    .load(webSearch.getResult(position).url)
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource,
                                                 Transition<? super Drawable> transition) {
                            Glide.with(container.getContext())
                                    .load(webSearch.getResult(position).url)
                                    .error(R.drawable.error)
                                    .placeholder(resource)
                                    .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model,
                                                                    Target<Drawable> target,
                                                                    DataSource dataSource,
                                                                    boolean isFirstResource) {
                                            // Child 1 is the progress bar
                                            frameLayout.getChildAt(1).setVisibility(View.GONE);
                                            return (false);
                                        }

                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model,
                                                                     Target<Drawable> target,
                                                                     boolean isFirstResource) {
                                            WallpaperHelper.logException(e);
                                            frameLayout.getChildAt(1).setVisibility(View.GONE);
                                            // Returning false lets Glide put in the error
                                            // drawable, which is then drawn unscaled and tinted
                                            // white.
                                            imageView.setScaleType(ImageView.ScaleType.CENTER);
                                            imageView.setColorFilter(Color.WHITE);
                                            return (false);
                                        }
                                    })
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(imageView);

                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // Mirrors the inner failure path, but sets the error image itself
                            // because no request targets imageView at this point.
                            frameLayout.getChildAt(1).setVisibility(View.GONE);
                            imageView.setScaleType(ImageView.ScaleType.CENTER);
                            imageView.setColorFilter(Color.WHITE);
                            imageView.setImageResource(R.drawable.error);
                        }
                    });
            // PagerAdapter requires the page to be added to the container here and returned as its
            // key.
            container.addView(frameLayout);
            return (frameLayout);
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the action buttons on the page the user swiped to and updates the size text.
            currentPosition = position;
            SearchResult item = webSearch.getResult(position);
            infoText.setText(String.format(Locale.US,
                    "%d x %d",
                    item.width,
                    item.height));
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each onViewCreated builds a new WebSearch on the layout's webView and reruns the query,
        // so results start over with every new view.
        webSearch = new WebSearch(view.findViewById(R.id.webView), searchListener);
        webSearch.search(query, wallpaperSize, false);
        multiImageContainer = view.findViewById(R.id.frameLayout_MultiImageView);
        gridAdapter = new ImageGridAdapter();
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(gridAdapter);
        // Two columns, which matches the half-width thumbnail size requested in onBindViewHolder.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),2));
        progressBar = view.findViewById(R.id.progressBar);
        singleImageContainer = view.findViewById(R.id.linearLayout_SingleImageView);
        pagerAdapter = new ImagePagerAdapter();
        viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pagerAdapter);
        infoText = view.findViewById(R.id.textView_ImageInfo);
        // Reapplies the saved mode to the new views; -1 leaves the pager where it is.
        showSingleImage(singleImageShown, -1);
        // GIF results hide both the set-wallpaper and edit buttons; their click listeners are
        // still attached below.
        view.findViewById(R.id.imageView_SetWallpaper)
                .setVisibility((wallpaperType == MainFragment.MainTab.GIF)
                        ? View.GONE :
                        View.VISIBLE);
        view.findViewById(R.id.imageView_Edit)
                .setVisibility((wallpaperType == MainFragment.MainTab.GIF)
                        ? View.GONE :
                        View.VISIBLE);
        view.findViewById(R.id.imageView_Edit).setOnClickListener(this);
        view.findViewById(R.id.imageView_Share).setOnClickListener(this);
        view.findViewById(R.id.imageView_SetWallpaper).setOnClickListener(this);
        view.findViewById(R.id.imageView_Download).setOnClickListener(this);
        // A query that ends with the localized wallpaper word gets the saved size label appended
        // after a space; other queries are shown unchanged. The label comes from the ordinal
        // stored in PrefStore, not from the wallpaperSize passed to configure.
        WallpaperHelper.setHeader(this,
                query.endsWith(getString(R.string.wallpaper))
                        ? String.format(Locale.US,
                        "%s %s",
                        query,
                        MainFragment.WallpaperSize.fromOrdinal(PrefStore.getInt(getContext(), AppMain.wallpaperSize)).label)
                        : query,
                true,
                true);
    }

    @Override
    boolean consumeBackPress() {
        // Back returns from the pager to the grid; otherwise the method returns false.
        if(isSingleImageShown()) {
            showSingleImage(false, -1);
            return (true);
        }
        return (false);
    }

    /**
     * The WallpaperSize drives the search. The category's name is recorded with saved
     * results.
     */
    public void configure(MainFragment.MainTab wallpaperType, String query,
                                       MainFragment.WallpaperSize wallpaperSize, boolean saveEnabled,
                                       MainFragment.WallpaperCategory category) {
        this.wallpaperType = wallpaperType;
        this.query = query;
        this.wallpaperSize = wallpaperSize;
        this.saveEnabled = saveEnabled;
        this.category = category;
    }

    @Override
    public void onClick(final View v) {
        // Grid items are recognised by the exact class of their tag rather than by id, and the tag
        // holds the position last bound.
        if ((v.getTag() != null) && (v.getTag().getClass().equals(ImageViewHolder.ItemTag.class))) {
            showSingleImage(true, ((ImageViewHolder.ItemTag) v.getTag()).position);
        } else if (v.getId() == R.id.imageView_Edit) {
            ActivityMain main = (ActivityMain) getActivity();
            // Edit opens the editor on the pager's current result through the activity, and is
            // skipped when getActivity returns null.
            if(main != null)
                main.showImageEditor(webSearch.getResult(pagerAdapter.currentPosition));
        } else if (v.getId() == R.id.imageView_Share) {
            // Share and download pass a null style and a null crop, so the result is sent
            // unchanged.
            WallpaperHelper.shareImage((ActivityMain) getActivity(), v, webSearch.getResult(pagerAdapter.currentPosition), null, null);
        } else if (v.getId() == R.id.imageView_Download) {
            WallpaperHelper.downloadWallpaper((ActivityMain) getActivity(), v, webSearch.getResult(pagerAdapter.currentPosition), null, null);
        } else if (v.getId() == R.id.imageView_SetWallpaper) {
                // Same flow as the editor's set-wallpaper button but with no style or crop. On N
                // and later the target menu's item id is read as a WallpaperTarget ordinal.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    WallpaperHelper.createTargetMenu(v, new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            WallpaperHelper.setWallpaper((ActivityMain) getActivity(),
                                    v,
                                    WallpaperHelper.WallpaperTarget.fromOrdinal(item.getItemId()),
                                    webSearch.getResult(pagerAdapter.currentPosition),
                                    null,
                                    null);
                            return (false);
                        }
                    });

                } else {
                    WallpaperHelper.setWallpaper((ActivityMain) getActivity(),
                            v,
                            null,
                            webSearch.getResult(pagerAdapter.currentPosition),
                            null,
                            null);
                }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The queue is started before the superclass call here, and onDestroy stops it before its own
        // superclass call.
        recordQueue.start();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_list, container, false);
    }

    @Override
    public void onDestroy() {
        recordQueue.stop();
        super.onDestroy();
    }
}
