/*
 * A Glide bitmap transformation that crops to a rectangle given as fractions of the source size.
 * The constructor's bounds drive equality, hashing and the disk cache key, so two instances with
 * the same bounds count as the same transformation. transform scales the fractions by the incoming
 * bitmap's width and height, rounds them to pixels and copies that region into a new bitmap.
 */
package app.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;
import java.util.Arrays;

public class CropTransformation extends BitmapTransformation
{
	/**
	 * Bounds as fractions of the bitmap's width and height, such as 0.25 to 0.75.
	 */
	private float left, right, bottom, top;
	private boolean needsRecompute;
	private int cropLeft, cropTop, cropWidth, cropHeight;
	
	public CropTransformation(RectF bounds)
	{
		this.left = bounds.left;
		this.top = bounds.top;
		this.right = bounds.right;
		this.bottom = bounds.bottom;
		this.needsRecompute = true;
	}
	
	@Override
	public void updateDiskCacheKey(MessageDigest messageDigest)
	{
		// The bounds are part of the key, so a crop cached for other bounds is not reused.
		messageDigest.update(("crop transformation " + left + " " + top + " " + right + " " + bottom).getBytes());
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof CropTransformation)) return false;
		CropTransformation other = (CropTransformation) o;
		return left == other.left && top == other.top && right == other.right && bottom == other.bottom;
	}
	
	@Override
	public int hashCode()
	{
		return Arrays.hashCode(new float[] {left, top, right, bottom});
	}
	
	/**
	 * For a 400x200 bitmap with bounds 0.25, 0.1, 0.75, 0.9, the crop starts at (100, 20) and is
	 * 200x160 pixels. outWidth and outHeight are not used.
	 */
	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight)
	{
		if (needsRecompute)
		{
			int cropLeft = Math.round(left * toTransform.getWidth());
			int cropTop = Math.round(top * toTransform.getHeight());
		
			int cropRight = Math.round(right * toTransform.getWidth());
			int cropBottom = Math.round(bottom * toTransform.getHeight());
		
			Rect cropRect = new Rect(cropLeft, cropTop, cropRight, cropBottom);
			this.cropLeft = cropRect.left;
			this.cropTop = cropRect.top;
			this.cropWidth = cropRect.width(); 
			this.cropHeight = cropRect.height();
		}
		
		Bitmap resultBitmap = Bitmap.createBitmap(toTransform, cropLeft, cropTop, cropWidth, cropHeight);
		
		return resultBitmap;
	}
}
