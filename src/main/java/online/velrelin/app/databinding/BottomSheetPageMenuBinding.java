/*
 * Binds the bottom_sheet_page_menu layout to fourteen typed children. They are a rows container, a
 * search box with its input and go icon, three tabs named app, game and site, each with an
 * indicator View and a label, and the menu_tabs row. inflate creates the tree and passes its root
 * to bind, which looks up each id in a fixed order and returns a holder only when all are found. A
 * missing id throws a NullPointerException naming it, and the root itself must be a LinearLayout
 * for the final cast to pass.
 */
package online.velrelin.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import online.velrelin.app.R;

/**
 * Every field is final and set once by bind, so a holder stays tied to the one tree it was built
 * from.
 */
public final class BottomSheetPageMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout menuRowsContainer;

  @NonNull
  public final LinearLayout menuSearchBox;

  @NonNull
  public final ImageView menuSearchGo;

  @NonNull
  public final EditText menuSearchInput;

  @NonNull
  public final LinearLayout menuTabApp;

  /**
   * The indicators are typed as plain View, so any view class under these ids passes. The tabs and
   * labels are cast to their declared types and throw ClassCastException if the layout uses
   * another class.
   */
  @NonNull
  public final View menuTabAppIndicator;

  @NonNull
  public final TextView menuTabAppLabel;

  @NonNull
  public final LinearLayout menuTabGame;

  @NonNull
  public final View menuTabGameIndicator;

  @NonNull
  public final TextView menuTabGameLabel;

  @NonNull
  public final LinearLayout menuTabSite;

  @NonNull
  public final View menuTabSiteIndicator;

  @NonNull
  public final TextView menuTabSiteLabel;

  @NonNull
  public final LinearLayout menuTabs;

  /**
   * The constructor is private so that only bind, after its null checks, can create instances. The
   * argument order in bind's return must follow this parameter list.
   */
  private BottomSheetPageMenuBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout menuRowsContainer, @NonNull LinearLayout menuSearchBox,
      @NonNull ImageView menuSearchGo, @NonNull EditText menuSearchInput,
      @NonNull LinearLayout menuTabApp, @NonNull View menuTabAppIndicator,
      @NonNull TextView menuTabAppLabel, @NonNull LinearLayout menuTabGame,
      @NonNull View menuTabGameIndicator, @NonNull TextView menuTabGameLabel,
      @NonNull LinearLayout menuTabSite, @NonNull View menuTabSiteIndicator,
      @NonNull TextView menuTabSiteLabel, @NonNull LinearLayout menuTabs) {
    this.rootView = rootView;
    this.menuRowsContainer = menuRowsContainer;
    this.menuSearchBox = menuSearchBox;
    this.menuSearchGo = menuSearchGo;
    this.menuSearchInput = menuSearchInput;
    this.menuTabApp = menuTabApp;
    this.menuTabAppIndicator = menuTabAppIndicator;
    this.menuTabAppLabel = menuTabAppLabel;
    this.menuTabGame = menuTabGame;
    this.menuTabGameIndicator = menuTabGameIndicator;
    this.menuTabGameLabel = menuTabGameLabel;
    this.menuTabSite = menuTabSite;
    this.menuTabSiteIndicator = menuTabSiteIndicator;
    this.menuTabSiteLabel = menuTabSiteLabel;
    this.menuTabs = menuTabs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetPageMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToRoot stays false so inflate hands back the new root rather than the parent. A given
   * parent still supplies layout params. attachToParent true needs a non-null parent, because
   * addView runs on it and that happens before bind can fail.
   */
  @NonNull
  public static BottomSheetPageMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bottom_sheet_page_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fourteen lookups run in the written order, each searching everything below the root with
   * findChildViewById. The order only decides which id is reported when several are missing. Each
   * tab part is looked up on its own, so a label anywhere in the tree binds as long as it carries
   * its id.
   */
  @NonNull
  public static BottomSheetPageMenuBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.menu_rows_container;
      LinearLayout menuRowsContainer = ViewBindings.findChildViewById(rootView, id);
      if (menuRowsContainer == null) {
        break missingId;
      }

      id = R.id.menu_search_box;
      LinearLayout menuSearchBox = ViewBindings.findChildViewById(rootView, id);
      if (menuSearchBox == null) {
        break missingId;
      }

      id = R.id.menu_search_go;
      ImageView menuSearchGo = ViewBindings.findChildViewById(rootView, id);
      if (menuSearchGo == null) {
        break missingId;
      }

      id = R.id.menu_search_input;
      // The field is bound as EditText, so a view of another class under menu_search_input fails
      // the cast rather than the null check.
      EditText menuSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (menuSearchInput == null) {
        break missingId;
      }

      id = R.id.menu_tab_app;
      LinearLayout menuTabApp = ViewBindings.findChildViewById(rootView, id);
      if (menuTabApp == null) {
        break missingId;
      }

      id = R.id.menu_tab_app_indicator;
      View menuTabAppIndicator = ViewBindings.findChildViewById(rootView, id);
      if (menuTabAppIndicator == null) {
        break missingId;
      }

      id = R.id.menu_tab_app_label;
      TextView menuTabAppLabel = ViewBindings.findChildViewById(rootView, id);
      if (menuTabAppLabel == null) {
        break missingId;
      }

      id = R.id.menu_tab_game;
      LinearLayout menuTabGame = ViewBindings.findChildViewById(rootView, id);
      if (menuTabGame == null) {
        break missingId;
      }

      id = R.id.menu_tab_game_indicator;
      View menuTabGameIndicator = ViewBindings.findChildViewById(rootView, id);
      if (menuTabGameIndicator == null) {
        break missingId;
      }

      id = R.id.menu_tab_game_label;
      TextView menuTabGameLabel = ViewBindings.findChildViewById(rootView, id);
      if (menuTabGameLabel == null) {
        break missingId;
      }

      id = R.id.menu_tab_site;
      LinearLayout menuTabSite = ViewBindings.findChildViewById(rootView, id);
      if (menuTabSite == null) {
        break missingId;
      }

      id = R.id.menu_tab_site_indicator;
      View menuTabSiteIndicator = ViewBindings.findChildViewById(rootView, id);
      if (menuTabSiteIndicator == null) {
        break missingId;
      }

      id = R.id.menu_tab_site_label;
      TextView menuTabSiteLabel = ViewBindings.findChildViewById(rootView, id);
      if (menuTabSiteLabel == null) {
        break missingId;
      }

      id = R.id.menu_tabs;
      LinearLayout menuTabs = ViewBindings.findChildViewById(rootView, id);
      if (menuTabs == null) {
        break missingId;
      }

      // The root's own type is checked only here, after all lookups. A root of another class
      // throws ClassCastException instead of the missing-view error.
      return new BottomSheetPageMenuBinding((LinearLayout) rootView, menuRowsContainer,
          menuSearchBox, menuSearchGo, menuSearchInput, menuTabApp, menuTabAppIndicator,
          menuTabAppLabel, menuTabGame, menuTabGameIndicator, menuTabGameLabel, menuTabSite,
          menuTabSiteIndicator, menuTabSiteLabel, menuTabs);
    }
    // id holds the first failed lookup. For example, with every earlier view present but no site
    // label, the message is "Missing required view with ID:
    // online.velrelin.app:id/menu_tab_site_label".
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing here catches the exception, so it reaches whoever called bind or inflate.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
