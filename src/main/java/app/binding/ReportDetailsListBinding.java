/*
 * Binds the report_details_list screen: an export button, a progress bar, a recycler list and an
 * included toolbar, under a ConstraintLayout root. Its ids and field types match ReportListBinding
 * exactly; only the inflated layout resource differs. The two classes are still separate types and
 * cannot stand in for each other. bind throws NullPointerException naming the first missing id.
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

public final class ReportDetailsListBinding {
  private final ConstraintLayout rootView;

  public final ExtendedFloatingActionButton exportButton;

  public final ProgressBar progressBar;

  public final RecyclerView reportList;

  public final ToolbarBinding toolbar;

  private ReportDetailsListBinding(ConstraintLayout rootView,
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

  public static ReportDetailsListBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ReportDetailsListBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so root is the inflated ConstraintLayout itself, which bind needs for
    // its final cast.
    View root = inflater.inflate(R.layout.report_details_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ReportDetailsListBinding bind(View rootView) {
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
      // Found as a plain View and wrapped by ToolbarBinding.bind, so the toolbar field holds that
      // binding rather than the view.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The root cast comes last: a root that is not a ConstraintLayout passes all lookups and
      // then throws ClassCastException.
      return new ReportDetailsListBinding((ConstraintLayout) rootView, exportButton, progressBar,
          reportList, binding_toolbar);
    }
    // id holds whichever of the four lookups failed, and the message names it as package:id/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
