package app.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.zalneren.web.keywordsmsautoreply.R;

/**
 * Binds the list_toolbar include of the list screens: the Toolbar root with its delete and
 * mark-all buttons, shown only in delete mode.
 */
public final class ToolbarBinding {
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ImageView deleteButton;

  @NonNull
  public final ImageView markAllButton;

  private ToolbarBinding(@NonNull Toolbar toolbar, @NonNull ImageView deleteButton,
      @NonNull ImageView markAllButton) {
    this.toolbar = toolbar;
    this.deleteButton = deleteButton;
    this.markAllButton = markAllButton;
  }

  @NonNull
  public Toolbar getRoot() {
    return toolbar;
  }

  @NonNull
  public static ToolbarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.delete_button;
      ImageView deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.mark_all_button;
      ImageView markAllButton = ViewBindings.findChildViewById(rootView, id);
      if (markAllButton == null) {
        break missingId;
      }

      return new ToolbarBinding((Toolbar) rootView, deleteButton, markAllButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
