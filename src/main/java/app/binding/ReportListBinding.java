/*
 * Binds the report_list screen: an export button, a progress bar, a recycler list and an included
 * toolbar wrapped in its own ToolbarBinding, all under a ConstraintLayout root. inflate builds the
 * tree from report_list and then calls bind. bind resolves the four ids in order and throws
 * NullPointerException naming the first absent one.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.zalneren.web.keywordsmsautoreply.R;

import androidx.viewbinding.ViewBindings;

public final class ReportListBinding {
  private final ConstraintLayout rootView;

  public final ExtendedFloatingActionButton exportButton;

  public final ProgressBar progressBar;

  public final RecyclerView reportList;

  public final ToolbarBinding toolbar;

  private ReportListBinding(ConstraintLayout rootView,
      ExtendedFloatingActionButton exportButton, ProgressBar progressBar,
      RecyclerView reportList, ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.exportButton = exportButton;
    this.progressBar = progressBar;
    this.reportList = reportList;
    this.toolbar = toolbar;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ReportListBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ReportListBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the returned view is the screen root; with attachToParent true, parent
    // must be non-null for addView.
    View root = inflater.inflate(R.layout.report_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ReportListBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.export_btn;
      ExtendedFloatingActionButton exportButton = (ExtendedFloatingActionButton) ViewBindings.findChildViewById(rootView, id);
      if (exportButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.report_list;
      RecyclerView reportList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (reportList == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The toolbar view is handed to ToolbarBinding.bind, so this class never touches the
      // toolbar's children itself.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // Casting rootView only after all lookups succeed means a wrong root class surfaces as
      // ClassCastException, not as a missing-view error.
      return new ReportListBinding((ConstraintLayout) rootView, exportButton, progressBar,
          reportList, binding_toolbar);
    }
    // Only reached via break, with id still set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
