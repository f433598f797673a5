/*
 * Runs a slide-out navigation menu and a secondary submenu panel for one host activity. It finds
 * the views, wires the click, search and login listeners, and runs the translate and alpha
 * animations that open and close both layers. toggleMainMenu opens the menu with staggered item
 * animations, or hands closing to toggleSubMenu, which moves the menu container aside and the
 * submenu panel in or out and reports a finished close through a callback. Two shared in-progress
 * flags make a toggle return early while an earlier animation is still running. Cached widths are
 * measured lazily on the first submenu open, and reset() clears them along with the search state.
 */
package com.ixralor;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.view.DalmeriaScroll;
import com.ixralor.account.AccountActivity;
import com.ixralor.api.WebServices;
import com.ixralor.movies.MoviesActivity;
import com.ixralor.scanner.CouponsActivity;
import com.ixralor.subscription.SubscriptionsActivity;

/**
 * Holds menu state for one activity layout; every view field is looked up once in the constructor,
 * so an instance only serves the activity it was built with.
 */
public class NewMenu {

    /**
     * Host activity used for view lookup, resources, the animateIn/animateOut helpers, the
     * keyboard and toasts, and for starting other screens through triggerAction.
     */
    private final NewAppActivity mActivity;
    private final View mContent;
    /**
     * Outer menu root, brought to front before opening and measured once by the landscape layout
     * listener.
     */
    private final View mMenuMainContent;
    /**
     * Parent whose direct children are the menu items faded and slid in one by one on open; when
     * it or the overlay is null, no listeners are attached at all.
     */
    private final ViewGroup mMenu;
    private final View mMenuButton;
    /**
     * Layer behind the menu container that covers the content; clicking it asks the menu to close.
     */
    private final View mMenuOverlay;
    /**
     * Its visibility is what toggleMainMenu reads to decide whether the menu is open;
     * toggleSubMenu casts it to a scroll view to switch scrolling off while a submenu is shown.
     */
    private final View mMenuContainer;
    /**
     * Search field, shown only while the search submenu is active; every text change can start an
     * autocomplete request.
     */
    private final EditText mEditSearch;
    /**
     * Submenu panel; its visibility at the start of toggleSubMenu picks which of that method's
     * branches runs.
     */
    private final View mSubmenuContainer;
    /**
     * List inside the submenu panel; each RecordSetAdapter built in this class is bound to it,
     * replacing the previous rows.
     */
    private final ListView mSubmenuList;

    /**
     * Set on each menu-button press to whether the menu was open at that moment; when true and a
     * submenu was visible, the close callback slides the whole container away instead of back into
     * place, then clears the flag.
     */
    Boolean mButtonMenuAction = false;

    /**
     * Cached measured height of the genres button; 0 means not yet measured, and each submenu row
     * gets a minimum height of 90 percent of it.
     */
    int mMenuListHeight = 0;

    private final SearchHelper mSearchHelper = new SearchHelper();
    /**
     * View id of the button whose submenu was opened last, or 0 for none; used to restore that
     * button's inactive look and to tell a second press of the same button from a switch to
     * another one.
     */
    private int mMenuLastActiveButtonID = 0;
    /**
     * Read again from resources on every toggleSubMenu call; the close callbacks, which run later,
     * reuse whatever value was stored last.
     */
    private int mMenuDuration;

    /** Animations in progress*/
    private boolean
            mMenuAnimationInProgress = false,
            mSubmenuAnimationInProgress = false;

    /**
     * At most one autocomplete request is referenced at a time; each qualifying keystroke cancels
     * the old one and replaces it.
     */
    private AsyncTask <Void, Void, RecordSet> mAutocompleteTask = null;

    /**
     * Distance the main container slides when a submenu opens: the search button's measured width
     * minus mImageWindow. For example, a 300 px button with an 80 px image window gives a 220 px
     * slide.
     */
    private int mMenuWindow = 0;
    /**
     * Width of the active search icon plus the search button's left and right padding; 0 means not
     * measured yet, and once set it is also used as the submenu panel's side margin.
     */
    private int mImageWindow = 0;
    /**
     * Set from the container's measured width by the landscape layout listener on non-dashboard
     * screens; otherwise toggleSubMenu fills it from a dimension resource the first time it is
     * still 0.
     */
    private int mSubmenuWidth = 0;
    /**
     * Largest start offset or duration seen among the menu item animations. The menu buttons wait
     * this long before opening a submenu, so the items have finished appearing. reset() leaves it
     * untouched.
     */
    private long mMenuItemsDelay = 0;

    /**
     * Search button used for width measurement; getMenuDrawableWidth looks it up again when it is
     * null.
     */
    private View mMenuSearchButton = null;

