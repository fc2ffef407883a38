/*
 * Hosts three tabs, each an OfferListActivity launched with type 0, 1 or 2 and the user id read
 * from this activity's intent under "uesr_id". Each tab shows its indicator icon from
 * PPYOffers.icons entries 0 to 2. When this activity is destroyed, it shuts down the shared
 * RequestManager and clears PPYOffers.cache, so the reload flags do not outlive the tabs.
 */
package com.jalvedex.offer;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TabHost;

import unnamed.DialogUtils;
import unnamed.LogUtils;
import unnamed.OfferStrings;
import unnamed.RequestManager;

public class OfferMainActivity extends TabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String userId = getIntent().getStringExtra("uesr_id");
		setTitle(OfferStrings.getString("OfferMainActivity.title_activity_papaya_offer"));
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost
				.newTabSpec("tab1")
				.setIndicator(OfferStrings.getString("OfferMainActivity.title_tab_app"),
								PPYOffers.icons.get(0))
				.setContent(
						new Intent(this, OfferListActivity.class).putExtra(
								"type", 0).putExtra("uesr_id", userId)));
		tabHost.addTab(tabHost
				.newTabSpec("tab2")
				.setIndicator(OfferStrings.getString("OfferMainActivity.title_tab_offer"),
								PPYOffers.icons.get(1))
				.setContent(
						new Intent(this, OfferListActivity.class).putExtra(
								"type", 1).putExtra("uesr_id", userId)));
		tabHost.addTab(tabHost
				.newTabSpec("tab3")
				.setIndicator(
						OfferStrings.getString("OfferMainActivity.title_tab_status"),
								PPYOffers.icons.get(2))
				.setContent(
						new Intent(this, OfferListActivity.class).putExtra(
								"type", 2).putExtra("uesr_id", userId)));

	}

	/**
	 * Any exception is logged; if shutdown throws, the cache clear is skipped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			RequestManager.getInstance().shutdown();
			PPYOffers.cache.clear();
		} catch (Exception e) {
			LogUtils.error("Failed to destroy main activity, %s", e);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		DialogUtils.dismissAll();
	}
}
