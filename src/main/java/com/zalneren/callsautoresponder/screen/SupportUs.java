/*
 * A five-star rating screen built on Links. Tapping a star fills the stars up to it and records a
 * rating from 1 to 5. A rating of 4 or 5 opens the app store and closes the screen at once. Lower
 * ratings wait for the main button, which opens SendBadRaiting instead. Opening the store or
 * cancelling sets the "done_share_us" setting.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.zalneren.web.keywordsmsautoreply.R;

import app.dialog.AlertDialogFragment;
import app.util.MarketLauncher;
import logging.Logger;
import app.billing.model.SettingsHandler;

/**
 * Screen asking the user to rate the app with stars
 */
public class SupportUs extends Links {

  /**
   * Zero means no star chosen yet; otherwise it is 1 to 5, set only by StarClickListener.
   */
  private int rating = 0;

  /**
   * The flag is saved only if the store opens without throwing, but the "rate" event is sent in
   * both cases.
   */
  private void rateOnMarket() {
    try {
      new MarketLauncher(appContext).open();
      // save action into preferences
      SettingsHandler.getInstance(appContext).saveBoolean("done_share_us", true, true);
    } catch (Exception e) {
      if (Logger.enabled) {
        Logger.error("SupportUs", "open Market error : " + e.getMessage(), e);
      }
      // maybe market not installed
      String msg = getString(R.string.no_market);
      Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_SHORT).show();
    }
    sendEvent("ui_action", "button_press", "rate");
  }

  /**
   * Each of the five stars gets its own listener holding its zero-based index.
   */
  private class StarClickListener implements View.OnClickListener {
    private int starIndex;

    StarClickListener(final int i) {
      starIndex = i;
    }

    @Override
    public void onClick(final View view) {
      if (Logger.enabled) {
        Logger.debug("SupportUs", "onClick index=" + starIndex);
      }
      // For example, index 2 gives rating 3, filling stars 0 to 2 and emptying stars 3 and 4.
      rating = starIndex + 1;
      for (int i = 0; i <= starIndex; i++) {
        images[i].setImageResource(R.drawable.ic_rate_star);
      }
      for (int i = starIndex + 1; i < 5; i++) {
        images[i].setImageResource(R.drawable.ic_star_empty);
      }
      // Ratings of 4 or 5 go straight to the store without waiting for the button.
      if (rating >= 4) {
        rateOnMarket();
        activity.finish();
      }
    }
  }

  @Override
  protected void bindViews() {
    initToolBarDefault(R.string.support_header, R.drawable.ic_home_white, false);
    titleView.setText(R.string.support_title);
    textView.setText(R.string.support_text);
    images[0].setImageResource(R.drawable.ic_star_empty);
    images[1].setImageResource(R.drawable.ic_star_empty);
    images[2].setImageResource(R.drawable.ic_star_empty);
    images[3].setImageResource(R.drawable.ic_star_empty);
    images[4].setImageResource(R.drawable.ic_star_empty);
    visitWebButton.setText(R.string.support_btn);
  }

  @Override
  protected void onCancelClicked() {
    sendEvent("ui_action", "button_press", "rate_later");
    // Sets the same flag as rateOnMarket, so declining also counts as done.
    preferences.saveBoolean("done_share_us", true, true);
    super.onCancelClicked();
  }

  @Override
  protected void onVisitWebClicked() {
    // With no star chosen, only a warning dialog is shown and the screen stays open.
    if (rating == 0) {
      AlertDialogFragment
          .Companion
          .newInstance(56, R.string.warning, R.string.rate_us_before_text, R.string.btn_ok, 0)
          .show(getSupportFragmentManager(), "alertdialog");
    } else if (rating < 4) {
      startActivity(new Intent(appContext, SendBadRaiting.class));
      finish();
    } else {
      rateOnMarket();
      finish();
    }
  }
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
    // Indices 0 to 4 match the loop bound of 5 in onClick.
    images[0].setOnClickListener(new StarClickListener(0));
    images[1].setOnClickListener(new StarClickListener(1));
    images[2].setOnClickListener(new StarClickListener(2));
    images[3].setOnClickListener(new StarClickListener(3));
    images[4].setOnClickListener(new StarClickListener(4));
	}
}
