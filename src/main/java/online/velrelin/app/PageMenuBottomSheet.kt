/*
 * Shows a bottom-sheet menu with three tabs and rebuilds a list of tappable rows whenever a tab is
 * selected. Selecting a tab goes through selectTab, which shows or hides the search box, restyles
 * the three tab headers through updateTabChrome and bindTab, and refills the row container from
 * the specs returned by rowsFor. Tapping a row or submitting a search plays a light haptic, passes
 * the Action or query to the onAction or onSearch callback set by the host, and dismisses the
 * sheet. Two boolean fragment arguments decide whether the site tab includes its play and accounts
 * rows.
 */
package online.velrelin.app

import android.graphics.Typeface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import online.velrelin.app.databinding.BottomSheetPageMenuBinding
import online.velrelin.app.databinding.ItemPageMenuRowBinding

/** Нижнее меню: вкладки App · Сайт · Игра. */
class PageMenuBottomSheet : BottomSheetDialogFragment() {

    override fun getTheme(): Int = R.style.ThemeOverlay_VelreLin_BottomSheet

    /**
     * Holds the view binding only between onCreateView and onDestroyView; reading binding outside
     * that window makes the !! throw a NullPointerException.
     */
    private var _binding: BottomSheetPageMenuBinding? = null
    private val binding get() = _binding!!

    private var selectedTab: Tab = Tab.SITE
    /**
     * The host assigns this before showing the sheet; if it is null, tapping a row still dismisses
     * the sheet but no action is delivered.
     */
    var onAction: ((Action) -> Unit)? = null
    /** Вызывается с запросом из строки поиска (не короче двух символов). */
    var onSearch: ((String) -> Unit)? = null

    private enum class Tab { APP, SITE, GAME }

    /**
     * Values handed to onAction to identify the tapped row; the host decides what each one does.
     */
    enum class Action {
        SETTINGS,
        CHECK_UPDATES,
        PUSH_STATUS,
        BATTERY,
        LOGOUT,
        RATINGS,
        OPEN_ENCYCLOPEDIA,
        OPEN_CABINET,
        OPEN_ACCOUNT_SETTINGS,
        OPEN_PLAY,
        OPEN_ACCOUNTS,
        OPEN_FAQ,
        OPEN_NEWS,
        OPEN_GUIDES,
        OPEN_SUPPORT,
        OPEN_JETS,
        OPEN_CHAT,
        RELOAD,
        OPEN_BROWSER,
        COPY_LINK,
        PANDORA_PLAY,
        PANDORA_STATS,
        PANDORA_LEADERBOARD,
    }

    /**
     * Describes one menu row: a null subtitleRes hides the subtitle line, destructive switches the
     * title to the destructive color, and showNewBadge toggles the badge view.
     */
    private data class RowSpec(
        val titleRes: Int,
        val subtitleRes: Int?,
        val iconRes: Int,
        val action: Action,
        val destructive: Boolean = false,
        val showNewBadge: Boolean = false,
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        /**
         * Inflates without attaching, because the fragment framework attaches the returned root
         * itself.
         */
        _binding = BottomSheetPageMenuBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        StgMessengerHaptics.perform(view, "light")

        binding.menuTabApp.setOnClickListener { selectTab(Tab.APP) }
        binding.menuTabSite.setOnClickListener { selectTab(Tab.SITE) }
        binding.menuTabGame.setOnClickListener { selectTab(Tab.GAME) }

        // Accepts either the keyboard's search action or a hardware Enter key; for Enter, only the
        // key-up event submits, so one press does not submit twice on down and up. Returning true
        // consumes the event, and false lets other actions pass through.
        binding.menuSearchInput.setOnEditorActionListener { v, actionId, event ->
            val enter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                submitSearch(v.text?.toString().orEmpty())
                true
            } else {
                false
            }
        }
        binding.menuSearchGo.setOnClickListener {
            submitSearch(binding.menuSearchInput.text?.toString().orEmpty())
        }

