/*
 * Binds one row of personalized_list_item, whose root ConstraintLayout is exposed both by getRoot
 * and as itemLayout. Only the three-argument inflate exists, so callers always pass a parent
 * argument, which may be null only when attachToParent is false. bind resolves the row's child
 * views and throws on the first one that is missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalneren.web.keywordsmsautoreply.R;

import androidx.viewbinding.ViewBindings;

public final class PersonalizedListItemBinding {
  private final ConstraintLayout rootView;

  /**
   * Kept as a plain View; bind requires only that a view with this id exists.
   */
  public final View delim;

  public final ConstraintLayout itemLayout;

  public final TextView personalizedMessage;

  public final ImageView userMarked;

  public final TextView userName;

  public final ImageView userPic;

  private PersonalizedListItemBinding(ConstraintLayout rootView, View delim,
      ConstraintLayout itemLayout, TextView personalizedMessage,
      ImageView userMarked, TextView userName, ImageView userPic) {
    this.rootView = rootView;
    this.delim = delim;
    this.itemLayout = itemLayout;
    this.personalizedMessage = personalizedMessage;
    this.userMarked = userMarked;
    this.userName = userName;
    this.userPic = userPic;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static PersonalizedListItemBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attachToRoot false gives the row the parent's layout params
    // without adding it; when attachToParent is false, adding the row is left to the caller.
    View root = inflater.inflate(R.layout.personalized_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static PersonalizedListItemBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.delim;
      View delim = ViewBindings.findChildViewById(rootView, id);
      if (delim == null) {
        break missingId;
      }

      // The root is cast rather than looked up, because findChildViewById searches only
      // descendants; a root of another class throws ClassCastException here, before
      // personalized_message is checked.
      ConstraintLayout itemLayout = (ConstraintLayout) rootView;

      id = R.id.personalized_message;
      TextView personalizedMessage = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (personalizedMessage == null) {
        break missingId;
      }

      id = R.id.user_marked;
      ImageView userMarked = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (userMarked == null) {
        break missingId;
      }

      id = R.id.user_name;
      TextView userName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      // The resource id is userpic, spelled differently from the field name.
      id = R.id.userpic;
      ImageView userPic = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (userPic == null) {
        break missingId;
      }

      return new PersonalizedListItemBinding((ConstraintLayout) rootView, delim, itemLayout,
          personalizedMessage, userMarked, userName, userPic);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
