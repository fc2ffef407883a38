/*
 * Builds one side panel of a player flipper that shows a child's avatar and name. The constructor
 * picks the left or right layout constants, scales them by unitScale and loads a density-specific
 * background from assets, falling back to a gradient. It then adds an avatar view and a name
 * label. mChild keeps the child so callers can tell which player a panel shows.
 * getRoundedCornerBitmap is a separate static helper that crops a bitmap to a circle.
 */
package com.valnotro.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnotro.config.YogiChild;
import com.valnotro.util.AppUtils;
import com.valnotro.util.YogiColor;

import java.io.IOException;

public class PlayerFlipperRelativeLayout extends RelativeLayout {
	public YogiChild mChild;

	private static final String LEFT_FLIPPER_IMAGE_NAME = "flipper_left_";
	private static final String RIGHT_FLIPPER_IMAGE_NAME = "flipper_right_";
	/**
	 * Layout values in unscaled units; each is multiplied by unitScale and truncated to int.
	 */
	private static final int AVATAR_IMAGE_MARGIN_LEFT = 160;
	private static final int CHILD_NAME_MARGIN_LEFT = 70;
	private static final int AVATAR_IMAGE_MARGIN_RIGHT = 8;
	private static final int CHILD_NAME_MARGIN_RIGHT = 70;
	private static final int AVATAR_RADIUS = 50;
	
	public PlayerFlipperRelativeLayout(Context context) {
		super(context);
	}
	
	/**
	 * Example: a left flipper with unitScale 1.5 and densityExtension "hdpi" loads
	 * "flipper_left_hdpi.png". It places a 75-pixel avatar 240 pixels from the left and the name
	 * 105 pixels from the right, at text size 24.
	 */
	public PlayerFlipperRelativeLayout(Context context, YogiChild child, boolean isRightFlipper, float unitScale,
			String densityExtension) {
		super(context);
		
		String imageName;
		int avatarImageMargin;
		int childNameMargin;

		if (isRightFlipper) {
			imageName = RIGHT_FLIPPER_IMAGE_NAME;
			avatarImageMargin = AVATAR_IMAGE_MARGIN_RIGHT;
			childNameMargin = CHILD_NAME_MARGIN_RIGHT;
		} else {
			imageName = LEFT_FLIPPER_IMAGE_NAME;
			avatarImageMargin = AVATAR_IMAGE_MARGIN_LEFT;
			childNameMargin = CHILD_NAME_MARGIN_LEFT;
		}
		
		// The cast truncates: 50 × 1.25 = 62.5 gives 62.
		avatarImageMargin = (int)  (avatarImageMargin * unitScale);
		childNameMargin = (int) (childNameMargin * unitScale);
		int avatarRadius = (int) (AVATAR_RADIUS * unitScale);
				
		imageName += densityExtension;
		
		//background image is loaded from the assets
		imageName += ".png";
		try {
			// If the asset can't be opened, an oval gradient is used instead.
			setBackgroundDrawable(AppUtils.getAssetDrawable(context, imageName));
		}
		catch (IOException e) {
			//fall back to a gradient
			GradientDrawable gradient = new GradientDrawable(
					GradientDrawable.Orientation.TL_BR,
					new int[] { Color.argb(248,176, 147, 255), Color.argb(240,94,34,255)});
			gradient.setShape(GradientDrawable.OVAL);
			
			setBackgroundDrawable(gradient);
		}
		
    	ImageView avatarImage = new ImageView(context);
    	Bitmap bitmap = child.mBitmap;
    	
    	avatarImage.setImageBitmap(bitmap);
    	
    	// Width and height both use the scaled radius value, so the avatar box is square.
    	LayoutParams rlp = new LayoutParams(avatarRadius, avatarRadius);

        rlp.leftMargin = avatarImageMargin;
        rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        avatarImage.setLayoutParams(rlp);
        // FIT_XY stretches the bitmap to fill the square box, ignoring its aspect ratio.
        avatarImage.setScaleType(ImageView.ScaleType.FIT_XY);
        avatarImage.setHorizontalFadingEdgeEnabled(true);

        addView(avatarImage);
        
        Typeface font = Typeface.createFromAsset(context.getAssets(), "DuperOT-Bold.otf");
        
        TextView childNameLabel = new TextView(context);
        childNameLabel.setText(child.mChildName);
        // The one-argument setTextSize uses scaled-pixel units, so 16 × 1.5 gives 24sp.
        childNameLabel.setTextSize(16 * unitScale);
        childNameLabel.setTypeface(font);
        childNameLabel.setTextColor(YogiColor.YogiOrange);

        rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        // The right panel puts the name at a left margin, while the left panel aligns it to its
        // own right edge, mirroring the layout.
        if (isRightFlipper) {
	        rlp.leftMargin = childNameMargin;
        }
        else {
 	        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
 	        rlp.rightMargin = childNameMargin;
        }
        
        rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        
        childNameLabel.setLayoutParams(rlp);
        mChild = child;
        addView(childNameLabel);
	}

	/**
	 * Crops a bitmap to a circle; the given size is used as the circle's diameter.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		Bitmap output = null;

		// A null input returns null without allocating anything.
		if (bitmap != null) {
			output = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color = 0xff424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, radius, radius);

			paint.setAntiAlias(true);
			// Clears the output to fully transparent, so only the circle will carry alpha.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			// Integer division: a value of 75 gives center 37 and circle radius 37, spanning
			// pixels 0 to 74.
			canvas.drawCircle(radius / 2, radius / 2, radius / 2, paint);
			// SRC_IN keeps source pixels only where the circle is opaque, so the grey paint sets
			// the coverage, not the final color.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			// Scaling the source to the output size lets the same rect serve as both source and
			// destination, mapping pixel for pixel.
			bitmap = Bitmap.createScaledBitmap(bitmap, radius, radius, false);
			canvas.drawBitmap(bitmap, rect, rect, paint);
		}

		return output;
	}
}
