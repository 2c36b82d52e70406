/*
 * Binds the activity_mmo_prototype layout and holds its root, the status text and the
 * MmoWorldView. bind looks up the two children by id and either builds the binding or throws
 * naming the first missing id.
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
import online.velrelin.app.mmo.MmoWorldView;

public final class ActivityMmoPrototypeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The layout's root, the same object as rootView.
   */
  @NonNull
  public final LinearLayout mmoRoot;

  @NonNull
  public final TextView mmoStatus;

  @NonNull
  public final MmoWorldView mmoWorldView;

  private ActivityMmoPrototypeBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout mmoRoot, @NonNull TextView mmoStatus,
      @NonNull MmoWorldView mmoWorldView) {
    this.rootView = rootView;
    this.mmoRoot = mmoRoot;
    this.mmoStatus = mmoStatus;
    this.mmoWorldView = mmoWorldView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMmoPrototypeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMmoPrototypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that the result is this layout's root. addView afterwards
    // handles attachToParent and needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_mmo_prototype, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMmoPrototypeBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a LinearLayout throws
      // ClassCastException even when both children exist.
      LinearLayout mmoRoot = (LinearLayout) rootView;

      // findChildViewById searches below the root, which is why mmoRoot comes from the cast above
      // and not from an id.
      id = R.id.mmoStatus;
      TextView mmoStatus = ViewBindings.findChildViewById(rootView, id);
      if (mmoStatus == null) {
        break missingId;
      }

      id = R.id.mmoWorldView;
      MmoWorldView mmoWorldView = ViewBindings.findChildViewById(rootView, id);
      if (mmoWorldView == null) {
        break missingId;
      }

      return new ActivityMmoPrototypeBinding((LinearLayout) rootView, mmoRoot, mmoStatus,
          mmoWorldView);
    }
    // Reached only through a break. If mmoStatus is missing, id is R.id.mmoStatus and the message
    // ends with id/mmoStatus.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
