/*
 * Builds the menu as an ordered array of MenuData entries. Most entries carry a localized label, a
 * drawable icon, a category id, an enabled flag, a static flag and the class name of the screen to
 * open. Feature checks in AppConfig decide whether the sent list entry and the two keyword entries
 * appear. getMenuIcon supplies a replacement icon for the check-update entry, found by matching
 * its localized label.
 */
package app.billing.model;

import android.content.Context;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.web.keywordsmsautoreply.R;

import java.util.ArrayList;

public class MenuFactory {

	/**
	 * Some entries are added only when a feature check passes, so positions after them shift.
	 * Callers should find entries by name or activity, not by index.
	 */
	public static MenuData[] buildMenu(Context context) {
		// The status entry opens whichever screen name the application class returns for this
		// context, so its target can vary, unlike the fixed class names below.
		String statusList = CallsAutoresponderApplication.getStatusActivity(context);

		// True when hasMms is true or isSaveSmsInNative is false; e.g. hasMms false and
		// isSaveSmsInNative true gives false, and the sent list entry is left out.
		boolean blockingAvailable = AppConfig.hasMms(context) || !AppConfig.isSaveSmsInNative(context);
		boolean keywordsAvailable = AppConfig.hasKeywords(context);
		AppConfig.isWhatsappResponderEnabled(context);
		ArrayList<MenuData> menus = new ArrayList<MenuData>();
		// The first entry has no label and no target screen, only the launcher icon.
		menus.add(new MenuData(null, R.mipmap.ic_launcher, 1, false, true, null));
		// The login and logout entries open the same activity class; nothing here decides which
		// one applies.
		menus.add(new MenuData(context.getString(R.string.menu_facebook_login), R.drawable.ic_menu_login, 1, false, true,
				"com.facebook.accountkit.AccountKitActivity"));
		menus.add(new MenuData(context.getString(R.string.menu_facebook_logout), R.drawable.ic_menu_logout, 1, false, true,
				"com.facebook.accountkit.AccountKitActivity"));
		menus.add(new MenuData(context.getString(R.string.menu_set_status),
				R.drawable.ic_set_status_turn_status, 1, false, true, statusList));
		menus.add(new MenuData(context.getString(R.string.menu_edit_responder_status), R.drawable.ic_edistatus_plus, 1, false, true,
				"com.zalneren.callsautoresponder.screen.EditResponderStatus"));
		menus.add(new MenuData(context.getString(R.string.menu_edit_keyword_status), R.drawable.ic_menu_add_status, 1, false, true,
				"com.zalneren.callsautoresponder.screen.EditKeywordRespStatus"));
		menus.add(new MenuData(context.getString(R.string.menu_edit_sender_status), R.drawable.ic_add_edit_schedule, 1, false, true,
				"com.zalneren.callsautoresponder.screen.EditSenderStatus"));
		menus.add(new MenuData(context.getString(R.string.menu_subscription_management), R.drawable.ic_subscription_management, 1, false,
				true, "com.zalneren.callsautoresponder.screen.EditSubscriptionMessage"));
		menus.add(new MenuData(context.getString(R.string.menu_settings), R.drawable.ic_menu_settings, 1, false, true,
				"com.zalneren.callsautoresponder.screen.Settings_1"));
		menus.add(new MenuData(context.getString(R.string.menu_whats_settings), R.drawable.ic_menu_whats_settings, 1, false, true,
				"com.zalneren.callsautoresponder.screen.Settings_2"));
		if (blockingAvailable){
			menus.add(new MenuData(context.getString(R.string.menu_sent_list), R.drawable.ic_menu_sent_list, 1, false, true,
					"com.zalneren.callsautoresponder.screen.ReportsList"));
		}
		if (keywordsAvailable) {
			menus.add(new MenuData(context.getString(R.string.menu_keyword_dashboard), R.drawable.ic_subscription_managment, 1, false,
					true, "com.zalneren.callsautoresponder.screen.InsertKeywordCode"));
			menus.add(new MenuData(context.getString(R.string.keyword_rewards_title), R.drawable.ic_subscription_managment, 1, false,
					true, "com.zalneren.callsautoresponder.screen.RewardsKeywords"));
		}
		menus.add(new MenuData(context.getString(R.string.menu_import_csv_profiles), R.drawable.ic_csv_import, 1, false, true,
				"com.zalneren.callsautoresponder.screen.ImportCSVProfiles"));
		menus.add(new MenuData(context.getString(R.string.menu_backup), R.drawable.ic_menu_backup, 1, false, true,
				"com.zalneren.callsautoresponder.screen.BackupStore"));
		menus.add(new MenuData(context.getString(R.string.menu_group_management), R.drawable.ic_group_managment, 1, false, true,
				"com.zalneren.callsautoresponder.screen.GroupChooser"));
		menus.add(new MenuData(context.getString(R.string.menu_subscription), R.drawable.ic_subscription_managment, 1, false, true,
				"com.zalneren.callsautoresponder.screen.Subscription"));
		menus.add(new MenuData(context.getString(R.string.menu_diagnostic), R.drawable.ic_menu_diagnostic, 1, false, true,
				"com.zalneren.callsautoresponder.screen.Diagnostic"));
		// Help, check update, about and copy db use category 6, feature request and bug report use
		// 4, rate us uses 5, and every entry above uses 1.
		menus.add(new MenuData(context.getString(R.string.menu_help), R.drawable.ic_menu_help, 6, false, true,
				"com.zalneren.callsautoresponder.screen.Help"));
		// Check update and copy db carry an empty activity string, so they have no class to
		// launch.
		menus.add(new MenuData(context.getString(R.string.menu_check_update),
				R.drawable.ic_menu_about, 6, false, true, ""));
		menus.add(new MenuData(context.getString(R.string.menu_about), R.drawable.ic_menu_about, 6, false, true,
				"com.zalneren.callsautoresponder.screen.About"));
		// Feature request, bug report and rate us are the only entries created enabled; every
		// entry in this method is created static.
		menus.add(new MenuData(context.getString(R.string.menu_request_feature), R.drawable.ic_menu_feature_request,
										  4, true, true, "com.zalneren.callsautoresponder.screen.FeatureRequest"));
		menus.add(new MenuData(context.getString(R.string.menu_bug_report), R.drawable.ic_menu_bug_report, 
										  4, true, true, "com.zalneren.callsautoresponder.screen.BugReport"));
		menus.add(new MenuData(context.getString(R.string.menu_rate_us), R.drawable.ic_menu_rate_us, 
										  5, true, true, "com.zalneren.callsautoresponder.screen.SupportUs"));
		menus.add(new MenuData(context.getString(R.string.menu_copy_db), R.drawable.ic_menu_help, 6, false, true, ""));
		// With neither optional group the array holds 22 entries; the sent list check adds 1 and
		// the keyword check adds 2, up to 25.
		return menus.toArray(new MenuData[menus.size()]);
	}

	/**
	 * Returns the update icon when menuName equals the localized check-update label, and 0 for any
	 * other name. A null menuName throws NullPointerException.
	 */
	public static int getMenuIcon(Context context, String menuName) {
		if (menuName.equals(context.getString(R.string.menu_check_update))) {
			return R.drawable.ic_menu_update;
		}
		return 0;
	}
}
