/*
 * Binds the purchase screen layout, rooted in a LinearLayout, to typed fields for several
 * description texts, a RecyclerView and a ScrollView. inflate creates the tree from
 * R.layout.buy_keyword_fragment, and bind returns either a fully filled binding or throws on the
 * first absent id. There is no one-argument inflate, so callers always pass a parent argument,
 * which may be null.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.zalneren.web.keywordsmsautoreply.R;

public final class BuyKeywordFragmentBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bulletSubscrDesc1;

  @NonNull
  public final TextView bulletSubscrDesc2;

  @NonNull
  public final TextView bulletSubscrDesc3;

  @NonNull
  public final TextView canCancelDesc;

  /**
   * Only the view reference is stored; no adapter or layout manager is set on it here.
   */
  @NonNull
  public final RecyclerView keywordsBillingList;

  @NonNull
  public final ScrollView mainList;

  private BuyKeywordFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView bulletSubscrDesc1, @NonNull TextView bulletSubscrDesc2,
      @NonNull TextView bulletSubscrDesc3, @NonNull TextView canCancelDesc,
      @NonNull RecyclerView keywordsBillingList, @NonNull ScrollView mainList) {
    this.rootView = rootView;
    this.bulletSubscrDesc1 = bulletSubscrDesc1;
    this.bulletSubscrDesc2 = bulletSubscrDesc2;
    this.bulletSubscrDesc3 = bulletSubscrDesc3;
    this.canCancelDesc = canCancelDesc;
    this.keywordsBillingList = keywordsBillingList;
    this.mainList = mainList;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BuyKeywordFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent may be null only when attachToParent is false; in that case the root has no
    // layout params until it is added somewhere.
    View root = inflater.inflate(R.layout.buy_keyword_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BuyKeywordFragmentBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The ScrollView is checked last. If bullet_subscr_desc_2 and main_list are both absent, the
      // message names bullet_subscr_desc_2.
      id = R.id.bullet_subscr_desc_1;
      TextView bulletSubscrDesc1 = ViewBindings.findChildViewById(rootView, id);
      if (bulletSubscrDesc1 == null) {
        break missingId;
      }

      id = R.id.bullet_subscr_desc_2;
      TextView bulletSubscrDesc2 = ViewBindings.findChildViewById(rootView, id);
      if (bulletSubscrDesc2 == null) {
        break missingId;
      }

      id = R.id.bullet_subscr_desc_3;
      TextView bulletSubscrDesc3 = ViewBindings.findChildViewById(rootView, id);
      if (bulletSubscrDesc3 == null) {
        break missingId;
      }

      id = R.id.can_cancel_desc;
      TextView canCancelDesc = ViewBindings.findChildViewById(rootView, id);
      if (canCancelDesc == null) {
        break missingId;
      }

      id = R.id.keywords_billing_list;
      RecyclerView keywordsBillingList = ViewBindings.findChildViewById(rootView, id);
      if (keywordsBillingList == null) {
        break missingId;
      }

      id = R.id.main_list;
      ScrollView mainList = ViewBindings.findChildViewById(rootView, id);
      if (mainList == null) {
        break missingId;
      }

      // Requires a LinearLayout root; the fields hold the tree's own view objects, so changes
      // through them show on screen.
      return new BuyKeywordFragmentBinding((LinearLayout) rootView, bulletSubscrDesc1,
          bulletSubscrDesc2, bulletSubscrDesc3, canCancelDesc, keywordsBillingList, mainList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
