/*
 * Binds a section with one number field inside a TextInputLayout, plus add and cancel buttons, a
 * guideline and a top delimiter. Like RangeInputBinding, it is only built by bind on an existing
 * view, here BlockListBinding's add_single_number child. It exposes its root through getRootView.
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

public final class SingleNumberInputBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button addBlockNumber;

  @NonNull
  public final EditText blockNumber;

  @NonNull
  public final TextInputLayout blockNumberInput;

  @NonNull
  public final Button cancelAddBtn;

  @NonNull
  public final Guideline centerVerticalGuideline;

  @NonNull
  public final View topDelim;

  private SingleNumberInputBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button addBlockNumber, @NonNull EditText blockNumber,
      @NonNull TextInputLayout blockNumberInput, @NonNull Button cancelAddBtn,
      @NonNull Guideline centerVerticalGuideline, @NonNull View topDelim) {
    this.rootView = rootView;
    this.addBlockNumber = addBlockNumber;
    this.blockNumber = blockNumber;
    this.blockNumberInput = blockNumberInput;
    this.cancelAddBtn = cancelAddBtn;
    this.centerVerticalGuideline = centerVerticalGuideline;
    this.topDelim = topDelim;
  }

  /**
   * Named getRootView, as in RangeInputBinding, rather than getRoot as in the screen bindings.
   */
  @NonNull
  public ConstraintLayout getRootView() {
    return rootView;
  }

  /**
   * All six lookups search below rootView, and after a break id holds the lookup that failed; the
   * final cast needs a ConstraintLayout root.
   */
  @NonNull
  public static SingleNumberInputBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.add_block_number;
      Button addBlockNumber = ViewBindings.findChildViewById(rootView, id);
      if (addBlockNumber == null) {
        break missingId;
      }

      id = R.id.block_number;
      EditText blockNumber = ViewBindings.findChildViewById(rootView, id);
      if (blockNumber == null) {
        break missingId;
      }

      id = R.id.block_number_input;
      TextInputLayout blockNumberInput = ViewBindings.findChildViewById(rootView, id);
      if (blockNumberInput == null) {
        break missingId;
      }

      id = R.id.cancel_add_btn;
      Button cancelAddBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelAddBtn == null) {
        break missingId;
      }

      // center_vertical_guideline and top_delim also appear in RangeInputBinding. They resolve
      // separately because each bind searches only its own section's subtree.
      id = R.id.center_vertical_guideline;
      Guideline centerVerticalGuideline = ViewBindings.findChildViewById(rootView, id);
      if (centerVerticalGuideline == null) {
        break missingId;
      }

      id = R.id.top_delim;
      View topDelim = ViewBindings.findChildViewById(rootView, id);
      if (topDelim == null) {
        break missingId;
      }

      // Fields reference the views in the tree; nothing is copied or created.
      return new SingleNumberInputBinding((ConstraintLayout) rootView, addBlockNumber, blockNumber,
          blockNumberInput, cancelAddBtn, centerVerticalGuideline, topDelim);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
