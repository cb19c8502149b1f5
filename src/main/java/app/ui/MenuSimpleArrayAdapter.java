/*
 * Feeds an expandable list from an array of MenuData. Each array element is a group, and its
 * getSubMenus list supplies that group's children. A group row shows a category header when the
 * category differs from the previous row and a divider when the next row shares the category, plus
 * an optional icon, feature image and background. The icon size is measured from the first decoded
 * feature image and cached in iconWidth and iconHeight for later rows. release clears the
 * activity, inflater and items, after which getGroupCount reports 0.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalneren.web.keywordsmsautoreply.R;

import app.billing.model.MenuData;

import logging.Logger;

import java.util.List;

public class MenuSimpleArrayAdapter extends BaseExpandableListAdapter {

	/**
	 * -1 means not yet measured. iconWidth and iconHeight are set together in getGroupView from
	 * the density-scaled feature bitmap.
	 */
	private int iconWidth = -1;

	private int iconHeight = -1;
	private LayoutInflater inflater;
	private AppCompatActivity activity;
	private MenuData[] items;

	public MenuSimpleArrayAdapter(AppCompatActivity activity, MenuData[] items) {

		this.activity = activity;
		this.items = items;

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void release() {
		items = null;
		activity = null;
		inflater = null;
	}

  @Override
  public Object getChild(int groupPosition, int childPosition) {
      // An out-of-range group, a negative child position, a null group or a missing sub-menu list
      // yields null rather than an exception.
      if (groupPosition < 0 || items.length <= groupPosition 
        || childPosition < 0 || items[groupPosition] == null || items[groupPosition].getSubMenus() == null) {
        return null;  
      }
      return items[groupPosition].getSubMenus().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      if (groupPosition < 0 || items.length <= groupPosition 
        || childPosition < 0 || items[groupPosition] == null || items[groupPosition].getSubMenus() == null) {
        // Returns -1 as the id under the same conditions that make getChild return null.
        return -1;  
      }
      return items[groupPosition].getSubMenus().get(childPosition).getRecordId();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
        View convertView, ViewGroup parent) {
      if (convertView == null) {
        // A row is inflated only when no recycled view is offered, and text1 is overwritten for
        // every child.
        convertView = inflater.inflate(R.layout.simple_list_item_1, null); 
      }
    
      TextView textView = convertView.findViewById(R.id.text1);
      textView.setText(((MenuData)getChild(groupPosition, childPosition)).getSubname());

      return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      // A group whose sub-menu list is null counts as having no children.
      if (groupPosition < 0 || items.length <= groupPosition) {
        return 0;  
      }

      List<MenuData> children = items[groupPosition].getSubMenus();
      return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
      if (groupPosition < 0 || items.length <= groupPosition) {
        return null;  
      }
      return items[groupPosition]; 
    }

    @Override
    public int getGroupCount() {
      return items != null ? items.length : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
      if (groupPosition < 0 || items.length <= groupPosition) {
        return -1;  
      }
      return items[groupPosition].getRecordId();
    }

    @Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Position 0 always gets the fixed first-item layout with no data bound. Every row
			// here is freshly inflated, and convertView is ignored.
			if (groupPosition == 0) {
				return inflater.inflate(R.layout.menu_first_item, parent, false);
			}
    	final View v = inflater.inflate(R.layout.menu_item, parent, false);
		  final MenuData previousItem = groupPosition == 0 ? null : items[groupPosition - 1];
			final MenuData item = items[groupPosition];
			final MenuData nextItem = groupPosition >= items.length - 1 ? null : items[groupPosition + 1];
			// Example: if items 1, 2 and 3 have categories 5, 5 and 7, item 1 gets a header when
			// item 0's category is not 5, plus a divider because item 2 shares category 5. Item 2
			// gets neither, since item 3's category is 7. Item 3 gets a header and no divider,
			// because it is last.
			final boolean needHeader = previousItem == null || previousItem.getCategoryId() != item.getCategoryId();
			final boolean needSeparator = nextItem != null && nextItem.getCategoryId() == item.getCategoryId();
			
			final TextView categoryNameView = v.findViewById(R.id.category_name);
			// A disabled item never shows the header, even where its category changes.
			if (needHeader && item.isEnabled()) {
			  categoryNameView.setText(item.getCategoryName());
        categoryNameView.setVisibility(View.VISIBLE);
			} else {
				categoryNameView.setVisibility(View.GONE);
			}
			final TextView labelView = v.findViewById(R.id.label);
			if (!TextUtils.isEmpty(item.getName())) {
				labelView.setText(item.getName());
			}

      // Until a feature image has been measured, this call receives -1 for both width and height.
      BitmapDrawable icon = item.getLeftImageDrawable(iconWidth, iconHeight);
      if (icon != null) {
        labelView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
      }

      int featureImgRes = item.resolveFeature(activity);
			if (featureImgRes > 0) {
        // Measurement runs only until one feature bitmap decodes; after that the cached size is
        // reused for every row.
        if (iconWidth < 0 || iconHeight < 0) {
          DisplayMetrics metrics = new DisplayMetrics();
          activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
          Bitmap bmp = null;
          try {
            bmp = BitmapFactory.decodeResource(activity.getResources(), item.resolveFeature(activity));
          } catch (Exception e) {
            Logger.error("MenuSimpleArrayAdapter", "decodeResource exception=" + e.getMessage(), e);
          }
          if (bmp != null) {
            // scale the icon size to the screen density
            iconWidth = bmp.getWidth() * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
            iconHeight = bmp.getHeight() * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
          }
        }
			  // This call resets all four compound drawables, so the feature image replaces any
			  // left icon set above.
			  labelView.setCompoundDrawablesWithIntrinsicBounds(item.resolveFeature(activity), 0, 0, 0);
			}

			BitmapDrawable image = item.getImageDrawable();
			if (image != null) {
				Bitmap bg = image.getBitmap();
				if (bg != null) {
					byte[] chunk = bg.getNinePatchChunk();
					// A nine-patch chunk makes the background stretch with the label. A plain
					// bitmap is used as-is, and the label is forced to the bitmap's height.
					if (NinePatch.isNinePatchChunk(chunk)) {
						Rect rect = new Rect();
						NinePatchDrawable npd = new NinePatchDrawable(activity.getResources(), bg, chunk, rect, "name3.9.png");
						labelView.setBackgroundDrawable(npd);
					} else {
						labelView.setBackgroundDrawable(image);
            if (Logger.loggingEnabled) {
              Logger.info("MenuSimpleArrayAdapter", "Set bg bitmap height " + bg.getHeight() + " width="+bg.getWidth());
            }
						labelView.setHeight(image.getBitmap().getHeight());
					}
				}
			}

     
			final View bottomBorder = v.findViewById(R.id.divider);
			// The divider shows only between consecutive rows of the same category.
			bottomBorder.setVisibility(needSeparator ? View.VISIBLE : View.GONE);
			return v;
		}

    @Override
    public boolean hasStableIds() {
      // Ids come from each item's getRecordId, which the list relies on to keep expansion state
      // across data changes.
      return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
    }
}
