/*
 * Describes a contact group and the account it belongs to, adding a name, a member count and the
 * account label, name and type to the inherited item state. toString gives a short label for
 * display, while describe writes out every field for logging.
 */
package app.billing.model;

public class ContactGroupData extends BaseItemData {
    private String groupName;
    private int contactCount;
    private String accountLabel;
    private String accountName;
    private String accountType;

    /**
     * Reuses inherited fields under other labels: the timestamp is printed as id and the pending
     * flag as showGroupName.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder("ContactGroupData");
        sb.append(" group_name").append("=").append(groupName);
        sb.append(" contactCount").append("=").append(contactCount);
        sb.append(" id").append("=").append(timestamp);
        sb.append(" accountLabelString").append("=").append(accountLabel);
        sb.append(" showGroupName").append(super.pending).append("");

        sb.append(" accountName").append("=").append(accountName);
        sb.append(" accountType").append("=").append(accountType);
        return sb.toString();
    }

    public String getAccountLabel() {
        return accountLabel;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setAccountLabel(String accountLabel) {
        this.accountLabel = accountLabel;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setContactCount(int contactCount) {
        this.contactCount = contactCount;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Produces the group name with its count in parentheses, e.g. groupName "Family" and
     * contactCount 4 give "Family (4)"; a null name prints as "null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(groupName).append(" (").append(contactCount).append(")");
        return sb.toString();
    }

}
