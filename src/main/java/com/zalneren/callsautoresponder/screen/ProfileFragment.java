/*
 * Shows one type of autoresponder profile in a list and lets the user switch profiles on or off,
 * edit them, make one the default or delete them. A CursorLoader queries the profile content
 * provider, filtered by the type passed to newInstance, and onLoadFinished hands the cursor to
 * ProfileAdapter. ProfileAdapter builds each row in newView and fills it in bindView. The host
 * SetProfile activity performs the actual switching, editing and screen changes, and it holds the
 * shared selectedIds and selectedProfile state. The fragment registers with the host as a refresh
 * listener, and every data change goes through reQuery, which restarts the loader so the list is
 * rebuilt from the database.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceFragmentCompat;

import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.db.ProfileContentProvider;
import com.zalneren.callsautoresponder.utils.SharedPreferenceData;
import com.zalneren.web.keywordsmsautoreply.R;

import app.util.ScheduleUtils;

import app.billing.model.AppConfig;
import app.billing.model.FileNameUtil;

import app.db.DbHandler;
import app.db.ProfilesTable;

import app.dialog.AlertDialogFragment;

import logging.Logger;

/**
 * Needs a SetProfile activity as host, because onCreate casts getActivity() to that type and every
 * row action calls into it.
 */
public class ProfileFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SetProfile.ProfileRefreshListener {
    /**
     * Loader id that onCreateLoader accepts; any other id makes it return null.
     */
    private static final int PROFILES_LOADER_ID = 0xb;
    final Handler handler = new Handler();
    private SetProfile host;
    /**
     * Recreated on each onCreateView and onConfigurationChanged, and set to null in onDestroy; it
     * owns the cursor that the loader delivers.
     */
    protected ProfileAdapter adapter;
    private View rootView;
    private ListView profilesList;
    /**
     * The profile whose switch fired last; it is copied into host.selectedProfile so that
     * host.turnProfile knows which row to act on.
     */
    private Profile clickedProfile;
    private SwitchCompat allSwitch;
    private Context context;
    private DbHandler profileStore;
    private FileNameUtil profileRenderer;
    /**
     * Points to this fragment from onCreate until onDestroy; reQuery treats null here as "already
     * destroyed" and does nothing.
     */
    private ProfileFragment loaderCallbacks;
    /**
     * Value matched against status_type in the loader query, read from the "type" argument.
     */
    private int profileType;
    private int resId = -1;
    private int delay = 1000;
    /**
     * Set by a real touch on a row switch and cleared by the next checked-change, so that
     * setChecked calls made during binding do not call host.turnProfile; all rows share this one
     * flag.
     */
    private boolean profileSwitchTouched = false;
    /**
     * Same touch guard for the switch-all button, so the setChecked in onLoadFinished does not
     * call host.turnAllProfiles.
     */
    private boolean allSwitchTouched = false;
    /**
     * Row highlighted while its context menu is open, reset by clearContextSelection.
     */
    protected View selectedView;
    /**
     * Read once in onCreate; every time in a row is formatted in 24-hour or 12-hour style from
     * this value.
     */
    protected boolean is24Hour;

    /**
     * Arguments are stored in a Bundle so they survive fragment re-creation; onCreate reads them
     * back under the same "type" and "resId" keys.
     */
    public static ProfileFragment newInstance(
            int type, int resId) {
        ProfileFragment f = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("resId", resId);
        f.setArguments(args);
        return f;
    }

    /**
     * Highlights the row of the active profile and gives every other row the plain light
     * background, since recycled rows keep their old background otherwise.
     */
    private void setItemHighlight(View v, boolean selected) {
        if (selected) {
            v.setBackgroundColor(getResources().getColor(R.color.selected_light_bg));
        } else {
            v.setBackgroundResource(R.color.light_bg);
        }
    }

    /**
     * Builds the query from the keyword feature flag. Without keywords, default profiles are
     * included and sorted first by is_default desc. With keywords, default profiles are left out
     * and no sort order is given. Temporary profiles are left out in both cases.
     */
    private Loader<Cursor> createProfileCursorLoader() {
        String selection;
        String[] selectionArgs = new String[]{String.valueOf(profileType)};

        final Loader<Cursor> loader;
        if (!AppConfig.hasKeywords(context)) {
            selection = "status_type=? AND is_temporary=0";
            loader = new CursorLoader(
                    getContext(),
                    ProfileContentProvider.getContentUri(),
                    ProfilesTable.COLUMNS,
                    selection,
                    selectionArgs,
                    "is_default desc");
        } else {
            selection = "status_type=? AND is_default=0 AND is_temporary=0";
            loader = new CursorLoader(
                    getContext(),
                    ProfileContentProvider.getContentUri(),
                    ProfilesTable.COLUMNS,
                    selection,
                    selectionArgs,
                    null);
        }
        return loader;
    }

