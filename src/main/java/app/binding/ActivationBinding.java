/*
 * Holds typed references to the views of the activation layout, so callers read fields instead of
 * searching the tree. inflate builds the tree from R.layout.activity_activation and hands its root
 * to bind, and bind can also be called on a tree that already exists. bind looks up each required
 * child once, in a fixed order. It then either returns a binding whose fields are all non-null or
 * throws, naming the first id it could not find. The binding keeps no other state, and its fields
 * never change after construction.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;
import com.zalneren.web.keywordsmsautoreply.R;

/**
 * Instances come only from bind, because the constructor is private, so a caller holding one can
 * rely on every field being set.
 */
public final class ActivationBinding {
  /**
   * Kept private and exposed only through getRoot(). It is the same object that was passed to
   * bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button activateButton;

  @NonNull
  public final ProgressBar activateProgress;

  @NonNull
  public final TextView activationDescription;

  @NonNull
  public final TextView activationErrorDescription;

  @NonNull
  public final TextView activationWarning;

  @NonNull
  public final Barrier barrier;

  @NonNull
  public final ImageView errorAnimatedView;

  /**
   * Guidelines and the barrier are held here like any other view, and bind requires them too, so
   * removing one from the layout makes bind throw.
   */
  @NonNull
  public final Guideline guideline1;

  @NonNull
  public final Guideline guideline2;

  @NonNull
  public final Guideline guideline4;

  @NonNull
  public final Guideline guideline5;

  @NonNull
  public final Guideline guideline6;

  @NonNull
  public final EditText licenseKey;

  @NonNull
  public final TextInputLayout licensekeyLayout;

  @NonNull
  public final TextView lostPasswordTextview;

  @NonNull
  public final ImageView myAnimatedView;

  @NonNull
  public final TextView newPurchaseTextview;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final EditText userName;

  @NonNull
  public final TextInputLayout userNameLayout;

  /**
   * Stores the views exactly as bind found them and checks nothing itself, so the non-null
   * guarantee rests entirely on bind.
   */
  private ActivationBinding(@NonNull ConstraintLayout rootView, @NonNull Button activateButton,
      @NonNull ProgressBar activateProgress, @NonNull TextView activationDescription,
      @NonNull TextView activationErrorDescription, @NonNull TextView activationWarning,
      @NonNull Barrier barrier, @NonNull ImageView errorAnimatedView,
      @NonNull Guideline guideline1, @NonNull Guideline guideline2, @NonNull Guideline guideline4,
      @NonNull Guideline guideline5, @NonNull Guideline guideline6, @NonNull EditText licenseKey,
      @NonNull TextInputLayout licensekeyLayout, @NonNull TextView lostPasswordTextview,
      @NonNull ImageView myAnimatedView, @NonNull TextView newPurchaseTextview,
      @NonNull Toolbar toolbar, @NonNull EditText userName,
      @NonNull TextInputLayout userNameLayout) {
    this.rootView = rootView;
    this.activateButton = activateButton;
    this.activateProgress = activateProgress;
    this.activationDescription = activationDescription;
    this.activationErrorDescription = activationErrorDescription;
    this.activationWarning = activationWarning;
    this.barrier = barrier;
    this.errorAnimatedView = errorAnimatedView;
    this.guideline1 = guideline1;
    this.guideline2 = guideline2;
    this.guideline4 = guideline4;
    this.guideline5 = guideline5;
    this.guideline6 = guideline6;
    this.licenseKey = licenseKey;
    this.licensekeyLayout = licensekeyLayout;
    this.lostPasswordTextview = lostPasswordTextview;
    this.myAnimatedView = myAnimatedView;
    this.newPurchaseTextview = newPurchaseTextview;
    this.toolbar = toolbar;
    this.userName = userName;
    this.userNameLayout = userNameLayout;
  }

