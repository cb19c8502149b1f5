/*
 * Binds one row layout of the block list to typed fields, with a ConstraintLayout as the row's
 * root. Only the three-argument inflate exists, so rows are always inflated with a parent
 * argument. bind can also rebind an existing row view. The root is exposed both through getRoot()
 * and through the public layout field, and each child is found by id below that root.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.zalneren.web.keywordsmsautoreply.R;

public final class BlockListItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds the same object as rootView, so row code can reach the root directly as a field.
   */
  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final View delim;

  @NonNull
  public final TextView phoneNumber;

  @NonNull
  public final TextView rangeOfNumbers;

  @NonNull
  public final ImageView userMarked;

  @NonNull
  public final TextView userName;

  @NonNull
  public final ImageView userpic;

  private BlockListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout layout, @NonNull View delim, @NonNull TextView phoneNumber,
      @NonNull TextView rangeOfNumbers, @NonNull ImageView userMarked, @NonNull TextView userName,
      @NonNull ImageView userpic) {
    this.rootView = rootView;
    this.layout = layout;
    this.delim = delim;
    this.phoneNumber = phoneNumber;
    this.rangeOfNumbers = rangeOfNumbers;
    this.userMarked = userMarked;
    this.userName = userName;
    this.userpic = userpic;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BlockListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the row root take its layout params from that container, while
    // attaching is left to the step below.
    View root = inflater.inflate(R.layout.block_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BlockListItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // This cast runs before any id is stored, so a root that is not a ConstraintLayout throws
      // ClassCastException instead of the missing-view message.
      ConstraintLayout layout = (ConstraintLayout) rootView;

      // Example: if delim is present but phone_number is absent, the break leaves id as
      // R.id.phone_number, and the message names that id.
      id = R.id.delim;
      View delim = ViewBindings.findChildViewById(rootView, id);
      if (delim == null) {
        break missingId;
      }

      id = R.id.phone_number;
      TextView phoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumber == null) {
        break missingId;
      }

      id = R.id.range_of_numbers;
      TextView rangeOfNumbers = ViewBindings.findChildViewById(rootView, id);
      if (rangeOfNumbers == null) {
        break missingId;
      }

      id = R.id.user_marked;
      ImageView userMarked = ViewBindings.findChildViewById(rootView, id);
      if (userMarked == null) {
        break missingId;
      }

      id = R.id.user_name;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      id = R.id.userpic;
      ImageView userpic = ViewBindings.findChildViewById(rootView, id);
      if (userpic == null) {
        break missingId;
      }

      // Both root arguments are the same object, taken from the one cast above.
      return new BlockListItemBinding((ConstraintLayout) rootView, layout, delim, phoneNumber,
          rangeOfNumbers, userMarked, userName, userpic);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
