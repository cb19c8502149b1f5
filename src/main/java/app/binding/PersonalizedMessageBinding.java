/*
 * Binds the views of an embedded personalized-message form: two buttons, a guideline, an error
 * text, the message EditText with its TextInputLayout wrapper, a title and a divider view. Unlike
 * the screen bindings, it offers only bind, which takes a tree already inflated elsewhere.
 * PersonalizedListBinding uses it this way for its add_personalized_message child. Every id is
 * required; bind stops at the first one absent in its fixed order and throws with that id's name.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.google.android.material.textfield.TextInputLayout;
import com.zalneren.web.keywordsmsautoreply.R;

import androidx.viewbinding.ViewBindings;

public final class PersonalizedMessageBinding {
  private final ConstraintLayout rootView;

  public final Button assignMessageNumber;

  public final Button cancelAddButton;

  /**
   * A layout helper rather than a visible widget, yet bind still requires it and fails if its id
   * is absent.
   */
  public final Guideline centerVerticalGuideline;

  public final TextView errorMessage;

  public final EditText personalizedMessage;

  /**
   * Resolved separately from personalizedMessage, so the EditText and its enclosing
   * TextInputLayout must each carry their own id.
   */
  public final TextInputLayout personalizedMessageInput;

  public final TextView personalizedMessageTitle;

  public final View topDelim;

  private PersonalizedMessageBinding(ConstraintLayout rootView,
      Button assignMessageNumber, Button cancelAddButton,
      Guideline centerVerticalGuideline, TextView errorMessage,
      EditText personalizedMessage, TextInputLayout personalizedMessageInput,
      TextView personalizedMessageTitle, View topDelim) {
    this.rootView = rootView;
    this.assignMessageNumber = assignMessageNumber;
    this.cancelAddButton = cancelAddButton;
    this.centerVerticalGuideline = centerVerticalGuideline;
    this.errorMessage = errorMessage;
    this.personalizedMessage = personalizedMessage;
    this.personalizedMessageInput = personalizedMessageInput;
    this.personalizedMessageTitle = personalizedMessageTitle;
    this.topDelim = topDelim;
  }

  /**
   * rootView must be a ConstraintLayout, because the constructor call casts it. That cast comes
   * after every child lookup, so a wrong root class is noticed only once all eight children have
   * been found.
   */
  public static PersonalizedMessageBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.assign_message_number;
      Button assignMessageNumber = (Button) ViewBindings.findChildViewById(rootView, id);
      if (assignMessageNumber == null) {
        break missingId;
      }

      id = R.id.cancel_add_btn;
      Button cancelAddButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (cancelAddButton == null) {
        break missingId;
      }

      id = R.id.center_vertical_guideline;
      Guideline centerVerticalGuideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (centerVerticalGuideline == null) {
        break missingId;
      }

      id = R.id.error_message;
      TextView errorMessage = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.personalized_message;
      EditText personalizedMessage = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (personalizedMessage == null) {
        break missingId;
      }

      id = R.id.personalized_message_input;
      TextInputLayout personalizedMessageInput = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (personalizedMessageInput == null) {
        break missingId;
      }

      id = R.id.personalized_message_title;
      TextView personalizedMessageTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (personalizedMessageTitle == null) {
        break missingId;
      }

      id = R.id.top_delim;
      View topDelim = ViewBindings.findChildViewById(rootView, id);
      if (topDelim == null) {
        break missingId;
      }

      return new PersonalizedMessageBinding((ConstraintLayout) rootView, assignMessageNumber,
          cancelAddButton, centerVerticalGuideline, errorMessage, personalizedMessage,
          personalizedMessageInput, personalizedMessageTitle, topDelim);
    }
    // id still holds the value assigned just before the break, which is the id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