    /**
     * Views are looked up after reset(), so all view fields are set by the time any listener or
     * layout callback can run.
     */
    public NewMenu(NewAppActivity activity) {
        mActivity = activity;

        // reset() runs before the views are looked up, so the search button looked up below is
        // kept. mSearchHelper already exists here because field initializers run before the
        // constructor body.
        reset();
        
        mContent = activity.findViewById(R.id.content);
        mMenuMainContent = activity.findViewById(R.id.z__global_menu);
        mMenu = activity.findViewById(R.id.menu);
        mMenuButton = activity.findViewById(R.id.btn_menu);
        mMenuOverlay = activity.findViewById(R.id.menu_overlay);
        mMenuContainer = activity.findViewById(R.id.menu_container);
        mEditSearch = activity.findViewById(R.id.edit_search);
        mSubmenuContainer = activity.findViewById(R.id.submenu);
        mSubmenuList = activity.findViewById(R.id.submenu_list);

        mMenuSearchButton = mActivity.findViewById(R.id.menu_search);

        if ( mMenu != null && mMenuOverlay != null ) {
            mMenu.setOnClickListener(null); /** prevent propagating click to menu's overlay */
            if ( mMenuButton != null ) mMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View button) {
                    // True here means this press closes the menu, which sends the close callback
                    // into its slide-away branch.
                    mButtonMenuAction = (mMenuContainer.getVisibility() == View.VISIBLE);
                    // A null show value makes toggleMainMenu invert the current visibility.
                    toggleMainMenu(null, true);
                }
            });

            mMenuOverlay.setOnClickListener(new View.OnClickListener() {
                // Clicks on the overlay only ever close; asking to close a menu that is already
                // hidden returns early without changes.
                @Override public void onClick(View v) { toggleMainMenu(false, true); }
            });

            /** setup event listeners */
            setListeners();
        }

        // In landscape, sizes are read after the first layout pass, because measured widths are
        // still 0 while the constructor runs.
        if ( Global.isLandscape(mActivity) ) {
            if ( mMenuMainContent != null ) {
                ViewTreeObserver observer = mMenuMainContent.getViewTreeObserver();
                /** Fetch neded menu dimensions related to main menu (container) */
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        // The listener removes itself so the adjustment runs only once; the alive
                        // check is needed because calling removal on an observer that is no longer
                        // alive throws.
                        if ( mMenuMainContent.getViewTreeObserver().isAlive() ) {
                            mMenuMainContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        // On the dashboard, the container is widened to match the paravan view.
                        // Elsewhere, its measured width becomes the submenu width, which overrides
                        // the resource fallback because toggleSubMenu only fills mSubmenuWidth
                        // while it is 0.
                        if ( mActivity.isDashboard() ) {
                            View paravan = mActivity.findViewById(R.id.z__global_menu_paravan);
                            if ( paravan != null ) {
                                ViewGroup.LayoutParams lp = mMenuContainer.getLayoutParams();

                                lp.width = paravan.getMeasuredWidth();
                                mMenuContainer.setLayoutParams(lp);
                            }
                        } else {
                            mSubmenuWidth = mMenuContainer.getMeasuredWidth();
                        }
                    }
                });
            }

        }

    }

    /**
     * Reset menu so it can be used on another action
     */
    public void reset() {
        // Clears the last active button, both in-progress flags, the search term and suggestions,
        // and the cached widths. mMenuItemsDelay, mMenuListHeight, mMenuDuration and
        // mButtonMenuAction keep their values.
        mMenuLastActiveButtonID = 0;

        mMenuAnimationInProgress = false;
        mSubmenuAnimationInProgress = false;

        mSearchHelper.clear();
        // Dropping the reference does not cancel a running request; that request still checks the
        // term it captured against the edit text before it uses its result.
        mAutocompleteTask = null;

        // Zeroed widths force toggleSubMenu to measure again on the next submenu open, against the
        // current layout.
        mMenuWindow = 0;
        mImageWindow = 0;
        mSubmenuWidth = 0;

        // With the reference cleared, getMenuDrawableWidth looks the search button up again before
        // measuring it.
        mMenuSearchButton = null;
    }

    /**
     * Returns true when it started opening the menu, or whatever toggleSubMenu returns on the
     * close path. It returns false when the menu is already in the requested state, or when any
     * menu or submenu animation is still running.
     */
    public boolean toggleMainMenu(final Boolean show, boolean animate) {
        boolean forReturn = false;

        // On a landscape dashboard the main menu stays in place and only the submenu toggles;
        // without a submenu panel nothing happens and false is returned.
        if ( Global.isLandscape(mActivity) && mActivity.isDashboard() ) {
            if ( mSubmenuContainer == null ) return false;

            forReturn = toggleSubMenu(animate);
        } else {

            if(mMenu != null) {
                Global.debug("Menu toggle: " + show + " / " + animate, 6);

                boolean isVisible = (mMenuContainer.getVisibility() == View.VISIBLE);
                // Example: show is null and the container is visible, so the requested state
                // becomes false and the close branch below runs.
                Boolean _show = (show == null) ? !isVisible : show;

                // This guard keeps animations from overlapping. The flag set just below is cleared
                // by the end listener of the overlay fade-in, or by the end of a close animation.
                if ((_show == isVisible) || mMenuAnimationInProgress || mSubmenuAnimationInProgress) return false;
                mMenuAnimationInProgress = true;

                if(_show && !isVisible) {
                    // Stacking order matters: outer root first, then the overlay, then the
                    // container, so the container ends up above the overlay that catches outside
                    // clicks.
                    mMenuMainContent.bringToFront();
                    mMenuOverlay.bringToFront();
                    mMenuContainer.bringToFront();

                    ((ImageView) mMenuButton).setImageResource(R.drawable.header_btn_menu_active);

                    // The container and overlay animate through the activity helpers, and only the
                    // overlay animation's end clears the in-progress flag.
                    if(animate) {
                        mActivity.animateIn(mMenuContainer, R.anim.menu_in);
                        Animation anim_menu_overlay_in = mActivity.animateIn(mMenuOverlay, R.anim.menu_overlay_in);
                        anim_menu_overlay_in.setAnimationListener(new Animation.AnimationListener() {
                            @Override public void onAnimationStart(Animation animation) { }
                            @Override public void onAnimationRepeat(Animation animation) { }
                            @Override public void onAnimationEnd(Animation animation) {
                                mMenuAnimationInProgress = false;
                            }
                        });

                        // getChildAt returns null past the last child, which ends the loop. GONE
                        // children are skipped, so hidden items neither animate nor raise
                        // mMenuItemsDelay.
                        for(int i = 0; true; i++) {
                            View menuItem = mMenu.getChildAt(i);
                            if (menuItem == null) break;
                            if(menuItem.getVisibility() == View.GONE) continue;
                            // delayFactor is an integer from 2 to 6, so each item's delay is 2 to 6
                            // times the configured item delay, and items appear in random order.
                            final int delayFactor = (int) (Math.random() * 5) + 2;

                            Animation anim_alpha = new AlphaAnimation(0.0f, 1.0f);
                              // Example: a configured delay of 50 ms and a factor of 4 give the
                              // item a 200 ms start offset.
                              final long anim_alpha_delay =  Config.getInt(R.string._menu_item_animation_delay, mActivity) * delayFactor;
                                if ( mMenuItemsDelay < anim_alpha_delay ) {
                                    mMenuItemsDelay = anim_alpha_delay;
                                }
                                anim_alpha.setStartOffset(anim_alpha_delay);

                            // The fade lasts 1.5 times the configured duration, truncated to whole
                            // milliseconds; for example, 300 ms becomes 450. mMenuItemsDelay keeps
                            // the largest single offset or duration, not their sum, so a 200 ms
                            // offset with a 450 ms fade raises it to 450.
                            final long anim_alpha_duration = (long) (Config.getInt(R.string._menu_item_animation_duration, mActivity) * 1.5);
                                if ( mMenuItemsDelay < anim_alpha_duration ) {
                                    mMenuItemsDelay = anim_alpha_duration;
                                }
                                anim_alpha.setDuration(anim_alpha_duration);

                            // Each item moves from the configured x and y offsets back to its
                            // laid-out position.
                            Animation anim_translate = new TranslateAnimation(
                                    Config.getInt(R.string._menu_item_animation_x_offset, mActivity),
                                    0,
                                    Config.getInt(R.string._menu_item_animation_y_offset, mActivity),
                                    0
                            );
                                // The translation uses the same factor as the fade, so both parts
                                // of an item start together; the translation ends first because it
                                // runs two-thirds as long.
                                final long anim_translate_delay = Config.getInt(R.string._menu_item_animation_delay, mActivity) * delayFactor;
                                if ( mMenuItemsDelay < anim_translate_delay ) {
                                    mMenuItemsDelay = anim_translate_delay;
                                }
                                anim_translate.setStartOffset(anim_translate_delay);

                                final long anim_translate_duration = Config.getInt(R.string._menu_item_animation_duration, mActivity);
                                if ( mMenuItemsDelay < anim_translate_duration ) {
                                    mMenuItemsDelay = anim_translate_duration;
                                }

                                anim_translate.setDuration(anim_translate_duration);

                            // Passing true makes both animations share the set's interpolator.
                            AnimationSet anim = new AnimationSet(true);
                            anim.addAnimation(anim_translate);
                            anim.addAnimation(anim_alpha);

                            menuItem.startAnimation(anim);
                        }
                    } else {
                        // Without animation, both layers appear at once.
                        mMenuContainer.setVisibility(View.VISIBLE);
                        mMenuOverlay.setVisibility(View.VISIBLE);
                    }

                    forReturn = true;
                } else if (!_show && isVisible) {
                    // Closing goes through the no-argument submenu toggle, whose close callback
                    // hides or restores the container; its result becomes the return value.
                    forReturn = toggleSubMenu(animate);
                }

            }
        }

        return forReturn;
    }

    /**
     * Calls the full toggle with button id 0, meaning close whatever is open, and supplies the
     * callback that finishes the main menu's close. The callback's argument says whether the
     * submenu was visible before the toggle began.
     */
    private boolean toggleSubMenu(boolean animate) {
        return toggleSubMenu(0, null, new SubmenuCloseListener() {
            @Override
            public void onSubmenuClosed(final boolean submenuVisibleBefore) {
                // Taken when the menu button was pressed while a submenu was open: the container
                // slides from its shifted position off by its full width and is then hidden.
                if ( mButtonMenuAction && submenuVisibleBefore ) {
                    if ( mMenuButton != null ) ((ImageView) mMenuButton).setImageResource(R.drawable.header_btn_menu);

                    // In portrait the slide runs from mMenuWindow to the measured width; for
                    // example, 220 to 300 px for a 300 px container. In landscape the start and
                    // end are swapped.
                    int prevX = mMenuWindow;
                    int nextX = mMenuContainer.getMeasuredWidth();

                    if ( Global.isLandscape(mActivity) ) {
                        prevX = mMenuContainer.getMeasuredWidth();
                        nextX = mMenuWindow;
                    }

                    mActivity.animateOut(mMenuOverlay, R.anim.menu_overlay_out);

                    Animation anim_menu_out = new TranslateAnimation(prevX, nextX, 0, 0);
                    anim_menu_out.setDuration(mMenuDuration);
                    // fillAfter holds the container at its end position until the end listener
                    // sets it to GONE.
                    anim_menu_out.setFillAfter(true);
                    anim_menu_out.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationStart(Animation animation) { }
                        @Override public void onAnimationRepeat(Animation animation) { }
                        @Override public void onAnimationEnd(Animation animation) {
                            mMenuContainer.setVisibility(View.GONE);
                            mMenuAnimationInProgress = false;

                            // Content comes back on top of the hidden menu layers, reversing the
                            // bringToFront calls made when the menu opened.
                            mContent.bringToFront();
                        }
                    });

                    mMenuContainer.startAnimation(anim_menu_out);

                    // Cleared so that later closes by overlay or back button take the other
                    // branch.
                    mButtonMenuAction = false;
                } else {
                    /** if menu is closed using back button or overlay click */
                    if ( animate ) {
                        // A close from the overlay or back button while a submenu was open only
                        // slides the container back from its shifted position; the menu stays
                        // open, and a second close hides it.
                        if ( submenuVisibleBefore ) {

                            int prevX = mMenuWindow;
                            int nextX = 0;

                            if ( Global.isLandscape(mActivity) ) {
                                prevX = -mMenuWindow;
                                nextX = 0;
                            }

                            Animation anim_menu_in = new TranslateAnimation(prevX, nextX, 0, 0);
                            anim_menu_in.setDuration(mMenuDuration);
                            anim_menu_in.setFillAfter(true);
                            anim_menu_in.setAnimationListener(new Animation.AnimationListener() {
                                @Override public void onAnimationStart(Animation animation) { }
                                @Override public void onAnimationRepeat(Animation animation) { }
                                @Override public void onAnimationEnd(Animation animation) {
                                    mMenuAnimationInProgress = false;
                                }
                            });

                            mMenuContainer.startAnimation(anim_menu_in);
                        } else {

                            // With no submenu open, the container and overlay fade out. The header
                            // icon is reset both at the start and at the end of the fade.
                            if(mMenuButton != null) ((ImageView) mMenuButton).setImageResource(R.drawable.header_btn_menu);
                            mActivity.animateOut(mMenuContainer, R.anim.menu_out).setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    mMenuContainer.setVisibility(View.GONE);
                                    mMenuAnimationInProgress = false;

                                    mContent.bringToFront();

                                    if (mMenuButton != null)
                                        ((ImageView) mMenuButton).setImageResource(R.drawable.header_btn_menu);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                            mActivity.animateOut(mMenuOverlay, R.anim.menu_overlay_out);
                        }
                    } else {
                        // Without animation, everything is hidden and the flag is cleared at once,
                        // and content is raised over the menu layers.
                        mMenuContainer.setVisibility(View.GONE);
                        mMenuOverlay.setVisibility(View.GONE);
                        mMenuAnimationInProgress = false;

                        mContent.bringToFront();

                        if(mMenuButton != null) ((ImageView) mMenuButton).setImageResource(R.drawable.header_btn_menu);
                    }

                }

            }
        });
    }

    /**
     * Sets listener for menu buttons
     */
    private void setListeners() {

        // Login and logout visibility and handlers are set up before the other buttons.
        loginRegButton();

        mActivity.onClick(R.id.menu_search, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The search submenu opens after mMenuItemsDelay, so item animations from the last
                // menu open have run their course.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        toggleSubMenu(R.id.menu_search, new LoadListListener() {
                            @Override public void loadList() {
                                // The list is rebuilt from any stored suggestions, and the
                                // keyboard is requested 250 ms later, matching the edit field's
                                // own 250 ms fade-in offset.
                                mSearchHelper.loadSearched();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mActivity.showKeyboard(R.id.edit_search);
                                    }
                                }, 250);
                            }
                        });
                    }
                }, mMenuItemsDelay);
            }
        });

        mEditSearch.addTextChangedListener(new TextWatcher() {

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override public void afterTextChanged(final Editable text) {
                // Below the configured letter count, suggestions are dropped and the list is
                // rebuilt empty. For example, with a limit of 3, "ab" clears the list and "abc"
                // sends a request.
                if(text.toString().length() >= mActivity.getInteger(R.integer.autocomplete_limit_letter)) {
                    // The previous request is cancelled with interruption, so only the latest
                    // term's reply can fill the list.
                    if(mAutocompleteTask != null) {
                        if(!mAutocompleteTask.isCancelled()) mAutocompleteTask.cancel(true);
                        mAutocompleteTask = null;
                    }

                    mAutocompleteTask = new AsyncTask<Void, Void, RecordSet>() {
                        // The term is captured when the task is built. A reply is used only if the
                        // task was not cancelled and the edit text still equals this term, so a
                        // late reply for older text is dropped.
                        private final String term = text.toString();

                        @Override protected RecordSet doInBackground(Void... params) {
                            RecordSet result = null;

                            // Any exception leaves the result null, which onPostExecute ignores,
                            // so the previous suggestions stay on screen.
                            try {
                                result = WebServices.autocomplete(mActivity, term.trim());
                            } catch(UnauthroziedException e) {
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return result;
                        }

                        @Override protected void onPostExecute(RecordSet result) {
                            if(result != null && !isCancelled() && text.toString().equals(term)) {
                                // setTerm trims, so the stored term matches the trimmed text
                                // compared by the search action below.
                                mSearchHelper.setTerm(term);
                                mSearchHelper.setSuggestions(result);
                                mSearchHelper.loadSearched();
                            }
                            mAutocompleteTask = null;
                        }

                        @Override protected void onCancelled() {
                            mAutocompleteTask = null;
                        }
                    }.execute();
                } else {
                    mSearchHelper.setSuggestions(null);
                    mSearchHelper.loadSearched();
                }
            }
        });

        mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the IME search action is handled; every other action returns false so
                // default handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    final String searchTerm = mEditSearch.getText().toString().trim();

                    // Empty or whitespace-only input shows a toast, empties the list and consumes
                    // the action.
                    if(searchTerm.length() == 0) {
                        mActivity.showToast(R.string.enter_search_term);
                        mSubmenuList.setAdapter(null);
                        return true;
                    }

                    // A full search runs only when the trimmed text equals the last term confirmed
                    // by autocomplete. For example, pressing search before the reply for "star"
                    // arrives consumes the action and does nothing.
                    if(mSearchHelper == null || !mSearchHelper.getTerm().equals(searchTerm)) return true;

                    // The first results page is fetched in the background into a fresh RecordSet;
                    // onSuccess then opens the list screen.
                    new PleaseWait<RecordSet>(mActivity, true) {
                        @Override public RecordSet doInBackground() throws Exception {
                            return WebServices.search(mActivity, searchTerm, 0, new RecordSet());
                        }

                        @Override
                        public void onSuccess(RecordSet result) {
                            // The movie list screen receives the results, a numeric argument and
                            // the search term.
                            mActivity.triggerAction(MoviesActivity.class, "List", result, 1, searchTerm);
                        }
                    };

                    return true;
                }

                return false;
            }
        });

        // Genres opens after the same item delay; its rows come from cached genres, and a row
        // click fetches that genre's first page by id.
        mActivity.onClick(R.id.menu_genres, new View.OnClickListener() {
            @Override public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        toggleSubMenu(R.id.menu_genres, new LoadListListener() {
                            @Override public void loadList() {
                                new RecordSetAdapter(
                                        mActivity,
                                        Cache.getGenres(mActivity),
                                        R.layout.z__global_menu_submenu_item,
                                        mSubmenuList
                                ) {

                                    @Override
                                    public View each(Record record, Integer i, View item, View view) {
                                        // Every row gets the minimum height computed by
                                        // setItemDimension.
                                        return setItemDimension(item);
                                    }

                                    @Override
                                    public void onClick(final Record record, Integer i, View item, View view) {
                                        new PleaseWait<RecordSet>(mActivity, true) {

                                            @Override
                                            public RecordSet doInBackground() throws Exception {
                                                return WebServices.genre(mActivity, record.getInt("id"), 0, new RecordSet());
                                            }

                                            @Override
                                            public void onSuccess(RecordSet result) {
                                                mActivity.triggerAction(MoviesActivity.class, "List", result, 3, record.get("id"));
                                            }
                                        };
                                    }
                                };
                            }
                        });
                    }
                }, mMenuItemsDelay);
            }
        });

        mActivity.onClick(R.id.menu_categories, new View.OnClickListener() {
            @Override public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        toggleSubMenu(R.id.menu_categories, new LoadListListener() {
                            @Override public void loadList() {
                                // Category rows come from the cache, and the fetch for a clicked
                                // row is chosen by getProperCategoryService from the whole record.
                                RecordSet categories = Cache.getCategories(mActivity);

                                for(Record category : categories) {
                                    category.put("title", category.get("title"));
                                }

                                new RecordSetAdapter(
                                        mActivity,
                                        categories,
                                        R.layout.z__global_menu_submenu_item,
                                        mSubmenuList
                                ) {

                                    @Override
                                    public void onClick(final Record record, Integer i, View item, View view) {
                                        new PleaseWait<RecordSet>(mActivity, true) {
                                            @Override
                                            public RecordSet doInBackground() throws Exception {
                                                return WebServices.getProperCategoryService(mActivity, record, 0, new RecordSet());

                                            }

                                            @Override
                                            public void onSuccess(RecordSet result) {

                                                mActivity.triggerAction(MoviesActivity.class, "List", result, 4, record.get("id"));

                                            }
                                        };
                                    }

                                    @Override public View each(Record record, Integer i, View item, View view) {
                                        return setItemDimension(item);
                                    }
                                };
                            }
                        });
                    }
                }, mMenuItemsDelay);
            }
        });

        // The base listener handles the click and the menu then closes; the profile record fetched
        // in the background opens the account profile screen.
        mActivity.onClick(R.id.menu_profile, new OnAccountClickListenerPleaseWait<Record>(mActivity, R.id.menu_profile) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                toggleMainMenu(false, true);
            }

            @Override public Record doInBackground() throws Exception {
                return WebServices.profile(mActivity);
            }

            @Override public void onSuccess(Record result) {
                mActivity.triggerAction(AccountActivity.class, "Profile", result);
            }
        });

        // Favorites follows the same pattern as profile, opening the movie list with the first
        // page of favorites.
        mActivity.onClick(R.id.menu_favorites, new OnAccountClickListenerPleaseWait<RecordSet>(mActivity, R.id.menu_favorites) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                toggleMainMenu(false, true);
            }

            @Override public RecordSet doInBackground() throws Exception {
                return WebServices.favorites(mActivity, 0, new RecordSet());
            }

            @Override
            public void onSuccess(RecordSet result) {
                mActivity.triggerAction(MoviesActivity.class, "List", result, 5);
            }

        });

        // Subscriptions uses the base listener's mContext for the request and opens the
        // subscriptions screen with the result.
        mActivity.onClick(R.id.menu_subscriptions, new OnClickListenerPleaseWait<RecordSet>(mActivity) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                toggleMainMenu(false, true);
            }

            @Override
            public RecordSet doInBackground() throws Exception {
                return WebServices.subscriptions(mContext);
            }

            @Override
            public void onSuccess(RecordSet result) {
                SubscriptionsActivity.start(mActivity, result);
            }
        });

        // Coupons closes the menu first. A logged-out user is sent to the account screen, and a
        // post-login action clicks the coupons button again, which re-enters this handler once
        // logged in.
        mActivity.onClick(R.id.menu_coupons, new View.OnClickListener() {
            @Override public void onClick(View v) {
                toggleMainMenu(false, true);

                if ( !User.isLoggedIn(mActivity) ) {
                    mActivity.triggerAction(AccountActivity.class, "Index");

                    /** After successful login, start CouponsActivity */
                    mActivity.setLoginPostAction(new NewAppActivity.OnPostLoginActionListener() {
                        @Override public void OnLoginComplete() {
                            mActivity.findViewById(R.id.menu_coupons).performClick();
                        }
                    });

                    return;
                }

                mActivity.triggerAction(CouponsActivity.class, "Index");
            }
        });
    }

    /**
     * Shows the login button while logged out and the logout button while logged in, and attaches
     * the matching handler. It is public, so it can be called again after the login state changes.
     */
    public void loginRegButton() {
        View menuLogin = mActivity.findViewById(R.id.menu_login);
        View menuLogout = mActivity.findViewById(R.id.menu_logout);

        if ( !User.isLoggedIn(mActivity) && menuLogin != null ) {
            menuLogin.setVisibility(View.VISIBLE);
            menuLogout.setVisibility(View.GONE);

            menuLogin.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    toggleMainMenu(false, false);
                    mActivity.triggerAction(AccountActivity.class, "Index");
                }
            });
        }

        if(User.isLoggedIn(mActivity) && menuLogout != null) {
            menuLogout.setVisibility(View.VISIBLE);
            menuLogin.setVisibility(View.GONE);

            // Local logout runs whether the server request succeeds or fails, so the user is
            // always signed out on the device.
            menuLogout.setOnClickListener(new OnClickListenerPleaseWait<Record>(mActivity) {
                @Override public Record doInBackground() throws Exception {
                    return WebServices.logout(mActivity);
                }

                @Override public void onSuccess(Record result) {
                    logoutUser();
                }

                @Override public void onError() {
                    logoutUser();
                }
            });
        }
    }

    /**
     * Clears the stored user, resets the application with the true flag, and then shows the logout
     * toast.
     */
    private void logoutUser() {
        User.logout(mActivity);
        mActivity.resetApplication(true);
        mActivity.showToast(R.string.succes_logout);
    }

    /**
     * Caches the genres button's measured height the first time it is nonzero; for example, 120 px
     * gives rows a minimum height of 108 px. While it measures 0, the lookup is repeated on the
     * next call.
     */
    public View setItemDimension(View item)
    {
        if ( mMenuListHeight == 0 ) mMenuListHeight = mActivity.findViewById(R.id.menu_genres).getMeasuredHeight();
        item.setMinimumHeight((int) (mMenuListHeight*0.9));

        return item;
    }

    /**
     * Toggles submenu for specific button
     *
     * @param activeButton
     * @param listener should populate content which will be shown
     */
    public void toggleSubMenu(final int activeButton, LoadListListener listener) {
        // Overload used by the menu buttons: it opens or switches to the submenu for the given
        // button id, with no close callback.
        toggleSubMenu(activeButton, listener, null);
    }

    /**
     * Branches on whether the submenu was visible and on the button id. Closed with a button:
     * slide the container aside, then the submenu in. Closed with 0: hide at once. Open with the
     * same id: submenu out, then container back. Open with another id: swap lists. Open with 0:
     * submenu out, then the callback. It returns true on the close paths (hide-at-once only in
     * portrait) and false when opening or switching.
     */
    public boolean toggleSubMenu(final int activeButton, LoadListListener listener, SubmenuCloseListener customCloseListener) {

        boolean forReturn = false;

        /** Check if submenu is visible */
        final boolean isVisible = (mSubmenuContainer.getVisibility() == View.VISIBLE);

        mMenuDuration = mActivity.getResources().getInteger(R.integer.menu_duration);
        // Set immediately and cleared only at the end of the last animation in each branch, or at
        // once in the hide-at-once branch.
        mSubmenuAnimationInProgress = true;

        // Order matters: getMenuDrawableWidth fills mMenuSearchButton when it is null, and the
        // next line reads that button's width.
        if ( mImageWindow == 0 ){
            mImageWindow = getMenuDrawableWidth();
            mMenuWindow = (mMenuSearchButton.getMeasuredWidth() - mImageWindow);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSubmenuContainer.getLayoutParams();
            // The margin goes on the icon side, left in landscape and right in portrait, so the
            // panel sits beside the icon strip that stays in view.
            if ( Global.isLandscape(mActivity) )
                layoutParams.setMargins(mImageWindow, 0, 0, 0);
            else
                layoutParams.setMargins(0, 0, mImageWindow, 0);
        }

        if(mSubmenuWidth == 0) {
            mSubmenuWidth = mActivity.getResources().getDimensionPixelSize(R.dimen._menu_width);
        }

        // Example: a 400 px submenu and an 80 px image window give 480, so the panel enters from
        // 480 px in portrait and from -480 px in landscape.
        final int submenuEndPosition = mSubmenuWidth + mImageWindow;

        /** Return any button from previous opened menustate */
        if ( mMenuLastActiveButtonID != 0 ){
            setCompoundMenuDrawable(false, mMenuLastActiveButtonID);
            mActivity.setBackgroundResourceWithPadding(mActivity.findViewById(mMenuLastActiveButtonID), Global.isLandscape(mActivity) ? R.drawable.divider_menu_pat : R.drawable.menu_item);
        }

        switch(activeButton) {
            // For search, old rows are cleared, the edit field fades in 250 ms late, and its
            // height is matched to the search button.
            case R.id.menu_search:
                mSubmenuList.setAdapter(null);
                Animation editTextIn = mActivity.animateIn(mEditSearch, R.anim.menu_overlay_in);
                if(editTextIn != null) editTextIn.setStartOffset(250);

                ViewGroup.LayoutParams lp = mEditSearch.getLayoutParams();
                lp.height = mActivity.findViewById(R.id.menu_search).getHeight();
                mEditSearch.setLayoutParams(lp);
                break;

            default:
                // Any other id, including 0, hides the search field.
                mEditSearch.setVisibility(View.GONE);
        }

        /** On close EditText force hide keyboard */
        if ( mMenuLastActiveButtonID != 0 && mMenuLastActiveButtonID == R.id.menu_search ) {
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    mActivity.hideKeyboard();
                }
            }, 250);
        }

        // Closed branch: a nonzero id opens that button's submenu; 0 only hides the panel.
        if ( !isVisible ) { /** Submenu is not visible. Set button background, load list content and start animation */
            if ( activeButton != 0 ) {

                /** Disable scrolling on menu container */
                ((DalmeriaScroll)mMenuContainer).setScrollingEnabled(false);

                /** Loads submenu list content */
                if ( listener != null ) listener.loadList();

                setCompoundMenuDrawable(true, activeButton);
                mActivity.setBackgroundResourceWithPadding(mActivity.findViewById(activeButton), getButtonMenuActive());

                // The container shifts right by mMenuWindow in portrait and left in landscape;
                // fillAfter keeps it shifted while the submenu is shown.
                int prevX = 0;
                int nextX = mMenuWindow;

                if ( Global.isLandscape(mActivity) ) {
                    prevX = 0;
                    nextX = -mMenuWindow;
                }

                Animation anim_menu_out = new TranslateAnimation(prevX, nextX, 0, 0);
                anim_menu_out.setDuration(mMenuDuration);
                anim_menu_out.setFillAfter(true);
                anim_menu_out.setAnimationListener(new Animation.AnimationListener() {
                    // The panel stays hidden while the container moves, then slides in from
                    // submenuEndPosition and is made visible when that slide starts.
                    @Override public void onAnimationStart(Animation animation) {
                        mSubmenuContainer.setVisibility(View.GONE);
                    }
                    @Override public void onAnimationRepeat(Animation animation) { }
                    @Override public void onAnimationEnd(Animation animation) {

                        mSubmenuContainer.bringToFront();
                        mMenuContainer.bringToFront();

                        int prevX = submenuEndPosition;
                        int nextX = 0;

                        if ( Global.isLandscape(mActivity) ) {
                            prevX = -submenuEndPosition;
                            nextX = 0;
                        }

                        TranslateAnimation anim_submenu_in = new TranslateAnimation(prevX, nextX, 0, 0);
                        anim_submenu_in.setDuration(mMenuDuration);
                        anim_submenu_in.setAnimationListener(new Animation.AnimationListener() {
                            @Override public void onAnimationStart(Animation animation) {
                                mSubmenuContainer.setVisibility(View.VISIBLE);
                            }
                            @Override public void onAnimationRepeat(Animation animation) { }
                            @Override public void onAnimationEnd(Animation animation) {

                                mSubmenuContainer.bringToFront();

                                mSubmenuAnimationInProgress = false;
                            }
                        });

                        mSubmenuContainer.startAnimation(anim_submenu_in);
                    }
                });

                mMenuContainer.startAnimation(anim_menu_out);

            } else { /** no active button - just close submenu */
                // Hides the panel without animation. The callback runs only in portrait and always
                // receives false, because this branch means the panel was not visible.
                mSubmenuContainer.setVisibility(View.GONE);

                if (customCloseListener != null && !Global.isLandscape(mActivity) )
                    customCloseListener.onSubmenuClosed(isVisible);

                mSubmenuAnimationInProgress = false;
                ((DalmeriaScroll)mMenuContainer).setScrollingEnabled(true);

                // Returns true in portrait; in landscape it returns false and no callback runs.
                forReturn = !Global.isLandscape(mActivity);
            }
        } else { /** Submenu is visible. */
            // The container is raised before the panel slides away, so the panel moves out from
            // behind it.
            mMenuContainer.bringToFront();

            // A second press of the active button, or 0 when no button was active, closes the
            // panel and then slides the container back to 0.
            if ( mMenuLastActiveButtonID == activeButton ) { /** Just close submenu and animate main menu */
                ((DalmeriaScroll)mMenuContainer).setScrollingEnabled(true);

                int prevX = 0;
                int nextX = submenuEndPosition;

                if ( Global.isLandscape(mActivity) ) {
                    prevX = 0;
                    nextX = -submenuEndPosition;
                }

                final TranslateAnimation anim_submenu_out = new TranslateAnimation(prevX, nextX, 0, 0);
                anim_submenu_out.setDuration(mMenuDuration);
                anim_submenu_out.setFillAfter(true);
                anim_submenu_out.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) { }
                    @Override public void onAnimationRepeat(Animation animation) { }
                    @Override public void onAnimationEnd(Animation animation) {
                        mSubmenuContainer.setVisibility(View.GONE);

                        mSubmenuAnimationInProgress = false;

                        int prevX = mMenuWindow;
                        int nextX = 0;

                        if ( Global.isLandscape(mActivity) ) {
                            prevX = -mMenuWindow;
                            nextX = 0;
                        }

                        Animation anim_menu_in = new TranslateAnimation(prevX, nextX, 0, 0);
                        anim_menu_in.setDuration(mMenuDuration);
                        anim_menu_in.setFillAfter(true);
                        anim_menu_in.setAnimationListener(new Animation.AnimationListener() {
                            @Override public void onAnimationStart(Animation animation) { }
                            @Override public void onAnimationRepeat(Animation animation) { }
                            @Override public void onAnimationEnd(Animation animation) {
                                mMenuAnimationInProgress = false;
                            }
                        });

                        mMenuContainer.startAnimation(anim_menu_in);
                    }
                });

                mSubmenuContainer.startAnimation(anim_submenu_out);

                forReturn = true;
            } else {

                // Switching buttons: the panel slides out, the new list loads while it is hidden,
                // and it slides back in one extra mMenuDuration later; the container stays shifted
                // throughout.
                if ( activeButton != 0 ) { /** Open new submenu */
                    ((DalmeriaScroll)mMenuContainer).setScrollingEnabled(false);

                    setCompoundMenuDrawable(true, activeButton);
                    mActivity.setBackgroundResourceWithPadding(mActivity.findViewById(activeButton), getButtonMenuActive());

                    int prevX = 0;
                    int nextX = submenuEndPosition;

                    if ( Global.isLandscape(mActivity) ) {
                        prevX = 0;
                        nextX = -submenuEndPosition;
                    }

                    Animation anim_submenu_out = new TranslateAnimation(prevX, nextX, 0, 0);
                    anim_submenu_out.setDuration(mMenuDuration);
                    anim_submenu_out.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationStart(Animation animation) { }
                        @Override public void onAnimationRepeat(Animation animation) { }
                        @Override public void onAnimationEnd(Animation animation) {
                            mSubmenuContainer.setVisibility(View.GONE);

                            if ( listener != null ) listener.loadList();

                            int prevX = submenuEndPosition;
                            int nextX = 0;

                            if ( Global.isLandscape(mActivity) ) {
                                prevX = -submenuEndPosition;
                                nextX = 0;
                            }

                            Animation anim_submenu_in = new TranslateAnimation(prevX, nextX, 0, 0);
                            anim_submenu_in.setDuration(mMenuDuration);
                            // The start offset adds one more mMenuDuration of pause before the
                            // panel re-enters.
                            anim_submenu_in.setStartOffset(mMenuDuration);
                            anim_submenu_in.setAnimationListener(new Animation.AnimationListener() {
                                @Override public void onAnimationStart(Animation animation) {
                                    mSubmenuContainer.setVisibility(View.VISIBLE);
                                }
                                @Override public void onAnimationRepeat(Animation animation) { }
                                @Override public void onAnimationEnd(Animation animation) {

                                    mSubmenuContainer.bringToFront();

                                    mSubmenuAnimationInProgress = false;
                                }
                            });

                            mSubmenuContainer.startAnimation(anim_submenu_in);
                        }
                    });

                    mSubmenuContainer.startAnimation(anim_submenu_out);
                } else { /** Just close menu */
                    ((DalmeriaScroll)mMenuContainer).setScrollingEnabled(true);

                    int prevX = 0;
                    int nextX = submenuEndPosition;

                    if ( Global.isLandscape(mActivity) ) {
                        prevX = 0;
                        nextX = -submenuEndPosition;
                    }

                    Animation anim_submenu_out = new TranslateAnimation(prevX, nextX, 0, 0);
                    anim_submenu_out.setDuration(mMenuDuration);
                    anim_submenu_out.setAnimationListener(new Animation.AnimationListener() {
                        @Override public void onAnimationStart(Animation animation) { }
                        @Override public void onAnimationRepeat(Animation animation) { }
                        @Override public void onAnimationEnd(Animation animation) {
                            mSubmenuContainer.setVisibility(View.GONE);

                            // In landscape off the dashboard the container slides back here; on a
                            // landscape dashboard nothing more happens; in portrait the callback
                            // finishes the close with a true argument.
                            if ( customCloseListener != null ) {
                                if ( Global.isLandscape(mActivity) ) {
                                    if ( !mActivity.isDashboard() ) {
                                        int prevX = mMenuWindow;
                                        int nextX = 0;

                                        if (Global.isLandscape(mActivity)) {
                                            prevX = -mMenuWindow;
                                            nextX = 0;
                                        }

                                        Animation anim_menu_in = new TranslateAnimation(prevX, nextX, 0, 0);
                                        anim_menu_in.setDuration(mMenuDuration);
                                        anim_menu_in.setFillAfter(true);
                                        anim_menu_in.setAnimationListener(new Animation.AnimationListener() {
                                            @Override public void onAnimationStart(Animation animation) {
                                            }

                                            @Override public void onAnimationRepeat(Animation animation) {
                                            }

                                            @Override public void onAnimationEnd(Animation animation) {
                                                mMenuAnimationInProgress = false;
                                            }
                                        });

                                        mMenuContainer.startAnimation(anim_menu_in);
                                    }
                                } else {
                                    customCloseListener.onSubmenuClosed(isVisible);
                                }
                            }
                            ((DalmeriaScroll)mMenuContainer).setScrollingEnabled(true);

                            mSubmenuAnimationInProgress = false;
                        }
                    });

                    mSubmenuContainer.startAnimation(anim_submenu_out);

                    forReturn = true;
                }
            }
        }

        // Stored even when it is 0, so the next call knows that no button is active.
        mMenuLastActiveButtonID = activeButton;

        return forReturn;
    }

    /**
     * Example: a 48 px icon with 16 px padding on each side gives an 80 px image window. The cast
     * assumes the drawable resource is a bitmap.
     */
    private int getMenuDrawableWidth() {

        if ( mMenuSearchButton == null ) mMenuSearchButton = mActivity.findViewById(R.id.menu_search);

        BitmapDrawable bd = (BitmapDrawable) mActivity.getResources().getDrawable(R.drawable.menu_ic_search_active);

        return bd.getIntrinsicWidth() + mMenuSearchButton.getPaddingLeft() + mMenuSearchButton.getPaddingRight();
    }

    /**
     * The active-button background depends on orientation; the inactive backgrounds are chosen
     * where the previous button is restored.
     */
    private int getButtonMenuActive() { return Global.isLandscape(mActivity) ? R.drawable.menu_left_item_active : R.drawable.menu_item_active; }

    public void setCompoundMenuDrawable(boolean active, int button)
    {
        // Only the search, genres and categories ids map to icons; any other id keeps 0, which
        // clears the icon.
        int drawable = 0;

        switch(button){
            case R.id.menu_search:
                drawable = (active) ? R.drawable.menu_ic_search_active : R.drawable.menu_ic_search;
                break;
            case R.id.menu_genres:
                drawable = (active) ? R.drawable.menu_ic_genres_active : R.drawable.menu_ic_genres;
                break;
            case R.id.menu_categories:
                drawable = (active) ? R.drawable.menu_ic_categories_active : R.drawable.menu_ic_categories;
                break;
        }

        // A text button gets its icon on the right in landscape and on the left in portrait, with
        // the large divider below either way. Any other view is cast to ImageView.
        if(mActivity.findViewById(button) instanceof TextView) {
            if ( Global.isLandscape(mActivity) )
                ((TextView) mActivity.findViewById(button)).setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, R.drawable.divider_menu_big);
            else
                ((TextView) mActivity.findViewById(button)).setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, R.drawable.divider_menu_big);
        } else {
            ((ImageView) mActivity.findViewById(button)).setImageResource(drawable);
        }
    }

    /**
     * Close callback passed to the full toggleSubMenu; it is invoked only on the portrait close
     * paths described there.
     */
    private interface SubmenuCloseListener {
        /**
         *
         * @param submenuVisibleBefore - whether submenu was visible before any menu action was triggered
         */
        void onSubmenuClosed(boolean submenuVisibleBefore);
    }

    /**
     * Holds the last term confirmed by autocomplete and its suggestions, and rebuilds the submenu
     * list from them whenever asked.
     */
    private class SearchHelper {
        private String mTerm = "";
        private RecordSet mSuggestions = null;
        private RecordSetAdapter mAdapter = null;

        /**
         * The adapter is kept, so the next loadSearched can still clear its rows.
         */
        public void clear() {
            mTerm = "";
            mSuggestions = null;
        }

        public String getTerm() {
            return mTerm;
        }

        public void setTerm(String term) {
            // Trimmed, so comparisons against the trimmed search text match.
            mTerm = term.trim();
        }

        public RecordSet getSuggestions() {
            // Never returns null: a missing suggestion set becomes an empty RecordSet, so the list
            // is rebuilt empty.
            return mSuggestions != null ? mSuggestions : new RecordSet();
        }

        public void setSuggestions(RecordSet suggestions) {
            mSuggestions = suggestions;
        }

        /**
         * Clears the old adapter's rows before binding a new one; clicking a suggestion opens that
         * record's details screen.
         */
        public void loadSearched() {
            if(mAdapter != null) {
                mAdapter.clear();
            }
            mAdapter = new RecordSetAdapter(
                    mActivity,
                    getSuggestions(),
                    R.layout.z__global_menu_submenu_item,
                    mSubmenuList
            ) {

                @Override
                public void onClick(final Record record, Integer i, View item, View view) {
                    mActivity.triggerAction(MoviesActivity.class, "Details", record);
                }

                @Override
                public View each(Record record, Integer i, View item, View view) {
                    return setItemDimension(item);
                }

            };
        }

    }

    /**
     * If list should be populated first, it has to be created before final step of action
     */
    private interface LoadListListener {
        /**
         * Runs before the panel slides in when it was closed, or while it is hidden between the
         * out and in slides when switching buttons.
         */
        void loadList();
    }
}
