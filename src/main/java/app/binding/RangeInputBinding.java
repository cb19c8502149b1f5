/*
 * Binds a section with start and end number fields, each inside a TextInputLayout, plus add and
 * cancel buttons and layout helpers. It has no inflate method, so it is only built by bind on a
 * view that already exists. BlockListBinding does this for its add_range_of_numbers child. Its
 * accessor is named getRootView, not getRoot.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;
import com.zalneren.web.keywordsmsautoreply.R;

public final class RangeInputBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This button shares its id with the section root that BlockListBinding looks up. bind here
   * searches only below its own root, so it finds the button and not the section.
   */
  @NonNull
  public final Button addRangeOfNumbers;

  @NonNull
  public final Button cancelRangeOfNumbers;

  @NonNull
  public final Guideline centerVerticalGuideline;

  @NonNull
  public final EditText endBlockRange;

  @NonNull
  public final TextInputLayout endBlockRangeLayout;

  @NonNull
  public final EditText startBlockRange;

  @NonNull
  public final TextInputLayout startBlockRangeLayout;

  @NonNull
  public final View topDelim;

  private RangeInputBinding(@NonNull ConstraintLayout rootView, @NonNull Button addRangeOfNumbers,
      @NonNull Button cancelRangeOfNumbers, @NonNull Guideline centerVerticalGuideline,
      @NonNull EditText endBlockRange, @NonNull TextInputLayout endBlockRangeLayout,
      @NonNull EditText startBlockRange, @NonNull TextInputLayout startBlockRangeLayout,
      @NonNull View topDelim) {
    this.rootView = rootView;
    this.addRangeOfNumbers = addRangeOfNumbers;
    this.cancelRangeOfNumbers = cancelRangeOfNumbers;
    this.centerVerticalGuideline = centerVerticalGuideline;
    this.endBlockRange = endBlockRange;
    this.endBlockRangeLayout = endBlockRangeLayout;
    this.startBlockRange = startBlockRange;
    this.startBlockRangeLayout = startBlockRangeLayout;
    this.topDelim = topDelim;
  }

  /**
   * Returns the section root; callers must use this name, since there is no getRoot here.
   */
  @NonNull
  public ConstraintLayout getRootView() {
    return rootView;
  }

  /**
   * Requires a view that holds all eight ids somewhere below it, and a ConstraintLayout root for
   * the final cast.
   */
  @NonNull
  public static RangeInputBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.add_range_of_numbers;
      Button addRangeOfNumbers = ViewBindings.findChildViewById(rootView, id);
      if (addRangeOfNumbers == null) {
        break missingId;
      }

      id = R.id.cancel_range_of_numbers;
      Button cancelRangeOfNumbers = ViewBindings.findChildViewById(rootView, id);
      if (cancelRangeOfNumbers == null) {
        break missingId;
      }

      id = R.id.center_vertical_guideline;
      Guideline centerVerticalGuideline = ViewBindings.findChildViewById(rootView, id);
      if (centerVerticalGuideline == null) {
        break missingId;
      }

      // End fields are checked before start fields. If both start_block_range and end_block_range
      // are absent, the message names end_block_range.
      id = R.id.end_block_range;
      EditText endBlockRange = ViewBindings.findChildViewById(rootView, id);
      if (endBlockRange == null) {
        break missingId;
      }

      id = R.id.end_block_range_layout;
      TextInputLayout endBlockRangeLayout = ViewBindings.findChildViewById(rootView, id);
      if (endBlockRangeLayout == null) {
        break missingId;
      }

      id = R.id.start_block_range;
      EditText startBlockRange = ViewBindings.findChildViewById(rootView, id);
      if (startBlockRange == null) {
        break missingId;
      }

      id = R.id.start_block_range_layout;
      TextInputLayout startBlockRangeLayout = ViewBindings.findChildViewById(rootView, id);
      if (startBlockRangeLayout == null) {
        break missingId;
      }

      id = R.id.top_delim;
      View topDelim = ViewBindings.findChildViewById(rootView, id);
      if (topDelim == null) {
        break missingId;
      }

      // Returns references to the tree's own views; the binding creates no views.
      return new RangeInputBinding((ConstraintLayout) rootView, addRangeOfNumbers,
          cancelRangeOfNumbers, centerVerticalGuideline, endBlockRange, endBlockRangeLayout,
          startBlockRange, startBlockRangeLayout, topDelim);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
