/*
 * An AppCompatImageView configured from custom XML attributes. It can force a square size, load
 * image and background from asset paths or resource ids, and build shape backgrounds (oval or
 * rounded rectangle, optionally bordered) through ShapeDrawables. It can also tint the image and
 * place the view on a circle around a point inside its parent. Drawables and resources go through
 * Glide outside edit mode, with an optional center crop. Asset loading and circle placement wait
 * for the first layout, because they need the view's own size and the parent's size. A red
 * background marks a resource or asset that could not be loaded.
 */
package com.priribex.support_library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.priribex.wallpaper.R;

import app.utils.AppUtils;
import app.utils.ShapeDrawables;
import app.utils.Size;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings({"ResultOfMethodCallIgnored", "FieldCanBeLocal"})
public class XImageView extends AppCompatImageView {
  // With keepSquare, onMeasure picks the side: true takes the width, false the height, and null
  // the smaller side. The constructor always sets preferWidth from XML, defaulting to true.
  boolean keepSquare = false;
  Boolean preferWidth = null;
  String imageAsset = null;
  String backgroundAsset = null;

  // These fields feed setBackgroundType. The constructor fills them only when the XML has
  // backgroundType, so otherwise the colors are 0 and the Integer sizes are null.
  @ColorInt
  private int backgroundColor;
  // A null value means the attribute was absent, and null is passed to ShapeDrawables as is.
  private Integer strokeWidth;
  private Integer borderWidth;
  @ColorInt
  private int borderColor;
  public Integer cornerRadius;

  @ColorInt
  int colorReplaceWith;
  public boolean useCrop;

  // Circle placement settings, in pixels except the angle, which is in degrees. radiusStep is
  // added once to the resolved radius after the first layout.
  boolean circular = false;
  float centerX;
  float centerY;
  float radius;
  float radiusStep;
  int angleInDegree;

  public XImageView(Context context, AttributeSet attrs) {
    super(context.getApplicationContext(), attrs);
    TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.XImageView);

    keepSquare = attr.getBoolean(R.styleable.XImageView_keepSquare, false);
    preferWidth = attr.getBoolean(R.styleable.XImageView_preferWidth, true);
    useCrop = attr.getBoolean(R.styleable.XImageView_useCrop, false);

    if (attr.hasValue(R.styleable.XImageView_imageAsset)) imageAsset = attr.getString(R.styleable.XImageView_imageAsset);
    if (attr.hasValue(R.styleable.XImageView_backgroundAsset)) backgroundAsset = attr.getString(R.styleable.XImageView_backgroundAsset);

