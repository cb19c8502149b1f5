/*
 * Binds a weekly-repeat block: a check box with its label and seven day text views in a
 * LinearLayout container, all under a LinearLayout root. It has only bind, so it works on a tree
 * inflated elsewhere. The day fields are separate TextViews from w0Sunday to w6Saturday rather
 * than an array. Code that walks the days must therefore name each field in turn.
 */
package app.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalneren.web.keywordsmsautoreply.R;

import androidx.viewbinding.ViewBindings;

public final class RepeatWeeklyBinding {
  private final LinearLayout rootView;

  public final CheckBox repeatWeekly;

  public final TextView repeatWeeklyText;

  public final TextView w0Sunday;

  public final TextView w1Monday;

  public final TextView w2Tuesday;

  public final TextView w3Wednesday;

  public final TextView w4Thursday;

  public final TextView w5Friday;

  public final TextView w6Saturday;

  /**
   * Container of the seven day views; its lookup is the last one, so a layout missing both a day
   * view and this container reports the day view.
   */
  public final LinearLayout weekDaysRepeatLayout;

  private RepeatWeeklyBinding(LinearLayout rootView, CheckBox repeatWeekly,
      TextView repeatWeeklyText, TextView w0Sunday, TextView w1Monday,
      TextView w2Tuesday, TextView w3Wednesday, TextView w4Thursday,
      TextView w5Friday, TextView w6Saturday,
      LinearLayout weekDaysRepeatLayout) {
    this.rootView = rootView;
    this.repeatWeekly = repeatWeekly;
    this.repeatWeeklyText = repeatWeeklyText;
    this.w0Sunday = w0Sunday;
    this.w1Monday = w1Monday;
    this.w2Tuesday = w2Tuesday;
    this.w3Wednesday = w3Wednesday;
    this.w4Thursday = w4Thursday;
    this.w5Friday = w5Friday;
    this.w6Saturday = w6Saturday;
    this.weekDaysRepeatLayout = weekDaysRepeatLayout;
  }

  /**
   * Lookups run in field order and stop at the first null. For example, with w3_wednesday absent,
   * the message names that id, and w4 to w6 and the container are never looked up.
   */
  public static RepeatWeeklyBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.repeat_weekly;
      CheckBox repeatWeekly = (CheckBox) ViewBindings.findChildViewById(rootView, id);
      if (repeatWeekly == null) {
        break missingId;
      }

      id = R.id.repeat_weekly_text;
      TextView repeatWeeklyText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (repeatWeeklyText == null) {
        break missingId;
      }

      id = R.id.w0_sunday;
      TextView w0Sunday = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (w0Sunday == null) {
        break missingId;
      }

      id = R.id.w1_monday;
      TextView w1Monday = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (w1Monday == null) {
        break missingId;
      }

      id = R.id.w2_tuesday;
      TextView w2Tuesday = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (w2Tuesday == null) {
        break missingId;
      }

      id = R.id.w3_wednesday;
      TextView w3Wednesday = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (w3Wednesday == null) {
        break missingId;
      }

      id = R.id.w4_thursday;
      TextView w4Thursday = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (w4Thursday == null) {
        break missingId;
      }

      id = R.id.w5_friday;
      TextView w5Friday = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (w5Friday == null) {
        break missingId;
      }

      id = R.id.w6_saturday;
      TextView w6Saturday = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (w6Saturday == null) {
        break missingId;
      }

      id = R.id.week_days_repeat_layout;
      LinearLayout weekDaysRepeatLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (weekDaysRepeatLayout == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, after every child is found; a root of another
      // class then throws ClassCastException rather than the missing-view error.
      return new RepeatWeeklyBinding((LinearLayout) rootView, repeatWeekly, repeatWeeklyText,
          w0Sunday, w1Monday, w2Tuesday, w3Wednesday, w4Thursday, w5Friday, w6Saturday,
          weekDaysRepeatLayout);
    }
    // Turns the failed id into its package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
