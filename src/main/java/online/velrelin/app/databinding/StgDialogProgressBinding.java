/*
 * Binds the stg_dialog_progress layout, a LinearLayout root with one title TextView. inflate loads
 * the layout, may attach it to a parent, and passes the root to bind. With only one view to find,
 * bind checks it directly instead of using a labeled block.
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

public final class StgDialogProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView stgDialogProgressTitle;

  private StgDialogProgressBinding(@NonNull LinearLayout rootView,
      @NonNull TextView stgDialogProgressTitle) {
    this.rootView = rootView;
    this.stgDialogProgressTitle = stgDialogProgressTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StgDialogProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StgDialogProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.stg_dialog_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws if the title is not among rootView's descendants, and throws ClassCastException if the
   * root is not a LinearLayout.
   */
  @NonNull
  public static StgDialogProgressBinding bind(@NonNull View rootView) {
    int id = R.id.stg_dialog_progress_title;
    // The search covers rootView's children and their subtrees, so a root carrying this id itself
    // is not matched.
    TextView stgDialogProgressTitle = ViewBindings.findChildViewById(rootView, id);
    if (stgDialogProgressTitle == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Reached only with a non-null title, so the @NonNull field holds.
    return new StgDialogProgressBinding((LinearLayout) rootView, stgDialogProgressTitle);
  }
}
