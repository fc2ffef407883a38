/*
 * Image button that shares the app when tapped, showing a bundled asset image when the layout
 * gives it no android:src. Its click listener fetches the ShareUtil singleton and launches the
 * default share chooser.
 */
package com.valnotro.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;

import com.valnotro.util.YLog;

import java.io.IOException;
import java.io.InputStream;

public class YogiShareButton extends ImageButton
{
	private static final String TAG = YogiShareButton.class.getCanonicalName();
	public static final String BUTTON_NAME = "YogiShareButton";
	
	public YogiShareButton(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		try
		{
			// Reads the raw attribute text from the layout; when it is present, ImageButton's own
			// inflation has already loaded the image.
			String xmlSrc = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "src");
			
			if (xmlSrc == null || xmlSrc.length() == 0)
			{
				// if no image specified create a default one from assets
				
				TypedValue value = new TypedValue();
				value.density = 0;

				BitmapFactory.Options opts=new BitmapFactory.Options();
				// Marks the asset as baseline density so Android scales it for the screen.
				opts.inDensity=DisplayMetrics.DENSITY_DEFAULT;

				InputStream is = context.getAssets().open("sharebutton.png");
				
		        Drawable d;
		        try {
		            d = Drawable.createFromResourceStream(context.getResources(),
		                    value, is, null, opts);
		        } finally {
		            // Closes the stream even when decoding throws.
		            is.close();
		        }
				
		        setImageDrawable(d);
			}
			
			// If opening the asset throws, these two calls are skipped, but the click listener
			// below is still attached.
			setBackgroundDrawable(null); //make transparent
			setClickable(true);
		}
		catch (IOException e)
		{
	         YLog.e(TAG,"error getting shareButton image",e);
		}
		
		this.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Casts the view's context to Activity, so the button must be inflated with an
				// Activity context.
				ShareUtil.getInstance(v.getContext().getApplicationContext()).launchShareIntent((Activity) v.getContext());
			}
		});
	}
}
