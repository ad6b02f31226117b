package utils;

import com.priribex.wallpaper.R;

/**
 * Marker dimensions that XImageView replaces with sizes of its parent.
 */
public final class WallpaperItem {
	public static final int parentCenter = R.dimen.parentCenter;
	public static final int parentEnd = R.dimen.parentEnd;
	public static final int parentWidth = R.dimen.parentWidth;
	public static final int parentHeight = R.dimen.parentHeight;
	public static final int halfParentWidth = R.dimen.halfParentWidth;
	public static final int halfParentHeight = R.dimen.halfParentHeight;
}
