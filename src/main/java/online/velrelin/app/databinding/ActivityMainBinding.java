/*
 * Wraps one inflated copy of the activity_main layout in an object whose public fields hold its
 * views, already found and cast to their types. The inflate overloads create the view tree and
 * pass its root to bind. bind is the only path to the private constructor: it looks up each child
 * by id in a fixed order and returns a binding only when all of them are present, otherwise it
 * throws with the name of the first id it could not find. The fields are final, so a binding
 * always points at the tree it was built from, and binding the same root twice gives two objects
 * that share the same views.
 */
package online.velrelin.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import online.velrelin.app.R;
import online.velrelin.app.StgWebView;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Top view of the layout, returned by getRoot. bind fills it and mainRoot from the same cast, so
   * both refer to one object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomNav;

  @NonNull
  public final FrameLayout bottomNavContainer;

  @NonNull
  public final FrameLayout bottomNavDock;

  @NonNull
  public final MaterialButton btnRetryWeb;

  @NonNull
  public final FrameLayout fullscreenCustomView;

  @NonNull
  public final LinearProgressIndicator loadProgress;

  /**
   * Not looked up by id: it is the root itself, so it is always identical to rootView.
   */
  @NonNull
  public final ConstraintLayout mainRoot;

  @NonNull
  public final LinearLayout navCabinet;

  @NonNull
  public final LinearLayout navChat;

  @NonNull
  public final TextView navChatBadge;

  @NonNull
  public final LinearLayout navJets;

  @NonNull
  public final LinearLayout navMenu;

  @NonNull
  public final LinearLayout updateBanner;

  @NonNull
  public final TextView updateBannerText;

  @NonNull
  public final FrameLayout webContent;

  @NonNull
  public final TextView webErrorMessage;

  @NonNull
  public final LinearLayout webErrorOverlay;

  /**
   * Typed as the app's StgWebView, so the layout must declare that class at this id or bind fails
   * with a ClassCastException.
   */
  @NonNull
  public final StgWebView webview;

  /**
   * Stores its arguments without checking them. They are non-null only because bind does not call
   * this until every lookup has succeeded.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout bottomNav,
      @NonNull FrameLayout bottomNavContainer, @NonNull FrameLayout bottomNavDock,
      @NonNull MaterialButton btnRetryWeb, @NonNull FrameLayout fullscreenCustomView,
      @NonNull LinearProgressIndicator loadProgress, @NonNull ConstraintLayout mainRoot,
      @NonNull LinearLayout navCabinet, @NonNull LinearLayout navChat, @NonNull TextView navChatBadge,
      @NonNull LinearLayout navJets, @NonNull LinearLayout navMenu,
      @NonNull LinearLayout updateBanner, @NonNull TextView updateBannerText,
      @NonNull FrameLayout webContent, @NonNull TextView webErrorMessage,
      @NonNull LinearLayout webErrorOverlay, @NonNull StgWebView webview) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.bottomNavContainer = bottomNavContainer;
    this.bottomNavDock = bottomNavDock;
    this.btnRetryWeb = btnRetryWeb;
    this.fullscreenCustomView = fullscreenCustomView;
    this.loadProgress = loadProgress;
    this.mainRoot = mainRoot;
    this.navCabinet = navCabinet;
    this.navChat = navChat;
    this.navChatBadge = navChatBadge;
    this.navJets = navJets;
    this.navMenu = navMenu;
    this.updateBanner = updateBanner;
    this.updateBannerText = updateBannerText;
    this.webContent = webContent;
    this.webErrorMessage = webErrorMessage;
    this.webErrorOverlay = webErrorOverlay;
    this.webview = webview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have no parent to build layout params from,
    // and the root is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, because LayoutInflater would otherwise
    // return the parent rather than the new root, and bind needs the root. The parent still
    // supplies layout params.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // attachToParent true needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the root of activity_main. It is cast to ConstraintLayout, and any other type
   * throws ClassCastException rather than the missing-view error.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      id = R.id.bottom_nav;
      // findChildViewById searches the views below rootView, and its generic result is cast on
      // assignment. A view of the wrong class at this id therefore throws ClassCastException here.
      LinearLayout bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.bottom_nav_container;
      FrameLayout bottomNavContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavContainer == null) {
        break missingId;
      }

      id = R.id.bottom_nav_dock;
      FrameLayout bottomNavDock = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavDock == null) {
        break missingId;
      }

      id = R.id.btn_retry_web;
      MaterialButton btnRetryWeb = ViewBindings.findChildViewById(rootView, id);
      if (btnRetryWeb == null) {
        break missingId;
      }

      id = R.id.fullscreen_custom_view;
      FrameLayout fullscreenCustomView = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenCustomView == null) {
        break missingId;
      }

      id = R.id.load_progress;
      LinearProgressIndicator loadProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadProgress == null) {
        break missingId;
      }

      ConstraintLayout mainRoot = (ConstraintLayout) rootView;

      id = R.id.nav_cabinet;
      LinearLayout navCabinet = ViewBindings.findChildViewById(rootView, id);
      if (navCabinet == null) {
        break missingId;
      }

      id = R.id.nav_chat;
      LinearLayout navChat = ViewBindings.findChildViewById(rootView, id);
      if (navChat == null) {
        break missingId;
      }

      id = R.id.nav_chat_badge;
      TextView navChatBadge = ViewBindings.findChildViewById(rootView, id);
      if (navChatBadge == null) {
        break missingId;
      }

      id = R.id.nav_jets;
      LinearLayout navJets = ViewBindings.findChildViewById(rootView, id);
      if (navJets == null) {
        break missingId;
      }

      id = R.id.nav_menu;
      LinearLayout navMenu = ViewBindings.findChildViewById(rootView, id);
      if (navMenu == null) {
        break missingId;
      }

      id = R.id.update_banner;
      LinearLayout updateBanner = ViewBindings.findChildViewById(rootView, id);
      if (updateBanner == null) {
        break missingId;
      }

      id = R.id.update_banner_text;
      TextView updateBannerText = ViewBindings.findChildViewById(rootView, id);
      if (updateBannerText == null) {
        break missingId;
      }

      id = R.id.web_content;
      FrameLayout webContent = ViewBindings.findChildViewById(rootView, id);
      if (webContent == null) {
        break missingId;
      }

      id = R.id.web_error_message;
      TextView webErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (webErrorMessage == null) {
        break missingId;
      }

      id = R.id.web_error_overlay;
      LinearLayout webErrorOverlay = ViewBindings.findChildViewById(rootView, id);
      if (webErrorOverlay == null) {
        break missingId;
      }

      id = R.id.webview;
      StgWebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      return new ActivityMainBinding((ConstraintLayout) rootView, bottomNav, bottomNavContainer,
          bottomNavDock, btnRetryWeb, fullscreenCustomView, loadProgress, mainRoot, navCabinet,
          navChat, navChatBadge, navJets, navMenu, updateBanner, updateBannerText, webContent,
          webErrorMessage, webErrorOverlay, webview);
    }
    // For example, if every view through nav_cabinet exists but nav_chat does not, id still holds
    // R.id.nav_chat, and getResourceName returns it in package:type/entry form ending in
    // id/nav_chat.
    String missingId = rootView.getResources().getResourceName(id);
    // Missing views are reported as NullPointerException; when several are absent, only the first
    // in the order above is named.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
