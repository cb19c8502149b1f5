/*
 * Binds the block-list screen, whose root is a MotionLayout, to typed fields. Plain views are
 * looked up directly. The two number-entry sections and the toolbar are found as plain views and
 * then passed to their own classes' bind, so this binding holds child bindings rather than their
 * widgets. inflate attaches and then binds, and bind returns a full binding or throws a
 * NullPointerException naming the first absent id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.Barrier;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.zalneren.web.keywordsmsautoreply.R;

public final class BlockListBinding {
  @NonNull
  private final MotionLayout rootView;

  @NonNull
  public final ExtendedFloatingActionButton addBtn;

  /**
   * A child binding, so the section's widgets are reached through it, for example as
   * addRangeOfNumbers.startBlockRange.
   */
  @NonNull
  public final RangeInputBinding addRangeOfNumbers;

  @NonNull
  public final SingleNumberInputBinding addSingleNumber;

  @NonNull
  public final Barrier barrier;

  @NonNull
  public final RecyclerView blockList;

  /**
   * The same object as rootView, because bind fills both from the one root cast.
   */
  @NonNull
  public final MotionLayout motionLayout;

  @NonNull
  public final ToolbarBinding toolbar;

  private BlockListBinding(@NonNull MotionLayout rootView,
      @NonNull ExtendedFloatingActionButton addBtn, @NonNull RangeInputBinding addRangeOfNumbers,
      @NonNull SingleNumberInputBinding addSingleNumber, @NonNull Barrier barrier,
      @NonNull RecyclerView blockList, @NonNull MotionLayout motionLayout,
      @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.addBtn = addBtn;
    this.addRangeOfNumbers = addRangeOfNumbers;
    this.addSingleNumber = addSingleNumber;
    this.barrier = barrier;
    this.blockList = blockList;
    this.motionLayout = motionLayout;
    this.toolbar = toolbar;
  }

  @NonNull
  public MotionLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BlockListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BlockListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and then calls addView, so bind receives the layout root itself and not
    // the parent.
    View root = inflater.inflate(R.layout.block_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BlockListBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.add_btn;
      ExtendedFloatingActionButton addBtn = ViewBindings.findChildViewById(rootView, id);
      if (addBtn == null) {
        break missingId;
      }

      id = R.id.add_range_of_numbers;
      // Only the section's root is looked up here. RangeInputBinding.bind then checks the views
      // inside it and throws with its own missing id, which this method does not catch.
      View addRangeOfNumbers = ViewBindings.findChildViewById(rootView, id);
      if (addRangeOfNumbers == null) {
        break missingId;
      }
      RangeInputBinding binding_addRangeOfNumbers = RangeInputBinding.bind(addRangeOfNumbers);

      id = R.id.add_single_number;
      View addSingleNumber = ViewBindings.findChildViewById(rootView, id);
      if (addSingleNumber == null) {
        break missingId;
      }
      SingleNumberInputBinding binding_addSingleNumber = SingleNumberInputBinding.bind(addSingleNumber);

      id = R.id.barrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.block_list;
      RecyclerView blockList = ViewBindings.findChildViewById(rootView, id);
      if (blockList == null) {
        break missingId;
      }

      // Taken from the root by cast rather than by lookup; a root that is not a MotionLayout
      // throws ClassCastException here, before the toolbar check runs.
      MotionLayout motionLayout = (MotionLayout) rootView;

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Any failure inside ToolbarBinding.bind comes out of this call, not through this method's
      // missing-id message.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      return new BlockListBinding((MotionLayout) rootView, addBtn, binding_addRangeOfNumbers,
          binding_addSingleNumber, barrier, blockList, motionLayout, binding_toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
