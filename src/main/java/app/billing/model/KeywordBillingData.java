/*
 * Describes one purchasable keyword item: its sku and parent sku, period, count, price text, title
 * and descriptions, show order, type, and active and purchased flags. Instances come from a
 * database cursor row, from the full constructor, or from the empty constructor followed by
 * setters. Only some fields have setters, so the rest can be set only at construction.
 */
package app.billing.model;

import android.database.Cursor;

public class KeywordBillingData {
	private int recordId;
	private int billingId;
	private String sku;
	private String parentSku;
	private int period;
	private int count;
	private String price;
	private boolean active;
	private String title;
	private String priceDesc;
	private int showOrder;
	private String periodDesc;
	private String skuType;
	private long timestamp;
	private boolean purchased;

	/**
	 * Leaves every field at its default: null strings, zero numbers and false flags.
	 */
	public KeywordBillingData() {
	}

	/**
	 * Lists every field except timestamp, in declaration order except that purchased comes right
	 * after active.
	 */
	@Override
	public String toString() {
		StringBuilder strb = new StringBuilder("KeywordBillingData");
		strb.append(" : ");
		strb.append("id=").append(recordId);
		strb.append(" billingId=").append(billingId);
		strb.append(" sku=").append(sku);
		strb.append(" parentSku=").append(parentSku);
		strb.append(" period=").append(period);
		strb.append(" count=").append(count);
		strb.append(" price=").append(price);
		strb.append(" active=").append(active);
		strb.append(" purshesed=").append(purchased);
		strb.append(" title=").append(title);
		strb.append(" priceDesc=").append(priceDesc);
		strb.append(" showOrder=").append(showOrder);
		strb.append(" periodDesc=").append(periodDesc);
		strb.append(" skuType=").append(skuType);
		return strb.toString();
	}

	/**
	 * Sets everything but timestamp and purchased, which stay 0 and false until their setters run.
	 */
	public KeywordBillingData(int recordId, int billingId, String sku, String parentSku,
							  int period, int count, String price,
							  boolean active, String title,
							  String priceDesc, int showOrder, String periodDesc, String skuType) {
		super();
		this.recordId = recordId;
		this.billingId = billingId;
		this.sku = sku;
		this.parentSku = parentSku;
		this.period = period;
		this.count = count;
		this.price = price;
		this.active = active;
		this.title = title;
		this.priceDesc = priceDesc;
		this.showOrder = showOrder;
		this.periodDesc = periodDesc;
		this.skuType = skuType;
	}

	/**
	 * Reads columns by position, so the query must select them in exactly this order, billingId at
	 * 0 through skuType at 11. recordId, timestamp and purchased are not read and keep their
	 * defaults.
	 */
	public KeywordBillingData(Cursor c) {
		this.billingId = c.getInt(0);
		this.sku = c.getString(1);
		this.parentSku = c.getString(2);
		this.period = c.getInt(3);
		this.count = c.getInt(4);
		this.price = c.getString(5);
		// Column 6 counts as active only when it holds exactly 1; 0, 2 or any other value gives
		// false.
		this.active = c.getInt(6) == 1;
		this.title = c.getString(7);
		this.priceDesc = c.getString(8);
		this.showOrder = c.getInt(9);
		this.periodDesc = c.getString(10);
		this.skuType = c.getString(11);
	}

	public int getBillingId() {
		return billingId;
	}

	public int getCount() {
		return count;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getSku() {
		return sku;
	}

	public String getParentSku() {
		return parentSku;
	}

	public int getRecordId() {
		return recordId;
	}

	public int getPeriod() {
		return period;
	}

	public String getPeriodDesc() {
		return periodDesc;
	}

	public String getPrice() {
		return price;
	}

	public String getPriceDesc() {
		return priceDesc;
	}

	public int getShowOrder() {
		return showOrder;
	}

	public String getSkuType() {
		return skuType;
	}

	public String getTitle() {
		return title;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isPurchased() {
		return purchased;
	}

	public void setBillingId(int billingId) {
		this.billingId = billingId;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public void setPeriodDesc(String periodDesc) {
		this.periodDesc = periodDesc;
	}

	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}

}
