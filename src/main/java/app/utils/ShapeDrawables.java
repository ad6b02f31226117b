package app.utils;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * Static factories for oval and rounded-rectangle drawables. Each can have a border, and the state
 * variants can add a darker pressed look.
 */
public class ShapeDrawables
{	
	/**
	 * Blends the color halfway toward opaque black, so 0xFF808080 becomes 0xFF404040 and alpha
	 * stays 255.
	 */
	private static int darkenColor(int color)
	{
		return blendColors(color, Color.BLACK, 0.5f);
	}
	
	public static Drawable createOvalDrawable(int fillColor)
	{
		ShapeDrawable object = new ShapeDrawable();
		object.setShape(new OvalShape());
		Paint paint = object.getPaint();
		paint.setColor(fillColor);
		
		return object;
	}
	
	public static Drawable createOvalStateDrawable(int fillColor, boolean canBePressed)
	{
		StateListDrawable stateDrawable = new StateListDrawable();
		
		// Add the pressed state only if required
		if (canBePressed)
		{
			// The pressed entry must be added before the empty state set. StateListDrawable uses
			// the first entry that matches, and an empty set matches every state.
			stateDrawable.addState(new int[] {android.R.attr.state_pressed},
					createOvalDrawable(darkenColor(fillColor)));
		}
		
		// This is the default state
		stateDrawable.addState(new int[] {},
				createOvalDrawable(fillColor));
		
		return stateDrawable;
	}
	
	/**
	 * Null arguments fall back to a 2 dp border and 4 dp padding, and the stroke takes the fill
	 * color.
	 */
	public static Drawable createBorderedOvalDrawable(int fillColor, Integer borderWidthDp, Integer paddingDp, Integer strokeColor)
	{
		// If a value is not provided - just fall back to default
		if (borderWidthDp == null)
		{
			borderWidthDp = 2;
		}
		if (paddingDp == null)
		{
			paddingDp = 4;
		}
		if (strokeColor == null)
		{
			strokeColor = fillColor;
		}
		
		// convert values to pixels
		int borderWidthPx = AppUtils.dpToPx(borderWidthDp) / 2;
		int paddingPx = AppUtils.dpToPx(paddingDp);
		
		// create drawables 
		ShapeDrawable fillObject = new ShapeDrawable();
		fillObject.setShape(new OvalShape());
		Paint fillPaint = fillObject.getPaint();
		fillPaint.setColor(fillColor);
		
		ShapeDrawable strokeObject = new ShapeDrawable();
		strokeObject.setShape(new OvalShape());
		strokeObject.getPaint().setStrokeWidth(AppUtils.dpToPx(borderWidthDp));
		strokeObject.getPaint().setStyle(Style.STROKE);
		strokeObject.getPaint().setColor(strokeColor);		
		
		// Layer 0 is the fill and layer 1 is the stroke, which is drawn on top.
		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {fillObject, strokeObject});
		// With the defaults the fill starts 4 dp in, while the 2 dp stroke covers 0 to 2 dp. That
		// leaves a 2 dp ring between border and fill.
		layerDrawable.setLayerInset(0, paddingPx, paddingPx, paddingPx, paddingPx);
		// A stroke is centred on the shape edge, so it is inset by half its width to stay inside
		// the bounds. The halving happens after the pixel conversion, so 1 dp at density 3 gives a
		// 3 px stroke and a 1 px inset.
		layerDrawable.setLayerInset(1, borderWidthPx, borderWidthPx, borderWidthPx, borderWidthPx);
		
