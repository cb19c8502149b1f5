/*
 * Shows the help slides in a ViewPager, one page per entry of four parallel resource arrays,
 * followed by one extra empty page. The prev and next buttons and the back key move the pager one
 * page at a time, and the page-change listener updates the button labels. Selecting the trailing
 * empty page closes the screen. When the intent marks a first start, closing also records the
 * tutorial as finished with run_status 4, and opening runs the Play services check. If the pager
 * view still cannot be found after the retries, the screen records the same finished state and
 * builds nothing else.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.web.keywordsmsautoreply.R;

import app.ui.HelpSlidePageFragment;

import logging.Logger;

/*
 * Shows the help intro screen as a sequence of {@link HelpSlidePageFragment} pages
 * inside a {@link ViewPager}.
 */
public class Help extends BaseActivity {

	private Context context;
	/**
	 * Read from the "first_start" intent extra; only when true do closing the pager record
	 * tutorial completion and opening run onPermissionGranted.
	 */
	private boolean firstStart = false;
	private boolean premiumEnabled;

	private ViewPager viewPager;
	private PagerAdapter pagerAdapter;
	/**
	 * Number of real slides, taken from the length of stringIds; the adapter reports one more than
	 * this for the trailing empty page.
	 */
	private int pageCount;
	private String[] layoutNames;
	/**
	 * Indexed by page position in parallel with layoutNames, so each array needs at least
	 * pageCount entries for getItem to read every slide.
	 */
	private TypedArray imageIds, stringIds, backgroundColors;
	private TextView prevButton, nextButton;

	public Help() {
		premiumEnabled = CallsAutoresponderApplication.getInstance().isPremiumEnabled();
	}

