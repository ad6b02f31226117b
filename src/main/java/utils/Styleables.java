package utils;

import com.priribex.wallpaper.R;

/**
 * XImageView's styleable and the indices of its attributes.
 */
public final class Styleables {
	public static final int[] XImageView = R.styleable.XImageView;
	public static final int XImageView_keepSquare = R.styleable.XImageView_keepSquare;
	public static final int XImageView_preferWidth = R.styleable.XImageView_preferWidth;
	public static final int XImageView_useCrop = R.styleable.XImageView_useCrop;
	public static final int XImageView_imageAsset = R.styleable.XImageView_imageAsset;
	public static final int XImageView_backgroundAsset = R.styleable.XImageView_backgroundAsset;
	public static final int XImageView_backgroundResource = R.styleable.XImageView_backgroundResource;
	public static final int XImageView_imageResource = R.styleable.XImageView_imageResource;
	public static final int XImageView_backgroundType = R.styleable.XImageView_backgroundType;
	public static final int XImageView_backgroundColor = R.styleable.XImageView_backgroundColor;
	public static final int XImageView_strokeWidth = R.styleable.XImageView_strokeWidth;
	public static final int XImageView_borderWidth = R.styleable.XImageView_borderWidth;
	public static final int XImageView_borderColor = R.styleable.XImageView_borderColor;
	public static final int XImageView_cornerRadius = R.styleable.XImageView_cornerRadius;
	public static final int XImageView_colorReplaceWith = R.styleable.XImageView_colorReplaceWith;
	public static final int XImageView_circular = R.styleable.XImageView_circular;
	public static final int XImageView_centerX = R.styleable.XImageView_centerX;
	public static final int XImageView_centerY = R.styleable.XImageView_centerY;
	public static final int XImageView_radius = R.styleable.XImageView_radius;
	public static final int XImageView_radiusStep = R.styleable.XImageView_radiusStep;
	public static final int XImageView_angleInDegree = R.styleable.XImageView_angleInDegree;
}
