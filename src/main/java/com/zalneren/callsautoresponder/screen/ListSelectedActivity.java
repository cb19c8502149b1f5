/*
 * Base screen for lists of BaseItemData with at most one selected item, identified by its
 * timestamp. Subclasses create the adapter and call loadItems, which restores the saved selection
 * id and refills the adapter. ItemAdapter builds each row through a recycled ViewHolder, adding a
 * lock checkbox in multi-select mode, a delete checkbox once setup is complete, and a highlight
 * for visible items. ItemClickListener moves the selection by flipping the items' visible flags
 * and selectedId, then reports the click to onItemSelected. QueryHandler stores a finished cursor
 * and calls onCursorLoaded, or closes the cursor if the activity is gone.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalneren.web.keywordsmsautoreply.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import app.billing.model.BaseItemData;

public abstract class ListSelectedActivity extends BaseActivity {

    private final static String TAG = "ListSelectedActivity";

    protected ItemAdapter adapter;
    protected Cursor cursor;
    /**
     * Timestamp of the selected item, or -1 for none; it is kept across recreation through
     * onSaveInstanceState.
     */
    protected long selectedId = -1L;

	protected Button cancelButton;

    @Override
    protected boolean onCreateContent(Bundle savedInstanceState) {

        // The subclass must already have set a content view containing cancel_button, or
        // findViewById returns null here.
        cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                logging.Logger.log(TAG, "cancelButton.onClick");
                finish();
            }
        });
        return true;
    }

    /**
     * adapter must be created before this call. Only selectedId is restored; the items' visible
     * flags are not changed here.
     */
    protected void loadItems(Bundle savedInstanceState, ArrayList<? extends BaseItemData> items) {
        if (savedInstanceState != null) {
            selectedId = savedInstanceState.getLong("selected_id");
        }

        adapter.clear();
        if (items != null) {
            // A null list leaves the adapter empty.
            adapter.addAll(items);
        }
    }

    protected ViewHolder createHolder(LayoutInflater inflater, View itemView, ViewGroup parent) {
        ViewHolder holder = newHolder();
        holder.titleView = itemView.findViewById(R.id.text);
		// init runs after titleView is set, so it can build on that field.
		holder.init(itemView);
        return holder;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("selected_id", selectedId);
        super.onSaveInstanceState(outState);
    }

	@Override
	protected void onDeleteModeChanged(boolean enabled) {
		if (enabled) {
			cancelButton.setVisibility(View.GONE);
		} else {
			cancelButton.setVisibility(View.VISIBLE);
		}
	}

    protected ViewHolder newHolder() {
        return new ViewHolder();
    }

    /**
     * lockCheckBox is not assigned in createHolder, so in multi-select mode it has to be set by
     * init or by a subclass holder from newHolder.
     */
    static class ViewHolder extends BaseActivity.DeleteViewHolder {
        public TextView titleView;
	    public CheckBox lockCheckBox;
    }

	protected int getItemLayoutResId() {
		return R.layout.simple_list_item;
	}

    protected boolean isMultiSelect() {
		return false;
	}

	protected boolean highlightSelected() { return true; }

	/**
	 * Hook run on every bind before the title text is set; the default does nothing.
	 */
	public void bindHolder(ViewHolder holder, BaseItemData item) {
	}

    protected abstract void onCursorLoaded();

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected class ItemAdapter extends ArrayAdapter<BaseItemData> {

        public ItemAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        /**
         * Linear scan by timestamp; a negative id, such as -1 for no selection, returns null at
         * once.
         */
        public BaseItemData findItemById(long id) {
            if (id >= 0) {
                for (int i = 0; i < getCount(); i++) {
                    BaseItemData item = getItem(i);
                    if (item != null && item.getTimestamp() == id) return item;
                }
            }
            return null;
        }

        @Override
        public void addAll(Collection<? extends BaseItemData> collection) {
            for (BaseItemData t : collection) {
                super.add(t);
            }
        }

        @Override
        public long getItemId(int position) {
            BaseItemData managesLanguageData = (BaseItemData)getItem(position);
            return managesLanguageData.getTimestamp();
        }

        @Override
        public View getView(final int position, View itemView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated once and their holder is stored in the tag; recycled rows
            // reuse that holder.
            if (itemView == null) {
                final LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(getItemLayoutResId(), parent, false);
                holder = createHolder(inflater, itemView, parent);
                itemView.setTag(holder);
            } else {
                holder = (ViewHolder) itemView.getTag();
            }

            final BaseItemData item = (BaseItemData)getItem(position);
	        if (isMultiSelect()) {
		        holder.lockCheckBox.setVisibility(View.VISIBLE);
		        // The listener is replaced before setChecked, so the call below writes this item's
		        // own lock state back to it and never changes the item a recycled row showed
		        // before.
		        holder.lockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			        @Override
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				        item.setLocked(isChecked);
			        }
		        });
		        holder.lockCheckBox.setChecked(item.isLocked());

	        }

            // The delete checkbox is looked up on every bind, and its checked state comes from
            // selectedIds, which holds timestamps.
            if (isSetupComplete()) {
                holder.deleteCheckBox =  itemView.findViewById(R.id.delete_id);
                holder.delimiter =  itemView.findViewById(R.id.checkbox_delim);
                if (setupDeleteCheckbox(position, holder)) {
                    boolean selected = selectedIds.contains(item.getTimestamp());
                    holder.deleteCheckBox.setChecked(selected);
                }
            }
            bindHolder(holder, item);
            holder.titleView.setText(item.toString());
	        // In multi-select mode the background and text colour are left as they are.
	        if (!isMultiSelect()) {
		        if (item.isVisible() && highlightSelected()) {
			        itemView.setBackgroundColor(getResources().getColor(R.color.selected_light_bg));
		        } else {
			        itemView.setBackgroundColor(getResources().getColor(R.color.light_bg));
		        }
		        holder.titleView.setTextColor(getResources().getColor(R.color.text));
	        }

            return itemView;
        }

    }


    protected abstract void onItemSelected(BaseItemData baseItemData);

    protected class QueryHandler extends AsyncQueryHandler {

        protected final WeakReference<Activity> activityRef;


        public QueryHandler(Context context, Activity activity) {
            super(context.getContentResolver());
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            if (logging.Logger.debugEnabled) { logging.Logger.log(TAG, "onQueryComplete"); }
            Activity activity = activityRef.get();
            // A live activity with a non-null cursor stores it and notifies the subclass; a null
            // cursor is ignored.
            if (activity != null && !activity.isFinishing()) {
                if (c != null) {
                    cursor = c;
                    if (logging.Logger.debugEnabled) logging.Logger.log(TAG, "onQueryComplete cursor count=" + c.getCount());
                    onCursorLoaded();
                }
            } else {
                // With the activity gone, no one will use the cursor, so it is closed here.
                if (c != null && ! c.isClosed()) {
                    if (logging.Logger.debugEnabled) { logging.Logger.log(TAG, "onQueryComplete. Activity finished. Close cursor"); }
                    c.close();
                }
            }
        }
    }

	protected class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (logging.Logger.debugEnabled) { logging.Logger.log(TAG, "onItemClick"); }
            // Clicks that arrive before the subclass creates the adapter are ignored.
            if (adapter == null) return;

            BaseItemData managesLanguageData = (BaseItemData) adapter.getItem(position);
            if (managesLanguageData != null) {
                // Example: with selectedId 5, clicking item 5 keeps it selected; clicking a hidden
                // item 7 shows it, hides item 5 and sets selectedId to 7; clicking a visible item
                // that is not item 5 hides it and clears selectedId to -1.
                if (managesLanguageData.getTimestamp() == selectedId) {
                    // the current selection stays selected
                    managesLanguageData.setVisible(true);
                } else if (managesLanguageData.isVisible()) {
                    managesLanguageData.setVisible(false);
                    selectedId = -1;
                } else {
                    managesLanguageData.setVisible(true);
                    if (selectedId >= 0) {
                        // deactivate previously selected
                        BaseItemData item = adapter.findItemById(selectedId);
                        if (item != null) item.setVisible(false);
                    }
                    selectedId = managesLanguageData.getTimestamp();
                }
                // Invalidating rebuilds every row, so the highlight follows the new visible flags.
                adapter.notifyDataSetInvalidated();
                // Called in every branch, including when the item was just deselected.
                onItemSelected(managesLanguageData);
            } else {
                if (logging.Logger.debugEnabled) logging.Logger.log(TAG, "Error click position : no return item for position " + position);
            }
        }
	}
	
}
