package com.valnotro.user;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.valnotro.event.ValnoTro;
import com.valnotro.util.AppUtils;
import com.valnotro.util.NetworkUtils;
import com.valnotro.util.SDKConfig;
import com.valnotro.util.YLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * YogiParentButton - button for users to go to the parent center to complete
 * their registration, etc... This is a user control
 * 
 * <br>
 * <p>
 * Usage: <br/>
 * 
 * <pre>
 * &lt;com.valnotro.user.YogiParentButton
 *   android:id=&quot;@+id/yogi_parent_button&quot;
 *   android:layout_width=&quot;fill_parent&quot;
 *   android:layout_height=&quot;fill_parent&quot;
 *   android:background=&quot;@anyimage&quot;
 *   android:text=&quot;myvideos&quot;
 * 	 /&gt;
 * </pre>
 * 
 * <p>
 * Notes:<br/>
 * - if the "src" field is set, this image will be used as the button image,
 * instead of the default one
 * 
 */

public class YogiParentButton extends ImageButton {

  public static final String   BUTTON_NAME = "YogiParentButton";
  private final static String  TAG         = BUTTON_NAME;

  private String               mDeviceId;

  /**
   * Only used from XML inflation; the attribute set is read directly, so a null attr would fail at
   * the src lookup.
   */
  public YogiParentButton(Context context, AttributeSet attr) {
    super(context, attr);

    try {
      String xml_src = attr.getAttributeValue(
          "http://schemas.android.com/apk/res/android", "src");
      // The bundled asset becomes the background only when no android:src is given, so a supplied
      // image replaces the default look.
      if (xml_src == null || xml_src.length() == 0) {
        this.setBackgroundDrawable(AppUtils.getAssetDrawable(context, "yogiparentcenter_button.png"));
      }
      // Sits inside the try, so if the asset cannot be opened the explicit setClickable call is
      // skipped; the click listener set below makes the view clickable anyway.
      setClickable(true);
    } catch (IOException e) {
      e.printStackTrace();
    }

    // The device id is read once at construction and reused for every click.
    mDeviceId = ValnoTro.getInstance(context).getDeviceId();

    setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        // Checked at click time, not construction, so connectivity changes after layout are
        // respected.
        if (!NetworkUtils.isOnline(getContext())) {
          Toast.makeText(getContext(), "Sorry, this requires internet access",
              Toast.LENGTH_LONG).show();
        } else {
          Intent intent = new Intent(getContext(), YogiUserRegActivity.class);
          // If encoding fails, neither extra is set but the activity is still started without a
          // target url or origin.
          try {
            // The id is URL-encoded because it may hold characters that are unsafe in a query
            // string, such as the dashes in a stored UUID.
            intent.putExtra(YogiUserRegActivity.INTENT_KEY_URL, SDKConfig.getParentServerUrl()
                + "/parent/discover/discover.php?name_dev="
                + URLEncoder.encode(mDeviceId, "UTF8"));
            // Lets the registration activity know which control opened it.
            intent.putExtra(
                YogiUserRegActivity.INTENT_KEY_ORIGIN,
                YogiParentButton.BUTTON_NAME);
          } catch (UnsupportedEncodingException e) {
            YLog.e(TAG, "url encoding error");
          }
          getContext().startActivity(intent);
        }

      }
    });

  }

}
