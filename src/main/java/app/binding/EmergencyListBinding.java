/*
 * Binds the emergency list screen, with a ConstraintLayout root, to an add button, a RecyclerView
 * and an included toolbar. The toolbar is found as a plain view and wrapped by
 * ToolbarBinding.bind. bind otherwise follows the same scheme as the other bindings: it checks
 * each id in turn and throws on the first absent one.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.zalneren.web.keywordsmsautoreply.R;

public final class EmergencyListBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ExtendedFloatingActionButton addBtn;

  @NonNull
  public final RecyclerView emergencyList;

  /**
   * A child binding rather than a widget, so the toolbar's views are reached through this field.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  private EmergencyListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ExtendedFloatingActionButton addBtn, @NonNull RecyclerView emergencyList,
      @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.addBtn = addBtn;
    this.emergencyList = emergencyList;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EmergencyListBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a null parent and no attaching; the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EmergencyListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.emergency_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EmergencyListBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.add_btn;
      ExtendedFloatingActionButton addBtn = ViewBindings.findChildViewById(rootView, id);
      if (addBtn == null) {
        break missingId;
      }

      id = R.id.emergency_list;
      RecyclerView emergencyList = ViewBindings.findChildViewById(rootView, id);
      if (emergencyList == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Typed as View because only the toolbar section's root is needed here; its inner lookups
      // happen in ToolbarBinding.bind.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The cast requires a ConstraintLayout root and runs only after every lookup has succeeded.
      return new EmergencyListBinding((ConstraintLayout) rootView, addBtn, emergencyList,
          binding_toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
