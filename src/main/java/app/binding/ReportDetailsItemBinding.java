/*
 * Binds one report-detail row from report_details_item: recipient, send type, start time and state
 * texts, two images and a divider, under a LinearLayout root. The root is exposed twice, by
 * getRoot and as contentLayout. Only the parent-taking inflate exists. bind throws on the first
 * required child it cannot find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalneren.web.keywordsmsautoreply.R;

import androidx.viewbinding.ViewBindings;

public final class ReportDetailsItemBinding {
  private final LinearLayout rootView;

  /**
   * Held as a plain View since bind checks only that a view with this id exists.
   */
  public final View defaultDelim;

  public final TextView recipient;

  public final TextView sendType;

  public final LinearLayout contentLayout;

  public final TextView startSendingTime;

  public final TextView state;

  public final ImageView userMarked;

  public final ImageView userPic;

  private ReportDetailsItemBinding(LinearLayout rootView, View defaultDelim,
      TextView recipient, TextView sendType,
      LinearLayout contentLayout, TextView startSendingTime,
      TextView state, ImageView userMarked, ImageView userPic) {
    this.rootView = rootView;
    this.defaultDelim = defaultDelim;
    this.recipient = recipient;
    this.sendType = sendType;
    this.contentLayout = contentLayout;
    this.startSendingTime = startSendingTime;
    this.state = state;
    this.userMarked = userMarked;
    this.userPic = userPic;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ReportDetailsItemBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is the row itself; when attachToParent is false,
    // the parent only supplies layout params and is left unchanged.
    View root = inflater.inflate(R.layout.report_details_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ReportDetailsItemBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.default_delim;
      View defaultDelim = ViewBindings.findChildViewById(rootView, id);
      if (defaultDelim == null) {
        break missingId;
      }

      id = R.id.recipient;
      TextView recipient = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (recipient == null) {
        break missingId;
      }

      id = R.id.send_type;
      TextView sendType = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (sendType == null) {
        break missingId;
      }

      // The root is cast partway through the lookups. findChildViewById never matches the root, so
      // it cannot be searched for. A root that is not a LinearLayout throws ClassCastException
      // before start_sending_time is checked.
      LinearLayout contentLayout = (LinearLayout) rootView;

      id = R.id.start_sending_time;
      TextView startSendingTime = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (startSendingTime == null) {
        break missingId;
      }

      id = R.id.state;
      TextView state = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      id = R.id.user_marked;
      ImageView userMarked = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (userMarked == null) {
        break missingId;
      }

      // Same userpic and user_marked ids as in PersonalizedListItemBinding, each resolved within
      // its own row's tree.
      id = R.id.userpic;
      ImageView userPic = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (userPic == null) {
        break missingId;
      }

      return new ReportDetailsItemBinding((LinearLayout) rootView, defaultDelim, recipient,
          sendType, contentLayout, startSendingTime, state, userMarked, userPic);
    }
    // id holds the first id whose lookup returned null, since each step sets it before searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
