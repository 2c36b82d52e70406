/*
 * Binds the activity_version_history layout to a body TextView and a toolbar. inflate builds the
 * tree and passes its root to bind, which finds the body first and then the toolbar. bind returns
 * a holder only when both exist; otherwise it throws a NullPointerException naming the first
 * missing id.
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

public final class ActivityVersionHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView versionHistoryBody;

  @NonNull
  public final MaterialToolbar versionHistoryToolbar;

  private ActivityVersionHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView versionHistoryBody, @NonNull MaterialToolbar versionHistoryToolbar) {
    this.rootView = rootView;
    this.versionHistoryBody = versionHistoryBody;
    this.versionHistoryToolbar = versionHistoryToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVersionHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVersionHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns the new root that bind needs. Attaching happens
    // afterwards through addView, on a parent that must then be non-null.
    View root = inflater.inflate(R.layout.activity_version_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVersionHistoryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.version_history_body;
      TextView versionHistoryBody = ViewBindings.findChildViewById(rootView, id);
      if (versionHistoryBody == null) {
        break missingId;
      }

      id = R.id.version_history_toolbar;
      MaterialToolbar versionHistoryToolbar = ViewBindings.findChildViewById(rootView, id);
      if (versionHistoryToolbar == null) {
        break missingId;
      }

      return new ActivityVersionHistoryBinding((LinearLayout) rootView, versionHistoryBody,
          versionHistoryToolbar);
    }
    // Example: with a body but no toolbar, id is R.id.version_history_toolbar and the message
    // names version_history_toolbar. With neither view present, only the body is named, because
    // its lookup runs first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