        // Opens on the site tab, so the search box is visible at first.
        selectTab(Tab.SITE)
    }

    /**
     * Trims the text and ignores anything shorter than two characters, e.g. " a " becomes "a"
     * (length 1) and the sheet stays open; a valid query goes to onSearch before the sheet is
     * dismissed.
     */
    private fun submitSearch(raw: String) {
        val q = raw.trim()
        if (q.length < 2) return
        StgMessengerHaptics.perform(binding.root, "light")
        onSearch?.invoke(q)
        dismiss()
    }

    /**
     * Returns false when arguments or the key are missing; comparing with true turns the nullable
     * result into a plain Boolean.
     */
    private fun cloudAllowed(): Boolean = arguments?.getBoolean(ARG_CLOUD_ALLOWED, false) == true

    private fun playAllowed(): Boolean = arguments?.getBoolean(ARG_PLAY_ALLOWED, false) == true

    /**
     * Order matters: the search box and tab styling are updated first, then the rows are rebuilt
     * for the new tab.
     */
    private fun selectTab(tab: Tab) {
        selectedTab = tab
        binding.menuSearchBox.visibility = if (tab == Tab.SITE) View.VISIBLE else View.GONE
        updateTabChrome(tab)
        renderRows(tab)
    }

    private fun updateTabChrome(tab: Tab) {
        bindTab(binding.menuTabApp, binding.menuTabAppLabel, binding.menuTabAppIndicator, tab == Tab.APP)
        bindTab(binding.menuTabSite, binding.menuTabSiteLabel, binding.menuTabSiteIndicator, tab == Tab.SITE)
        bindTab(binding.menuTabGame, binding.menuTabGameLabel, binding.menuTabGameIndicator, tab == Tab.GAME)
    }

    /**
     * The selected state lets selector-based backgrounds and text colors react, the label turns
     * bold, and the indicator is shown only under the active tab.
     */
    private fun bindTab(root: View, label: TextView, indicator: View, active: Boolean) {
        root.isSelected = active
        label.isSelected = active
        label.setTypeface(null, if (active) Typeface.BOLD else Typeface.NORMAL)
        indicator.visibility = if (active) View.VISIBLE else View.GONE
    }

    private fun renderRows(tab: Tab) {
        val container = binding.menuRowsContainer
        // Clears the previous tab's rows so that switching tabs replaces the list instead of
        // appending to it.
        container.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())

        rowsFor(tab).forEach { spec ->
            val row = ItemPageMenuRowBinding.inflate(inflater, container, false)
            row.menuRowIcon.setImageResource(spec.iconRes)
            row.menuRowTitle.text = getString(spec.titleRes)
            if (spec.subtitleRes != null) {
                row.menuRowSubtitle.visibility = View.VISIBLE
                row.menuRowSubtitle.text = getString(spec.subtitleRes)
            } else {
                row.menuRowSubtitle.visibility = View.GONE
            }
            row.menuRowNewBadge.visibility =
                if (spec.showNewBadge) View.VISIBLE else View.GONE
            // Destructive rows, such as logout, get a distinct title color; every other row uses
            // the main text color.
            val titleColor = if (spec.destructive) {
                ContextCompat.getColor(requireContext(), R.color.sg_menu_destructive)
            } else {
                ContextCompat.getColor(requireContext(), R.color.sg_text_main)
            }
            row.menuRowTitle.setTextColor(titleColor)
            // Each listener captures its own spec, so the click reports that row's action, then
            // plays a haptic and dismisses the sheet.
            row.root.setOnClickListener {
                StgMessengerHaptics.perform(it, "light")
                onAction?.invoke(spec.action)
                dismiss()
            }
            container.addView(row.root)
        }
    }

    /**
     * The app and game lists are fixed. The site list is built on each call, so the arguments are
     * read again every time the tab is selected.
     */
    private fun rowsFor(tab: Tab): List<RowSpec> {
        return when (tab) {
            Tab.APP -> listOf(
                RowSpec(
                    R.string.menu_settings,
                    R.string.page_menu_settings_hint,
                    R.drawable.ic_menu_settings,
                    Action.SETTINGS,
                ),
                RowSpec(R.string.menu_check_updates, null, R.drawable.ic_menu_updates, Action.CHECK_UPDATES),
                RowSpec(R.string.menu_push_status, null, R.drawable.ic_menu_push, Action.PUSH_STATUS),
                RowSpec(R.string.menu_battery_background, null, R.drawable.ic_menu_battery, Action.BATTERY),
                RowSpec(R.string.menu_reload_page, null, R.drawable.ic_menu_refresh, Action.RELOAD),
                RowSpec(R.string.menu_open_browser, null, R.drawable.ic_menu_browser, Action.OPEN_BROWSER),
                RowSpec(R.string.menu_copy_link, null, R.drawable.ic_menu_link, Action.COPY_LINK),
                RowSpec(
                    R.string.page_menu_logout,
                    null,
                    R.drawable.ic_menu_logout,
                    Action.LOGOUT,
                    destructive = true,
                ),
            )
            // Seven rows are always present; play and accounts are prepended when their flags are
            // set. For example, both flags false gives 7 rows, and both true gives 9, with play
            // first and accounts second.
            Tab.SITE -> buildList {
                if (playAllowed()) {
                    add(
                        RowSpec(
                            R.string.menu_play,
                            R.string.page_menu_play_hint,
                            R.drawable.ic_nav_play,
                            Action.OPEN_PLAY,
                        ),
                    )
                }
                if (cloudAllowed()) {
                    add(
                        RowSpec(
                            R.string.menu_accounts,
                            R.string.page_menu_accounts_hint,
                            R.drawable.ic_nav_cabinet,
                            Action.OPEN_ACCOUNTS,
                        ),
                    )
                }
                add(RowSpec(R.string.menu_news, R.string.page_menu_news_hint, R.drawable.ic_menu_news, Action.OPEN_NEWS))
                add(
                    RowSpec(
                        R.string.menu_ratings,
                        R.string.page_menu_ratings_hint,
                        R.drawable.ic_nav_ratings,
                        Action.RATINGS,
                    ),
                )
                add(
                    RowSpec(
                        R.string.menu_encyclopedia,
                        R.string.page_menu_encyclopedia_hint,
                        R.drawable.ic_menu_encyclopedia,
                        Action.OPEN_ENCYCLOPEDIA,
                    ),
                )
                add(
                    RowSpec(R.string.menu_guides, R.string.page_menu_guides_hint, R.drawable.ic_menu_guides, Action.OPEN_GUIDES),
                )
                add(
                    RowSpec(
                        R.string.menu_account_settings,
                        R.string.page_menu_account_settings_hint,
                        R.drawable.ic_menu_settings,
                        Action.OPEN_ACCOUNT_SETTINGS,
                    ),
                )
                add(RowSpec(R.string.menu_faq, R.string.page_menu_faq_hint, R.drawable.ic_menu_guides, Action.OPEN_FAQ))
                add(
                    RowSpec(R.string.menu_support, R.string.page_menu_support_hint, R.drawable.ic_menu_support, Action.OPEN_SUPPORT),
                )
            }
            Tab.GAME -> listOf(
                RowSpec(
                    R.string.menu_pandora_play,
                    R.string.page_menu_pandora_play_hint,
                    R.drawable.ic_nav_pandora,
                    Action.PANDORA_PLAY,
                ),
                RowSpec(
                    R.string.menu_pandora_stats,
                    R.string.page_menu_pandora_stats_hint,
                    R.drawable.ic_menu_stats,
                    Action.PANDORA_STATS,
                ),
                RowSpec(
                    R.string.menu_pandora_leaderboard,
                    R.string.page_menu_pandora_leaderboard_hint,
                    R.drawable.ic_nav_ratings,
                    Action.PANDORA_LEADERBOARD,
                ),
            )
        }
    }

    /**
     * Clears the binding before super so that no view references outlive the destroyed view
     * hierarchy.
     */
    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    /**
     * TAG names the sheet in the fragment manager, and the two ARG keys are the boolean argument
     * names that cloudAllowed and playAllowed read.
     */
    companion object {
        const val TAG = "page_menu_sheet"
        const val ARG_CLOUD_ALLOWED = "cloud_allowed"
        const val ARG_PLAY_ALLOWED = "play_allowed"
    }
}
