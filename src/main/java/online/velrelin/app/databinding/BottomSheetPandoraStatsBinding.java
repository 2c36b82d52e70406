/*
 * Binds the bottom_sheet_pandora_stats layout to four TextViews and one LinearProgressIndicator
 * under their pandora_stats ids. inflate builds the tree and passes the root to bind. bind checks
 * the five ids in a fixed order and either returns a holder with all of them or throws a
 * NullPointerException naming the first absent id.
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

import com.google.android.material.progressindicator.LinearProgressIndicator;

import online.velrelin.app.R;

public final class BottomSheetPandoraStatsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView pandoraStatsError;

  @NonNull
  public final TextView pandoraStatsLeaderboard;

  @NonNull
  public final TextView pandoraStatsPilot;

  /**
   * This is the only field that is not a TextView. Because findChildViewById is generic, a
   * different class under pandora_stats_progress fails with ClassCastException at the assignment
   * in bind.
   */
  @NonNull
  public final LinearProgressIndicator pandoraStatsProgress;

  @NonNull
  public final TextView pandoraStatsSummary;

  private BottomSheetPandoraStatsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView pandoraStatsError, @NonNull TextView pandoraStatsLeaderboard,
      @NonNull TextView pandoraStatsPilot,
      @NonNull LinearProgressIndicator pandoraStatsProgress,
      @NonNull TextView pandoraStatsSummary) {
    this.rootView = rootView;
    this.pandoraStatsError = pandoraStatsError;
    this.pandoraStatsLeaderboard = pandoraStatsLeaderboard;
    this.pandoraStatsPilot = pandoraStatsPilot;
    this.pandoraStatsProgress = pandoraStatsProgress;
    this.pandoraStatsSummary = pandoraStatsSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetPandoraStatsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating with attachToRoot false keeps the returned view as the new root for bind.
   * attachToParent true needs a non-null parent for addView.
   */
  @NonNull
  public static BottomSheetPandoraStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bottom_sheet_pandora_stats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Example: if pandora_stats_error and pandora_stats_leaderboard exist but pandora_stats_pilot
   * does not, id is left at R.id.pandora_stats_pilot and the progress and summary ids are never
   * checked.
   */
  @NonNull
  public static BottomSheetPandoraStatsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.pandora_stats_error;
      TextView pandoraStatsError = ViewBindings.findChildViewById(rootView, id);
      if (pandoraStatsError == null) {
        break missingId;
      }

      id = R.id.pandora_stats_leaderboard;
      TextView pandoraStatsLeaderboard = ViewBindings.findChildViewById(rootView, id);
      if (pandoraStatsLeaderboard == null) {
        break missingId;
      }

      id = R.id.pandora_stats_pilot;
      TextView pandoraStatsPilot = ViewBindings.findChildViewById(rootView, id);
      if (pandoraStatsPilot == null) {
        break missingId;
      }

      id = R.id.pandora_stats_progress;
      LinearProgressIndicator pandoraStatsProgress = ViewBindings.findChildViewById(rootView, id);
      if (pandoraStatsProgress == null) {
        break missingId;
      }

      id = R.id.pandora_stats_summary;
      TextView pandoraStatsSummary = ViewBindings.findChildViewById(rootView, id);
      if (pandoraStatsSummary == null) {
        break missingId;
      }

      return new BottomSheetPandoraStatsBinding((LinearLayout) rootView, pandoraStatsError,
          pandoraStatsLeaderboard, pandoraStatsPilot, pandoraStatsProgress, pandoraStatsSummary);
    }
    // getResourceName turns the id into package:type/entry form, here
    // online.velrelin.app:id/pandora_stats_pilot for the case above. It throws
    // Resources.NotFoundException for an id it cannot resolve.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
