/*
 * Supplies three fixed billing items, in array order "1m", "3m" and "12m", which
 * KeywordIaBillingTable.initDefaults inserts into the keywordiabilling table after its built-in
 * trial and bonus items.
 */
package app.db;

import android.content.Context;

import app.billing.model.KeywordBillingData;

import java.util.ArrayList;
import java.util.List;

public class BillingDefaults {

    /**
     * The context is never read, and each call builds new objects, so a caller can change them
     * without affecting later calls.
     */
    public static KeywordBillingData[] getDefaultBillingItems(Context context) {
        List<KeywordBillingData> billingDataList = new ArrayList<>();
        KeywordBillingData defaultData = new KeywordBillingData(-1, -1, "1m", "1m", 1, Integer.MAX_VALUE, "$12.90",
                true, "", "43 Cents/day", 2, "", "subs");
        billingDataList.add(defaultData);
        defaultData = new KeywordBillingData(-1, -1, "3m", "3m", 3, Integer.MAX_VALUE, "$35.50",
                true, "", "39 Cents/day", 3, "", "subs");
        billingDataList.add(defaultData);
        defaultData = new KeywordBillingData(-1, -1, "12m", "12m", 12, Integer.MAX_VALUE, "$128.50",
                true, "", "35 Cents/day", 4, "", "subs");
        billingDataList.add(defaultData);

        return billingDataList.toArray(new KeywordBillingData[billingDataList.size()]);
    }
}
