/*
 * Binds the views of the report_list_item layout to typed fields, so callers can reach them
 * without doing their own id lookups. inflate builds the view tree from that layout and hands it
 * to bind; bind can also be called directly on a tree built elsewhere. bind looks up each required
 * child id in a fixed order. Only when all of them are found does it pass them, with the root, to
 * the private constructor, which stores each in a final field. The first id that cannot be found
 * stops the lookup and raises a NullPointerException naming that id, so a binding object is never
 * made with a null field.
 */
package app.binding;

import androidx.viewbinding.ViewBindings;
import com.zalneren.web.keywordsmsautoreply.R;

/**
 * Holds one final reference per bound view. Because the constructor is private, instances come
 * only from bind, either called directly or through inflate.
 */
public final class ReportListItemBinding {
  /**
   * Kept private and exposed through getRoot. The same object is also published as
   * contentLayout.
   */
  @androidx.annotation.NonNull
  private final android.widget.LinearLayout rootView;

  /**
   * Most views here come in pairs: a TextView whose name ends in Count and a LinearLayout whose
   * name ends in Layout. Each is found by its own id, so renaming or removing either id in the
   * layout makes bind fail for the whole item.
   */
  @androidx.annotation.NonNull
  public final android.widget.TextView cancelCount;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout cancelingLayout;

  /**
   * Typed as a plain View, so any widget class placed under R.id.default_delim is accepted by bind
   * without a cast failure.
   */
  @androidx.annotation.NonNull
  public final android.view.View defaultDelim;

  /**
   * Must be an ImageView in the layout: bind assigns the lookup result to an ImageView local, so a
   * different widget class under its id throws ClassCastException.
   */
  @androidx.annotation.NonNull
  public final android.widget.ImageView details;

  @androidx.annotation.NonNull
  public final android.widget.TextView discordCount;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout discordLayout;

  @androidx.annotation.NonNull
  public final android.widget.TextView errorCount;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout errorLayout;

  @androidx.annotation.NonNull
  public final android.widget.TextView facebookCount;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout facebookLayout;

  @androidx.annotation.NonNull
  public final android.widget.TextView googleVoiceCount;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout googleVoiceLayout;

  @androidx.annotation.NonNull
  public final android.widget.TextView hangoutsCount;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout hangoutsLayout;

  @androidx.annotation.NonNull
  public final android.widget.TextView instagramCount;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout instagramLayout;

  @androidx.annotation.NonNull
  public final android.widget.TextView kakaoTalkCount;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout kakaoTalkLayout;

  @androidx.annotation.NonNull
  public final android.widget.TextView lineCount;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout lineLayout;

  @androidx.annotation.NonNull
  public final android.widget.TextView linkedinCount;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout linkedinLayout;

  @androidx.annotation.NonNull
  public final android.widget.TextView mmsCount;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout mmsLayout;

  @androidx.annotation.NonNull
  public final android.widget.TextView msTeamsCount;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout msTeamsLayout;

  @androidx.annotation.NonNull
  public final android.widget.TextView profileName;

  @androidx.annotation.NonNull
  public final android.widget.TextView sendingCount;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout sendingLayout;

  @androidx.annotation.NonNull
  public final android.widget.TextView sentCount;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout sentLayout;

  /**
   * Not looked up by id. bind sets it to the root view itself, so it is always the same object as
   * rootView and getRoot().
   */
  @androidx.annotation.NonNull
  public final android.widget.LinearLayout contentLayout;

  @androidx.annotation.NonNull
  public final android.widget.TextView signalCount;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout signalLayout;

  @androidx.annotation.NonNull
  public final android.widget.TextView skypeCount;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout skypeLayout;

  @androidx.annotation.NonNull
  public final android.widget.TextView startSendingTime;

  @androidx.annotation.NonNull
  public final android.widget.TextView telegramCount;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout telegramLayout;

  @androidx.annotation.NonNull
  public final android.widget.ImageView userMarked;

  @androidx.annotation.NonNull
  public final android.widget.ImageView userPic;

  @androidx.annotation.NonNull
  public final android.widget.TextView viberCount;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout viberLayout;

  @androidx.annotation.NonNull
  public final android.widget.TextView whatsBusinessCount;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout whatsBusinessLayout;

  @androidx.annotation.NonNull
  public final android.widget.TextView whatsCount;

  @androidx.annotation.NonNull
  public final android.widget.LinearLayout whatsLayout;

