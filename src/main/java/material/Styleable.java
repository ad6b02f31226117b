package material;

import com.priribex.wallpaper.R;

/**
 * ForegroundLayout's styleable and the indices of its attributes.
 */
public final class Styleable {
	public static final int[] ForegroundLayout = R.styleable.ForegroundLayout;
	public static final int ForegroundLayout_foreground = R.styleable.ForegroundLayout_android_foreground;
	public static final int ForegroundLayout_foregroundGravity = R.styleable.ForegroundLayout_android_foregroundGravity;
	public static final int ForegroundLayout_foregroundFillsView = R.styleable.ForegroundLayout_foregroundFillsView;
}
