/*
 * Gives typed, non-null access to the views of the fragment_game_over layout: a ScrollView root
 * holding sixteen TextViews, two MaterialButtons and a ProgressBar. Callers either inflate the
 * layout through one of the two inflate overloads or pass an already inflated root to bind. Both
 * paths end in bind, which looks up every required child by id and only then calls the private
 * constructor. Each field is final and set once, so a binding keeps pointing at the same views and
 * no instance exists with a view absent.
 */
package online.velrelin.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import online.velrelin.app.R;

/**
 * Implementing ViewBinding lets generic code reach the root through getRoot without knowing this
 * concrete class.
 */
public final class FragmentGameOverBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot, which narrows the return type to ScrollView so
   * callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView gameOverBests;

  @NonNull
  public final TextView gameOverCombo;

  @NonNull
  public final TextView gameOverDaily;

  @NonNull
  public final TextView gameOverDailyHeader;

  @NonNull
  public final TextView gameOverLeaderboard;

  @NonNull
  public final TextView gameOverLeaderboardHeader;

  @NonNull
  public final TextView gameOverLevel;

  @NonNull
  public final TextView gameOverMode;

  @NonNull
  public final TextView gameOverNewRecord;

  @NonNull
  public final TextView gameOverPilot;

  @NonNull
  public final MaterialButton gameOverPlayAgain;

  @NonNull
  public final MaterialButton gameOverQuit;

  @NonNull
  public final TextView gameOverRanks;

  @NonNull
  public final TextView gameOverScore;

  @NonNull
  public final TextView gameOverScoreRejected;

  @NonNull
  public final TextView gameOverTitle;

  @NonNull
  public final ProgressBar gameOverXpBar;

  @NonNull
  public final TextView gameOverXpGained;

  @NonNull
  public final TextView gameOverXpText;

  private FragmentGameOverBinding(@NonNull ScrollView rootView, @NonNull TextView gameOverBests,
      @NonNull TextView gameOverCombo, @NonNull TextView gameOverDaily,
      @NonNull TextView gameOverDailyHeader, @NonNull TextView gameOverLeaderboard,
      @NonNull TextView gameOverLeaderboardHeader, @NonNull TextView gameOverLevel,
      @NonNull TextView gameOverMode, @NonNull TextView gameOverNewRecord,
      @NonNull TextView gameOverPilot, @NonNull MaterialButton gameOverPlayAgain,
      @NonNull MaterialButton gameOverQuit, @NonNull TextView gameOverRanks,
      @NonNull TextView gameOverScore, @NonNull TextView gameOverScoreRejected,
      @NonNull TextView gameOverTitle, @NonNull ProgressBar gameOverXpBar,
      @NonNull TextView gameOverXpGained, @NonNull TextView gameOverXpText) {
    this.rootView = rootView;
    this.gameOverBests = gameOverBests;
    this.gameOverCombo = gameOverCombo;
    this.gameOverDaily = gameOverDaily;
    this.gameOverDailyHeader = gameOverDailyHeader;
    this.gameOverLeaderboard = gameOverLeaderboard;
    this.gameOverLeaderboardHeader = gameOverLeaderboardHeader;
    this.gameOverLevel = gameOverLevel;
    this.gameOverMode = gameOverMode;
    this.gameOverNewRecord = gameOverNewRecord;
    this.gameOverPilot = gameOverPilot;
    this.gameOverPlayAgain = gameOverPlayAgain;
    this.gameOverQuit = gameOverQuit;
    this.gameOverRanks = gameOverRanks;
    this.gameOverScore = gameOverScore;
    this.gameOverScoreRejected = gameOverScoreRejected;
    this.gameOverTitle = gameOverTitle;
    this.gameOverXpBar = gameOverXpBar;
    this.gameOverXpGained = gameOverXpGained;
    this.gameOverXpText = gameOverXpText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): with no parent the inflater builds no layout params
   * for the root, so its layout_ attributes take effect only once a container adds it with params
   * of its own.
   */
  @NonNull
  public static FragmentGameOverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGameOverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false because LayoutInflater would otherwise return the parent
    // instead of the new root, and bind needs the root; passing parent still lets the inflater
    // build layout params of the parent's type.
    View root = inflater.inflate(R.layout.fragment_game_over, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a ScrollView or the cast at the end throws ClassCastException, and that only
   * happens after all nineteen lookups have succeeded.
   */
  @NonNull
  public static FragmentGameOverBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run in this fixed order, so when several ids are absent only the earliest is
      // reported; with game_over_combo and game_over_xp_text both gone, the error names
      // game_over_combo.
      id = R.id.game_over_bests;
      // findChildViewById searches the children of rootView and their subtrees, not rootView
      // itself, and returns null when rootView is not a ViewGroup; its generic result is cast to
      // the declared type, so a TextView id used on another widget type throws ClassCastException
      // here rather than breaking out.
      TextView gameOverBests = ViewBindings.findChildViewById(rootView, id);
      if (gameOverBests == null) {
        break missingId;
      }

      id = R.id.game_over_combo;
      TextView gameOverCombo = ViewBindings.findChildViewById(rootView, id);
      if (gameOverCombo == null) {
        break missingId;
      }

      id = R.id.game_over_daily;
      TextView gameOverDaily = ViewBindings.findChildViewById(rootView, id);
      if (gameOverDaily == null) {
        break missingId;
      }

      id = R.id.game_over_daily_header;
      TextView gameOverDailyHeader = ViewBindings.findChildViewById(rootView, id);
      if (gameOverDailyHeader == null) {
        break missingId;
      }

      id = R.id.game_over_leaderboard;
      TextView gameOverLeaderboard = ViewBindings.findChildViewById(rootView, id);
      if (gameOverLeaderboard == null) {
        break missingId;
      }

      id = R.id.game_over_leaderboard_header;
      TextView gameOverLeaderboardHeader = ViewBindings.findChildViewById(rootView, id);
      if (gameOverLeaderboardHeader == null) {
        break missingId;
      }

      id = R.id.game_over_level;
      TextView gameOverLevel = ViewBindings.findChildViewById(rootView, id);
      if (gameOverLevel == null) {
        break missingId;
      }

      id = R.id.game_over_mode;
      TextView gameOverMode = ViewBindings.findChildViewById(rootView, id);
      if (gameOverMode == null) {
        break missingId;
      }

      id = R.id.game_over_new_record;
      TextView gameOverNewRecord = ViewBindings.findChildViewById(rootView, id);
      if (gameOverNewRecord == null) {
        break missingId;
      }

      id = R.id.game_over_pilot;
      TextView gameOverPilot = ViewBindings.findChildViewById(rootView, id);
      if (gameOverPilot == null) {
        break missingId;
      }

      // Both buttons are typed MaterialButton, so a plain Button under this id would fail the
      // cast.
      id = R.id.game_over_play_again;
      MaterialButton gameOverPlayAgain = ViewBindings.findChildViewById(rootView, id);
      if (gameOverPlayAgain == null) {
        break missingId;
      }

      id = R.id.game_over_quit;
      MaterialButton gameOverQuit = ViewBindings.findChildViewById(rootView, id);
      if (gameOverQuit == null) {
        break missingId;
      }

      id = R.id.game_over_ranks;
      TextView gameOverRanks = ViewBindings.findChildViewById(rootView, id);
      if (gameOverRanks == null) {
        break missingId;
      }

      id = R.id.game_over_score;
      TextView gameOverScore = ViewBindings.findChildViewById(rootView, id);
      if (gameOverScore == null) {
        break missingId;
      }

      id = R.id.game_over_score_rejected;
      TextView gameOverScoreRejected = ViewBindings.findChildViewById(rootView, id);
      if (gameOverScoreRejected == null) {
        break missingId;
      }

      id = R.id.game_over_title;
      TextView gameOverTitle = ViewBindings.findChildViewById(rootView, id);
      if (gameOverTitle == null) {
        break missingId;
      }

      id = R.id.game_over_xp_bar;
      // The only ProgressBar in the binding.
      ProgressBar gameOverXpBar = ViewBindings.findChildViewById(rootView, id);
      if (gameOverXpBar == null) {
        break missingId;
      }

      id = R.id.game_over_xp_gained;
      TextView gameOverXpGained = ViewBindings.findChildViewById(rootView, id);
      if (gameOverXpGained == null) {
        break missingId;
      }

      id = R.id.game_over_xp_text;
      TextView gameOverXpText = ViewBindings.findChildViewById(rootView, id);
      if (gameOverXpText == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view.
      return new FragmentGameOverBinding((ScrollView) rootView, gameOverBests, gameOverCombo,
          gameOverDaily, gameOverDailyHeader, gameOverLeaderboard, gameOverLeaderboardHeader,
          gameOverLevel, gameOverMode, gameOverNewRecord, gameOverPilot, gameOverPlayAgain,
          gameOverQuit, gameOverRanks, gameOverScore, gameOverScoreRejected, gameOverTitle,
          gameOverXpBar, gameOverXpGained, gameOverXpText);
    }
    // Reached only through a break, so id holds the failing lookup; getResourceName turns it into
    // the full package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a caller never receives a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