	private void setupButtons() {
		prevButton = findViewById(R.id.prev_text_btn);
		nextButton = findViewById(R.id.next_text_btn);

		if (prevButton != null) {

			prevButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					goToPreviousPage();
				}
			});
		}
		if (nextButton != null) {

			nextButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					goToNextPage();
				}
			});
		}

	}

	/**
	 * Moves the pager one page back.
	 * @return false if the first page is already shown
	 */
	private boolean goToPreviousPage() {
		if (viewPager.getCurrentItem() == 0) return false;

		viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
		return true;

	}

	private void goToNextPage() {
		// No bounds check here; on the last real slide this selects the empty trailing page, and
		// the page-change listener then finishes the activity.
		viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);

	}

	private void updatePageButtons(int position) {
		if (position == 0) {
			// INVISIBLE rather than GONE, so the hidden button keeps its space and the next button
			// does not shift.
			prevButton.setVisibility(View.INVISIBLE);
			nextButton.setText(R.string.btn_next);
			nextButton.setVisibility(View.VISIBLE);
		} else if (position == viewPager.getAdapter().getCount() - 2) {// LAST PAGE
			prevButton.setVisibility(View.VISIBLE);
			nextButton.setText(R.string.btn_done);
		} else {
			prevButton.setVisibility(View.VISIBLE);
			nextButton.setText(R.string.btn_next);
			nextButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks for a view, sleeping briefly before each of up to two retries while it is not yet available.
	 * @param viewId
	 * @param <T>
	 * @return the view, or null if it was not found
	 */
	private <T extends View> T findViewByIdWithRetry(int viewId) {
		View view = null;
		// At most two attempts, each preceded by a 200 ms sleep, so the calling UI thread can
		// block for up to 400 ms.
		for (int i = 0; view == null && i < 2; ++i) {
			try {
				// An interruption is swallowed and the lookup still runs for that attempt.
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			view = findViewById(viewId);
		}
		return (T) view;
	}

	@Override
	protected void onPermissionGranted() {
		Logger.e("Help", "getResultsFromApi");

		if (!isPlayServicesAvailable()) {
			acquireGooglePlayServices();
		}
	}

	@Override
	protected boolean onCreateContent(Bundle savedInstanceState) {
		Logger.e("Help", "open help page");

		firstStart = getIntent().getBooleanExtra("first_start", false);
		context = Help.this;
		checkInvites();

		Logger.e("Help", "onCreate isFirstTutorial=" + firstStart);

		setContentView(R.layout.help);

		viewPager = findViewById(R.id.help_pager);
		if (viewPager == null) {
			//FIXME couldn't find pager for some reason
			viewPager = findViewByIdWithRetry(R.id.help_pager);

			if (viewPager == null) {
				// Without a pager the screen records the tutorial as finished, exactly as reaching
				// the last page does, and returns true without building the pager.
				CallsAutoresponderApplication.finishTutorial(context);
				preferences.saveInt("run_status", 4, true);
				return true;
			}
		}

		setupToolbar();

		setupButtons();

		Resources resources = getResources();
		layoutNames = resources.getStringArray(R.array.help_layout_array);
		imageIds = resources.obtainTypedArray(R.array.help_images_array);
		stringIds = resources.obtainTypedArray(R.array.help_string_array);
		backgroundColors = resources.obtainTypedArray(R.array.help_image_background_color);

		pageCount = stringIds.length();

		Logger.e("Help", "onCreate numPages=" + pageCount);

		pagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		// The page-change listener is not called for the initial page, so the buttons are set up
		// for position 0 explicitly.
		updatePageButtons(0);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				Logger.e("Help", "onPageSelected position=" + position);
				// Reaching the empty trailing page, by swiping or through the next button, closes
				// the screen instead of showing it.
				if (position >= viewPager.getAdapter().getCount() - 1) {
					//this is last page
					if (firstStart) {
						CallsAutoresponderApplication.finishTutorial(context);
						preferences.saveInt("run_status", 4, true);
					}
					finish();
				} else {
					updatePageButtons(position);
				}

			}
		});
		if(firstStart) {
			onPermissionGranted();
		}
		return true;
	}

	/**
	 * A simple pager adapter that represents {@link HelpSlidePageFragment} objects, in sequence.
	 */
	private class HelpPagerAdapter extends FragmentStatePagerAdapter {

		public HelpPagerAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public Fragment getItem(int position) {
			// Every position before the last one maps to the resource arrays; the last position,
			// added by getCount, gets an empty fragment.
			if (position < viewPager.getAdapter().getCount() - 1) {

				String layoutRefName = layoutNames[position];
				// The slide layout is resolved by name at runtime, and getIdentifier returns 0
				// when no layout with that name exists in the package.
				int layoutId = context.getResources().getIdentifier(layoutRefName, "layout", CallsAutoresponderApplication.getAppPackageName(context));

				return HelpSlidePageFragment.newInstance(imageIds.getResourceId(position, 0), backgroundColors.getResourceId(position, 0), stringIds.getResourceId(position, 0), layoutId);
			} else {

				return HelpSlidePageFragment.newEmptyInstance();
			}
		}

		@Override
		public int getCount() {
			return pageCount + 1;
		}
	}

	@Override
	public void doPositiveClick(int id, boolean checkBox) {
		if (Logger.debug) {
			Logger.e("Help", "doPositiveClick id=" + id);
		}
		switch (id) {
			// A positive answer to dialog 55 ends the tutorial the same way as paging past the
			// last slide, then closes the screen.
			case 55:
				CallsAutoresponderApplication.finishTutorial(context);
				preferences.saveInt("run_status", 4, true);
				finish();
				break;
			default:
				super.doPositiveClick(id, checkBox);
				break;
		}

	}

	protected void setupToolbar() {
		Toolbar mToolbar = findViewById(R.id.toolbar);
		if (mToolbar != null) {
			setSupportActionBar(mToolbar);
			androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(R.string.menu_help);
			}
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onBackPressed() {
		// Back steps to the previous slide; the default back handling runs only when the first
		// slide is already shown.
		if (!goToPreviousPage()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Logger.e("Help", "onRequestPermissionsResult requestCode=" + requestCode);
		switch (requestCode) {
			case 10: {
				// Request code 10 triggers a menu update with argument 1 instead of the base
				// handling; every other code goes to the superclass.
				DynamicMenuService.startMenuUpdate(context, 1);
				return;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				return;
		}
	}

}