    if (attr.hasValue(R.styleable.XImageView_backgroundResource)) {
      int id = attr.getResourceId(R.styleable.XImageView_backgroundResource, -1);
      // An id of -1 means the attribute did not resolve to a resource. The early return skips
      // every later attribute and the layout listener, so asset loading and circle placement never
      // happen for this view.
      if (id == -1) {
        setBackgroundColor(0xFFFF0000);
        attr.recycle();
        return;
      }
      // In edit mode the resource is set directly instead of through Glide.
      if (isInEditMode()) setBackgroundResource(id);
      else setBackgroundResourceThroughGlide(id);
    }
    if (attr.hasValue(R.styleable.XImageView_imageResource)) {
      int id = attr.getResourceId(R.styleable.XImageView_imageResource, -1);
      if (id == -1) {
        setBackgroundColor(0xFFFF0000);
        attr.recycle();
        return;
      }
      if (isInEditMode()) setImageResource(id);
      else setImageResourceThroughGlide(id);
    }
    if (attr.hasValue(R.styleable.XImageView_backgroundType)) {
      backgroundColor = attr.getColor(R.styleable.XImageView_backgroundColor, 0xFFFF0000);
      // Type 0 is a plain oval, 1 a bordered oval, 2 a rounded rectangle and 3 a bordered rounded
      // rectangle. Any other value sets no background. backgroundColor defaults to red when only
      // the type is given.
      int bgType = attr.getInt(R.styleable.XImageView_backgroundType, 0);
      if (bgType ==0) setBackgroundDrawableThroughGlide(ShapeDrawables.createOvalStateDrawable(backgroundColor, true));
      else if (bgType == 1) {
        // getDimension returns the -1 sentinel when the attribute is missing, and that becomes
        // null. intValue truncates, so 2.75px becomes 2.
        Float strokeWidth_ = attr.getDimension(R.styleable.XImageView_strokeWidth, -1.0f);
        strokeWidth = strokeWidth_ == -1.0f ? null : strokeWidth_.intValue();
        Float borderWidth_ = attr.getDimension(R.styleable.XImageView_borderWidth,-1.0f);
        borderWidth = borderWidth_ == -1.0f ? null : borderWidth_.intValue();
        // Without borderColor, the border takes the background color.
        borderColor = attr.getColor(R.styleable.XImageView_borderColor, backgroundColor);
        setBackgroundDrawableThroughGlide(ShapeDrawables.createBorderedOvalStateDrawable(backgroundColor, strokeWidth, borderWidth, borderColor, true));
      }
      else if (bgType == 2) {
        Float cornerRadius_ = attr.getDimension(R.styleable.XImageView_cornerRadius, -1.0f);
        cornerRadius = cornerRadius_ == -1.0f ? null : cornerRadius_.intValue();
        setBackgroundDrawableThroughGlide(ShapeDrawables.createRoundRectStateDrawable(backgroundColor, cornerRadius, true));
      }
      else if (bgType == 3) {
        Float cornerRadius_ = attr.getDimension(R.styleable.XImageView_cornerRadius, -1.0f);
        cornerRadius = cornerRadius_ == -1 ? null : cornerRadius_.intValue();
        Float strokeWidth_ = attr.getDimension(R.styleable.XImageView_strokeWidth, -1.0f);
        strokeWidth = strokeWidth_ == -1.0f ? null : strokeWidth_.intValue();
        Float borderWidth_ = attr.getDimension(R.styleable.XImageView_borderWidth,-1.0f);
        borderWidth = borderWidth_ == -1.0f ? null : borderWidth_.intValue();
        borderColor = attr.getColor(R.styleable.XImageView_borderColor, backgroundColor);
        setBackgroundDrawableThroughGlide(ShapeDrawables.createBorderedRoundRectStateDrawable(backgroundColor, cornerRadius, strokeWidth, borderWidth, borderColor, true));
      }
    }

    if (attr.hasValue(R.styleable.XImageView_colorReplaceWith)) {
      colorReplaceWith = attr.getColor(R.styleable.XImageView_colorReplaceWith, 0xff000000);
      setColorReplaceWith(colorReplaceWith);
    }

    // Mere presence of the circular attribute turns placement on, whatever its value.
    circular = attr.hasValue(R.styleable.XImageView_circular);
    if (circular) {

      centerX = attr.getDimension(R.styleable.XImageView_centerX, 0.0f);
      centerY = attr.getDimension(R.styleable.XImageView_centerY, 0.0f);
      // The radius defaults to 100px when circular is set without a radius.
      radius = attr.getDimension(R.styleable.XImageView_radius, 100.0f);
      radiusStep = attr.getDimension(R.styleable.XImageView_radiusStep, 0.0f);
      angleInDegree = attr.getInt(R.styleable.XImageView_angleInDegree, 0);
    }

    attr.recycle();