  /**
   * Only stores its arguments. The argument order must match the call in bind exactly: many
   * adjacent parameters share a type, so a swap would still compile but would wire the wrong view
   * to a field.
   */
  private ReportListItemBinding(@androidx.annotation.NonNull android.widget.LinearLayout rootView,
      @androidx.annotation.NonNull android.widget.TextView cancelCount,
      @androidx.annotation.NonNull android.widget.LinearLayout cancelingLayout,
      @androidx.annotation.NonNull android.view.View defaultDelim,
      @androidx.annotation.NonNull android.widget.ImageView details,
      @androidx.annotation.NonNull android.widget.TextView discordCount,
      @androidx.annotation.NonNull android.widget.LinearLayout discordLayout,
      @androidx.annotation.NonNull android.widget.TextView errorCount,
      @androidx.annotation.NonNull android.widget.LinearLayout errorLayout,
      @androidx.annotation.NonNull android.widget.TextView facebookCount,
      @androidx.annotation.NonNull android.widget.LinearLayout facebookLayout,
      @androidx.annotation.NonNull android.widget.TextView googleVoiceCount,
      @androidx.annotation.NonNull android.widget.LinearLayout googleVoiceLayout,
      @androidx.annotation.NonNull android.widget.TextView hangoutsCount,
      @androidx.annotation.NonNull android.widget.LinearLayout hangoutsLayout,
      @androidx.annotation.NonNull android.widget.TextView instagramCount,
      @androidx.annotation.NonNull android.widget.LinearLayout instagramLayout,
      @androidx.annotation.NonNull android.widget.TextView kakaoTalkCount,
      @androidx.annotation.NonNull android.widget.LinearLayout kakaoTalkLayout,
      @androidx.annotation.NonNull android.widget.TextView lineCount,
      @androidx.annotation.NonNull android.widget.LinearLayout lineLayout,
      @androidx.annotation.NonNull android.widget.TextView linkedinCount,
      @androidx.annotation.NonNull android.widget.LinearLayout linkedinLayout,
      @androidx.annotation.NonNull android.widget.TextView mmsCount,
      @androidx.annotation.NonNull android.widget.LinearLayout mmsLayout,
      @androidx.annotation.NonNull android.widget.TextView msTeamsCount,
      @androidx.annotation.NonNull android.widget.LinearLayout msTeamsLayout,
      @androidx.annotation.NonNull android.widget.TextView profileName,
      @androidx.annotation.NonNull android.widget.TextView sendingCount,
      @androidx.annotation.NonNull android.widget.LinearLayout sendingLayout,
      @androidx.annotation.NonNull android.widget.TextView sentCount,
      @androidx.annotation.NonNull android.widget.LinearLayout sentLayout,
      @androidx.annotation.NonNull android.widget.LinearLayout contentLayout,
      @androidx.annotation.NonNull android.widget.TextView signalCount,
      @androidx.annotation.NonNull android.widget.LinearLayout signalLayout,
      @androidx.annotation.NonNull android.widget.TextView skypeCount,
      @androidx.annotation.NonNull android.widget.LinearLayout skypeLayout,
      @androidx.annotation.NonNull android.widget.TextView startSendingTime,
      @androidx.annotation.NonNull android.widget.TextView telegramCount,
      @androidx.annotation.NonNull android.widget.LinearLayout telegramLayout,
      @androidx.annotation.NonNull android.widget.ImageView userMarked,
      @androidx.annotation.NonNull android.widget.ImageView userPic,
      @androidx.annotation.NonNull android.widget.TextView viberCount,
      @androidx.annotation.NonNull android.widget.LinearLayout viberLayout,
      @androidx.annotation.NonNull android.widget.TextView whatsBusinessCount,
      @androidx.annotation.NonNull android.widget.LinearLayout whatsBusinessLayout,
      @androidx.annotation.NonNull android.widget.TextView whatsCount,
      @androidx.annotation.NonNull android.widget.LinearLayout whatsLayout) {
    // Plain assignments with no checks here, because bind has already rejected every null before
    // calling.
    this.rootView = rootView;
    this.cancelCount = cancelCount;
    this.cancelingLayout = cancelingLayout;
    this.defaultDelim = defaultDelim;
    this.details = details;
    this.discordCount = discordCount;
    this.discordLayout = discordLayout;
    this.errorCount = errorCount;
    this.errorLayout = errorLayout;
    this.facebookCount = facebookCount;
    this.facebookLayout = facebookLayout;
    this.googleVoiceCount = googleVoiceCount;
    this.googleVoiceLayout = googleVoiceLayout;
    this.hangoutsCount = hangoutsCount;
    this.hangoutsLayout = hangoutsLayout;
    this.instagramCount = instagramCount;
    this.instagramLayout = instagramLayout;
    this.kakaoTalkCount = kakaoTalkCount;
    this.kakaoTalkLayout = kakaoTalkLayout;
    this.lineCount = lineCount;
    this.lineLayout = lineLayout;
    this.linkedinCount = linkedinCount;
    this.linkedinLayout = linkedinLayout;
    this.mmsCount = mmsCount;
    this.mmsLayout = mmsLayout;
    this.msTeamsCount = msTeamsCount;
    this.msTeamsLayout = msTeamsLayout;
    this.profileName = profileName;
    this.sendingCount = sendingCount;
    this.sendingLayout = sendingLayout;
    this.sentCount = sentCount;
    this.sentLayout = sentLayout;
    this.contentLayout = contentLayout;
    this.signalCount = signalCount;
    this.signalLayout = signalLayout;
    this.skypeCount = skypeCount;
    this.skypeLayout = skypeLayout;
    this.startSendingTime = startSendingTime;
    this.telegramCount = telegramCount;
    this.telegramLayout = telegramLayout;
    this.userMarked = userMarked;
    this.userPic = userPic;
    this.viberCount = viberCount;
    this.viberLayout = viberLayout;
    this.whatsBusinessCount = whatsBusinessCount;
    this.whatsBusinessLayout = whatsBusinessLayout;
    this.whatsCount = whatsCount;
    this.whatsLayout = whatsLayout;
  }

