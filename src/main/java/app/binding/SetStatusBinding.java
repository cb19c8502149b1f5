package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.zalneren.callsautoresponder.ui.CustomSpinner;
import com.zalneren.web.keywordsmsautoreply.R;

/**
 * Binding of set_status (screen.SetStatus). repeatByDays is the included repeat_weekly layout,
 * buttons the save/cancel row.
 */
public final class SetStatusBinding {
  private final LinearLayout rootView;

  public final Toolbar toolbar;
  public final ConstraintLayout constraintLayout;
  public final CustomSpinner statuses;
  public final ImageButton addStatus;
  public final ImageButton editStatus;
  public final Buttons buttons;
  public final RadioButton chooseRunManually;
  public final RadioButton chooseRunByTime;
  public final RadioButton chooseRunByDate;
  public final RadioButton chooseRunByWeekdays;
  public final RadioButton chooseRunOnBluetooth;
  public final TextView runManuallyText;
  public final TextView runOnBluetoothText;
  public final Button fromTimeByTime;
  public final Button toTimeByTime;
  public final Button startDate;
  public final Button endDate;
  public final Button fromDateTime;
  public final Button toDateTime;
  public final Button fromWdTime;
  public final Button toWdTime;
  public final RepeatWeeklyBinding repeatByDays;
  public final TextView bluetoothDevices;
  public final TextView setAlarmText;
  public final CompoundButton setAlarm;
  public final TextView startTimeDescription;
  public final LinearLayout readTtsLayout;
  public final TextView readTtsSettingsText;
  public final CompoundButton readTtsSettings;

  /** The save/cancel row. */
  public static final class Buttons {
    public final Button saveButton;
    public final Button cancelButton;

    private Buttons(View root) {
      saveButton = find(root, R.id.save_button);
      cancelButton = find(root, R.id.cancel_button);
    }
  }

  private SetStatusBinding(LinearLayout root) {
    rootView = root;
    toolbar = find(root, R.id.toolbar);
    constraintLayout = find(root, R.id.constraint_layout);
    statuses = find(root, R.id.statuses);
    addStatus = find(root, R.id.add_status);
    editStatus = find(root, R.id.edit_status);
    buttons = new Buttons(find(root, R.id.buttons));
    chooseRunManually = find(root, R.id.choose_run_manually);
    chooseRunByTime = find(root, R.id.choose_run_by_time);
    chooseRunByDate = find(root, R.id.choose_run_by_date);
    chooseRunByWeekdays = find(root, R.id.choose_run_by_weekdays);
    chooseRunOnBluetooth = find(root, R.id.choose_run_on_bluetooth);
    runManuallyText = find(root, R.id.run_manually_text);
    runOnBluetoothText = find(root, R.id.run_on_bluetooth_text);
    fromTimeByTime = find(root, R.id.from_time_by_time);
    toTimeByTime = find(root, R.id.to_time_by_time);
    startDate = find(root, R.id.start_date);
    endDate = find(root, R.id.end_date);
    fromDateTime = find(root, R.id.from_date_time);
    toDateTime = find(root, R.id.to_date_time);
    fromWdTime = find(root, R.id.from_wd_time);
    toWdTime = find(root, R.id.to_wd_time);
    repeatByDays = RepeatWeeklyBinding.bind(find(root, R.id.repeat_by_days));
    bluetoothDevices = find(root, R.id.bluetooth_devices);
    setAlarmText = find(root, R.id.set_alarm_text);
    setAlarm = find(root, R.id.set_alarm);
    startTimeDescription = find(root, R.id.start_time_description);
    readTtsLayout = find(root, R.id.read_tts_layout);
    readTtsSettingsText = find(root, R.id.read_tts_settings_text);
    readTtsSettings = find(root, R.id.read_tts_settings);
  }

  /** A missing view throws, naming its id, as generated bindings do. */
  private static <T extends View> T find(View root, int id) {
    T view = ViewBindings.findChildViewById(root, id);
    if (view == null) {
      throw new NullPointerException(
          "Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    }
    return view;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static SetStatusBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static SetStatusBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.set_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static SetStatusBinding bind(View rootView) {
    return new SetStatusBinding((LinearLayout) rootView);
  }
}
