/*
 * Models one menu entry: a display name and subname, an icon as raw bytes or as a resource id,
 * optional image bytes, category and group ids, a target activity name or link, enabled and static
 * flags, a sku and feature tag, and an optional list of child entries. Drawables are decoded from
 * the stored bytes on every call and are not cached. resolveFeature asks the database through
 * DbHandler for an icon resource and falls back to the resource id given at construction.
 */
package app.billing.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import app.db.DbHandler;
import logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class MenuData {
	/**
	 * Ids default to -1, which toString shows for entries built without a record id.
	 */
	private int recordId = -1;
	private int groupId = -1;
	private String name = null;
	private String subname = null;
	private byte[] leftIconBytes = null;
	private int leftImageRes = -1;
	private byte[] imageBytes = null;
	private int categoryId = -1;
	private String categoryName = null;
	private boolean enabled = false;
	private String activity = null;
	private String link = null;
	private boolean staticFlag;
	private String sku = null;
	private String appFeature = null;
	private boolean visible = false;

	/**
	 * Stays null until the first addSubMenu call, so getSubMenus can return null; hasSubMenus
	 * treats null and empty alike.
	 */
	private List<MenuData> subMenus = null;

	/**
	 * Creates the list on first use. There is no duplicate check, so the same child can be added
	 * more than once.
	 */
	public void addSubMenu(MenuData subMenu) {
		if (subMenus == null) {
			subMenus = new ArrayList<MenuData>();
		}
		subMenus.add(subMenu);
	}

	/**
	 * Decodes imageBytes afresh on each call and returns null when no bytes are stored.
	 */
	public BitmapDrawable getImageDrawable() {
		if (imageBytes == null) {
			return null;
		}
		return new BitmapDrawable(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
	}

	/**
	 * Decodes the icon bytes and, when both requested sizes are positive, scales to exactly that
	 * size with filtering regardless of aspect ratio; e.g. 0 and 48 keep the decoded size. Returns
	 * null when no bytes are stored, when decoding yields no bitmap, or when decoding throws,
	 * which is logged if logging is on.
	 */
	public BitmapDrawable getLeftImageDrawable(int reqWidth, int reqHeight) {
		if (leftIconBytes == null) {
			return null;
		}
		try {
			Bitmap bmp = BitmapFactory.decodeByteArray(leftIconBytes, 0, leftIconBytes.length);
			if (bmp != null && reqWidth > 0 && reqHeight > 0) {
				bmp = Bitmap.createScaledBitmap(bmp, reqWidth, reqHeight, true);
			}
			if (bmp != null) {
				return new BitmapDrawable(bmp);
			}
		} catch (Exception ex) {
			if (Logger.enabled) {
				Logger.debug("MenuData", "getLeftImgDrawable exception " + ex.getMessage());
			}

		}
		return null;
	}

	// Falls back to the left image resource when the database has no entry for this name
	public int resolveFeature(Context context) {
		int featureId = DbHandler.getInstance(context).getKeywordDao().getIconRes(name);
		// A result of 0 counts as found; only negative values fall back.
		if (featureId < 0) {
			return leftImageRes;
		}
		return featureId;
	}

	/**
	 * Reports the byte arrays by length only, printing "null" when absent, so no image data is
	 * dumped. groupId, enabled, activity and the child list are not included.
	 */
	@Override
	public String toString() {
		StringBuilder strb = new StringBuilder("MenuData : ");
		strb.append(" id:").append(recordId);
		strb.append(" name:").append(name);
		strb.append(" subname:").append(subname);
		strb.append(" left icon length:").append(leftIconBytes == null ? "null" : leftIconBytes.length);
		strb.append(" left image:").append(leftImageRes);
		strb.append(" img length:").append(imageBytes == null ? "null" : imageBytes.length);
		strb.append(" category id:").append(categoryId);
		strb.append(" category :").append(categoryName);
		strb.append(" link:").append(link);
		strb.append(" static:").append(staticFlag);
		strb.append(" sku:").append(sku);
		strb.append(" appFeature=").append(appFeature);
		strb.append(" visible=").append(visible);
		return strb.toString();
	}

	public MenuData() {
	}

	/**
	 * MenuFactory uses this constructor for the built-in entries. recordId, groupId and subname
	 * keep their defaults and no icon bytes are set, so getLeftImageDrawable returns null for
	 * these entries.
	 */
	public MenuData(String menuName, int leftImage, int category, boolean enabled, boolean isStatic, String activityName) {
		super();
		this.name = menuName;
		this.leftImageRes = leftImage;
		this.categoryId = category;
		setEnabled(enabled);
		setStatic(isStatic);
		this.activity = activityName;

	}

	/**
	 * leftImage is the icon byte array and image the icon resource id, while img holds the
	 * separate image bytes returned by getImageBytes.
	 */
	public MenuData(int recordId, String name, String subname, byte[] leftImage, int image, byte[] img, String activity, String link,
			int categoryId, String categoryName, boolean enabled, boolean staticFlag, int groupId, String SKU, String feature, boolean visible) {
		super();
		this.recordId = recordId;
		this.name = name;
		this.subname = subname;
		this.leftIconBytes = leftImage;
		this.leftImageRes = image;
		this.activity = activity;
		this.link = link;
		this.categoryId = categoryId;
		this.categoryName = categoryName;
		setEnabled(enabled);
		this.imageBytes = img;
		this.staticFlag = staticFlag;
		this.groupId = groupId;
		this.sku = SKU;
		this.visible = visible;
		this.setAppFeature(feature);
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public void setSubname(String subname) {
		this.subname = subname;
	}

	public void setStatic(boolean staticFlag) {
		this.staticFlag = staticFlag;
	}

	public void setLeftIconBytes(byte[] leftIconBytes) {
		this.leftIconBytes = leftIconBytes;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getAppFeature() {
		return appFeature;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getRecordId() {
		return recordId;
	}

	public byte[] getImageBytes() {
		return imageBytes;
	}

	public String getLink() {
		return link;
	}

	public String getName() {
		return name;
	}

	public String getSku() {
		return sku;
	}

	public List<MenuData> getSubMenus() {
		return subMenus;
	}

	public String getSubname() {
		return subname;
	}

	public byte[] getLeftIconBytes() {
		return leftIconBytes;
	}

	public String getActivity() {
		return activity;
	}

	public int getGroupId() {
		return groupId;
	}

	public boolean hasSubMenus() {
		return subMenus != null && subMenus.size() > 0;
	}

	public boolean isStatic() {
		return staticFlag;
	}

	public void setAppFeature(String appFeature) {
		this.appFeature = appFeature;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setImageBytes(byte[] imageBytes) {
		this.imageBytes = imageBytes;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setName(String name) {
		this.name = name;
	}

}