    // Runs after the first layout, when getWidth, getHeight and the parent's size are known. The
    // listener removes itself first, so it runs only once.
    addOnLayoutChangeListener(new OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        removeOnLayoutChangeListener(this);

        if (circular) {
          // For example, with a parent 1080px wide and centerX equal to the parentCenter
          // dimension, centerX becomes 540. Any non-marker value is kept as given.
          View parent = (View) getParent();
          final Size pSize = new Size(parent.getWidth(), parent.getHeight());
          // marker dimensions are replaced by sizes taken from the parent
          if (centerX == getResources().getDimension(R.dimen.parentCenter)) centerX = pSize.width/2;
          else if (centerX == getResources().getDimension(R.dimen.parentEnd)) centerX = pSize.width;
          // Marker values are matched by exact float equality with the R.dimen values.
          // Any other value is used as a plain pixel offset.
          if (centerY == getResources().getDimension(R.dimen.parentCenter)) centerY = pSize.height/2;
          else if (centerY == getResources().getDimension(R.dimen.parentEnd)) centerY = pSize.height;

          if (radius == getResources().getDimension(R.dimen.parentWidth)) radius = pSize.width;
          else if (radius == getResources().getDimension(R.dimen.parentHeight)) radius = pSize.height;
          else if (radius == getResources().getDimension(R.dimen.halfParentWidth)) radius = pSize.width/2;
          else if (radius == getResources().getDimension(R.dimen.halfParentHeight)) radius = pSize.height/2;
          // The step is added after marker resolution, so a marker radius such as halfParentWidth
          // can still be offset by radiusStep.
          radius += radiusStep;

          // The float settings are truncated to int here.
          placeOnCircle((int)centerX, (int)centerY, (int)radius, angleInDegree);
        }
        // Each asset load has its own try, so the background is still attempted if the image
        // fails. Null or empty paths make either call do nothing.
        try {
          setImageBitmapFromAsset(imageAsset);
        } catch (Exception e) {
          setBackgroundColor(0xFFFF0000);
        }
        try {
          setBackgroundBitmapFromAsset(backgroundAsset);
        } catch (Exception e) {
          setBackgroundColor(0xFFFF0000);
        }
      }
    });
  }

  // Computes the point at theta degrees on the circle and then subtracts half the view size so the
  // view is centered on that point. Example: cx=500, cy=500, r=200, theta=90 gives (500, 700).
  // With w=100 and h=60 the result is (450, 670). Because screen y grows downward, positive angles
  // turn clockwise. The arguments are stored, so the getters report the last placement.
  public void placeOnCircle(int cx, int cy, int r, int theta) {
    centerX = cx;
    centerY = cy;
    radius = r;
    angleInDegree = theta;
    double theta_ = AppUtils.toRadians(theta);
    int x = (int) Math.round(cx + r * Math.cos(theta_));
    int y = (int) Math.round(cy + r * Math.sin(theta_));
    int w = getWidth();
    int h = getHeight();
    // w/2 is integer division, so an odd width such as 101 subtracts 50.
    x -= Math.round(w/2);
    y -= Math.round(h/2);
    // In the layout preview the frame bounds are moved as well. setX and setY then set the
    // on-screen position in every mode.
    if (isInEditMode()) {
      setLeft(x);
      setRight(w+x);
      setTop(y);
      setBottom(h+y);
    }
    setX(x);
    setY(y);
  }

  public int getAngleInDegree() {
    return angleInDegree;
  }

  // These getters truncate the stored floats toward zero.
  public int getCenterX() {
    return (int) centerX;
  }

  public int getCenterY() {
    return (int) centerY;
  }

  public int getColorReplaceWith() {
    return colorReplaceWith;
  }

  public int getRadius() {
    return (int) radius;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Example: a measured size of 300x200 with preferWidth null becomes 200x200, and with
    // preferWidth true it becomes 300x300.
    if (keepSquare) {
      int newSize;
      if (preferWidth == null) {
        newSize = Math.min(getMeasuredWidth(), getMeasuredHeight());
      } else if (preferWidth) {
        newSize = getMeasuredWidth();
      } else {
        newSize = getMeasuredHeight();
      }
      setMeasuredDimension(newSize, newSize);
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
  }

  // Decodes the asset with AppUtils.decodeSampledBitmap, using the current view size and scale
  // type, so it is meant to run after layout. An IOException from opening the asset reaches the
  // caller.
  public void setBackgroundBitmapFromAsset(String assetPath) throws IOException {
    if (assetPath != null && 0 != assetPath.length()) {
      // The stream is closed on success and when decoding throws.
      try (InputStream is = getContext().getAssets().open(assetPath)) {
        Bitmap b = AppUtils.decodeSampledBitmap(is, new Size(getWidth(), getHeight()), getScaleType());
        Drawable d = new BitmapDrawable(getContext().getResources(), b);
        setBackground(d);
      }
    }
  }

  // Outside edit mode, Glide delivers the drawable later through the SimpleTarget, so the
  // background changes after this method returns.
  public void setBackgroundDrawableThroughGlide(Drawable drawable) {
    if (isInEditMode()) {
      setBackground(drawable);
    }
    else {
      Glide.with(getContext())
              .load(drawable)
              .into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                  setBackground(resource);
                }
              });
    }
  }

  public void setBackgroundResourceThroughGlide(int resId) {
    // With useCrop the request is given RequestOptions.centerCropTransform(). Otherwise it is
    // loaded without extra options.
    if (useCrop) {
      Glide.with(getContext())
              .load(resId)
              .apply(RequestOptions.centerCropTransform())
              .into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                  // The loaded resource becomes the view's background, not its image.
                  setBackground(resource);
                }
              });
    } else {
      Glide.with(getContext())
              .load(resId)
              .into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                  setBackground(resource);
                }
              });
    }
  }

  // Rebuilds the shape background from the stored fields. If the XML gave no backgroundType, it
  // uses color 0 and null sizes.
  public void setBackgroundType(int bgType) {
    if (bgType ==0) setBackgroundDrawableThroughGlide(ShapeDrawables.createOvalStateDrawable(backgroundColor, true));
    else if (bgType == 1) {
      setBackgroundDrawableThroughGlide(ShapeDrawables.createBorderedOvalStateDrawable(backgroundColor, strokeWidth, borderWidth, borderColor, true));
    }
    else if (bgType == 2) {
      setBackgroundDrawableThroughGlide(ShapeDrawables.createRoundRectStateDrawable(backgroundColor, cornerRadius, true));
    }
    else if (bgType == 3) {
      setBackgroundDrawableThroughGlide(ShapeDrawables.createBorderedRoundRectStateDrawable(backgroundColor, cornerRadius, strokeWidth, borderWidth, borderColor, true));
    }
  }

  // SRC_ATOP paints the color only where the image has pixels, keeping each pixel's alpha. Opaque
  // areas take the color and transparent areas stay transparent.
  public void setColorReplaceWith(@ColorInt int colorReplaceWith) {
    this.colorReplaceWith = colorReplaceWith;
    setColorFilter(colorReplaceWith, PorterDuff.Mode.SRC_ATOP);
  }

  public void setImageBitmapFromAsset(String assetPath) throws IOException {
    if (assetPath != null && 0 != assetPath.length()) {
      // The stream is closed on success and when decoding throws.
      try (InputStream is = getContext().getAssets().open(assetPath)) {
        Bitmap b = AppUtils.decodeSampledBitmap(is, new Size(getWidth(), getHeight()), getScaleType());
        Drawable d = new BitmapDrawable(getContext().getResources(), b);
        setImageDrawable(d);
      }
    }
  }

  // Like the other image loaders, it applies centerCropTransform only when useCrop is set. The
  // drawable then reaches setImageDrawable asynchronously.
  public void setImageBitmapThroughGlide(Bitmap bitmap) {
    if (useCrop) {
      Glide.with(getContext())
              .load(bitmap)
              .apply(RequestOptions.centerCropTransform())
              .into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                  setImageDrawable(passThrough(resource));
                }
              });
    } else {
      Glide.with(getContext())
              .load(bitmap)
              .into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                  setImageDrawable(resource);
                }
              });
    }
  }

  // Uses the same crop switch as the bitmap loader, with the drawable passed to Glide as the
  // source.
  public void setImageDrawableThroughGlide(Drawable drawable) {
    if (useCrop) {
      Glide.with(getContext())
              .load(drawable)
              .apply(RequestOptions.centerCropTransform())
              .into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                  setImageDrawable(passThrough(resource));
                }
              });
    } else {
      Glide.with(getContext())
              .load(drawable)
              .into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                  setImageDrawable(resource);
                }
              });
    }
  }

  // The resource id is resolved by Glide. Edit-mode callers use setImageResource instead, as the
  // constructor does.
  public void setImageResourceThroughGlide(int resId) {
    if (useCrop) {
      Glide.with(getContext())
              .load(resId)
              .apply(RequestOptions.centerCropTransform())
              .into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                  setImageDrawable(passThrough(resource));
                }
              });
    } else {
      Glide.with(getContext())
              .load(resId)
              .into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                  setImageDrawable(resource);
                }
              });
    }
  }

  // The Uri is handed to Glide as is. When loading finishes, the result replaces the current
  // image.
  public void setImageUrlThroughGlide(Uri url) {
    if (useCrop) {
      Glide.with(getContext())
              .load(url)
              .apply(RequestOptions.centerCropTransform())
              .into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                  setImageDrawable(passThrough(resource));
                }
              });
    } else {
      Glide.with(getContext())
              .load(url)
              .into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                  setImageDrawable(resource);
                }
              });
    }
  }

  // Returns its argument unchanged. The crop branches route their result through it before
  // setImageDrawable.
  public static Drawable passThrough(Drawable drawable) {return drawable;}
}
