/*
 * Binds the item_page_menu_tab layout, a LinearLayout root holding an indicator view and a label,
 * so callers reach both without their own lookups. inflate loads the layout and, when asked, adds
 * it to the parent. Either way bind resolves the two children in order and throws a
 * NullPointerException naming the first id it cannot find.
 */
package online.velrelin.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import online.velrelin.app.R;

public final class ItemPageMenuTabBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as plain View, so any widget under this id is accepted, and only View methods are
   * available without a cast.
   */
  @NonNull
  public final View menuTabIndicator;

  @NonNull
  public final TextView menuTabLabel;

  private ItemPageMenuTabBinding(@NonNull LinearLayout rootView,
      @NonNull View menuTabIndicator, @NonNull TextView menuTabLabel) {
    this.rootView = rootView;
    this.menuTabIndicator = menuTabIndicator;
    this.menuTabLabel = menuTabLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPageMenuTabBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false); the root gets no layout params until a
    // container adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPageMenuTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflated tab as the returned view, so bind receives the tab root
    // rather than the parent.
    View root = inflater.inflate(R.layout.item_page_menu_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPageMenuTabBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.menu_tab_indicator;
      View menuTabIndicator = ViewBindings.findChildViewById(rootView, id);
      if (menuTabIndicator == null) {
        break missingId;
      }

      id = R.id.menu_tab_label;
      TextView menuTabLabel = ViewBindings.findChildViewById(rootView, id);
      if (menuTabLabel == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after both children are found.
      return new ItemPageMenuTabBinding((LinearLayout) rootView, menuTabIndicator, menuTabLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