  /**
   * Returns the same LinearLayout that was passed to bind, or that inflate produced.
   */
  @androidx.annotation.NonNull
  public android.widget.LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Accepts any View but needs a LinearLayout root. If the root is not a ViewGroup, the first
   * lookup finds nothing and a missing id is reported. If it is a ViewGroup but not a
   * LinearLayout, the contentLayout cast, done right after sent_layout is found, throws
   * ClassCastException. So an earlier missing id is reported first, but a later one is not.
   */
  @androidx.annotation.NonNull
  public static ReportListItemBinding bind(@androidx.annotation.NonNull android.view.View rootView)
       {
    // Declared outside the labeled block so that after a break it still holds the id whose lookup
    // just failed, and the code after the block can name it.
    int id;
    // Labeled block used as a single failure exit. Every failed lookup breaks out here and skips
    // the return, while the success path returns from inside the block.
    missingId: {
      id = R.id.cancel_count;
      // findChildViewById looks the id up among the descendants of rootView and returns null when
      // no view has it. The result type comes from the assignment, so a view of another class
      // under this id throws ClassCastException here instead of returning null.
      android.widget.TextView cancelCount = ViewBindings.findChildViewById(rootView, id);
      // Each lookup is checked before the next one runs, so only the first missing id in this
      // order is ever reported. Example: if both error_count and whats_layout are absent, the
      // exception names error_count and whats_layout is never searched.
      if (cancelCount == null) {
        break missingId;
      }

      id = R.id.canceling_layout;
      android.widget.LinearLayout cancelingLayout = ViewBindings.findChildViewById(rootView, id);
      if (cancelingLayout == null) {
        break missingId;
      }

      id = R.id.default_delim;
      android.view.View defaultDelim = ViewBindings.findChildViewById(rootView, id);
      if (defaultDelim == null) {
        break missingId;
      }

      // The resource id is spelled detatils while the local and the field are named details, so
      // search for the id, not the field name, when editing the layout.
      id = R.id.detatils;
      android.widget.ImageView details = ViewBindings.findChildViewById(rootView, id);
      if (details == null) {
        break missingId;
      }

      id = R.id.discord_count;
      android.widget.TextView discordCount = ViewBindings.findChildViewById(rootView, id);
      if (discordCount == null) {
        break missingId;
      }

      id = R.id.discord_layout;
      android.widget.LinearLayout discordLayout = ViewBindings.findChildViewById(rootView, id);
      if (discordLayout == null) {
        break missingId;
      }

      id = R.id.error_count;
      android.widget.TextView errorCount = ViewBindings.findChildViewById(rootView, id);
      if (errorCount == null) {
        break missingId;
      }

      id = R.id.error_layout;
      android.widget.LinearLayout errorLayout = ViewBindings.findChildViewById(rootView, id);
      if (errorLayout == null) {
        break missingId;
      }

      id = R.id.facebook_count;
      android.widget.TextView facebookCount = ViewBindings.findChildViewById(rootView, id);
      if (facebookCount == null) {
        break missingId;
      }

      id = R.id.facebook_layout;
      android.widget.LinearLayout facebookLayout = ViewBindings.findChildViewById(rootView, id);
      if (facebookLayout == null) {
        break missingId;
      }

      id = R.id.google_voice_count;
      android.widget.TextView googleVoiceCount = ViewBindings.findChildViewById(rootView, id);
      if (googleVoiceCount == null) {
        break missingId;
      }

      id = R.id.google_voice_layout;
      android.widget.LinearLayout googleVoiceLayout = ViewBindings.findChildViewById(rootView, id);
      if (googleVoiceLayout == null) {
        break missingId;
      }

      id = R.id.hangouts_count;
      android.widget.TextView hangoutsCount = ViewBindings.findChildViewById(rootView, id);
      if (hangoutsCount == null) {
        break missingId;
      }

      id = R.id.hangouts_layout;
      android.widget.LinearLayout hangoutsLayout = ViewBindings.findChildViewById(rootView, id);
      if (hangoutsLayout == null) {
        break missingId;
      }

      id = R.id.instagram_count;
      android.widget.TextView instagramCount = ViewBindings.findChildViewById(rootView, id);
      if (instagramCount == null) {
        break missingId;
      }

      id = R.id.instagram_layout;
      android.widget.LinearLayout instagramLayout = ViewBindings.findChildViewById(rootView, id);
      if (instagramLayout == null) {
        break missingId;
      }

      id = R.id.kakao_talk_count;
      android.widget.TextView kakaoTalkCount = ViewBindings.findChildViewById(rootView, id);
      if (kakaoTalkCount == null) {
        break missingId;
      }

      id = R.id.kakao_talk_layout;
      android.widget.LinearLayout kakaoTalkLayout = ViewBindings.findChildViewById(rootView, id);
      if (kakaoTalkLayout == null) {
        break missingId;
      }

      id = R.id.line_count;
      android.widget.TextView lineCount = ViewBindings.findChildViewById(rootView, id);
      if (lineCount == null) {
        break missingId;
      }

      id = R.id.line_layout;
      android.widget.LinearLayout lineLayout = ViewBindings.findChildViewById(rootView, id);
      if (lineLayout == null) {
        break missingId;
      }

      id = R.id.linkedin_count;
      android.widget.TextView linkedinCount = ViewBindings.findChildViewById(rootView, id);
      if (linkedinCount == null) {
        break missingId;
      }

      id = R.id.linkedin_layout;
      android.widget.LinearLayout linkedinLayout = ViewBindings.findChildViewById(rootView, id);
      if (linkedinLayout == null) {
        break missingId;
      }

      id = R.id.mms_count;
      android.widget.TextView mmsCount = ViewBindings.findChildViewById(rootView, id);
      if (mmsCount == null) {
        break missingId;
      }

      id = R.id.mms_layout;
      android.widget.LinearLayout mmsLayout = ViewBindings.findChildViewById(rootView, id);
      if (mmsLayout == null) {
        break missingId;
      }

      id = R.id.ms_teams_count;
      android.widget.TextView msTeamsCount = ViewBindings.findChildViewById(rootView, id);
      if (msTeamsCount == null) {
        break missingId;
      }

      id = R.id.ms_teams_layout;
      android.widget.LinearLayout msTeamsLayout = ViewBindings.findChildViewById(rootView, id);
      if (msTeamsLayout == null) {
        break missingId;
      }

      id = R.id.profile_name;
      android.widget.TextView profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      id = R.id.sending_count;
      android.widget.TextView sendingCount = ViewBindings.findChildViewById(rootView, id);
      if (sendingCount == null) {
        break missingId;
      }

      id = R.id.sending_layout;
      android.widget.LinearLayout sendingLayout = ViewBindings.findChildViewById(rootView, id);
      if (sendingLayout == null) {
        break missingId;
      }

      id = R.id.sent_count;
      android.widget.TextView sentCount = ViewBindings.findChildViewById(rootView, id);
      if (sentCount == null) {
        break missingId;
      }

      id = R.id.sent_layout;
      android.widget.LinearLayout sentLayout = ViewBindings.findChildViewById(rootView, id);
      if (sentLayout == null) {
        break missingId;
      }

      // No id lookup and no change to id: the root itself becomes contentLayout. A later failed
      // lookup therefore reports its own id, since each following step sets id before searching.
      android.widget.LinearLayout contentLayout = (android.widget.LinearLayout) rootView;

      id = R.id.signal_count;
      android.widget.TextView signalCount = ViewBindings.findChildViewById(rootView, id);
      if (signalCount == null) {
        break missingId;
      }

      id = R.id.signal_layout;
      android.widget.LinearLayout signalLayout = ViewBindings.findChildViewById(rootView, id);
      if (signalLayout == null) {
        break missingId;
      }

      id = R.id.skype_count;
      android.widget.TextView skypeCount = ViewBindings.findChildViewById(rootView, id);
      if (skypeCount == null) {
        break missingId;
      }

      id = R.id.skype_layout;
      android.widget.LinearLayout skypeLayout = ViewBindings.findChildViewById(rootView, id);
      if (skypeLayout == null) {
        break missingId;
      }

      id = R.id.start_sending_time;
      android.widget.TextView startSendingTime = ViewBindings.findChildViewById(rootView, id);
      if (startSendingTime == null) {
        break missingId;
      }

      id = R.id.telegram_count;
      android.widget.TextView telegramCount = ViewBindings.findChildViewById(rootView, id);
      if (telegramCount == null) {
        break missingId;
      }

      id = R.id.telegram_layout;
      android.widget.LinearLayout telegramLayout = ViewBindings.findChildViewById(rootView, id);
      if (telegramLayout == null) {
        break missingId;
      }

      id = R.id.user_marked;
      android.widget.ImageView userMarked = ViewBindings.findChildViewById(rootView, id);
      if (userMarked == null) {
        break missingId;
      }

      // The id here is userpic in lower case with no underscore, unlike the field name userPic.
      id = R.id.userpic;
      android.widget.ImageView userPic = ViewBindings.findChildViewById(rootView, id);
      if (userPic == null) {
        break missingId;
      }

      id = R.id.viber_count;
      android.widget.TextView viberCount = ViewBindings.findChildViewById(rootView, id);
      if (viberCount == null) {
        break missingId;
      }

      id = R.id.viber_layout;
      android.widget.LinearLayout viberLayout = ViewBindings.findChildViewById(rootView, id);
      if (viberLayout == null) {
        break missingId;
      }

      id = R.id.whats_business_count;
      android.widget.TextView whatsBusinessCount = ViewBindings.findChildViewById(rootView, id);
      if (whatsBusinessCount == null) {
        break missingId;
      }

      id = R.id.whats_business_layout;
      android.widget.LinearLayout whatsBusinessLayout = ViewBindings.findChildViewById(rootView, id);
      if (whatsBusinessLayout == null) {
        break missingId;
      }

      id = R.id.whats_count;
      android.widget.TextView whatsCount = ViewBindings.findChildViewById(rootView, id);
      if (whatsCount == null) {
        break missingId;
      }

      // Last lookup. Past this check every local is non-null, which is what lets the constructor
      // call below meet its NonNull parameters.
      id = R.id.whats_layout;
      android.widget.LinearLayout whatsLayout = ViewBindings.findChildViewById(rootView, id);
      if (whatsLayout == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view. Arguments are passed by position in the
      // constructor's parameter order, with contentLayout between sentLayout and signalLayout, and
      // the same root object also goes in as the first argument.
      return new ReportListItemBinding((android.widget.LinearLayout) rootView, cancelCount,
          cancelingLayout, defaultDelim, details, discordCount, discordLayout, errorCount,
          errorLayout, facebookCount, facebookLayout, googleVoiceCount, googleVoiceLayout,
          hangoutsCount, hangoutsLayout, instagramCount, instagramLayout, kakaoTalkCount,
          kakaoTalkLayout, lineCount, lineLayout, linkedinCount, linkedinLayout, mmsCount, mmsLayout,
          msTeamsCount, msTeamsLayout, profileName, sendingCount, sendingLayout, sentCount,
          sentLayout, contentLayout, signalCount, signalLayout, skypeCount, skypeLayout,
          startSendingTime, telegramCount, telegramLayout, userMarked, userPic, viberCount,
          viberLayout, whatsBusinessCount, whatsBusinessLayout, whatsCount, whatsLayout);
    }
    // getResourceName turns the numeric id into its full resource name, usually of the form
    // package:type/entry, so the message says which layout child is missing. It throws
    // Resources.NotFoundException if the id has no name in these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers need no throws clause. In this case no binding object is
    // created and nothing is returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * parent may be null only when attachToParent is false, because a true flag calls addView on it.
   */
  @androidx.annotation.NonNull
  public static ReportListItemBinding inflate(@androidx.annotation.NonNull android.view.LayoutInflater inflater, @androidx.annotation.Nullable android.view.ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching. With false, the inflater returns the inflated root rather
    // than parent, which is what bind needs; parent, when given, is still used to build the root's
    // layout params.
    android.view.View root = inflater.inflate(R.layout.report_list_item, parent, false);
    // Attaches only after inflation and before bind. addView with no index places the item after
    // the parent's existing children.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs even after the view was added to parent. If an id is missing, the exception is
    // thrown while the view stays attached and no binding is returned.
    return bind(root);
  }
}
