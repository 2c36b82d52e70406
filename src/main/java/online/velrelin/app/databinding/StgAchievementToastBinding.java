/*
 * Binds the stg_achievement_toast layout, a LinearLayout root with a title and a message TextView.
 * inflate creates the view and may attach it to a parent, then passes the root to bind. bind
 * resolves the message first and the title second, so when both are absent the error names
 * stg_toast_message.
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

public final class StgAchievementToastBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Set once in the constructor and non-null for the life of the binding.
   */
  @NonNull
  public final TextView stgToastMessage;

  @NonNull
  public final TextView stgToastTitle;

  private StgAchievementToastBinding(@NonNull LinearLayout rootView,
      @NonNull TextView stgToastMessage, @NonNull TextView stgToastTitle) {
    this.rootView = rootView;
    this.stgToastMessage = stgToastMessage;
    this.stgToastTitle = stgToastTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StgAchievementToastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StgAchievementToastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Unattached inflation makes inflate return the toast root itself, which bind requires.
    View root = inflater.inflate(R.layout.stg_achievement_toast, parent, false);
    // A null parent with attachToParent true fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StgAchievementToastBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.stg_toast_message;
      // Only rootView's children are searched, so a view whose own id is stg_toast_message does
      // not match.
      TextView stgToastMessage = ViewBindings.findChildViewById(rootView, id);
      if (stgToastMessage == null) {
        break missingId;
      }

      id = R.id.stg_toast_title;
      TextView stgToastTitle = ViewBindings.findChildViewById(rootView, id);
      if (stgToastTitle == null) {
        break missingId;
      }

      // The cast to LinearLayout throws ClassCastException if the root is some other view type.
      return new StgAchievementToastBinding((LinearLayout) rootView, stgToastMessage, stgToastTitle);
    }
    // id still holds the lookup that broke out of the labeled block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