    /**
     * If the profile is the one currently answering, it is first removed from the call handler.
     * Then the profile row and its sending records for the given type are deleted, and the list is
     * reloaded. The id is narrowed to int for every DAO call.
     */
    private void deleteProfile(long id, int profileType) {
        Logger.debug("ProfileFragment", "deleteProfile id=" + id);
        if (StatusHandlerUtils.getCurrentRespProfileId(this.context) == id) {
            StatusHandlerUtils.removeProfile(false, this.context, (int) id);
        }
        profileStore.getProfileDao().deleteProfile(this.context, (int) id);
        profileStore.getSendingDao().deleteByProfile((int) id, profileType);
        reQuery();
    }

    /**
     * Hands the edit to the host, which opens the setup screen for that type, profile and status.
     */
    private void editProfile(long profileId, int statusId, int statusType) {
        Logger.debug("ProfileFragment", "editProfile id=" + profileId + " type=" + statusType);
        host.openSetScreenForProfile(statusType, (int) profileId, statusId);
    }

    /**
     * Clears the highlight left by onCreateContextMenu and reloads the list; if no row is
     * highlighted, nothing happens.
     */
    public void clearContextSelection(Menu menu) {
        if (selectedView != null) {
            reQuery();
            selectedView.setBackgroundResource(R.color.light_bg);
            selectedView = null;
        }
    }

