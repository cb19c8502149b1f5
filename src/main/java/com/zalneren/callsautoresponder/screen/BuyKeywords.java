package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zalneren.web.keywordsmsautoreply.R;

import app.binding.KeywordSubscriptionsBinding;
import app.ui.BuyKeywordsFragment;

/**
 * The keyword shop: hosts app.ui.BuyKeywordsFragment. The intent extras (such as openSpecialDeal)
 * are handed on to the fragment as its arguments.
 */
public class BuyKeywords extends BaseActivity {

	@Override
	protected boolean onCreateContent(Bundle savedInstanceState) {
		KeywordSubscriptionsBinding binding = KeywordSubscriptionsBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		initToolBarDefault(R.string.buy_keywords_title, R.drawable.ic_home_white, false);
		if (savedInstanceState == null) {
			Fragment fragment = new BuyKeywordsFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.buy_keywords_fragment, fragment)
					.commit();
		}
		return false;
	}
}
