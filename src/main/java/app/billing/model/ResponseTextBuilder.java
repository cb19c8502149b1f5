/*
 * Appends optional lines to an auto-reply text. When both subscriptions and keywords are enabled,
 * the found `Status`'s flags select, in this order, the opt-in summary from its `MessageInfo` and
 * the subscription messages of types 4, 7 and 5. Each added part starts on a new line.
 */
package app.billing.model;

import android.content.Context;
import android.text.TextUtils;

import app.db.DbHandler;

import com.zalneren.callsautoresponder.data.Status;

import java.util.ArrayList;

public class ResponseTextBuilder {

    public static String buildResponseText(Context context, Status foundStatus, String responseText) {
        // Without subscriptions the text comes back unchanged; with subscriptions but no keywords,
        // an equal copy is returned.
        if (!AppConfig.hasSubscription(context)) {
            return responseText;
        }
        StringBuilder sb = new StringBuilder(responseText);

        DbHandler dbHandler = DbHandler.getInstance(context);
        // Subscription rows are loaded once and searched again for each flag below.
        ArrayList<SubscriptionData> subscription = dbHandler.getSubscriptionsTable().getSubscriptions(-1);
        if (AppConfig.hasKeywords(context)) {
            if (foundStatus.isSendOptIn()) {
                int statusId = foundStatus.getId();
                MessageInfo msgInfo = dbHandler.getMessageInfoDao().getMessageInfo(statusId);
                sb.append(AppConfig.NEWLINE).append(msgInfo.getSummary());
            }
            if (foundStatus.isAddLegalText()) {
                String titleText = SubscriptionData.findMessageByType(subscription, 4);
                if (!TextUtils.isEmpty(titleText)) {
                    sb.append(AppConfig.NEWLINE).append(titleText);
                }
            }
            if (foundStatus.isAddPrivacyPolicy()) {
                String keyword = SubscriptionData.findMessageByType(subscription, 7);
                String keywordText = SubscriptionData.findKeywordsByType(subscription, 7);
                // Appended only when both the type 7 message and its keywords are non-empty,
                // joined by one space, so `"Reply"` and `"STOP"` add the line `"Reply STOP"`.
                if (!TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(keywordText)) {
                    sb.append(AppConfig.NEWLINE).append(keyword).append(" ").append(keywordText);
                }
            }
            // Added last, after every other optional part.
            if (foundStatus.isAddSignature()) {
                String footer = SubscriptionData.findMessageByType(subscription, 5);
                if (!TextUtils.isEmpty(footer)) {
                    sb.append(AppConfig.NEWLINE).append(footer);
                }
            }
        }
        return sb.toString();
    }
}
