/*
 * Binds the activity_settings layout to typed fields. inflate builds the view tree and passes its
 * root to bind. bind looks up fifteen child ids in a fixed order and returns an immutable holder
 * only when every one is found. Thirteen of those children are rows, each wrapped in a nested
 * binding: eight ItemSettingsActionRowBinding and five ItemSettingsSwitchRowBinding. The toolbar
 * and version text stay plain views. A missing id throws a NullPointerException that names it, so
 * no holder ever exists with a null field.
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

import com.google.android.material.appbar.MaterialToolbar;

import online.velrelin.app.R;

/**
 * Every field is final and set once, so binding a different tree needs a new instance from inflate
 * or bind.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * This is the view bind received, cast to LinearLayout only after every lookup has succeeded. A
   * root of any other class throws ClassCastException there instead of the missing-view error.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each row field is a nested binding that bind builds from the view found under that row's id.
   * Its declared type, action or switch, must match the bind call used for that row, so moving a
   * row between the two kinds means changing both places.
   */
  @NonNull
  public final ItemSettingsActionRowBinding settingsRowBattery;

  @NonNull
  public final ItemSettingsActionRowBinding settingsRowChangelog;

  @NonNull
  public final ItemSettingsActionRowBinding settingsRowMic;

  @NonNull
  public final ItemSettingsSwitchRowBinding settingsRowNoticeNews;

  @NonNull
  public final ItemSettingsSwitchRowBinding settingsRowNoticeSupport;

  @NonNull
  public final ItemSettingsSwitchRowBinding settingsRowNoticeTicket;

  @NonNull
  public final ItemSettingsActionRowBinding settingsRowNotifyPermission;

  @NonNull
  public final ItemSettingsActionRowBinding settingsRowPandora;

  @NonNull
  public final ItemSettingsActionRowBinding settingsRowPushDiag;

  @NonNull
  public final ItemSettingsActionRowBinding settingsRowSite;

  @NonNull
  public final ItemSettingsSwitchRowBinding settingsRowSound;

  @NonNull
  public final ItemSettingsActionRowBinding settingsRowUpdates;

  @NonNull
  public final ItemSettingsSwitchRowBinding settingsRowVibration;

  /**
   * findChildViewById is generic, so a view of another class under settings_toolbar fails with
   * ClassCastException at the assignment in bind, not with the missing-view message.
   */
  @NonNull
  public final MaterialToolbar settingsToolbar;

  @NonNull
  public final TextView settingsVersion;

  /**
   * The constructor is private, so instances come only from bind, which has already checked that
   * each argument is non-null. The argument order in bind's return must match this parameter list.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull ItemSettingsActionRowBinding settingsRowBattery,
      @NonNull ItemSettingsActionRowBinding settingsRowChangelog,
      @NonNull ItemSettingsActionRowBinding settingsRowMic,
      @NonNull ItemSettingsSwitchRowBinding settingsRowNoticeNews,
      @NonNull ItemSettingsSwitchRowBinding settingsRowNoticeSupport,
      @NonNull ItemSettingsSwitchRowBinding settingsRowNoticeTicket,
      @NonNull ItemSettingsActionRowBinding settingsRowNotifyPermission,
      @NonNull ItemSettingsActionRowBinding settingsRowPandora,
      @NonNull ItemSettingsActionRowBinding settingsRowPushDiag,
      @NonNull ItemSettingsActionRowBinding settingsRowSite,
      @NonNull ItemSettingsSwitchRowBinding settingsRowSound,
      @NonNull ItemSettingsActionRowBinding settingsRowUpdates,
      @NonNull ItemSettingsSwitchRowBinding settingsRowVibration,
      @NonNull MaterialToolbar settingsToolbar, @NonNull TextView settingsVersion) {
    this.rootView = rootView;
    this.settingsRowBattery = settingsRowBattery;
    this.settingsRowChangelog = settingsRowChangelog;
    this.settingsRowMic = settingsRowMic;
    this.settingsRowNoticeNews = settingsRowNoticeNews;
    this.settingsRowNoticeSupport = settingsRowNoticeSupport;
    this.settingsRowNoticeTicket = settingsRowNoticeTicket;
    this.settingsRowNotifyPermission = settingsRowNotifyPermission;
    this.settingsRowPandora = settingsRowPandora;
    this.settingsRowPushDiag = settingsRowPushDiag;
    this.settingsRowSite = settingsRowSite;
    this.settingsRowSound = settingsRowSound;
    this.settingsRowUpdates = settingsRowUpdates;
    this.settingsRowVibration = settingsRowVibration;
    this.settingsToolbar = settingsToolbar;
    this.settingsVersion = settingsVersion;
  }

  /**
   * Returns the same root bind was given, so changes made through the fields show up under this
   * view.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The root gets no layout params from a parent and is not attached anywhere, which leaves
   * placement to the caller.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false even when attaching, because LayoutInflater.inflate returns
   * the parent instead of the new root when it attaches, and bind needs the new root. A given
   * parent still supplies layout params. attachToParent true requires a non-null parent, since
   * addView is called on it.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a missing id throws with the root already inside parent.
    return bind(root);
  }

  /**
   * Looks up each id with ViewBindings.findChildViewById, which searches rootView's children and
   * their subtrees but not rootView itself, and stops at the first null. Example: if only
   * settings_row_mic is absent, the battery and changelog row bindings are built, the block breaks
   * with id = R.id.settings_row_mic, and those two bindings are dropped.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.settings_row_battery;
      View settingsRowBattery = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowBattery == null) {
        break missingId;
      }
      // Each row is wrapped as soon as its view is found, before later ids are checked, so work
      // done for earlier rows is discarded if a later lookup fails.
      ItemSettingsActionRowBinding binding_settingsRowBattery = ItemSettingsActionRowBinding.bind(settingsRowBattery);

      id = R.id.settings_row_changelog;
      View settingsRowChangelog = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowChangelog == null) {
        break missingId;
      }
      ItemSettingsActionRowBinding binding_settingsRowChangelog = ItemSettingsActionRowBinding.bind(settingsRowChangelog);

      id = R.id.settings_row_mic;
      View settingsRowMic = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowMic == null) {
        break missingId;
      }
      ItemSettingsActionRowBinding binding_settingsRowMic = ItemSettingsActionRowBinding.bind(settingsRowMic);

      id = R.id.settings_row_notice_news;
      View settingsRowNoticeNews = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowNoticeNews == null) {
        break missingId;
      }
      ItemSettingsSwitchRowBinding binding_settingsRowNoticeNews = ItemSettingsSwitchRowBinding.bind(settingsRowNoticeNews);

      id = R.id.settings_row_notice_support;
      View settingsRowNoticeSupport = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowNoticeSupport == null) {
        break missingId;
      }
      ItemSettingsSwitchRowBinding binding_settingsRowNoticeSupport = ItemSettingsSwitchRowBinding.bind(settingsRowNoticeSupport);

      id = R.id.settings_row_notice_ticket;
      View settingsRowNoticeTicket = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowNoticeTicket == null) {
        break missingId;
      }
      ItemSettingsSwitchRowBinding binding_settingsRowNoticeTicket = ItemSettingsSwitchRowBinding.bind(settingsRowNoticeTicket);

      id = R.id.settings_row_notify_permission;
      View settingsRowNotifyPermission = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowNotifyPermission == null) {
        break missingId;
      }
      ItemSettingsActionRowBinding binding_settingsRowNotifyPermission = ItemSettingsActionRowBinding.bind(settingsRowNotifyPermission);

      id = R.id.settings_row_pandora;
      View settingsRowPandora = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowPandora == null) {
        break missingId;
      }
      ItemSettingsActionRowBinding binding_settingsRowPandora = ItemSettingsActionRowBinding.bind(settingsRowPandora);

      id = R.id.settings_row_push_diag;
      View settingsRowPushDiag = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowPushDiag == null) {
        break missingId;
      }
      ItemSettingsActionRowBinding binding_settingsRowPushDiag = ItemSettingsActionRowBinding.bind(settingsRowPushDiag);

      id = R.id.settings_row_site;
      View settingsRowSite = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowSite == null) {
        break missingId;
      }
      ItemSettingsActionRowBinding binding_settingsRowSite = ItemSettingsActionRowBinding.bind(settingsRowSite);

      id = R.id.settings_row_sound;
      View settingsRowSound = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowSound == null) {
        break missingId;
      }
      ItemSettingsSwitchRowBinding binding_settingsRowSound = ItemSettingsSwitchRowBinding.bind(settingsRowSound);

      id = R.id.settings_row_updates;
      View settingsRowUpdates = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowUpdates == null) {
        break missingId;
      }
      ItemSettingsActionRowBinding binding_settingsRowUpdates = ItemSettingsActionRowBinding.bind(settingsRowUpdates);

      id = R.id.settings_row_vibration;
      View settingsRowVibration = ViewBindings.findChildViewById(rootView, id);
      if (settingsRowVibration == null) {
        break missingId;
      }
      ItemSettingsSwitchRowBinding binding_settingsRowVibration = ItemSettingsSwitchRowBinding.bind(settingsRowVibration);

      id = R.id.settings_toolbar;
      MaterialToolbar settingsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsToolbar == null) {
        break missingId;
      }

      id = R.id.settings_version;
      TextView settingsVersion = ViewBindings.findChildViewById(rootView, id);
      if (settingsVersion == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeed.
      return new ActivitySettingsBinding((LinearLayout) rootView, binding_settingsRowBattery,
          binding_settingsRowChangelog, binding_settingsRowMic, binding_settingsRowNoticeNews,
          binding_settingsRowNoticeSupport, binding_settingsRowNoticeTicket,
          binding_settingsRowNotifyPermission, binding_settingsRowPandora,
          binding_settingsRowPushDiag, binding_settingsRowSite, binding_settingsRowSound,
          binding_settingsRowUpdates, binding_settingsRowVibration, settingsToolbar, settingsVersion);
    }
    // id still holds the value from the failed lookup. getResourceName throws
    // Resources.NotFoundException if the id is unknown to these resources. For example, a missing
    // version text gives "Missing required view with ID:
    // online.velrelin.app:id/settings_version".
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is an unchecked NullPointerException rather than a null result, so callers never
    // receive a partly filled holder.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
