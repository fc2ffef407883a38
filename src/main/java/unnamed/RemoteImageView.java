package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An image view that shows the image of a URL, loaded off the main thread. A view given another
 * URL meanwhile (a recycled list row) keeps only the last one.
 */
public class RemoteImageView extends ImageView {

	/**
	 * Shared by all views: at most two images load at once, and the rest wait in the queue.
	 */
	private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);

	private String mImageUrl;

	public RemoteImageView(Context context) {
		super(context);
	}

	public void setImageUrl(final String imageUrl) {
		mImageUrl = imageUrl;
		// Cleared at once, so a recycled row never shows the image of its previous URL.
		setImageDrawable(null);
		if (imageUrl == null) {
			return;
		}
		LOADER.execute(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(imageUrl).openStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					LogUtils.warn("can't load image %s: %s", imageUrl, e);
				}
				final Bitmap loaded = bitmap;
				post(new Runnable() {
					public void run() {
						// Runs on the UI thread. A later URL, or an image that fails to load or
						// decode, leaves the view empty.
						if (imageUrl.equals(mImageUrl) && loaded != null) {
							setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}
}
