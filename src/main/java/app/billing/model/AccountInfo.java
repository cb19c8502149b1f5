package app.billing.model;

/**
 * A device account (type and name) that contacts can be added to; the spinner shows its name.
 */
public class AccountInfo {

    private final String accountType;
    private final String accountName;

    public AccountInfo(String accountType, String accountName) {
        this.accountType = accountType;
        this.accountName = accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getAccountName() {
        return accountName;
    }

    @Override
    public String toString() {
        return accountName;
    }
}
