/*
 * Holds the three views of keyword_subscriptions_layout: the DrawerLayout root, a FrameLayout and
 * the toolbar. inflate creates the tree and hands it to bind. bind resolves the two children and
 * returns a complete instance, or throws on the first missing id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalneren.web.keywordsmsautoreply.R;

import androidx.viewbinding.ViewBindings;

public final class KeywordSubscriptionsBinding {
  private final DrawerLayout rootView;

  /**
   * Looked up under the id buy_keywords_fragment, which does not match the field name.
   */
  public final FrameLayout fragmentContainer;

  public final DrawerLayout drawerLayout;

  public final Toolbar toolbar;

  private KeywordSubscriptionsBinding(DrawerLayout rootView,
      FrameLayout fragmentContainer, DrawerLayout drawerLayout,
      Toolbar toolbar) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.drawerLayout = drawerLayout;
    this.toolbar = toolbar;
  }

  public DrawerLayout getRoot() {
    return rootView;
  }

  public static KeywordSubscriptionsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static KeywordSubscriptionsBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.keyword_subscriptions_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static KeywordSubscriptionsBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.buy_keywords_fragment;
      FrameLayout fragmentContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // Taken from the root by cast, because the child lookup never examines rootView itself; the
      // same object is also stored as rootView.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new KeywordSubscriptionsBinding((DrawerLayout) rootView, fragmentContainer,
          drawerLayout, toolbar);
    }
    // Reached only through a break; id then holds whichever of the two child lookups failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
