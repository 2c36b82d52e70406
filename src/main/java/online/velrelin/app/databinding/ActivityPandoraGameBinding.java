/*
 * Binds the activity_pandora_game layout: its board, HUD, timer, overlay and container views
 * become public final fields of one object. The inflate overloads build the tree and hand its root
 * to bind. bind checks each child id in sequence and calls the private constructor only once all
 * of them are found, so no field is null. A missing id stops the checks and becomes a
 * NullPointerException naming that id. A view of the wrong class fails with ClassCastException
 * when it is assigned.
 */
package online.velrelin.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import online.velrelin.app.R;
import online.velrelin.app.game.GameBoardView;

public final class ActivityPandoraGameBinding implements ViewBinding {
  /**
   * Same object as gameRoot; getRoot returns it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout gameBoardContainer;

  @NonNull
  public final GameBoardView gameBoardView;

  @NonNull
  public final TextView gameBtnExit;

  @NonNull
  public final TextView gameComboOverlay;

  /**
   * Declared as plain View, so whatever class the layout uses at this id is accepted without a
   * cast failure.
   */
  @NonNull
  public final View gameFlashOverlay;

  @NonNull
  public final TextView gameFloatBonus;

  @NonNull
  public final LinearLayout gameHud;

  @NonNull
  public final TextView gameHudCombo;

  @NonNull
  public final TextView gameHudDaily;

  @NonNull
  public final TextView gameHudLevel;

  @NonNull
  public final TextView gameHudScore;

  @NonNull
  public final TextView gameMatchBanner;

  @NonNull
  public final LinearLayout gameModeMoves;

  @NonNull
  public final LinearLayout gameModeOverlay;

  @NonNull
  public final LinearLayout gameModeTimed;

  @NonNull
  public final FrameLayout gameOverContainer;

  @NonNull
  public final LinearLayout gamePlayContainer;

  /**
   * The root itself, filled by a cast in bind rather than by an id lookup.
   */
  @NonNull
  public final FrameLayout gameRoot;

  @NonNull
  public final ImageView gameSplashCover;

  @NonNull
  public final FrameLayout gameSplashOverlay;

  @NonNull
  public final ProgressBar gameTimerBar;

  @NonNull
  public final TextView gameTimerLabel;

