/*
 * Binds the item_page_menu_row layout, a LinearLayout root with an ImageView and three TextViews,
 * to public final fields. Both inflate overloads end in bind, which resolves the four children by
 * id in a fixed order. The binding is built only when all four are present; otherwise bind throws,
 * naming the first absent id.
 */
package online.velrelin.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import online.velrelin.app.R;

public final class ItemPageMenuRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView menuRowIcon;

  @NonNull
  public final TextView menuRowNewBadge;

  @NonNull
  public final TextView menuRowSubtitle;

  @NonNull
  public final TextView menuRowTitle;

  /**
   * Private so that instances come only from bind, after every view has been found.
   */
  private ItemPageMenuRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView menuRowIcon,
      @NonNull TextView menuRowNewBadge, @NonNull TextView menuRowSubtitle,
      @NonNull TextView menuRowTitle) {
    this.rootView = rootView;
    this.menuRowIcon = menuRowIcon;
    this.menuRowNewBadge = menuRowNewBadge;
    this.menuRowSubtitle = menuRowSubtitle;
    this.menuRowTitle = menuRowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPageMenuRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPageMenuRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so that the returned view is the row itself and not the
    // parent, which is what bind expects.
    View root = inflater.inflate(R.layout.item_page_menu_row, parent, false);
    // Needs a non-null parent when attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPageMenuRowBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.menu_row_icon;
      // The generic lookup result is cast to ImageView on assignment, so a different widget under
      // this id throws ClassCastException.
      ImageView menuRowIcon = ViewBindings.findChildViewById(rootView, id);
      if (menuRowIcon == null) {
        break missingId;
      }

      id = R.id.menu_row_new_badge;
      TextView menuRowNewBadge = ViewBindings.findChildViewById(rootView, id);
      if (menuRowNewBadge == null) {
        break missingId;
      }

      id = R.id.menu_row_subtitle;
      TextView menuRowSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (menuRowSubtitle == null) {
        break missingId;
      }

      id = R.id.menu_row_title;
      TextView menuRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (menuRowTitle == null) {
        break missingId;
      }

      // Reached only once all four lookups succeed; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new ItemPageMenuRowBinding((LinearLayout) rootView, menuRowIcon, menuRowNewBadge,
          menuRowSubtitle, menuRowTitle);
    }
    // Builds the message from the full resource name of the id that caused the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
