/*
 * Shows one help page made of an optional image, image background and text inside a chosen layout.
 * newInstance stores the four resource IDs in the argument bundle, onCreate copies them into
 * fields, and onCreateView inflates the layout and fills its views. Because the IDs travel in the
 * arguments, they are restored when the system recreates the fragment. A layout ID of 0 falls back
 * to the default help page layout.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalneren.web.keywordsmsautoreply.R;

import app.util.TextResourceUtil;

import logging.Logger;

public class HelpSlidePageFragment extends Fragment {
	private int imageResId;
	private int imageBackgroundResId;
	private int textResId;
	private int layoutResId;

	/**
	 * A public no-argument constructor lets the framework recreate the fragment. newEmptyInstance
	 * also uses it, which leaves all four IDs at 0.
	 */
	public HelpSlidePageFragment() {
	}

	public static HelpSlidePageFragment newInstance(int imageResId, int imageBackgroundResId, int stringResId, int layoutResId) {
		HelpSlidePageFragment fragment = new HelpSlidePageFragment();
		Bundle args = new Bundle();
		// Each key here must match the spelling read in onCreate exactly, or that value silently
		// comes back as 0.
		args.putInt("image_resoutce_id", imageResId);
		args.putInt("image_background_resource_id", imageBackgroundResId);
		args.putInt("string_resource_id", stringResId);
		args.putInt("layout_resource_id", layoutResId);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState);

		// Without arguments, as with newEmptyInstance, all four IDs stay 0.
		if (getArguments() != null) {
			layoutResId = getArguments().getInt("layout_resource_id");
			imageResId = getArguments().getInt("image_resoutce_id");
			imageBackgroundResId = getArguments().getInt("image_background_resource_id");
			textResId = getArguments().getInt("string_resource_id");
		}
		Logger.info("HelpSlidePageFragment", "onCreate imageResId=" + imageResId + " stringResId=" + textResId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.info("HelpSlidePageFragment", "onCreateView");
		ViewGroup rootView = (ViewGroup) inflater.inflate(layoutResId != 0 ? layoutResId : R.layout.fragment_screen_help_page, container, false);

		final ImageView imageView = rootView.findViewById(R.id.help_img);
		final TextView helpTextView = rootView.findViewById(R.id.help_text);
		// Nothing is filled unless a positive text ID is set, so an empty instance shows the bare
		// layout. The image and background are applied only when their IDs are positive and the
		// layout contains a help_img view.
		if (textResId > 0) {
			if (imageView != null && imageResId > 0) {
				imageView.setImageResource(imageResId);
			}
			if (imageView != null && imageBackgroundResId > 0) {
				imageView.setBackgroundResource(imageBackgroundResId);
			}
			TextResourceUtil.setText(requireContext(), helpTextView, textResId);
		}
		return rootView;
	}

	public static HelpSlidePageFragment newEmptyInstance() {
		return new HelpSlidePageFragment();
	}
}
