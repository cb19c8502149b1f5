/*
 * Shows the user's purchased keyword subscriptions in a table, with buttons to buy the intro
 * offer, buy more keywords or share the app. onCreateContent finds every view, starts
 * LoadDashboardDataAsyncTask and then wires the buttons. The task reads all billing records from
 * the database off the main thread. Back on the main thread, it keeps the table's header row, adds
 * one row per record, toggles the empty-list text and decides whether the intro-offer panel and
 * its countdown appear. refreshAfterPurchase runs the same load again, so the table is rebuilt
 * after each purchase.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.ui.ScoreBoard;
import com.zalneren.web.keywordsmsautoreply.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.billing.model.FormatUtil;
import app.billing.model.KeywordBillingData;
import app.billing.model.SettingsHandler;

import app.db.DbHandler;
import logging.Logger;

public class KeywordDashboard extends KeywordBillingActivity {

	private static final String TAG = "KeywordDashboard";
    private Button unlockFamiliarMonthButton;
    private TableLayout subscriptionsTable;

	private View familiarSubscriptionLayout;
	private Button buyAdditionalKeywordsButton;

	/**
	 * Must run after onCreateContent has assigned the button fields, otherwise setOnClickListener
	 * is called on null.
	 */
	private void setupClickListeners() {
		unlockFamiliarMonthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Logger.debugEnabled) Logger.log(TAG, "unblockFamiliarMonthButton.onClick");
				// Looks up the stored billing record for the intro SKU and hands it to
				// launchPurchase as an "inapp" purchase.
				KeywordBillingData item = DbHandler.getInstance(appContext).getSendingQueueDao()
						.getBySku("lemiweb.keyword.12month.unlimited.intro.v2");
				launchPurchase(item, "inapp");
			}
		});
		buyAdditionalKeywordsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Logger.debugEnabled) Logger.log(TAG, "buyAdditionalKeywordsButton.onClick");
				startActivity(new Intent(appContext, BuyKeywords.class));
			}
		});
		shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.log(TAG, "shareBtn.onClick");
				String shareString = getText(R.string.share_string).toString();
				String shareString2 = getText(R.string.share_string2).toString();
				// replace swaps every literal "%s" in the resource text for the app URL; both
				// texts are joined with no separator, so any spacing has to come from the
				// resources.
				String sPlay = shareString.replace("%s", CallsAutoresponderApplication.getAppUrl(appContext));
				String sMarket = shareString2.replace("%s", CallsAutoresponderApplication.getAppUrl(appContext));
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, sPlay + sMarket);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
			}
		});
	}

	private TextView emptyListText;
	private ImageButton shareBtn;
	/**
	 * Countdown view that receives the time left on the intro offer from populateDashboard.
	 */
	private ScoreBoard startView;


	@Override
	protected boolean onCreateContent(Bundle savedInstanceState) {
		if (Logger.debugEnabled) Logger.log(TAG, "initialization");
		// The base class runs its own setup before this screen's layout is set.
		super.onCreateContent(savedInstanceState);

		setContentView(R.layout.keyword_dashboard);

		initToolBarDefault(R.string.menu_keyword_dashboard, R.drawable.ic_home_white, false);

		subscriptionsTable = (TableLayout) findViewById(R.id.subscriptions_table);
		unlockFamiliarMonthButton = (Button) findViewById(R.id.btn_unlock_month_familiar);
        buyAdditionalKeywordsButton = (Button) findViewById(R.id.btn_buy_additional_keywords);
		familiarSubscriptionLayout = (findViewById(R.id.familiar_subscription_layout));
		emptyListText = (TextView) findViewById(R.id.empty_list);
		startView = (ScoreBoard) findViewById(R.id.startView);

		shareBtn = (ImageButton) findViewById(R.id.share_btn);

		// The task takes the views in its constructor, so every findViewById above must finish
		// before this call.
		loadDashboardData();
		setupClickListeners();

		return true;
	}

	@Override
	protected void refreshAfterPurchase() {
		if (Logger.debugEnabled) Logger.log(TAG, "refresh");
		loadDashboardData();
	}

	@Override
	protected void onFbLogoutDone() {
		super.onFbLogoutDone();

		Intent i = new Intent();
		i.putExtra("snackbarStr", R.string.fb_phone_logout_success);

		setResult(-11, i);

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		if (intent != null) {
			// A default of -1 means a missing extra fails the "> 0" test below, so no snackbar is
			// shown.
			int snackbarStrId = intent.getIntExtra("snackbarStr", -1);
			if (Logger.debugEnabled) Logger.log(TAG, "onCreate snackbarStrId=" + snackbarStrId);

			if (snackbarStrId > 0) Snackbar.make(findViewById(android.R.id.content), snackbarStrId, Snackbar.LENGTH_LONG).show();

		}

	}

	private void loadDashboardData() {
		// A new task is built on every call because one AsyncTask instance can be executed only
		// once.
		new LoadDashboardDataAsyncTask(this, subscriptionsTable, emptyListText, familiarSubscriptionLayout).execute();
	}


	/**
	 * Inner class that uses the activity's appContext, startView and progress methods directly;
	 * the views it fills are held through weak references.
	 */
	class LoadDashboardDataAsyncTask extends AsyncTask<Void, Void, ArrayList<KeywordBillingData>> {
		WeakReference<Context> contextRef;
		WeakReference<TableLayout> tableLayoutRef;
		WeakReference<TextView> textViewRef;
		WeakReference<View> viewRef;
		/**
		 * Both row colours are read once, when the task is built, and alternate between data rows.
		 */
		private final int selectedBgColor;
		private final int selectedLightBgColor;


		LoadDashboardDataAsyncTask(Context context, TableLayout tableLayout, TextView textView, View v) {
			super();
			contextRef = new WeakReference<Context>(context);
			tableLayoutRef = new WeakReference<TableLayout>(tableLayout);
			textViewRef = new WeakReference<TextView>(textView);
			viewRef = new WeakReference<View>(v);

			Resources resources = CallsAutoresponderApplication.getInstance().getResources();
			selectedLightBgColor = resources.getColor(R.color.selected_light_bg);
			selectedBgColor = resources.getColor(R.color.selected_bg);
		}

		/**
		 * Builds a row with two cells, the formatted count and the formatted period, and inserts
		 * it at index; index 1 sits just below the header.
		 */
		private synchronized void addDataRow(TableLayout tableLayout, int index, KeywordBillingData data, int backgroundColor) {
			Logger.log(TAG, "#### addNextDataRaw " + data.toString());
			TableRow row = new TableRow(appContext);
			row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

			addCell(row, backgroundColor, FormatUtil.formatCount(appContext, data.getCount()));
			addCell(row, backgroundColor, FormatUtil.formatPeriod(appContext, data.getPeriod(), data.getPeriodDesc()));

			tableLayout.addView(row, index);
		}

		private synchronized void cleanTable(TableLayout tableLayout) {
			// Row 0 is kept, so a table with only its header is left unchanged.
			int rowCount = tableLayout.getChildCount();
			Logger.log(TAG, "cleanTable childCount=" + rowCount);
			// the first row is the table header
			if (rowCount > 1) tableLayout.removeViews(1, rowCount - 1);
		}

		/**
		 * The 3 px margins leave gaps between coloured cells, so each cell reads as a separate
		 * box.
		 */
		protected synchronized void addCell(TableRow row, int backgroundColor, String cellStr) {
			TableRow.LayoutParams cellLayout = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			cellLayout.setMargins(3, 3, 3, 3);

			TextView textView = new TextView(appContext);
			textView.setBackgroundColor(backgroundColor);
			textView.setPadding(20, 10, 10, 10);
			textView.setLayoutParams(cellLayout);
			textView.setText(cellStr);

			row.addView(textView);
		}

		@Override
		protected ArrayList<KeywordBillingData> doInBackground(Void... params) {
			if (Logger.debugEnabled) Logger.log(TAG, "LoadDashboardDataAsyncTask.initDashboardData");
			// Runs on a worker thread; the list goes to onPostExecute on the main thread.
			return DbHandler.getInstance(appContext).getResultDao().getAll();
		}

		@Override
		protected void onPostExecute(ArrayList<KeywordBillingData> list) {
			// Returning here skips dismissProgress and any view work once the screen is closing or
			// the task was cancelled.
			if (isCancelled() || KeywordDashboard.this.isFinishing()) {
				if (Logger.debugEnabled) Logger.log(TAG, "LoadDashboardDataAsyncTask cancelled or finishing -> return");
				return;
			}
			dismissProgress();
			if (Logger.debugEnabled) Logger.log(TAG, "LoadDashboardDataAsyncTask.onPostExecute ");
			TableLayout tableLayout = tableLayoutRef.get();
			TextView textView = textViewRef.get();
			View v = viewRef.get();

			Context myContext = contextRef.get();
			// The table is filled only when both the table and the empty-list text view still
			// exist.
			if (tableLayout != null && textView != null) {
				populateDashboard(myContext, list, tableLayout, textView, v);
			} else {
				if (Logger.debugEnabled) Logger.log(TAG, "LoadDashboardDataAsyncTask.onPostExecute on NULL objects");
			}
		}

		protected synchronized void populateDashboard(final Context context, ArrayList<KeywordBillingData> list, TableLayout tableLayout,
				TextView textView, View familiarSubscriptionLayout) {
			cleanTable(tableLayout);

			boolean hasLifetime = false;
			if (list != null && ! list.isEmpty()) {
				Logger.log(TAG, "initDashboardData : list size=" + list.size());
				textView.setVisibility(View.GONE);
				// Counting starts at 1 because row 0 is the header: the first data row (i = 1,
				// odd) gets selectedBgColor, the second (i = 2) gets selectedLightBgColor, and so
				// on.
				int i = 1;
				for (KeywordBillingData next : list) {
					int backgroundColor = (i % 2 == 0) ? selectedLightBgColor : selectedBgColor;
					addDataRow(tableLayout, i++, next, backgroundColor);
					Logger.log(TAG, " -- next " + next.toString());
					// Any record with the lifetime SKU sets the flag, which hides the intro-offer
					// panel below.
					if ("lemiweb.keyword.lifetime".equals(next.getSku())) hasLifetime = true;
				}
			} else {
				Logger.log(TAG, "initDashboardData : empty list");
				textView.setVisibility(View.VISIBLE);
			}
			// the intro offer is shown only without a lifetime purchase
			boolean familiarEnabled = !hasLifetime && DbHandler.getInstance(appContext).getSendingQueueDao()
					.isSkuPurchased("lemiweb.keyword.12month.unlimited.intro.v2");
			familiarSubscriptionLayout.setVisibility(familiarEnabled ? View.VISIBLE : View.GONE);
			if (familiarEnabled) {
				// An unset value defaults to 0, so leftTime becomes minus the current time and is
				// negative.
				final long endOfSaleTrialTime = SettingsHandler.getInstance(context).getLong("end_of_sale_trial_time", 0L);
				if (Logger.debugEnabled) Logger.log(TAG, "endOfSaleTrialTime=" + endOfSaleTrialTime);

                // onPostExecute runs on the main thread, so this Handler posts to the main looper.
                // leftTime is computed when the runnable runs, 50 ms after posting, not when it is
                // posted.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        long leftTime = (endOfSaleTrialTime - System.currentTimeMillis());
                        startView.startCountDown(leftTime);
                    }
                }, 50);
			}
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog opened here is closed in onPostExecute, except when that method
			// returns early.
			showProgress(0, R.string.please_wait_title);
		}
	}

}
