/*
 * Robolectric tests follow a web image search into the image list. WebSearch builds the search
 * URL, reads page HTML through a JavaScript bridge and reports each SearchResult;
 * ImageListFragment stores results as ImageRecord rows, shows them in a grid and opens a pager
 * when one is tapped. openCategory opens the list the way the main screen does, and playPage from
 * TestSupport feeds HTML into a WebView as if a page had loaded. Collector wires a WebSearch to
 * its own WebView and keeps every result and error, for the tests that check WebSearch alone.
 */
package com.priribex.wallpaper;

import static com.priribex.wallpaper.TestSupport.anchor;
import static com.priribex.wallpaper.TestSupport.idleUntil;
import static com.priribex.wallpaper.TestSupport.playPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Clearing Glide's singleton keeps image loads from one test out of the next test's
        // Application.
        Glide.tearDown();
    }

    /** Opens the image list as the main screen does for a category, and returns the activity. */
    static ActivityMain openCategory(MainFragment.MainTab tab, String query) {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The arguments are the tab, the search text, the 4K size, the flag that WebSearch.search
        // turns into the iar:t filter, and the Nature category.
        activity.showImageList(tab, query, MainFragment.WallpaperSize.FourK, true, MainFragment.WallpaperCategory.Nature);
        // showImageList commits a fragment transaction; idling the main looper runs it so
        // imageList() can find the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static ImageListFragment imageList(ActivityMain activity) {
        // Returns null once the image list has been popped from the back stack, which the grid
        // test checks at its end.
        return (ImageListFragment) activity.getSupportFragmentManager().findFragmentByTag("FragmentImageList");
    }

    /** Collects what a WebSearch on a fresh WebView reports. */
    private static class Collector implements WebSearch.SearchListener {
        final List<SearchResult> results = new ArrayList<>();
        final List<Exception> errors = new ArrayList<>();
        /**
         * Each Collector has its own WebView, so getLastLoadedUrl reflects only this collector's
         * searches.
         */
        final WebView webView = new WebView(RuntimeEnvironment.getApplication());
        /**
         * Passing this Collector as the listener routes every result and error into the two lists.
         */
        final WebSearch search = new WebSearch(webView, this);

        @Override
        public void onResult(WebSearch webSearch, SearchResult result) {
            results.add(result);
        }

        @Override
        public void onError(WebSearch webSearch, Exception e) {
            errors.add(e);
        }
    }

    @Test
    public void resultsReachGridPagerAndRecordsOnce() throws Exception {
        try (TestSupport server = new TestSupport()) {
            ActivityMain activity = openCategory(MainFragment.MainTab.WALLPAPER, "Nature wallpaper");
            ImageListFragment fragment = imageList(activity);
            assertEquals("Nature wallpaper 4K", ((TextView) activity.findViewById(R.id.textView_Header)).getText().toString());
            WebView webView = fragment.getView().findViewById(R.id.webView);
            // Two anchors, a landscape 3840 x 2160 image and a portrait 1080 x 1920 one; the first
            // full URL carries a query string with an ampersand, and the stored record must keep
            // it intact.
            String page = anchor(server.url("/img/ff0000.png"), "http://full.example/a.jpg?x=1&y=2", 3840, 2160)
                    + anchor(server.url("/img/0000ff.png"), "http://full.example/b.jpg", 1080, 1920);
            // The page is played twice, so each image appears twice; ending with exactly two
            // records and two grid items shows each duplicate was stored once.
            playPage(webView, page + page);
            idleUntil(() -> ImageRecord.getByType(app, "Nature").size() == 2);
            // Records come back in insertion order here, so index 0 is the first anchor.
            assertEquals("http://full.example/a.jpg?x=1&y=2", ImageRecord.getByType(app, "Nature").get(0).fullImageUrl);

            RecyclerView grid = fragment.getView().findViewById(R.id.recyclerView);
            assertEquals(2, grid.getAdapter().getItemCount());
            // The holder for position 1 exists only after the grid has laid it out, hence the
            // polling.
            idleUntil(() -> grid.findViewHolderForAdapterPosition(1) != null);
            ImageViewHolder holder = (ImageViewHolder) grid.findViewHolderForAdapterPosition(1);
            // Grid titles are the width, " x ", then the height.
            assertEquals("1080 x 1920", holder.titleView.getText().toString());
            // Waits for Glide to deliver the thumbnail from the local server.
            idleUntil(() -> holder.imageView.getDrawable() != null);

            // Tapping an item shows the single-image overlay, with the pager on that item's
            // position and its size as the info text.
            holder.rootView.performClick();
            assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.linearLayout_SingleImageView).getVisibility());
            assertEquals(1, ((ViewPager) fragment.getView().findViewById(R.id.viewPager)).getCurrentItem());
            assertEquals("1080 x 1920", ((TextView) fragment.getView().findViewById(R.id.textView_ImageInfo)).getText().toString());

            // The first back closes the overlay and leaves the image list resumed; the second back
            // pops the image list fragment.
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, fragment.getView().findViewById(R.id.linearLayout_SingleImageView).getVisibility());
            assertTrue(imageList(activity).isResumed());
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(imageList(activity));
        }
    }

    @Test
    public void searchUrlCarriesSizeAndDirection() {
        Collector collector = new Collector();
        // Leading and trailing spaces are trimmed; 4K adds isz:lt,islt:4k and true adds iar:t, all
        // joined with commas under tbs.
        collector.search.search(" cats ", MainFragment.WallpaperSize.FourK, true);
        assertEquals("https://www.google.com/search?tbm=isch&q=cats&tbs=isz:lt,islt:4k,iar:t", shadowOf(collector.webView).getLastLoadedUrl());
        // With AnySize and false the URL has no tbs parameter at all.
        collector.search.search("dogs", MainFragment.WallpaperSize.AnySize, false);
        assertEquals("https://www.google.com/search?tbm=isch&q=dogs", shadowOf(collector.webView).getLastLoadedUrl());

        Collector empty = new Collector();
        // Blank text loads nothing and reports exactly one error to the listener instead.
        empty.search.search("  ", MainFragment.WallpaperSize.AnySize, false);
        assertNull(shadowOf(empty.webView).getLastLoadedUrl());
        assertEquals(1, empty.errors.size());
    }

    @Test
    public void parserReadsEachCompleteAnchorOnTheSearchHostOnly() throws Exception {
        Collector collector = new Collector();
        // The search starts first so the WebViewClient knows the search host that later pages are
        // checked against.
        collector.search.search("cats", MainFragment.WallpaperSize.AnySize, false);
        playPage(collector.webView, "<p>no images</p>");
        assertEquals(0, collector.results.size());

        // Four anchors: a complete one, one with an extra img attribute, one without h, and one
        // cut off before its img tag closes. Only the first two give results, so an anchor needs
        // imgurl, w, h and a closed img tag.
        playPage(collector.webView, anchor("http://t/1.png", "http://f/1%.png", 10, 20)
                + "<a href=\"/imgres?imgurl=http://f/2.png&w=30&h=40\"><img alt=\"x\" src=\"http://t/2.png\"></a>"
                + "<a href=\"/imgres?imgurl=http://f/3.png&w=5\"><img src=\"http://t/3.png\"></a>"
                + "<a href=\"/imgres?imgurl=http://f/4.png&w=50&h=60\"><img src=\"http://t/4.png\"");
        assertEquals(2, collector.results.size());
        SearchResult first = collector.results.get(0);
        assertEquals("http://t/1.png", first.url);
        // The percent sign in the source URL is kept as written, not URL-decoded.
        assertEquals("http://f/1%.png", first.sourceUrl);
        assertEquals(10, first.width);
        assertEquals(20, first.height);
        assertEquals("http://f/2.png", collector.results.get(1).sourceUrl);

        WebView webView = collector.webView;
        // Once a page starts on another host, HTML passed to the HTMLOUT bridge is ignored, so the
        // result count stays at two.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://evil.example/search", null);
        ((WebSearch) shadowOf(webView).getJavascriptInterface("HTMLOUT")).processHTML(anchor("http://t/9.png", "http://f/9.png", 1, 1));
        // Idling runs any result delivery posted to the main thread before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, collector.results.size());
    }
}
