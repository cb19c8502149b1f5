/*
 * Binds one row of the emergency list, with a ConstraintLayout root. It has the same shape as a
 * block-list row but no range text. A row comes from the three-argument inflate against its
 * container, or from bind on an existing row view. The root is exposed both through getRoot() and
 * through the layout field.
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

public final class EmergencyListItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds the same object as rootView, filled from the single cast in bind.
   */
  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final View delim;

  @NonNull
  public final TextView phoneNumber;

  @NonNull
  public final ImageView userMarked;

  @NonNull
  public final TextView userName;

  @NonNull
  public final ImageView userpic;

  private EmergencyListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout layout, @NonNull View delim, @NonNull TextView phoneNumber,
      @NonNull ImageView userMarked, @NonNull TextView userName, @NonNull ImageView userpic) {
    this.rootView = rootView;
    this.layout = layout;
    this.delim = delim;
    this.phoneNumber = phoneNumber;
    this.userMarked = userMarked;
    this.userName = userName;
    this.userpic = userpic;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EmergencyListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes the parent for layout params but never attaches during inflation, so bind gets the
    // row root and not the parent.
    View root = inflater.inflate(R.layout.emergency_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EmergencyListItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The cast happens before the first id is set, so a wrong root type throws
      // ClassCastException rather than the missing-view message.
      ConstraintLayout layout = (ConstraintLayout) rootView;

      // Example: if delim is found but phone_number is not, the break leaves id as
      // R.id.phone_number, and the message ends with its resource name.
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

      // Both root arguments refer to the same view.
      return new EmergencyListItemBinding((ConstraintLayout) rootView, layout, delim, phoneNumber,
          userMarked, userName, userpic);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