  /**
   * Private: bind is the only caller, and it passes each argument only after checking it for null.
   */
  private ActivityPandoraGameBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout gameBoardContainer, @NonNull GameBoardView gameBoardView,
      @NonNull TextView gameBtnExit, @NonNull TextView gameComboOverlay,
      @NonNull View gameFlashOverlay, @NonNull TextView gameFloatBonus,
      @NonNull LinearLayout gameHud, @NonNull TextView gameHudCombo,
      @NonNull TextView gameHudDaily, @NonNull TextView gameHudLevel,
      @NonNull TextView gameHudScore, @NonNull TextView gameMatchBanner,
      @NonNull LinearLayout gameModeMoves, @NonNull LinearLayout gameModeOverlay,
      @NonNull LinearLayout gameModeTimed, @NonNull FrameLayout gameOverContainer,
      @NonNull LinearLayout gamePlayContainer, @NonNull FrameLayout gameRoot,
      @NonNull ImageView gameSplashCover, @NonNull FrameLayout gameSplashOverlay,
      @NonNull ProgressBar gameTimerBar, @NonNull TextView gameTimerLabel) {
    this.rootView = rootView;
    this.gameBoardContainer = gameBoardContainer;
    this.gameBoardView = gameBoardView;
    this.gameBtnExit = gameBtnExit;
    this.gameComboOverlay = gameComboOverlay;
    this.gameFlashOverlay = gameFlashOverlay;
    this.gameFloatBonus = gameFloatBonus;
    this.gameHud = gameHud;
    this.gameHudCombo = gameHudCombo;
    this.gameHudDaily = gameHudDaily;
    this.gameHudLevel = gameHudLevel;
    this.gameHudScore = gameHudScore;
    this.gameMatchBanner = gameMatchBanner;
    this.gameModeMoves = gameModeMoves;
    this.gameModeOverlay = gameModeOverlay;
    this.gameModeTimed = gameModeTimed;
    this.gameOverContainer = gameOverContainer;
    this.gamePlayContainer = gamePlayContainer;
    this.gameRoot = gameRoot;
    this.gameSplashCover = gameSplashCover;
    this.gameSplashOverlay = gameSplashOverlay;
    this.gameTimerBar = gameTimerBar;
    this.gameTimerLabel = gameTimerLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPandoraGameBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the root's layout_ attributes are not applied: there is no
    // parent to build layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPandoraGameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToRoot false, since true would make inflate return the parent,
    // and bind would then search the wrong tree. Attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_pandora_game, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView should be the root of activity_pandora_game. Every child id is searched beneath it,
   * and the view itself is cast to FrameLayout.
   */
  @NonNull
  public static ActivityPandoraGameBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      // The order of these checks decides which id is reported. If game_hud and game_timer_bar
      // were both absent, game_hud is named because it is checked first.
      id = R.id.game_board_container;
      FrameLayout gameBoardContainer = ViewBindings.findChildViewById(rootView, id);
      if (gameBoardContainer == null) {
        break missingId;
      }

      id = R.id.game_board_view;
      // GameBoardView is the app's own class. The generic result is cast on assignment, so another
      // class at this id throws ClassCastException.
      GameBoardView gameBoardView = ViewBindings.findChildViewById(rootView, id);
      if (gameBoardView == null) {
        break missingId;
      }

      id = R.id.game_btn_exit;
      TextView gameBtnExit = ViewBindings.findChildViewById(rootView, id);
      if (gameBtnExit == null) {
        break missingId;
      }

      id = R.id.game_combo_overlay;
      TextView gameComboOverlay = ViewBindings.findChildViewById(rootView, id);
      if (gameComboOverlay == null) {
        break missingId;
      }

      id = R.id.game_flash_overlay;
      View gameFlashOverlay = ViewBindings.findChildViewById(rootView, id);
      if (gameFlashOverlay == null) {
        break missingId;
      }

      id = R.id.game_float_bonus;
      TextView gameFloatBonus = ViewBindings.findChildViewById(rootView, id);
      if (gameFloatBonus == null) {
        break missingId;
      }

      id = R.id.game_hud;
      LinearLayout gameHud = ViewBindings.findChildViewById(rootView, id);
      if (gameHud == null) {
        break missingId;
      }

      id = R.id.game_hud_combo;
      TextView gameHudCombo = ViewBindings.findChildViewById(rootView, id);
      if (gameHudCombo == null) {
        break missingId;
      }

      id = R.id.game_hud_daily;
      TextView gameHudDaily = ViewBindings.findChildViewById(rootView, id);
      if (gameHudDaily == null) {
        break missingId;
      }

      id = R.id.game_hud_level;
      TextView gameHudLevel = ViewBindings.findChildViewById(rootView, id);
      if (gameHudLevel == null) {
        break missingId;
      }

      id = R.id.game_hud_score;
      TextView gameHudScore = ViewBindings.findChildViewById(rootView, id);
      if (gameHudScore == null) {
        break missingId;
      }

      id = R.id.game_match_banner;
      TextView gameMatchBanner = ViewBindings.findChildViewById(rootView, id);
      if (gameMatchBanner == null) {
        break missingId;
      }

      id = R.id.game_mode_moves;
      LinearLayout gameModeMoves = ViewBindings.findChildViewById(rootView, id);
      if (gameModeMoves == null) {
        break missingId;
      }

      id = R.id.game_mode_overlay;
      LinearLayout gameModeOverlay = ViewBindings.findChildViewById(rootView, id);
      if (gameModeOverlay == null) {
        break missingId;
      }

      id = R.id.game_mode_timed;
      LinearLayout gameModeTimed = ViewBindings.findChildViewById(rootView, id);
      if (gameModeTimed == null) {
        break missingId;
      }

      id = R.id.game_over_container;
      FrameLayout gameOverContainer = ViewBindings.findChildViewById(rootView, id);
      if (gameOverContainer == null) {
        break missingId;
      }

      id = R.id.game_play_container;
      LinearLayout gamePlayContainer = ViewBindings.findChildViewById(rootView, id);
      if (gamePlayContainer == null) {
        break missingId;
      }

      // gameRoot needs no null check because it is rootView itself. The cast sits after the
      // earlier lookups, so a root that is not a FrameLayout is detected only once they all
      // succeed.
      FrameLayout gameRoot = (FrameLayout) rootView;

      id = R.id.game_splash_cover;
      ImageView gameSplashCover = ViewBindings.findChildViewById(rootView, id);
      if (gameSplashCover == null) {
        break missingId;
      }

      id = R.id.game_splash_overlay;
      FrameLayout gameSplashOverlay = ViewBindings.findChildViewById(rootView, id);
      if (gameSplashOverlay == null) {
        break missingId;
      }

      id = R.id.game_timer_bar;
      ProgressBar gameTimerBar = ViewBindings.findChildViewById(rootView, id);
      if (gameTimerBar == null) {
        break missingId;
      }

      id = R.id.game_timer_label;
      TextView gameTimerLabel = ViewBindings.findChildViewById(rootView, id);
      if (gameTimerLabel == null) {
        break missingId;
      }

      // rootView and gameRoot are passed as the same object, once for getRoot and once as a named
      // field.
      return new ActivityPandoraGameBinding((FrameLayout) rootView, gameBoardContainer,
          gameBoardView, gameBtnExit, gameComboOverlay, gameFlashOverlay, gameFloatBonus, gameHud,
          gameHudCombo, gameHudDaily, gameHudLevel, gameHudScore, gameMatchBanner, gameModeMoves,
          gameModeOverlay, gameModeTimed, gameOverContainer, gamePlayContainer, gameRoot,
          gameSplashCover, gameSplashOverlay, gameTimerBar, gameTimerLabel);
    }
    // id holds the last id assigned before the break, for example R.id.game_timer_label if only
    // that view is missing. getResourceName turns it into package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is thrown even though nothing was dereferenced. Code that catches
    // failures of bind must expect it alongside ClassCastException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
