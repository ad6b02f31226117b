package com.priribex.wallpaper;

import java.util.List;

/**
 * One image of a results page: the image the results show, the full image at its source, and
 * the full image's size.
 */
public class SearchResult {
    final String url, sourceUrl;
    final int width, height;
    final float ratio;

    public SearchResult(String url, String sourceUrl, int width, int height) {
        this.url = url;
        this.sourceUrl = sourceUrl;
        this.width = width;
        this.height = height;
        this.ratio = (float) width / height;
    }

    boolean isDuplicate(List<SearchResult> list) {
        for (SearchResult result : list) {
            if (result.url.equals(url)) return true;
        }
        return false;
    }
}
