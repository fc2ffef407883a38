/*
 * An ImageButton that opens ChildWorldActivity when tapped, passing its BUTTON_NAME as the origin
 * extra. When the layout XML gives no android:src, it uses the bundled "yogiworld_button.png"
 * asset as its background.
 */
package com.valnotro.user;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.valnotro.event.ValnoTro;
import com.valnotro.util.AppUtils;

import java.io.IOException;

/**
 * Button that opens the child's rewards page when clicked.
 */
public class YogiMyStuffButton extends ImageButton {
    private static String TAG = "YogiMyStuffButton";
    public static final String BUTTON_NAME = "YogiRewardsButton";
    public static final int INTENT_REWARDS_PLAYER = 4;
    private Context mContext;

    public YogiMyStuffButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            // Reads the raw src attribute from the Android namespace of the inflating XML.
            String xml_src = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "src");
            // fall back to the bundled image when no src is set in xml
            if (xml_src == null || xml_src.length() == 0) {
                setBackgroundDrawable(AppUtils.getAssetDrawable(context, "yogiworld_button.png"));
            }
            setClickable(true);
        } catch (IOException e) {
            // A failed asset load is only printed; the click listener below is still installed.
            e.printStackTrace();
        }

        mContext = context;
        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int childid = ValnoTro.getInstance(mContext).getChildId();
                sendToRewardsPage(childid, mContext);
            }

        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    private void sendToRewardsPage(int childid, Context ctx) {
        // Starts the activity from the context given at construction.
        Intent intent = new Intent(ctx, ChildWorldActivity.class);
        intent.putExtra(YogiUserRegActivity.INTENT_KEY_ORIGIN, BUTTON_NAME);
        ctx.startActivity(intent);
    }
}