    /**
     * changeCursor replaces the adapter's cursor and closes the old one. The switch-all button is
     * shown only when there are at least two rows, which also guarantees that
     * computeSelectionState sees a non-empty cursor. It is checked only when every row is
     * selected: rows valued 1, 0, 1 give state 0, so the button is unchecked.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (Logger.DEBUG) {
            Logger.debug("ProfileFragment", "onLoadFinished cursor size is "
                    + (data == null ? "NULL" : data.getCount()));
        }
        adapter.changeCursor(data);
        boolean showSwitchAll = (data != null && data.getCount() > 1);
        allSwitch.setVisibility(showSwitchAll ? View.VISIBLE : View.GONE);
        if (showSwitchAll) {
            int selectionState = adapter.computeSelectionState();
            allSwitch.setChecked(selectionState > 0);
        }
    }

    /**
     * Returns early before onCreateView or after onDestroy, when the view or the callbacks are
     * gone. Otherwise it posts the restart to the root view, so it runs on the UI thread after the
     * current event is done, and any failure is only logged.
     */
    protected void reQuery() {
        if (context == null || rootView == null || loaderCallbacks == null) {
            Logger.debug("ProfileFragment", "reQuery: after close. return.");
            return;
        }
        Logger.debug("ProfileFragment", "reQuery: starting an async query");
        rootView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    getLoaderManager().restartLoader(PROFILES_LOADER_ID, null, loaderCallbacks);
                } catch (Exception e) {
                    Logger.exception("ProfileFragment", "reQuery: Exception " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Called by the host when profile data changed elsewhere; it reloads through the same guarded
     * path.
     */
    @Override
    public void onProfileRefresh() {
        if (Logger.DEBUG) {
            Logger.debug("ProfileFragment", "onRefresh");
        }
        reQuery();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("ProfileFragment", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a new adapter for the list and calls initLoader, which keeps the existing loader and
     * gives its data to the new adapter through onLoadFinished.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.debug("ProfileFragment", "onConfigurationChanged");
        adapter = createAdapter();
        profilesList.setAdapter(adapter);
        getLoaderManager().initLoader(PROFILES_LOADER_ID, null, this);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Context menu events can reach every fragment of the activity, so only the fragment visible
     * to the user handles them; returning false lets the others try.
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        if (null == item) {
            return false;
        }

        boolean selected = getUserVisibleHint();
        Logger.debug("ProfileFragment", "onContextItemSelected parent selected=" + selected);
        if (!selected) {
            return false;
        }

        Logger.debug("ProfileFragment", "onContextItemSelected id=" + item.getItemId());
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The row background is reset first because the menu is closing, whatever item was picked.
        menuInfo.targetView.setBackgroundResource(R.color.light_bg);
        Profile profile = (Profile) adapter.getItem(menuInfo.position);
        // Marks this profile's status as the default and reloads; notifyDataSetChanged redraws the
        // rows that are on screen now, before the new query arrives.
        if (item.getItemId() == R.id.useAsDefault) {
            profileStore.getProfileDao().setDefaultProfileStatus(profile.getStatusId());
            reQuery();
            adapter.notifyDataSetChanged();
            return true;
        }
        if (item.getItemId() == R.id.editProfile) {
            long id = profile.getId();
            editProfile(id, profile.getStatus().getId(), profile.getStatus().getType());
            return true;
        }
        if (item.getItemId() == R.id.deleteProfile) {
            deleteProfile(profile.getId(), profile.getStatusType());
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the shared state every other callback uses: self reference for reQuery, host cast
     * and listener registration, the database handle, the row renderer, the time format and the
     * arguments. A missing "type" or "resId" argument falls back to 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Logger.DEBUG) {
            Logger.debug("ProfileFragment", "onCreate");
        }
        loaderCallbacks = this;
        context = getContext();
        host = (SetProfile) getActivity();
        host.addProfileRefreshListener(this);
        profileStore = DbHandler.getInstance(context);
        profileRenderer = new FileNameUtil(context);
        is24Hour = DateFormat.is24HourFormat(context);
        Bundle intent = getArguments();
        profileType = intent.getInt("type", 0);
        resId = intent.getInt("resId", 0);
    }

    /**
     * Default profiles, and profiles that are active or running now, get an info dialog instead of
     * a menu, because they must not be edited or deleted here. For other rows, the row is
     * highlighted and remembered in selectedView until clearContextSelection. The menu with the
     * "use as default" item is shown only when both config flags allow it and the status type is
     * 1.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Logger.debug("ProfileFragment", "onCreateContextMenu currentType=" + profileType + " id=" + v.getId());
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        Profile profile = (Profile) adapter.getItem(position);
        if (profile.isDefault()) {
            Logger.debug("ProfileFragment", "context menu cannot be shown");
            AlertDialogFragment.Companion.newInstanceWithNegative(
                    99, R.string.info_title, R.string.cannot_remove_default_profile_msg,
                    0, R.string.btn_close
            )
                    .setListener(this.host)
                    .show(host.getSupportFragmentManager(), "cannot_delete_default_profile");
            return;
        }
        if (profile.isActive() || profile.isWorkingNow()) {
            Logger.debug("ProfileFragment", "context menu cannot be shown");
            AlertDialogFragment.Companion.newInstanceWithNegative(
                    99, R.string.info_title, R.string.cannot_remove_working_profile_msg,
                    0, R.string.btn_close
            )
                    .setListener(this.host)
                    .show(host.getSupportFragmentManager(), "cannot_delete_working_profile");
            return;
        }
        info.targetView.findViewById(R.id.profile_layout).setBackgroundColor(getResources().getColor(R.color.selected_light_bg));
        selectedView = info.targetView;
        MenuInflater inflater = host.getMenuInflater();
        if (AppConfig.hasDefaultStatus(context) &&
                AppConfig.canAddDeleteStatuses(context) &&
                profile.getStatus().getType() == 1) {
            inflater.inflate(R.menu.profile_menu_with_default, menu);
        } else {
            inflater.inflate(R.menu.profile_menu, menu);
        }
        Logger.debug("ProfileFragment", "Profile has send errors = " + profile.hasErrorMessages());
        return;
    }

    /**
     * forceLoad starts the query right away instead of waiting for the loader to be started.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (Logger.DEBUG) {
            Logger.debug("ProfileFragment", "onCreateLoader id=" + id);
        }
        if (id != PROFILES_LOADER_ID) {
            return null;
        }
        Loader<Cursor> loader = createProfileCursorLoader();
        loader.forceLoad();
        return loader;
    }

    /**
     * Inflates the list and wires the switch-all button. The adapter is set before initLoader, so
     * onLoadFinished always has an adapter to take the cursor. registerForContextMenu makes a long
     * press on a row call onCreateContextMenu.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("ProfileFragment", "onCreateView");
        rootView = inflater.inflate(R.layout.profile_fragment, container, false);
        profilesList = rootView.findViewById(R.id.profiles_list);
        allSwitch = rootView.findViewById(R.id.switch_all_button);
        // Returns false so that the touch still reaches the switch and toggles it; the only effect
        // is to mark the next change as coming from the user.
        allSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                allSwitchTouched = true;
                return false;
            }
        });

        allSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.debug("ProfileFragment", "switchAllButton onCheckedChanged isChecked=" + isChecked);
                if (allSwitchTouched) {
                    allSwitchTouched = false;
                    // If the host refuses to switch all profiles, the button is turned back off;
                    // because the touch flag was already cleared, this setChecked does not call
                    // the host again.
                    if (!host.turnAllProfiles(allSwitch.isChecked())) {
                        allSwitch.setChecked(false);
                    }
                }
            }
        });
        adapter = createAdapter();
        profilesList.setAdapter(adapter);
        getLoaderManager().initLoader(PROFILES_LOADER_ID, null, this);
        registerForContextMenu(profilesList);
        return rootView;
    }

    /**
     * The loader is destroyed first so that no more cursors arrive. After the fields are set to
     * null, a late reQuery returns early because loaderCallbacks is null.
     */
    @Override
    public void onDestroy() {
        if (Logger.DEBUG) {
            Logger.debug("ProfileFragment", "onDestroy");
        }
        getLoaderManager().destroyLoader(PROFILES_LOADER_ID);
        host.removeProfileRefreshListener(this);
        host = null;
        adapter = null;
        profilesList = null;
        selectedView = null;
        loaderCallbacks = null;
        super.onDestroy();
    }

    /**
     * Drops the adapter's cursor when the loader's data becomes invalid, so rows stop reading from
     * it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (Logger.DEBUG) {
            Logger.debug("ProfileFragment", "onLoaderReset");
        }
        adapter.changeCursor(null);
    }

    /**
     * Keeps host.selectedIds in step with a row's checkbox without adding duplicates: checking the
     * row with id 17 twice leaves one entry 17, and unchecking removes it. A negative item id
     * means there is no row at that position, and the call does nothing.
     */
    protected void checkDeleteItem(int position, boolean isChecked) {
        if (Logger.DEBUG) {
            Logger.debug("ProfileFragment", "checkDeleteItem position=" + position + " isChecked=" + isChecked);
        }
        if (adapter == null) {
            return;
        }

        long profileId = adapter.getItemId(position);
        if (profileId < 0) {
            if (Logger.DEBUG) {
                Logger.debug("ProfileFragment", "checkDeleteItem null item");
            }
            return;
        }
        if (Logger.DEBUG) {
            Logger.debug("ProfileFragment", "checkDeleteItem isChecked=" + isChecked + " position=" + position + " itemId=" + profileId);
        }
        if (isChecked) {
            if (!host.selectedIds.contains(profileId)) {
                host.selectedIds.add(profileId);
            }
        } else {
            host.selectedIds.remove(profileId);
        }
    }


    /**
     * Row title, which is the status name; bindView and the settings screen title both use it.
     */
    protected String getTitle(@NonNull Profile profile) {
        return profile.getStatus().getName();
    }

    public int getType() {
        return this.profileType;
    }

    /**
     * Adapter factory used by onCreateView and onConfigurationChanged, so a subclass can supply
     * its own adapter.
     */
    protected ProfileAdapter createAdapter() {
        return new ProfileAdapter(context);
    }

    /**
     * Cached views of one row, stored as the row's tag in newView; deleteCheckBox and init come
     * from the base DeleteViewHolder.
     */
    protected class ProfileViewHolder extends BaseActivity.DeleteViewHolder {
        View itemView;
        View profileLayout;
        ImageView typeImage;
        ImageView profileSettings, editStatus, editTime;
        ImageView hasAlarm;
        TextView statusName;
        TextView timeText, fromTxt, toTxt, fromDate, toDate;
        TextView[] weekdayViews;
        View repeatData, repeatDataShow;
        ProgressBar sendingProgress;
        ImageView repeatWeeklyImg;
        View bottomMargin;
    }

    /**
     * Starts with no cursor and without auto-requery, because the loader delivers every cursor
     * through changeCursor.
     */
    protected class ProfileAdapter extends CursorAdapter {

        /**
         * The null cursor and the false flag leave loading to the loader and stop the adapter from
         * watching the content itself.
         */
        public ProfileAdapter(Context context) {
            super(context, null, false);
        }

        /**
         * Row layout for status type 3. Manual profiles hide all time and date views and return
         * false. Sender type 1 shows from/to date and time pairs. Other sender types show "start -
         * end" times. The return value says whether the repeat-days area is shown.
         */
        private boolean bindCompactRow(ProfileViewHolder viewHolder, Profile profile,
                                       int[] fromTime, int[] toTime, //time
                                       int[] fromDate, int[] toDate, //date
                                       int custType, boolean canShowDate) {
            boolean showDate = false;
            if (!profile.isManual()) {
                viewHolder.timeText.setVisibility(View.VISIBLE);

                StringBuilder text = new StringBuilder();
                if (profile.getSenderType() == 1) {
                    viewHolder.timeText.setVisibility(View.GONE);
                    viewHolder.fromDate.setText(ScheduleUtils.formatTimeAndDate(fromTime, fromDate, is24Hour));
                    viewHolder.toDate.setText(ScheduleUtils.formatTimeAndDate(toTime, toDate, is24Hour));
                    viewHolder.fromTxt.setVisibility(View.VISIBLE);
                    viewHolder.toTxt.setVisibility(View.VISIBLE);
                    viewHolder.fromDate.setVisibility(View.VISIBLE);
                    viewHolder.toDate.setVisibility(View.VISIBLE);
                    canShowDate = false;
                } else {
                    viewHolder.fromTxt.setVisibility(View.GONE);
                    viewHolder.toTxt.setVisibility(View.GONE);
                    viewHolder.timeText.setVisibility(View.VISIBLE);
                    if (fromTime != null) {
                        text.append(ScheduleUtils.formatTimeOfDay(fromTime[0], fromTime[1], is24Hour));
                    }
                    if (toTime != null) {
                        text.append(" - " + ScheduleUtils.formatTimeOfDay(toTime[0], toTime[1], is24Hour));
                    }
                }
                // For sender type 1, the date range written here replaces the fromDate text set
                // above. Sender type 2 shows the repeat area only when the profile repeats. All
                // other types show it whenever the caller allows it.
                if (profile.getSenderType() == 1) {
                    String formatted = ScheduleUtils.formatDateRange(fromDate, toDate);
                    viewHolder.fromDate.setText(formatted);
                    viewHolder.fromDate.setVisibility(View.VISIBLE);
                } else if (profile.getSenderType() == 2) {
                    viewHolder.fromDate.setVisibility(View.GONE);
                    if (profile.hasRepeatDays() || profile.isRepeating()) {
                        showDate = canShowDate;
                    }
                } else {
                    showDate = canShowDate;
                }
                // For sender type 1, text is empty and timeText is already hidden, so only the
                // other branch shows anything here.
                viewHolder.timeText.setText(text.toString());
            } else {
                viewHolder.fromTxt.setVisibility(View.GONE);
                viewHolder.toTxt.setVisibility(View.GONE);
                viewHolder.timeText.setVisibility(View.GONE);
                viewHolder.fromDate.setVisibility(View.GONE);
                viewHolder.toDate.setVisibility(View.GONE);
            }
            return showDate;
        }

        /**
         * Row layout for every type other than 3. Default and Bluetooth profiles show no schedule.
         * For the rest, canShowDate is cleared for sender type 1, and for sender type 2 when there
         * are no repeat days and no repeat. For example, a type-2 profile that runs once returns
         * false, so the repeat-days area is hidden.
         */
        private boolean bindRow(ProfileViewHolder viewHolder, Profile profile,
                                int[] fromTime, int[] toTime, //time
                                int[] fromDate, int[] toDate, //date
                                int custType, boolean canShowDate) {
            if (!profile.isDefault() && !profile.isBluetooth()) {
                viewHolder.timeText.setVisibility(View.VISIBLE);

                StringBuilder text = new StringBuilder();
                if (profile.getSenderType() == 1) {
                    viewHolder.timeText.setVisibility(View.GONE);
                    viewHolder.fromDate.setText(ScheduleUtils.formatTimeAndDate(fromTime, fromDate, is24Hour));
                    viewHolder.toDate.setText(ScheduleUtils.formatTimeAndDate(toTime, toDate, is24Hour));
                    viewHolder.fromTxt.setVisibility(View.VISIBLE);
                    viewHolder.toTxt.setVisibility(View.VISIBLE);
                    viewHolder.fromDate.setVisibility(View.VISIBLE);
                    viewHolder.toDate.setVisibility(View.VISIBLE);
                    canShowDate = false;
                } else {
                    viewHolder.fromTxt.setVisibility(View.GONE);
                    viewHolder.toTxt.setVisibility(View.GONE);
                    viewHolder.timeText.setVisibility(View.VISIBLE);
                    // Each time is shown only when its parts exist, so a profile with a start but
                    // no end shows just the start time, with no dash.
                    if (fromTime != null) {
                        text.append(ScheduleUtils.formatTimeOfDay(fromTime[0], fromTime[1], is24Hour));
                    }
                    if (toTime != null) {
                        text.append(" - " + ScheduleUtils.formatTimeOfDay(toTime[0], toTime[1], is24Hour));
                    }
                }
                if (profile.getSenderType() == 2) {
                    viewHolder.fromDate.setVisibility(View.GONE);
                    if (!profile.hasRepeatDays() && !profile.isRepeating()) {
                        canShowDate = false;
                    }
                }
                viewHolder.timeText.setText(text.toString());
            } else {
                // Only default profiles also lose the edit-time button; Bluetooth rows keep it.
                if (profile.isDefault()) {
                    viewHolder.editTime.setVisibility(View.GONE);
                }
                viewHolder.fromTxt.setVisibility(View.GONE);
                viewHolder.toTxt.setVisibility(View.GONE);
                viewHolder.timeText.setVisibility(View.GONE);
                viewHolder.fromDate.setVisibility(View.GONE);
                viewHolder.toDate.setVisibility(View.GONE);
            }
            return canShowDate;
        }

        /**
         * Fills a recycled row from the cursor's current position. Every view that some profiles
         * hide is set again here, because the row may have been used for another profile. When the
         * profile has no status, or the fragment is already destroyed, it returns without changes,
         * and the row keeps its earlier content.
         */
        @Override
        public void bindView(final View view, Context context, Cursor cursor) {
            final ProfileViewHolder viewHolder = (ProfileViewHolder) view.getTag();

            Profile profDao = profileStore.getProfileFromCursor(cursor, false);
            // Read before the cursor moves, for the checkbox position and the last-row check.
            final int pos = cursor.getPosition();
            int count = cursor.getCount();

            Status status = profDao.getStatus();

            if (status == null || host == null) {
                return;
            }

            boolean isSelectedProf = profDao.isActive();
            setItemHighlight(viewHolder.profileLayout, isSelectedProf);

            final SwitchCompat switchButton = viewHolder.itemView.findViewById(R.id.switchbutton);

            int[] fromTime = profDao.getStartTimeParts();
            int[] toTime = profDao.getEndTimeParts();
            int[] fromDate = profDao.getStartDateParts();
            int[] toDate = profDao.getEndDateParts();

            int custType = status.getType();

            // Start value for the repeat-days area; bindRow or bindCompactRow narrows it further
            // according to the schedule.
            boolean canShowDate = !profDao.isDefault() && !profDao.isBluetooth();

            // Only rows that are neither default nor active get a selection checkbox, restored
            // from host.selectedIds. The checkbox is restored only when setupDeleteCheckbox returns true.
            if (!profDao.isDefault() && !isSelectedProf) {
                if (host.setupDeleteCheckbox(pos, viewHolder)) {
                    boolean checked = host.selectedIds.contains((long) profDao.getId());
                    viewHolder.deleteCheckBox.setChecked(checked);
                }
            } else {
                host.hideDeleteCheckbox(viewHolder);
            }
            // The active profile cannot be edited from its row, so all three action buttons are
            // hidden; the others get them back.
            if (profDao.isActive()) {
                viewHolder.profileSettings.setVisibility(View.GONE);
                viewHolder.editStatus.setVisibility(View.GONE);
                viewHolder.editTime.setVisibility(View.GONE);
            } else {
                viewHolder.profileSettings.setVisibility(View.VISIBLE);
                viewHolder.editStatus.setVisibility(View.VISIBLE);
                viewHolder.editTime.setVisibility(View.VISIBLE);
            }
            if (custType == 3) {
                canShowDate = bindCompactRow(viewHolder, profDao, fromTime, toTime, fromDate, toDate, custType, canShowDate);
            } else {
                canShowDate = bindRow(viewHolder, profDao, fromTime, toTime, fromDate, toDate, custType, canShowDate);
            }

            // The alarm icon needs all four conditions: status type is not 2, alarms are enabled
            // in the config, the profile asks for one, and the profile is not default.
            if (custType != 2
                    && AppConfig.canSetAlarm(ProfileFragment.this.context) && profDao.isNeedAlarm() && !profDao.isDefault()) {
                viewHolder.hasAlarm.setVisibility(View.VISIBLE);
            } else {
                viewHolder.hasAlarm.setVisibility(View.GONE);
            }

            viewHolder.statusName.setText(getTitle(profDao));
            viewHolder.repeatData.setVisibility(canShowDate ? View.VISIBLE : View.GONE);
            viewHolder.repeatDataShow.setVisibility(canShowDate ? View.VISIBLE : View.GONE);
            // INVISIBLE instead of GONE keeps the icon's space, so rows stay aligned whether or
            // not they repeat weekly.
            viewHolder.repeatWeeklyImg.setVisibility(profDao.isRepeatWeekly() ? View.VISIBLE : View.INVISIBLE);

            int imgResId;
            if (profDao.isDefault() || profDao.isManual()) {
                imgResId = R.drawable.ic_touch_app;
            } else if (profDao.isBluetooth()) {
                imgResId = R.drawable.ic_car;
            } else {
                imgResId = R.drawable.ic_timelapse;
            }
            viewHolder.typeImage.setBackgroundResource(imgResId);
            final SwitchCompat switchCompat = switchButton;
            final Profile profile = profDao;

            // This runs before the listeners of this bind are set, and no touch has set
            // profileSwitchTouched, so it does not call host.turnProfile.
            switchCompat.setChecked(profDao.isActive());

            // Week days are drawn only for scheduled profiles; default, manual and Bluetooth rows
            // have no day pattern.
            if (!(profile.isDefault() || profile.isManual() || profile.isBluetooth())) {
                profileRenderer.showWeekDays(profile, null, viewHolder.weekdayViews, isSelectedProf);
            }

            switchCompat.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    profileSwitchTouched = true;
                    return false;
                }
            });
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The host's selected profile is set before the touch check, so
                    // host.turnProfile acts on this row. If the host refuses, the switch goes back
                    // to off.
                    clickedProfile = profile;
                    host.selectedProfile = clickedProfile;
                    if (profileSwitchTouched) {
                        profileSwitchTouched = false;
                        if (!host.turnProfile(switchCompat.isChecked())) {
                            switchCompat.setChecked(false);
                        }
                    }
                }
            });

            viewHolder.editStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int statId = profile.getStatus().getId();
                    host.openEditStatusScreen(statId,
                            getType());

                }
            });

            // Disabled while active, in addition to being hidden above for active rows.
            viewHolder.editTime.setEnabled(!profile.isActive());
            viewHolder.editTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editProfile(profile.getId(), profile.getStatus().getId(), profile.getStatus().getType());
                }
            });
            if (custType == 3) {
                viewHolder.profileSettings.setVisibility(View.GONE);
            } else {
                viewHolder.profileSettings.setOnClickListener(new View.OnClickListener() {
                    final String subTitle;

                    {
                        if (profile.isDefault()) {
                            subTitle = getString(R.string.run_manual);
                        } else if (profile.isBluetooth()) {
                            subTitle = getString(R.string.profile_settings_bluetooth) + " " + profile.getBluetoothDevices();
                        } else if (profile.getSenderType() == 1) {
                            subTitle = getResources().getString(R.string.from) + " " + viewHolder.fromDate.getText().toString() + " "
                                    + getResources().getString(R.string.to) + " " + viewHolder.toDate.getText().toString();
                        } else {
                            subTitle = viewHolder.timeText.getText().toString();
                        }
                    }

                    @Override
                    public void onClick(View v) {
                        // Opens the profile settings on the preference root named for this profile
                        // id, titled with the status name. The subtitle is trimmed because the
                        // time text can be empty.
                        Intent intent = new Intent(ProfileFragment.this.context, ProfileSettings.class);
                        intent.putExtra(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT,
                                SharedPreferenceData.profilePrefix(requireContext(), profile.getId()));
                        intent.putExtra("toolbar_title", ProfileFragment.this.getTitle(profile));
                        intent.putExtra("toolbar_title2", subTitle.trim());
                        host.startActivity(intent);
                    }
                });
            }
            // Only the last row shows the bottom margin: with 4 rows, position 3 gives 3 + 1 >= 4.
            boolean isLast = (pos + 1 >= count);
            viewHolder.bottomMargin.setVisibility(isLast ? View.VISIBLE : View.GONE);
        }

        /**
         * Moves the adapter's cursor to the position and builds a full profile from it. Any
         * exception, for example when there is no cursor, is logged in debug builds and returns
         * null.
         */
        @Override
        public Object getItem(int position) {
            try {
                Cursor cursor = getCursor();
                cursor.moveToPosition(position);
                return profileStore.getProfileFromCursor(cursor, true);
            } catch (Exception e) {
                if (Logger.DEBUG) {
                    Logger.error("ProfileFragment", e.getMessage());
                }
                return null;
            }
        }

        /**
         * Inflates one row and looks up each child view once. weekdayViews is ordered Sunday at
         * index 0 through Saturday at index 6. init lets the base holder set up its own views
         * before the holder is stored as the tag that bindView reads.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = li.inflate(R.layout.profile_item, parent, false);

            ProfileViewHolder viewHolder = new ProfileViewHolder();

            viewHolder.itemView = v;
            viewHolder.profileLayout = v.findViewById(R.id.profile_layout);
            viewHolder.hasAlarm = v.findViewById(R.id.has_alarm);
            viewHolder.profileSettings = v.findViewById(R.id.profile_settings);
            viewHolder.editStatus = v.findViewById(R.id.edit_status);
            viewHolder.editTime = v.findViewById(R.id.edit_time);
            viewHolder.typeImage = v.findViewById(R.id.type_image);
            viewHolder.statusName = v.findViewById(R.id.status_name);
            viewHolder.timeText = v.findViewById(R.id.time);
            viewHolder.fromDate = v.findViewById(R.id.from_date);
            viewHolder.toDate = v.findViewById(R.id.to_date);
            viewHolder.fromTxt = v.findViewById(R.id.from_txt);
            viewHolder.toTxt = v.findViewById(R.id.to_txt);
            viewHolder.repeatData = v.findViewById(R.id.repeat_data);
            viewHolder.repeatDataShow = v.findViewById(R.id.repeat_data_show);
            viewHolder.weekdayViews = new TextView[7];
            viewHolder.weekdayViews[0] = v.findViewById(R.id.w0_sunday);
            viewHolder.weekdayViews[1] = v.findViewById(R.id.w1_monday);
            viewHolder.weekdayViews[2] = v.findViewById(R.id.w2_tuesday);
            viewHolder.weekdayViews[3] = v.findViewById(R.id.w3_wednesday);
            viewHolder.weekdayViews[4] = v.findViewById(R.id.w4_thursday);
            viewHolder.weekdayViews[5] = v.findViewById(R.id.w5_friday);
            viewHolder.weekdayViews[6] = v.findViewById(R.id.w6_saturday);
            viewHolder.repeatWeeklyImg = v.findViewById(R.id.repeat_weekly_img);
            viewHolder.sendingProgress = v.findViewById(R.id.sending_progress);
            viewHolder.bottomMargin = v.findViewById(R.id.bottom_margin);

            viewHolder.init(v);

            v.setTag(viewHolder);
            return v;
        }

        /**
         * Returns 0 when the list holds both selected and unselected rows,
         * -1 when all rows are unselected and 1 when all are selected.
         */
        public int computeSelectionState() {
            // Needs a non-empty cursor: the do-while reads the first row before checking for more
            // rows, which onLoadFinished ensures by calling this only for two or more rows. Column
            // index 3 is treated as selected when it equals 1.
            Cursor cursor = this.getCursor();
            cursor.moveToFirst();

            boolean hasSelected = false, hasUnselected = false;
            do {
                int selectedVal = cursor.getInt(3);
                if (selectedVal == 1) {
                    hasSelected = true;
                } else {
                    hasUnselected = true;
                }
            } while (cursor.moveToNext());
            return (hasSelected && hasUnselected)
                    ? 0 : (hasUnselected ? -1 : 1);
        }
    }
}
