/*
 * Binds personalized_list, a MotionLayout screen holding an add button, a recycler list and two
 * included sub-layouts. For add_personalized_message and toolbar, bind finds the container view
 * and hands it to PersonalizedMessageBinding.bind and ToolbarBinding.bind. Those fields therefore
 * hold nested binding objects rather than raw views. A missing id at this level throws here. A
 * missing id inside the message sub-layout throws from PersonalizedMessageBinding.bind with that
 * inner id's name.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.zalneren.web.keywordsmsautoreply.R;

import androidx.viewbinding.ViewBindings;

public final class PersonalizedListBinding {
  private final MotionLayout rootView;

  public final ExtendedFloatingActionButton addButton;

  public final PersonalizedMessageBinding addPersonalizedMessage;

  public final MotionLayout motionLayout;

  public final RecyclerView personalizedList;

  public final ToolbarBinding toolbar;

  private PersonalizedListBinding(MotionLayout rootView,
      ExtendedFloatingActionButton addButton,
      PersonalizedMessageBinding addPersonalizedMessage,
      MotionLayout motionLayout, RecyclerView personalizedList,
      ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.addPersonalizedMessage = addPersonalizedMessage;
    this.motionLayout = motionLayout;
    this.personalizedList = personalizedList;
    this.toolbar = toolbar;
  }

  public MotionLayout getRoot() {
    return rootView;
  }

  public static PersonalizedListBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static PersonalizedListBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.personalized_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static PersonalizedListBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.add_btn;
      ExtendedFloatingActionButton addButton = (ExtendedFloatingActionButton) ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.add_personalized_message;
      // Fetched as a plain View because only its children matter; the nested binding resolves and
      // type-checks them.
      View addPersonalizedMessage = ViewBindings.findChildViewById(rootView, id);
      if (addPersonalizedMessage == null) {
        break missingId;
      }
      // Runs before the remaining lookups, so a fault inside the sub-layout is reported ahead of a
      // missing personalized_list or toolbar.
      PersonalizedMessageBinding binding_addPersonalizedMessage = PersonalizedMessageBinding.bind(addPersonalizedMessage);

      // Same object as rootView, taken by cast since findChildViewById skips the root; a root of
      // another class throws ClassCastException here.
      MotionLayout motionLayout = (MotionLayout) rootView;

      id = R.id.personalized_list;
      RecyclerView personalizedList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (personalizedList == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The toolbar field therefore exposes this ToolbarBinding, not the view found under the
      // toolbar id.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      return new PersonalizedListBinding((MotionLayout) rootView, addButton,
          binding_addPersonalizedMessage, motionLayout, personalizedList, binding_toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