  /**
   * Returns the top view of the bound tree; when attachToParent was false, the caller must place
   * this view somewhere itself.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for a null parent and no attaching, so the root gets no layout params from a
   * container until it is placed.
   */
  @NonNull
  public static ActivationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, because with true the inflater returns the parent
    // rather than the layout root, and bind needs the root; the parent is still passed so the root
    // gets layout params that fit it.
    View root = inflater.inflate(R.layout.activity_activation, parent, false);
    // attachToParent true requires a non-null parent; with a null parent the addView call throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so if it throws, the root has already been added to the parent.
    return bind(root);
  }

  /**
   * ViewBindings.findChildViewById searches below rootView, skipping rootView itself. Each step
   * stores its id before the lookup, so a break leaves id on the first absent view. Example:
   * activate_button is found but activateProgress is not, so the second check breaks with id equal
   * to R.id.activateProgress, and the message ends with that id's full resource name, of the form
   * package:id/activateProgress.
   */
  @NonNull
  public static ActivationBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The return inside this block is the only way out without throwing; every failed check jumps
    // past it to the throw.
    missingId: {
      // Checks run in field order, which only decides which id is reported when several are
      // missing; it never changes a successful result.
      id = R.id.activate_button;
      Button activateButton = ViewBindings.findChildViewById(rootView, id);
      if (activateButton == null) {
        break missingId;
      }

      id = R.id.activateProgress;
      ProgressBar activateProgress = ViewBindings.findChildViewById(rootView, id);
      if (activateProgress == null) {
        break missingId;
      }

      id = R.id.activation_description;
      TextView activationDescription = ViewBindings.findChildViewById(rootView, id);
      if (activationDescription == null) {
        break missingId;
      }

      id = R.id.activation_error_description;
      TextView activationErrorDescription = ViewBindings.findChildViewById(rootView, id);
      if (activationErrorDescription == null) {
        break missingId;
      }

      id = R.id.activation_warning;
      TextView activationWarning = ViewBindings.findChildViewById(rootView, id);
      if (activationWarning == null) {
        break missingId;
      }

      id = R.id.barrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.error_animated_view;
      ImageView errorAnimatedView = ViewBindings.findChildViewById(rootView, id);
      if (errorAnimatedView == null) {
        break missingId;
      }

      id = R.id.guideline1;
      Guideline guideline1 = ViewBindings.findChildViewById(rootView, id);
      if (guideline1 == null) {
        break missingId;
      }

      id = R.id.guideline2;
      Guideline guideline2 = ViewBindings.findChildViewById(rootView, id);
      if (guideline2 == null) {
        break missingId;
      }

      id = R.id.guideline4;
      Guideline guideline4 = ViewBindings.findChildViewById(rootView, id);
      if (guideline4 == null) {
        break missingId;
      }

      id = R.id.guideline5;
      Guideline guideline5 = ViewBindings.findChildViewById(rootView, id);
      if (guideline5 == null) {
        break missingId;
      }

      id = R.id.guideline6;
      Guideline guideline6 = ViewBindings.findChildViewById(rootView, id);
      if (guideline6 == null) {
        break missingId;
      }

      id = R.id.license_key;
      EditText licenseKey = ViewBindings.findChildViewById(rootView, id);
      if (licenseKey == null) {
        break missingId;
      }

      id = R.id.licensekeyLayout;
      TextInputLayout licensekeyLayout = ViewBindings.findChildViewById(rootView, id);
      if (licensekeyLayout == null) {
        break missingId;
      }

      id = R.id.lost_password_textview;
      TextView lostPasswordTextview = ViewBindings.findChildViewById(rootView, id);
      if (lostPasswordTextview == null) {
        break missingId;
      }

      id = R.id.my_animated_view;
      ImageView myAnimatedView = ViewBindings.findChildViewById(rootView, id);
      if (myAnimatedView == null) {
        break missingId;
      }

      id = R.id.new_purchase_textview;
      TextView newPurchaseTextview = ViewBindings.findChildViewById(rootView, id);
      if (newPurchaseTextview == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.user_name;
      EditText userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      id = R.id.user_name_layout;
      TextInputLayout userNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (userNameLayout == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout; any other root type throws
      // ClassCastException here, after all lookups have passed.
      return new ActivationBinding((ConstraintLayout) rootView, activateButton, activateProgress,
          activationDescription, activationErrorDescription, activationWarning, barrier,
          errorAnimatedView, guideline1, guideline2, guideline4, guideline5, guideline6, licenseKey,
          licensekeyLayout, lostPasswordTextview, myAnimatedView, newPurchaseTextview, toolbar,
          userName, userNameLayout);
    }
    // Reached only through a break; it turns the numeric id into its resource name so the message
    // says which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
