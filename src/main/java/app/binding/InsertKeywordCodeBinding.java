/*
 * Wraps the views of the insert_keyword_code_layout screen, whose root is a DrawerLayout, in one
 * object with typed final fields. The inflate overloads build the view tree and pass its root to
 * bind. bind looks up each required child by resource id in a fixed order. It either returns a
 * fully populated instance or throws on the first id it cannot find. Nothing is looked up again
 * after bind, so the public fields stay tied to the tree returned by getRoot.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalneren.web.keywordsmsautoreply.R;

import androidx.viewbinding.ViewBindings;

public final class InsertKeywordCodeBinding {
  /**
   * Root of the bound tree; bind stores this same object as drawerLayout, since it casts the root
   * instead of searching for it.
   */
  private final DrawerLayout rootView;

  public final ProgressBar activationProgress;

  public final TextView currentSubscriptionTitle;

  public final DrawerLayout drawerLayout;

  public final TextView emptyList;

  public final ImageView errorAnimatedView;

  public final ConstraintLayout linearLayout;

  public final ImageView myAnimatedView;

  public final TableLayout subscriptionsTable;

  public final TextView textContactEmail;

  public final TextView textInfoView;

  public final TextView textTitle;

  public final Toolbar toolbar;

  public final Button unlockButton;

  public final EditText unlockCode;

  public final EditText userEmail;

  /**
   * Private, so instances come only from bind, which has already checked every child argument for
   * null before calling it.
   */
  private InsertKeywordCodeBinding(DrawerLayout rootView,
      ProgressBar activationProgress, TextView currentSubscriptionTitle,
      DrawerLayout drawerLayout, TextView emptyList,
      ImageView errorAnimatedView, ConstraintLayout linearLayout,
      ImageView myAnimatedView, TableLayout subscriptionsTable,
      TextView textContactEmail, TextView textInfoView,
      TextView textTitle, Toolbar toolbar, Button unlockButton,
      EditText unlockCode, EditText userEmail) {
    this.rootView = rootView;
    this.activationProgress = activationProgress;
    this.currentSubscriptionTitle = currentSubscriptionTitle;
    this.drawerLayout = drawerLayout;
    this.emptyList = emptyList;
    this.errorAnimatedView = errorAnimatedView;
    this.linearLayout = linearLayout;
    this.myAnimatedView = myAnimatedView;
    this.subscriptionsTable = subscriptionsTable;
    this.textContactEmail = textContactEmail;
    this.textInfoView = textInfoView;
    this.textTitle = textTitle;
    this.toolbar = toolbar;
    this.unlockButton = unlockButton;
    this.unlockCode = unlockCode;
    this.userEmail = userEmail;
  }

  public DrawerLayout getRoot() {
    return rootView;
  }

  /**
   * Form with no parent: the layout is inflated without parent layout params and left detached.
   */
  public static InsertKeywordCodeBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static InsertKeywordCodeBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns the inflated root rather than the
    // parent; attaching is done separately below, so root is still what bind receives.
    View root = inflater.inflate(R.layout.insert_keyword_code_layout, parent, false);
    // With attachToParent true, parent must be non-null, because addView is then called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each step assigns id before searching, so a break out of the labeled block leaves id holding
   * the id that failed. Only the first missing view in this order is reported; later ones are
   * never checked. A view found under the right id but of another class fails its cast with
   * ClassCastException instead of reaching the missing-view message.
   */
  public static InsertKeywordCodeBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.activation_progress;
      ProgressBar activationProgress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (activationProgress == null) {
        break missingId;
      }

      id = R.id.current_subscription_title;
      TextView currentSubscriptionTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (currentSubscriptionTitle == null) {
        break missingId;
      }

      // Not searched for, because findChildViewById looks only among the root's descendants; the
      // cast throws ClassCastException if the root is not a DrawerLayout.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.empty_list;
      TextView emptyList = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (emptyList == null) {
        break missingId;
      }

      id = R.id.error_animated_view;
      ImageView errorAnimatedView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (errorAnimatedView == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      ConstraintLayout linearLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.my_animated_view;
      ImageView myAnimatedView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (myAnimatedView == null) {
        break missingId;
      }

      id = R.id.subscriptions_table;
      TableLayout subscriptionsTable = (TableLayout) ViewBindings.findChildViewById(rootView, id);
      if (subscriptionsTable == null) {
        break missingId;
      }

      id = R.id.textContactEmail;
      TextView textContactEmail = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textContactEmail == null) {
        break missingId;
      }

      id = R.id.textInfoView;
      TextView textInfoView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textInfoView == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.unlock_button;
      Button unlockButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (unlockButton == null) {
        break missingId;
      }

      id = R.id.unlock_code;
      EditText unlockCode = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (unlockCode == null) {
        break missingId;
      }

      id = R.id.user_email;
      EditText userEmail = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (userEmail == null) {
        break missingId;
      }

      // rootView and drawerLayout refer to the same object in the new instance.
      return new InsertKeywordCodeBinding((DrawerLayout) rootView, activationProgress,
          currentSubscriptionTitle, drawerLayout, emptyList, errorAnimatedView, linearLayout,
          myAnimatedView, subscriptionsTable, textContactEmail, textInfoView, textTitle, toolbar,
          unlockButton, unlockCode, userEmail);
    }
    // getResourceName turns the numeric id into a name of the form package:id/entry; for example,
    // a layout whose other views all exist but which lacks user_email yields a message ending in
    // id/user_email.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
