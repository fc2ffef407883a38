/*
 * Shows one offer passed in the launching Intent and lets the user accept it. onCreate builds the
 * screen in code from the serialized Offer and the parent list type. Tapping the action button
 * accepts at once for an unpaid offer, or first shows confirmation dialog 1, whose positive button
 * accepts. Accepting shows progress dialog 0 and submits an "accept" request. onResponse then
 * dismisses that dialog, opens the returned URL with a view intent and flags the parent list and
 * the status list in PPYOffers.cache so they reload when resumed.
 */
package com.jalvedex.offer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

import unnamed.DialogUtils;
import unnamed.LangUtils;
import unnamed.LogUtils;
import unnamed.Offer;
import unnamed.OfferStrings;
import unnamed.OfferUtils;
import unnamed.RemoteImageView;
import unnamed.Request;
import unnamed.RequestManager;

public class OfferDetailActivity extends Activity implements
		DialogInterface.OnClickListener, View.OnClickListener, Request.Callback {
	/**
	 * Set once in onCreate from the "offer" extra; every other method dereferences it.
	 */
	private Offer offer;
	/**
	 * List type of the activity that opened this screen (0 when the extra is absent), used as the
	 * PPYOffers.cache key that flags that list for reload.
	 */
	private int parentType;
	/**
	 * Hidden after a successful accept so the same offer is not submitted again from this screen.
	 */
	private Button actionButton;

	/**
	 * Dialog 0 must be shown before submitting because onResponse calls dismissDialog(0), which
	 * expects a dialog previously shown through showDialog. The request carries the offer key and
	 * the user id shared by OfferListActivity, with an empty string sent when that is null.
	 */
	private void acceptOffer() {
		showDialog(0);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("offer_key", offer.offerKey);
		params.put("user_id", OfferListActivity.userId == null ? ""
				: OfferListActivity.userId);
		RequestManager.getInstance().submit(this, OfferUtils.createRequest("accept", params));
	}

	@Override
	public final void onResponse(Request query, Object results) {
		JSONObject json = (JSONObject) results;
		dismissDialog(0);
		// The failure message passed to checkResponse is chosen by offer type: type 0 gets the app
		// wording and any other type gets the offer wording. Only a true result goes on to open
		// the URL.
		boolean success = OfferUtils.checkResponse(this, json,
						this.offer.type == 0 ? OfferStrings.getString("OfferDetailActivity.error_failed_open_app")
								: OfferStrings.getString("OfferDetailActivity.error_failed_open_offer"));
		if (success) {
			String urlString = OfferUtils.getString(json, "url");
			// If no activity can handle the view intent, startActivity throws; the catch shows an
			// alert instead, and the reload flags below are still set.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(urlString)));
			} catch (Exception ex) {
				// MARKET
				if (offer.type == 0) {
					DialogUtils.showAlert(
									this,
									android.R.drawable.ic_dialog_alert,
									OfferStrings.getString("OfferDetailActivity.error_failed_open_app"),
									OfferStrings.getString("OfferDetailActivity.alert_verify_market"));
				}
				// BROWSER
				else {
					// Types other than 0 get the offer title with no message body.
					DialogUtils.showAlert(
									this,
									android.R.drawable.ic_dialog_alert,
									OfferStrings.getString("OfferDetailActivity.error_failed_open_offer"),
									null);
				}
			}
			// Mark the parent list for reload.
			PPYOffers.cache.put(parentType, true);
			// Mark the status tab for reload.
			PPYOffers.cache.put(2, true);
			actionButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Positive button of confirmation dialog 1; the negative button has no listener, so it
		// only closes the dialog.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// accept offer
			acceptOffer();
		}
	}

	@Override
	public void onClick(View v) {
		// An unpaid offer (paid == 0) is accepted straight away; any other value goes through
		// confirmation dialog 1, which accepts via onClick(DialogInterface, int).
		if (this.offer.paid == 0) {
			acceptOffer();
		} else {
			showDialog(1);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both extras are written by OfferListActivity.onItemClick.
		this.offer = (Offer) getIntent().getSerializableExtra("offer");
		this.parentType = getIntent().getIntExtra("parent", 0);

		LinearLayout listLayout = new LinearLayout(this);
		listLayout.setPadding(0, 10, 0, 0);
		listLayout.setOrientation(LinearLayout.VERTICAL);

		// Column Head layout
		LinearLayout headLayout = new LinearLayout(this);
		LayoutParams params0 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		headLayout.setLayoutParams(params0);
		headLayout.setOrientation(LinearLayout.HORIZONTAL);
		listLayout.addView(headLayout);

		// Icon
		RemoteImageView iconView = new RemoteImageView(this);
		LayoutParams params1 = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconView.setLayoutParams(params1);
		iconView.setMinimumHeight(60);
		iconView.setMinimumWidth(60);
		iconView.setImageUrl(this.offer.iconUrl);
		headLayout.addView(iconView);

		// Title
		TextView titleView = new TextView(this);
		// Weight 1 lets the title take whatever width the icon and the bonus leave in the head
		// row.
		LayoutParams titleParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
		titleView.setLayoutParams(titleParams);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setPadding(10, 0, 0, 0);
		titleView.setTextColor(Color.WHITE);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		titleView.setText(this.offer.name);
		headLayout.addView(titleView);

		// Bonus
		TextView bonusView = new TextView(this);
		LayoutParams bonusParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bonusView.setLayoutParams(bonusParams);
		bonusView.setTextColor(Color.WHITE);
		bonusView.setTypeface(Typeface.DEFAULT_BOLD);
		bonusView.setPadding(0, 0, 6, 0);
		// Bonus and currency stack on two lines; for example, bonus "50" with currency "coins"
		// shows "50" above "coins".
		bonusView.setText(this.offer.bonus + "\n" + this.offer.currency);
		headLayout.addView(bonusView);

		// Button
		this.actionButton = new Button(this);
		LayoutParams buttonParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		buttonParams.leftMargin = 10;
		buttonParams.topMargin = 10;
		buttonParams.rightMargin = 10;
		buttonParams.bottomMargin = 10;
		this.actionButton.setLayoutParams(buttonParams);
		// Status -1 or 0 shows the button with market or browser wording by type, and status 1
		// hides it. Other status values leave the button at its default state, visible and without
		// text.
		if (this.offer.status == -1 || this.offer.status == 0) {
			if (this.offer.type == 0)
				this.actionButton.setText(OfferStrings.getString("OfferDetailActivity.btn_open_in_market"));
			else
				this.actionButton.setText(OfferStrings.getString("OfferDetailActivity.btn_open_in_browser"));
			this.actionButton.setVisibility(View.VISIBLE);
		} else if (this.offer.status == 1) {
			this.actionButton.setVisibility(View.GONE);
		}
		this.actionButton.setOnClickListener(this);
		listLayout.addView(this.actionButton);

		// Description
		TextView descHeadView = new TextView(this);
		LayoutParams descHeadParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		descHeadParams.bottomMargin = 4;
		descHeadView.setLayoutParams(descHeadParams);
		descHeadView.setTypeface(Typeface.DEFAULT_BOLD);
		descHeadView.setText(OfferStrings.getString("OfferDetailActivity.text_description"));
		listLayout.addView(descHeadView);

		// The scroll view fills the rest of the vertical layout, so a long description scrolls
		// below the fixed head row and button.
		ScrollView scrollView = new ScrollView(this);
		LayoutParams scrollParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		scrollView.setLayoutParams(scrollParams);
		TextView descView = new TextView(this);
		FrameLayout.LayoutParams descParams = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		descView.setLayoutParams(descParams);
		descView.setText(this.offer.description);
		scrollView.addView(descView);
		listLayout.addView(scrollView);
		setContentView(listLayout);
		// The tip depends on offer type and paid flag. Type 0 uses the market wording; type 1 uses
		// the finish wording. The other types show no toast. Each tip shows for the long duration.
		if (this.offer.type == 0) {
			if (this.offer.paid == 0) {
				Toast
						.makeText(
								this,
								LangUtils.format(OfferStrings.getString("OfferDetailActivity.tip_remember_launch"),
										this.offer.currency), Toast.LENGTH_LONG).show();
			} else {
				Toast
						.makeText(
								this,
								LangUtils.format(OfferStrings.getString("OfferDetailActivity.tip_paid_credit"),
										this.offer.currency), Toast.LENGTH_LONG).show();
			}
		} else if (this.offer.type == 1) {
			Toast.makeText(
							this,
							LangUtils.format(OfferStrings.getString("OfferDetailActivity.tip_remember_finish"),
									this.offer.currency), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called by the framework for showDialog. Id 0 is the progress dialog shown while accepting,
	 * worded by offer type; id 1 is the paid-offer confirmation, whose positive button routes to
	 * this activity's onClick. Unknown ids are logged and return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(this.offer.type == 0 ? 
					OfferStrings.getString("OfferDetailActivity.tip_opening_app") : 
						OfferStrings.getString("OfferDetailActivity.tip_opening_offer"));
			progressDialog
							.setMessage(this.offer.type == 0 ? 
									OfferStrings.getString("OfferDetailActivity.tip_opening_app_2nd") :
										OfferStrings.getString("OfferDetailActivity.tip_opening_offer_2nd"));
			dialog = progressDialog;
			break;
		case 1:
			dialog = new AlertDialog.Builder(this)
					.setMessage(LangUtils.format(OfferStrings.getString("OfferDetailActivity.tip_paid_credit"), this.offer.currency))
					.setTitle(OfferStrings.getString("OfferDetailActivity.alert_title_continue"))
					.setPositiveButton(OfferStrings.getString("OfferDetailActivity.btn_accept"), this)
					.setNegativeButton(OfferStrings.getString("OfferDetailActivity.btn_cancel"), null).create();
			break;
		default:
			LogUtils.warn("unknown dialog id %d", id);
		}
		return dialog;
	}

	/**
	 * Asks DialogUtils to dismiss all of its dialogs once the activity is no longer visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		DialogUtils.dismissAll();
	}
}
