/*
 * Shows one paged list of offers chosen by the "type" extra: types 0 and 1 call the "list" API
 * with that type, and type 2 calls the "status" API for the user's own offers. loadNextPage
 * requests the page after pageState.page. onResponse appends the returned offers to pageState,
 * updates the header and summary, and swaps the loading indicator for the list. OfferAdapter
 * renders pageState plus one "more" row while pages remain; tapping that row loads the next page,
 * and tapping an offer opens OfferDetailActivity. PPYOffers.cache holds a reload flag per type,
 * which onResume checks to start again from a new page state.
 */
package com.jalvedex.offer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.DialogUtils;
import unnamed.LangUtils;
import unnamed.LoadingView;
import unnamed.LogUtils;
import unnamed.Offer;
import unnamed.OfferPage;
import unnamed.OfferStrings;
import unnamed.OfferUtils;
import unnamed.RemoteImageView;
import unnamed.Request;
import unnamed.RequestManager;

public class OfferListActivity extends Activity implements AdapterView.OnItemClickListener,
		Request.Callback {
	private RelativeLayout rootLayout;
	private View contentView;
	private LoadingView loadingView;
	private ListView listView;
	private TextView titleView, statusView, summaryView;
	private OfferAdapter adapter;
	/**
	 * List type from the launching intent, -1 when absent; also the PPYOffers.cache key for this
	 * list's reload flag.
	 */
	int type;
	/**
	 * Paging state and accumulated offers, replaced by a new OfferPage on reload. loadNextPage and
	 * getCount treat a page below 0 as nothing loaded yet.
	 */
	OfferPage pageState = new OfferPage();
	/**
	 * Static so that OfferDetailActivity can send the same user id with its accept request; it is
	 * shared by every instance of this activity and reset to empty in onDestroy.
	 */
	static String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup.LayoutParams listParams;
		this.type = getIntent().getIntExtra("type", -1);
		// The key "uesr_id" must match the key OfferMainActivity writes; a missing extra becomes
		// an empty string so requests do not send null.
		userId = getIntent().getStringExtra("uesr_id");
		if (userId == null)
			userId = "";
		this.rootLayout = new RelativeLayout(this);
		setContentView(this.rootLayout);

		// content view
		LinearLayout listLayout = new LinearLayout(this);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		this.summaryView = new TextView(this);
		// Stays hidden until a successful response for page type 0 or 1 fills it.
		this.summaryView.setVisibility(View.GONE);
		this.summaryView.setSingleLine(true);
		this.summaryView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		this.summaryView.setGravity(Gravity.CENTER);
		this.summaryView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		listLayout.addView(this.summaryView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		LinearLayout headLayout = new LinearLayout(this);
		LayoutParams params0 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		headLayout.setLayoutParams(params0);
		headLayout.setOrientation(LinearLayout.HORIZONTAL);
		headLayout
				.setBackgroundResource(android.R.drawable.dark_header);
		listLayout.addView(headLayout);
		this.titleView = new TextView(this);
		LayoutParams titleParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		this.titleView.setLayoutParams(titleParams);
		// The margin is set after setLayoutParams and still applies, because the view holds this
		// same params object until layout.
		titleParams.leftMargin = 10;
		this.titleView.setTextColor(Color.WHITE);
		this.titleView.setTypeface(Typeface.DEFAULT_BOLD);
		headLayout.addView(this.titleView);
		this.statusView = new TextView(this);
		LayoutParams statusParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		statusParams.rightMargin = 10;
		this.statusView.setLayoutParams(statusParams);
		this.statusView.setTextColor(Color.WHITE);
		this.statusView.setTypeface(Typeface.DEFAULT_BOLD);
		headLayout.addView(this.statusView);
		// Type 2 shows a status heading on the right, while types 0 and 1 leave it empty;
		// onResponse later overwrites this text with the currency for every type.
		switch (type) {
		case 0:
			this.titleView.setText(OfferStrings.getString("OfferListActivity.text_app"));
			this.statusView.setText("");
			break;
		case 1:
			this.titleView.setText(OfferStrings.getString("OfferListActivity.text_offer"));
			this.statusView.setText("");
			break;
		case 2:
			this.titleView.setText(OfferStrings.getString("OfferListActivity.text_your_offer"));
			this.statusView.setText(OfferStrings.getString("OfferListActivity.text_status"));
			break;
		}
		this.listView = new ListView(this);
		this.adapter = new OfferAdapter(this);
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(this);
		this.listView
				.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		listLayout.addView(this.listView);
		this.contentView = listLayout;

		// loading view
		this.loadingView = new LoadingView(this);
		RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.loadingView.setLayoutParams(loadingParams);

		// Content and loading indicator share the relative root; the indicator sits centered over
		// the still-invisible content until the first response arrives.
		listParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		this.contentView.setLayoutParams(listParams);
		// Initially, hide it.
		this.contentView.setVisibility(View.INVISIBLE);
		this.rootLayout.addView(this.contentView);
		this.rootLayout.addView(this.loadingView);
		// Load offer list of the page.
		loadNextPage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		userId = "";
	}

	/**
	 * Clicks are ignored while the loading indicator is visible, so the more row cannot start a
	 * second request for the same page. Positions below the offer count open the detail screen.
	 * The only higher position is the more row, which loads the next page.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		if (this.loadingView.getVisibility() == View.VISIBLE) {
			return;
		}
		try {
			if (position < this.pageState.offers.size()) {
				Offer offer = this.pageState.offers.get(position);
				Intent intent = new Intent(this, OfferDetailActivity.class);
				intent.putExtra("offer", offer);
				intent.putExtra("parent", this.type);
				startActivity(intent);
			} else {
				loadNextPage();
			}
		} catch (Exception ex) {
			LogUtils.error("internal error of processing clicking, %s",
					ex);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is set to true by OfferDetailActivity after an accept, or here after a failed
		// response. The == test matches Boolean.TRUE, which is what autoboxing true yields.
		Object needsRefresh = PPYOffers.cache.get(this.type);
		if (needsRefresh == Boolean.TRUE) {
			this.pageState = new OfferPage();
			this.adapter.notifyDataSetChanged();
			loadNextPage();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		DialogUtils.dismissAll();
	}

	/**
	 * Clears this list's reload flag first, then sends a request only while no page is loaded
	 * (page < 0) or pages remain. For example, page 1 of 3 requests page 2, while page 2 of 3
	 * sends nothing and leaves the loading view as it was. Type 2 sends no type parameter and
	 * calls "status" instead of "list".
	 */
	private void loadNextPage() {
		PPYOffers.cache.put(this.type, false);
		if (this.pageState.page < 0
				|| this.pageState.page < this.pageState.totalPages - 1) {
			this.loadingView.setVisibility(View.VISIBLE);
			HashMap<String, Object> params = new HashMap<String, Object>();
			Request apiQuery = null;
			if (this.type != 2) {
				params.put("type", this.type);
				params.put("page", this.pageState.page + 1);
				params.put("user_id", userId);
				apiQuery = OfferUtils
						.createRequest("list", params);
			} else {
				params.put("page", this.pageState.page + 1);
				params.put("user_id", userId);
				apiQuery = OfferUtils.createRequest(
						"status", params);
			}
			RequestManager.getInstance().submit(this, apiQuery);
		}
	}

	@Override
	public final void onResponse(Request query, Object results) {
		JSONObject json = (JSONObject) results;
		String warning = null;
		// Failure title by list type; any other type passes null to checkResponse.
		if (this.type == 0) {
			warning = OfferStrings.getString("OfferListActivity.alert_title_failed_load_app");
		} else if (this.type == 1)
			warning = OfferStrings.getString("OfferListActivity.alert_title_failed_load_offer");
		else if (this.type == 2)
			warning = OfferStrings.getString("OfferListActivity.alert_title_failed_status");
		boolean success = OfferUtils.checkResponse(this, json, warning);
		int oldSize;
		if (success) {
			// Page fields are overwritten from the response, so the next loadNextPage asks for the
			// page after the one the server returned.
			this.pageState.type = OfferUtils.getInt(json, "type");
			this.pageState.page = OfferUtils.getInt(json, "page");
			this.pageState.totalPages = OfferUtils.getInt(json, "total_page");
			this.pageState.currency = OfferUtils.getString(json, "currency", "");
			JSONArray offers = OfferUtils.getJSONArray(json, "offers");
			oldSize = this.pageState.offers.size();
			if (offers != null) {
				int size = offers.length();
				for (int index = 0; index < size; ++index) {
					JSONObject offerJson = OfferUtils.getJSONObject(offers, index);
					Offer offer = new Offer();
					// An offer falls back to the page's type when its own is missing, and every
					// offer takes the page currency.
					offer.type = OfferUtils.getInt(offerJson, "type", this.pageState.type);
					offer.bonus = OfferUtils.getString(offerJson, "bonus", "");
					offer.offerKey = OfferUtils.getString(offerJson, "offer_key");
					offer.brief = OfferUtils.getString(offerJson, "brief");
					offer.description = OfferUtils.getString(offerJson, "description");
					offer.name = OfferUtils.getString(offerJson, "name");
					offer.iconUrl = OfferUtils.getString(offerJson, "icon");
					offer.status = OfferUtils.getInt(offerJson, "status");
					offer.currency = this.pageState.currency;
					offer.paid = OfferUtils.getInt(offerJson, "paid", 0);
					this.pageState.offers.add(offer);
				}
			}
			this.adapter.notifyDataSetChanged();
			// After an appended page, the selection moves so that up to two new rows show. With 20
			// old and 10 new offers it goes to position 22; with 20 old and 1 new, to 21. The
			// first page keeps the list at the top.
			if (oldSize != 0) {
				int newPos = oldSize + Math.min(2, this.pageState.offers.size() - oldSize);
				this.listView.setSelection(newPos);
			}
			// The summary tip is set only for page types 0 and 1; for other types the summary
			// stays as it was.
			if (this.pageState.type == 0 || this.pageState.type == 1) {
				this.summaryView.setVisibility(View.VISIBLE);
				if (this.pageState.type == 0) {
					this.summaryView.setText(LangUtils.format(
									OfferStrings.getString("OfferListActivity.tip_install_app"),
									this.pageState.currency));
				} else {
					this.summaryView.setText(LangUtils.format(
											OfferStrings.getString("OfferListActivity.tip_finish_open"),
											this.pageState.currency));
				}
			}
			this.statusView.setText(this.pageState.currency);
			// On success the reload flag is cleared; on failure it is set, so the next onResume
			// retries from a new page state.
			PPYOffers.cache.put(this.type, false);
		} else {
			PPYOffers.cache.put(this.type, true);
		}
		// The content becomes visible even on failure, so whatever was loaded before stays on
		// screen.
		this.loadingView.setVisibility(View.INVISIBLE);
		this.contentView.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads pageState directly from the enclosing activity; positions map one-to-one onto
	 * pageState.offers, followed by a trailing more row.
	 */
	final class OfferAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private OfferListActivity activity;

		public OfferAdapter(Context context) {
			this.activity = OfferListActivity.this;
			this.inflater = LayoutInflater.from(context);
		}

		/**
		 * Returns no rows until a page has loaded (page < 0), and adds one more row while page <
		 * totalPages - 1. Example: 10 offers on page 0 of 2 gives 11 rows; on page 1 of 2, 10
		 * rows.
		 */
		public final int getCount() {
			return (this.activity.pageState.page >= 0) ? (this.activity.pageState.page < this.activity.pageState.totalPages - 1) ? this.activity.pageState.offers
					.size() + 1
					: this.activity.pageState.offers.size()
					: 0;
		}

		/**
		 * Items are identified by position only; callers look offers up in pageState themselves.
		 */
		public final Object getItem(int pos) {
			return Integer.valueOf(pos);
		}

		public final long getItemId(int pos) {
			return pos;
		}

		/**
		 * There are two row kinds: offer rows are LinearLayouts tagged with a ViewHolder, and the
		 * more row is a plain TextView. The instanceof checks reuse a recycled view only when it
		 * matches the kind needed, so a tagged offer row is not used as the more row or the
		 * reverse.
		 */
		public final View getView(int pos, View view, ViewGroup viewGroup) {
			View ret;
			if (pos < this.activity.pageState.offers.size()) {
				ViewHolder holder = null;
				if (view != null && (view instanceof LinearLayout)) {
					ret = view;
					holder = (ViewHolder) ret.getTag();
				} else {
					LinearLayout layout = new LinearLayout(this.activity);
					layout.setOrientation(LinearLayout.HORIZONTAL);
					holder = new ViewHolder();
					holder.icon = new RemoteImageView(this.activity);
					holder.icon
							.setLayoutParams(new LinearLayout.LayoutParams(48,
									60));
					layout.addView(holder.icon);
					LinearLayout leftLayout = new LinearLayout(this.activity);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT, 1);
					layoutParams.leftMargin = 10;
					leftLayout.setLayoutParams(layoutParams);
					leftLayout
							.setOrientation(LinearLayout.VERTICAL);
					layout.addView(leftLayout);
					holder.titleView = new TextView(this.activity);
					holder.titleView
							.setTextAppearance(this.activity,
									android.R.style.TextAppearance_Medium);
					holder.titleView.setGravity(Gravity.CENTER_VERTICAL);
					holder.titleView
							.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					holder.titleView.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
					leftLayout.addView(holder.titleView);
					holder.subtitleView = new TextView(this.activity);
					holder.subtitleView
							.setTextAppearance(this.activity,
									android.R.style.TextAppearance_Small);
					holder.subtitleView
							.setGravity(Gravity.CENTER_VERTICAL);
					holder.subtitleView
							.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					holder.subtitleView
							.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
					leftLayout.addView(holder.subtitleView);
					holder.valueView = new TextView(this.activity);
					holder.valueView
							.setTextAppearance(this.activity,
									android.R.style.TextAppearance_Small);
					holder.valueView.setGravity(Gravity.CENTER_VERTICAL);
					holder.valueView
							.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					holder.valueView
							.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.FILL_PARENT));
					layout.addView(holder.valueView);
					layout.setTag(holder);
					ret = layout;
				}
				Offer offer = this.activity.pageState.offers.get(pos);
				holder.titleView.setText(offer.name);
				holder.subtitleView.setText(offer.brief);
				// The status list shows completion state (status 1 as completed, anything else as
				// ongoing); the other lists show the bonus.
				if (this.activity.type == 2) {
					holder.valueView.setText((offer.status == 1) ? OfferStrings.getString("Offer.status_completed") : OfferStrings.getString("Offer.status_ongoing"));
				} else {
					holder.valueView.setText("" + offer.bonus);
				}
				holder.icon.setImageUrl(offer.iconUrl);
				// Rows without an icon URL hide the icon. Visibility is set on every bind because
				// recycled rows keep the last state.
				if (offer.iconUrl != null)
					holder.icon.setVisibility(View.VISIBLE);
				else
					holder.icon.setVisibility(View.GONE);
			} else {
				if (view != null && !(view instanceof ViewGroup))
					ret = view;
				else {
					// Inflated with a null parent, so the list view supplies the row's layout
					// params.
					ret = inflater.inflate(android.R.layout.simple_list_item_1,
							null);
					((TextView) ret)
							.setGravity(Gravity.CENTER);
				}
				((TextView) ret).setText(OfferStrings.getString("OfferListActivity.text_more"));
			}
			return ret;
		}
	}

	/**
	 * Holds an offer row's child views in the row's tag so that recycled rows skip building the
	 * layout.
	 */
	final class ViewHolder {
		RemoteImageView icon;
		TextView titleView, subtitleView, valueView;
	}
}
