/*
 * Binds the item_settings_action_row layout, a LinearLayout root with a title and a subtitle
 * TextView. inflate loads the row and may attach it to a parent, then hands the row root to bind.
 * bind looks up both texts by id, returns a binding only when both exist, and otherwise throws
 * with the missing id's name.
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

public final class ItemSettingsActionRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The subtitle and title ids are also looked up by ItemSettingsSwitchRowBinding; each lookup is
   * confined to the root passed to bind, so rows sharing ids do not clash as long as each row's
   * own root is passed.
   */
  @NonNull
  public final TextView settingsRowSubtitle;

  @NonNull
  public final TextView settingsRowTitle;

  private ItemSettingsActionRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView settingsRowSubtitle, @NonNull TextView settingsRowTitle) {
    this.rootView = rootView;
    this.settingsRowSubtitle = settingsRowSubtitle;
    this.settingsRowTitle = settingsRowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSettingsActionRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingsActionRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the row, not the parent, is returned and bound.
    View root = inflater.inflate(R.layout.item_settings_action_row, parent, false);
    // A true attachToParent with a null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Passing a container that holds several rows instead of a single row root would bind the first
   * matching descendants found.
   */
  @NonNull
  public static ItemSettingsActionRowBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.settings_row_subtitle;
      TextView settingsRowSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowSubtitle == null) {
        break missingId;
      }

      id = R.id.settings_row_title;
      TextView settingsRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowTitle == null) {
        break missingId;
      }

      return new ItemSettingsActionRowBinding((LinearLayout) rootView, settingsRowSubtitle,
          settingsRowTitle);
    }
    // id holds the lookup that broke out, resolved to its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
