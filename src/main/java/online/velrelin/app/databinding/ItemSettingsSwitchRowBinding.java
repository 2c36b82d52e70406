/*
 * Binds the item_settings_switch_row layout, a LinearLayout root with a title, a subtitle and a
 * SwitchMaterial toggle. Both inflate overloads inflate the row unattached, optionally add it to
 * the parent, and then call bind. bind finds the three children by id in a fixed order; the first
 * one not found stops the lookups and raises a NullPointerException carrying that id's resource
 * name.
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

import com.google.android.material.switchmaterial.SwitchMaterial;

import online.velrelin.app.R;

public final class ItemSettingsSwitchRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView settingsRowSubtitle;

  /**
   * Typed SwitchMaterial, so toggle state and listeners are reachable without a cast; the subtitle
   * and title ids are shared with the action row layout.
   */
  @NonNull
  public final SwitchMaterial settingsRowSwitch;

  @NonNull
  public final TextView settingsRowTitle;

  private ItemSettingsSwitchRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView settingsRowSubtitle, @NonNull SwitchMaterial settingsRowSwitch,
      @NonNull TextView settingsRowTitle) {
    this.rootView = rootView;
    this.settingsRowSubtitle = settingsRowSubtitle;
    this.settingsRowSwitch = settingsRowSwitch;
    this.settingsRowTitle = settingsRowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSettingsSwitchRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingsSwitchRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached keeps the returned view the row root that bind needs; the parent
    // argument still shapes its layout params.
    View root = inflater.inflate(R.layout.item_settings_switch_row, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSettingsSwitchRowBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.settings_row_subtitle;
      TextView settingsRowSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowSubtitle == null) {
        break missingId;
      }

      // The lookup result is cast to SwitchMaterial on assignment, so a different widget type
      // under this id throws ClassCastException instead of breaking out.
      id = R.id.settings_row_switch;
      SwitchMaterial settingsRowSwitch = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowSwitch == null) {
        break missingId;
      }

      id = R.id.settings_row_title;
      TextView settingsRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowTitle == null) {
        break missingId;
      }

      // Reached only after all three lookups succeed; the root must be a LinearLayout for the
      // cast.
      return new ItemSettingsSwitchRowBinding((LinearLayout) rootView, settingsRowSubtitle,
          settingsRowSwitch, settingsRowTitle);
    }
    // Reports only the first id that failed, even if later ones are also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
