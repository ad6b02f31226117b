/*
 * Runs image searches in a supplied WebView and turns the loaded page into SearchResult items.
 * search builds the query URL and loads it. PageLoadClient records each page's URL and, as
 * resources load, injects script that posts the page's HTML back to processHTML under the name
 * HTMLOUT. processHTML passes that HTML, the query and an APK entry CRC to a native parser, then
 * adds each new item to results through a deferred call and reports it to the listener. The static
 * block loads the library that the native methods need.
 */
package com.priribex.wallpaper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.utils.AppUtils;
import app.utils.Callback;
import app.utils.SignalLock;

import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class WebSearch {
    static {
        System.loadLibrary("mynative");
    }

    /**
     * Stays 0 when the entry cannot be read, because the constructor swallows the exception;
     * processHTML passes it on as a decimal string.
     */
    private long apkCrc;
    private final SignalLock lock = new SignalLock("webView");
    private WebView webView;
    private ArrayList<SearchResult> results = new ArrayList<>(50);
    private SearchListener listener;
    private String query;
    /**
     * volatile because the WebViewClient callback writes it while processHTML, called through the
     * script bridge on another thread, reads it.
     */
    private volatile String pageUrl;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WebSearch(WebView webView, SearchListener listener) {
        this.webView = webView;
        this.listener = listener;

        webView.stopLoading();
        webView.clearFormData();
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearMatches();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageLoadClient());
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.1.1; en-gb; Build/KLP) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30");
        // Exposes processHTML to page script as window.HTMLOUT, which the script injected in
        // onLoadResource calls.
        webView.addJavascriptInterface(this, "HTMLOUT");
        try {
            apkCrc = 0l;
            String apkPath = webView.getContext().getPackageCodePath();
            ZipFile apkFile = new ZipFile(apkPath);
            // The entry name comes from the native GetDump; its CRC is later passed to the native
            // parser.
            ZipEntry dex = apkFile.getEntry(GetDump());
            apkCrc = dex.getCrc();
        } catch (Exception e) {
        }
    }

    public static native void CheckStatus(String value);

    // Passes the CRC of an APK entry, named by the native library, back to it
    public static void verifyCrc(Context context) {
        try {
            String apkPath = context.getPackageCodePath();
            ZipFile apkFile = new ZipFile(apkPath);
            ZipEntry dex = apkFile.getEntry(GetDump());
            String crc = Long.toString(dex.getCrc());
            CheckStatus(crc);
        } catch (Exception e) {
            AppUtils.logMessage(e.toString());
        }
    }

    public static native String GetDump();

    public SearchResult getResult(int index) {
        return results.get(index);
    }

    public String getQuery() {
        return query;
    }

    public int getResultCount() {
        return results.size();
    }

    /**
     * A query that is empty after trimming is reported through onError and nothing is loaded.
     * Otherwise the old results are cleared before the new page loads.
     */
    public void search(String query, MainFragment.WallpaperSize imageSize, boolean rtl) {
        this.query = query.trim();
        webView.stopLoading();
        webView.clearFormData();
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearMatches();
        if (this.query.length() > 0) {
            WallpaperHelper.logSearch(webView.getContext(), this.query, imageSize);
            synchronized (results) {
                results.clear();
            }
            // The query is URL-encoded, and imageSize.searchParams is appended right after it as
            // is.
            String url = String.format(Locale.US, "https://www.google.com/search?tbm=isch&q=%s%s", Uri.encode(this.query), imageSize.searchParams);
            if (rtl)
                url = String.format(Locale.US, "%s,iar:t", url);
            webView.loadUrl(url);
        } else {
            listener.onError(this, new Exception("Nothing to search!"));
        }
    }

    private static boolean isSearchPage(String url) {
        if (url == null)
            return false;
        Uri uri = Uri.parse(url);
        // Only https pages on exactly that host count, so HTML posted from a page on any other
        // host is ignored by processHTML.
        return "https".equals(uri.getScheme()) && "www.google.com".equals(uri.getHost());
    }

    @JavascriptInterface
    public void processHTML(String htmlSource) {
        if (!isSearchPage(pageUrl))
            return;
        // The native parser returns four entries per image
        String[] result = processHtmlInNative(htmlSource, query, String.format(Locale.US, "%d", apkCrc));
        if (result == null)
            return;

        // Steps four entries at a time: the first two are passed as strings and the last two
        // parsed as integers. A short trailing group or a bad number throws; the error is logged
        // and the loop goes on.
        for (int imgIndex = 0; imgIndex < result.length; imgIndex += 4) {
            try {
                {
                    SearchResult item = new SearchResult(result[imgIndex], result[imgIndex + 1], Integer.parseInt(result[imgIndex + 2]), Integer.parseInt(result[imgIndex + 3]));
                    // The list is read here and written on the main thread, so both hold its lock.
                    synchronized (results) {
                        if (!item.isDuplicate(results)) {
                            // The add and the listener call are deferred through runDelayed
                            // instead of running on this thread.
                            AppUtils.runDelayed(0, new Callback() {
                                @Override
                                public void call() {
                                    // Checked again here: results of earlier calls that were
                                    // still waiting for this thread were not listed yet.
                                    synchronized (results) {
                                        if (item.isDuplicate(results))
                                            return;
                                        results.add(item);
                                    }
                                    // Reached only for items that isDuplicate did not match, so
                                    // the listener hears of each accepted item once.
                                    listener.onResult(WebSearch.this, item);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                WallpaperHelper.logException(e);
            }
        }
    }

    private native String[] processHtmlInNative(String input, String query, String t);

    public interface SearchListener {
        void onResult(WebSearch webSearch, SearchResult result);

        void onError(WebSearch webSearch, Exception e);
    }

    private class PageLoadClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Recorded when a page starts loading, so processHTML can check the host of the page
            // whose HTML it receives.
            pageUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            synchronized (lock) {
                // Runs for every resource the page loads, so the same page's HTML is posted many
                // times; the two duplicate checks in processHTML keep each item from being added
                // more than once.
                webView.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        }
    }
}
