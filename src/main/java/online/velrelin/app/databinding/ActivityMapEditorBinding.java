/*
 * Binds the activity_map_editor layout: inflate creates the tree and passes its root to bind. bind
 * finds the summary text and the MapEditorView by id and returns them in one object, or throws
 * naming the first id it cannot find.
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
import online.velrelin.app.map.MapEditorView;

public final class ActivityMapEditorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mapEditorSummary;

  @NonNull
  public final MapEditorView mapEditorView;

  /**
   * Only bind calls this, after both lookups have returned non-null views.
   */
  private ActivityMapEditorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mapEditorSummary, @NonNull MapEditorView mapEditorView) {
    this.rootView = rootView;
    this.mapEditorSummary = mapEditorSummary;
    this.mapEditorView = mapEditorView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMapEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMapEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the call returns the layout's own root for bind. Attaching,
    // when asked, is done afterwards with addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_map_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMapEditorBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      id = R.id.mapEditorSummary;
      TextView mapEditorSummary = ViewBindings.findChildViewById(rootView, id);
      if (mapEditorSummary == null) {
        break missingId;
      }

      id = R.id.mapEditorView;
      // The layout must hold a MapEditorView at this id; another class causes a ClassCastException
      // on assignment instead of the missing-view error.
      MapEditorView mapEditorView = ViewBindings.findChildViewById(rootView, id);
      if (mapEditorView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, so a tree whose root is another type fails
      // only after both children are found.
      return new ActivityMapEditorBinding((LinearLayout) rootView, mapEditorSummary, mapEditorView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