		return layerDrawable;
	}
	
	/**
	 * When strokeColor is null, the pressed stroke is darkened along with the fill. This is
	 * because the default is taken from the already darkened fillColor.
	 */
	public static Drawable createBorderedOvalStateDrawable(int fillColor, Integer borderWidthDp, Integer paddingDp, Integer strokeColor, boolean canBePressed)
	{
		StateListDrawable stateDrawable = new StateListDrawable();
		
		// Add the pressed state only if required
		if (canBePressed)
		{
			stateDrawable.addState(new int[] {android.R.attr.state_pressed},
					createBorderedOvalDrawable(darkenColor(fillColor), borderWidthDp, paddingDp, strokeColor));
		}
		
		// This is the default state
		stateDrawable.addState(new int[] {},
				createBorderedOvalDrawable(fillColor, borderWidthDp, paddingDp, strokeColor));
		
		return stateDrawable;
	}
	
	/**
	 * A null radius falls back to 8 dp.
	 */
	public static Drawable createRoundRectDrawable(int fillColor, Integer cornersRadiusDp)
	{
		// Use default value if not provided
		if (cornersRadiusDp == null)
		{
			cornersRadiusDp = 8;	
		}
		
		// Convert to pixel value
		int cornersRadiusPx = AppUtils.dpToPx(cornersRadiusDp);
		
		// Set the value for each corner radius
		float[] radiusAll = new float[8];
		// RoundRectShape takes eight values, an x and a y radius for each of the four corners.
		for (int i = 0; i < 8; i++)
		{
			radiusAll[i] = cornersRadiusPx;
		}
		
		ShapeDrawable object = new ShapeDrawable();
		object.setShape(new RoundRectShape(radiusAll, null, null));
		object.getPaint().setColor(fillColor);
		
		return object;
	}
	
	public static Drawable createRoundRectStateDrawable(int fillColor, Integer cornersRadiusDp, boolean canBePressed)
	{
		StateListDrawable stateDrawable = new StateListDrawable();
		
		// Add the pressed state only if required
		if (canBePressed)
		{
			stateDrawable.addState(new int[] {android.R.attr.state_pressed},
					createRoundRectDrawable(darkenColor(fillColor), cornersRadiusDp));
		}
		
		// This is the default state
		stateDrawable.addState(new int[] {},
				createRoundRectDrawable(fillColor, cornersRadiusDp));
		
		return stateDrawable;
	}
	
	/**
	 * Same defaults as the oval version, plus an 8 dp corner radius.
	 */
	public static Drawable createBorderedRoundRectDrawable(int fillColor, Integer cornersRadiusDp, Integer borderWidthDp, Integer paddingDp, Integer strokeColor)
	{
		// If a value is not provided - just fall back to default
		if (cornersRadiusDp == null)
		{
			cornersRadiusDp = 8;	
		}		
		if (borderWidthDp == null)
		{
			borderWidthDp = 2;
		}
		if (paddingDp == null)
		{
			paddingDp = 4;
		}
		if (strokeColor == null)
		{
			strokeColor = fillColor;
		}
		
		// Convert values to pixel
		int borderWidthPx = AppUtils.dpToPx(borderWidthDp);
		int cornersRadiusPx = AppUtils.dpToPx(cornersRadiusDp);
		// Here the halving happens after the pixel conversion. For example, 2 dp at density 3
		// gives a 6 px stroke and a 3 px inset.
		int borderWidthHalfPx = borderWidthPx / 2;
		int paddingPx = AppUtils.dpToPx(paddingDp);
		
		// Set the value for each corner radius
		float[] radiusAll = new float[8];
		for (int i = 0; i < 8; i++)
		{
			radiusAll[i] = cornersRadiusPx;
		}
		
		// Create the drawables
		ShapeDrawable fillObject = new ShapeDrawable();
		fillObject.setShape(new RoundRectShape(radiusAll, null, null));
		fillObject.getPaint().setColor(fillColor);		
		
		ShapeDrawable strokeObject = new ShapeDrawable();
		strokeObject.setShape(new RoundRectShape(radiusAll, null, null));
		strokeObject.getPaint().setStrokeWidth(borderWidthPx);
		strokeObject.getPaint().setStyle(Style.STROKE);
		strokeObject.getPaint().setColor(strokeColor);		
		
		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {fillObject, strokeObject});
		layerDrawable.setLayerInset(0, paddingPx, paddingPx, paddingPx, paddingPx);
		layerDrawable.setLayerInset(1, borderWidthHalfPx, borderWidthHalfPx, borderWidthHalfPx, borderWidthHalfPx);
		
		return layerDrawable;
	}
	
	public static Drawable createBorderedRoundRectStateDrawable(int fillColor, Integer cornersRadiusDp, Integer borderWidthDp, Integer paddingDp, Integer strokeColor, boolean canBePressed)
	{		
		StateListDrawable stateDrawable = new StateListDrawable();
		
		// Add the pressed state only if required
		if (canBePressed)
		{
			stateDrawable.addState(new int[] {android.R.attr.state_pressed},
					createBorderedRoundRectDrawable(darkenColor(fillColor), cornersRadiusDp, borderWidthDp, paddingDp, strokeColor));
		}
		
		// This is the default state
		stateDrawable.addState(new int[] {},
				createBorderedRoundRectDrawable(fillColor, cornersRadiusDp, borderWidthDp, paddingDp, strokeColor));
				
		return stateDrawable;
	}
	
	/**
	 * ratio weights color1 and 1 - ratio weights color2, channel by channel, truncated toward
	 * zero. Ratio 1 returns color1 and 0 returns color2.
	 */
	public static int blendColors(int color1, int color2, float ratio)
	{
		// q - 1 is the 0xFF channel mask. The & binds looser than >> and -, so each line reads
		// (color >> n) & 0xFF, which also drops the sign bits of alpha.
		int q = 1 << 8;
		float iRatio = 1.0f - ratio;

		int a1 = (color1 >> 24 & q - 1);
		int r1 = (color1 >> 16 & q - 1);
		int g1 = (color1 >>  8 & q - 1);
		int b1 = (color1       & q - 1);

		int a2 = (color2 >> 24 & q - 1);
		int r2 = (color2 >> 16 & q - 1);
		int g2 = (color2 >>  8 & q - 1);
		int b2 = (color2       & q - 1);

		int a = (int)(a1 * ratio + a2 * iRatio) & q - 1;
		int r = (int)(r1 * ratio + r2 * iRatio) & q - 1;
		int g = (int)(g1 * ratio + g2 * iRatio) & q - 1;
		int b = (int)(b1 * ratio + b2 * iRatio) & q - 1;

		return a << 24 | r << 16 | g << 8 | b;
	}
}
