/*
 * Pairs a name with an appConsts string; recordId starts at -1 and nothing here changes it.
 */
package app.billing.model;

public class IaBillingData {
	private int recordId = -1;
	private String name;
	private String appConsts;

	public IaBillingData(String name, String appConsts) {
		super();
		this.name = name;
		this.appConsts = appConsts;
	}

	public String getAppConsts() {
		return appConsts;
	}

	public String getName() {
		return name;
	}

	/**
	 * Output has the form "IaBillingData : id=-1 name=... appConsts=...".
	 */
	@Override
	public String toString() {
		StringBuilder strb = new StringBuilder("IaBillingData");
		strb.append(" : ");
		strb.append("id=").append(recordId);
		strb.append(" name=").append(name);
		strb.append(" appConsts=").append(appConsts);
		return strb.toString();
	}

}
