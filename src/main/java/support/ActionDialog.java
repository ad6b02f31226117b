package support;

import com.priribex.wallpaper.R;

/**
 * Ids of the views in layout crop_view.
 */
public final class ActionDialog {
	public static final int container = R.id.container;
	public static final int left_panel = R.id.left_panel;
	public static final int right_panel = R.id.right_panel;
	public static final int top_panel = R.id.top_panel;
	public static final int bottom_panel = R.id.bottom_panel;
	public static final int left_handle = R.id.left_handle;
	public static final int top_handle = R.id.top_handle;
	public static final int right_handle = R.id.right_handle;
	public static final int bottom_handle = R.id.bottom_handle;
}
