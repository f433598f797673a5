/*
 * Runs the app's slide-out navigation menu and the submenu list that slides in beside it (search
 * suggestions, genres, categories). It wires the header button, the overlay and each menu item,
 * and animates the main menu in and out. Opening is handled directly by toggleMainMenu. Closing
 * always goes through toggleSubMenu with a close listener, so an open submenu is slid away first
 * and the main menu is hidden afterwards. Two in-progress flags block new toggles while an
 * animation runs. The slide widths are measured lazily on first submenu use and cleared by reset,
 * and mMenuLastActiveButtonID tells the next call whether to open, switch or close.
 */
package com.ixralor;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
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

public class Menu {
	
	/**
	 * Holds the current search term and its autocomplete suggestions, and rebuilds the submenu
	 * list from them. reset clears it.
	 */
	private final SearchHelper mSearchHelper = new SearchHelper();
	/**
	 * Set by the header button and read by the close listener in toggleSubMenu(boolean), which
	 * sets it back to false once it has started the full close animation.
	 */
	Boolean mButtonMenuAction = false;
	/**
	 * Cached measured height of the genres button; 0 means not measured yet, so setItemDimension
	 * measures again until it gets a nonzero value.
	 */
	int mMenuListHeight = 0;
	/**
	 * Reloaded from the menu_duration resource at the start of every toggleSubMenu call; the close
	 * listeners read it later and so use the value from that call.
	 */
	private int mMenuDuration;
	/**
	 * Id of the button whose submenu was opened last, or 0 for none; toggleSubMenu compares it
	 * with the requested button to decide between closing and switching.
	 */
	private int mMenuLastActiveButtonID = 0;
	/**
	 * Set while the main menu container animates; toggleMainMenu refuses to act while it is true.
	 */
	private boolean mMenuAnimationInProgress = false;
	/**
	 * Set at the start of every toggleSubMenu call and cleared when that call's last animation
	 * ends, or at once when nothing is animated.
	 */
	private boolean mSubmenuAnimationInProgress = false;
	/**
	 * At most one request is kept here, because starting a new one cancels and drops the previous
	 * one.
	 */
	private AsyncTask<Void, Void, RecordSet> mAutocompleteTask = null;
	/**
	 * Distance the menu container is translated when a submenu opens: the search button's measured
	 * width minus mImageWindow. For example, a 400 px button and an 80 px mImageWindow give 320.
	 */
	private int mMenuWindow = 0;
	/**
	 * Width of the active search icon plus the search button's left and right padding; 0 means not
	 * computed yet, which also triggers the one-time submenu margin setup.
	 */
	private int mImageWindow = 0;
	/**
	 * Set by the landscape layout listener for non-dashboard screens; otherwise it falls back to
	 * the _menu_width dimension on the first submenu toggle.
	 */
	private int mSubmenuWidth = 0;
	/**
	 * Largest item-animation start offset or duration seen so far. It is only ever raised and
	 * reset does not clear it. Submenu opens are posted after this delay so they start once the
	 * item animations are done.
	 */
	private long mMenuItemsDelay = 0;
	/**
	 * Cleared by reset and fetched again by getMenuDrawableWidth, which always runs before
	 * toggleSubMenu reads it.
	 */
	private View mMenuSearchButton = null;
	
	private final AppActivity mActivity;
	
	private final View mContent;
	private final View mMenuMainContent;
	private final ViewGroup mMenu;
	private final View mMenuButton;
	private final View mMenuOverlay;
	private final View mMenuContainer;
	private final EditText mEditSearch;
	private final View mSubmenuContainer;
	private final ListView mSubmenuList;
	
	/**
	 * Fills the submenu list; toggleSubMenu calls it just before the submenu slides in, or while
	 * the submenu is hidden when switching between buttons.
	 */
	private static interface LoadListListener {
		void loadList();
	}
	
	/**
	 * Told after a close whether the submenu was visible when the toggle began, so the caller can
	 * choose how to finish hiding the main menu.
	 */
	private static interface SubmenuCloseListener {
		void onSubmenuClosed(boolean submenuVisibleBefore);
	}
	
	/**
	 * Calls reset before the view lookups, so no measured width survives from an earlier screen.
	 * Any lookup may return null, and each later step checks the views it depends on.
	 */
	public Menu(AppActivity activity) {
		
		/* Get app activity */
		mActivity = activity;
		
		/* Clear data */
		reset();
		
		/* Get views */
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
		
		// Click handling is wired only when both the menu and the overlay exist; setListeners then
		// uses mEditSearch and the menu item ids without null checks, so those views must exist
		// too.
		if (mMenu != null && mMenuOverlay != null) {
			/* We do this to prevent click through */
			mMenu.setOnClickListener(null);
			
			if (mMenuButton != null) {
				/* Setup menu button -> toggle menu */
				mMenuButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View button) {
						
						// Records that the button press is closing an open menu. The close listener
						// in toggleSubMenu reads it.
						mButtonMenuAction = mMenuContainer.getVisibility() == View.VISIBLE;
						// Passing null makes toggleMainMenu flip the current state instead of
						// forcing it.
						toggleMainMenu(null, true);
						
					}
				});
			}
			
			/* Setup menu overlay -> hide menu */
			mMenuOverlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Always asks for a hide; this does nothing and returns false if the menu is
					// already closed or an animation is running.
					toggleMainMenu(false, true);
				}
			});
			
			/* Setup menu buttons */
			setListeners();
		}
		
		/* Prepare dimensions for the landscape layout */
		if (Global.isLandscape(mActivity) && mMenuMainContent != null) {
			mMenuMainContent.getViewTreeObserver()
				.addOnGlobalLayoutListener(
					new OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							
							// Unregisters at once so the sizing runs only on the first layout
							// pass.
							if (mMenuMainContent.getViewTreeObserver().isAlive())
								mMenuMainContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							
							// On the dashboard the menu container takes the measured width of the
							// paravan view; on other screens the container's own width becomes the
							// submenu width, so toggleSubMenu will not fall back to the dimension
							// resource.
							if (mActivity.isDashboard()) {
								View paravan = mActivity.findViewById(R.id.z__global_menu_paravan);
								if (paravan != null) {
									LayoutParams lp = mMenuContainer.getLayoutParams();
									lp.width = paravan.getMeasuredWidth();
									mMenuContainer.setLayoutParams(lp);
								}
							} else {
								mSubmenuWidth = mMenuContainer.getMeasuredWidth();
							}
							
						}
					}
				);
		}
		
	}
	
	/**
	 * Clears the cached state so the next toggleSubMenu measures mImageWindow, mMenuWindow and
	 * mSubmenuWidth again. It does not touch the views, mMenuItemsDelay, mMenuListHeight or
	 * mButtonMenuAction.
	 */
	public void reset() {
		
		mMenuLastActiveButtonID = 0;
		mMenuAnimationInProgress = false;
		mSubmenuAnimationInProgress = false;
		mSearchHelper.clear();
		mAutocompleteTask = null;
		mMenuWindow = 0;
		mImageWindow = 0;
		mSubmenuWidth = 0;
		mMenuSearchButton = null;
		
	}
	
	/**
	 * Null for show toggles the menu; true or false force a state. Returns true when an open
	 * starts, otherwise whatever toggleSubMenu reports for the close. In landscape on the
	 * dashboard, show is ignored and only the submenu is toggled.
	 */
	public boolean toggleMainMenu(Boolean show, boolean animate) {
		
		boolean result = false;
		
		if (Global.isLandscape(mActivity) && mActivity.isDashboard()) {
			/* Submenu slide */
			if (mSubmenuContainer == null) return false;
			
			result = toggleSubMenu(animate);
		} else {
			if (mMenu != null) {
				/* Basic slide */
				Global.debug("Menu toggle: " + show + " / " + String.valueOf(animate), 6);
				
				boolean isVisible = mMenuContainer.getVisibility() == View.VISIBLE;
				
				if (show == null)
					show = !isVisible;
				
				// The request is ignored when it would not change anything or when either
				// animation is still running. For example, show false while the menu is closed
				// returns false.
				if (show == isVisible || mMenuAnimationInProgress || mSubmenuAnimationInProgress)
					return false;
				
				// On the animated open path, only the overlay animation's end clears this flag; on
				// close, the close listeners clear it.
				mMenuAnimationInProgress = true;
				
				if (show && !isVisible) {
					// Brings the main content, then the overlay, then the container to the front,
					// so the container ends up above the overlay.
					mMenuMainContent.bringToFront();
					mMenuOverlay.bringToFront();
					mMenuContainer.bringToFront();
					((ImageView)mMenuButton).setImageResource(R.drawable.header_btn_menu_active);
					
					if (animate) {
						mActivity.animateIn(mMenuContainer, R.anim.menu_in);
						mActivity.animateIn(mMenuOverlay, R.anim.menu_overlay_in)
							.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation a) {}
								@Override
								public void onAnimationRepeat(Animation a) {}
								@Override
								public void onAnimationEnd(Animation a) {
									mMenuAnimationInProgress = false;
								}
							});
						// Walks the children until getChildAt returns null past the last index;
						// GONE items are skipped so hidden entries get no animation.
						for (int i = 0; true; i++) {
							View menuItem = mMenu.getChildAt(i);
							
							if (menuItem == null) {
								break;
							}
							
							if (menuItem.getVisibility() == View.GONE) {
								continue;
							}
							
							// A random multiplier from 2 to 6: Math.random() * 5 truncates to 0
							// through 4, then 2 is added.
							int delay = (int)(Math.random() * 5) + 2;
							
							Animation alpha = new AlphaAnimation(0.0f, 1.0f);
							
							// Staggered start. For example, a configured delay of 30 with
							// multiplier 4 starts the fade at 120 ms.
							long itemDelay = Config.getInt(R.string._menu_item_animation_delay, mActivity) * delay;
							
							// mMenuItemsDelay keeps the largest single offset or duration, not
							// their sum.
							if (mMenuItemsDelay < itemDelay)
								mMenuItemsDelay = itemDelay;
							
							alpha.setStartOffset(itemDelay);
							
							// The fade lasts 1.5 times the configured duration; for example, 200
							// gives 300 ms.
							itemDelay = (long)(Config.getInt(R.string._menu_item_animation_duration, mActivity) * 1.5);
							
							if (mMenuItemsDelay < itemDelay)
								mMenuItemsDelay = itemDelay;
							
							alpha.setDuration(itemDelay);
							
							// Slides the item from the configured x and y offsets back to its
							// laid-out position while it fades in.
							Animation translate =  new TranslateAnimation(
								Config.getInt(R.string._menu_item_animation_x_offset, mActivity), 0,
								Config.getInt(R.string._menu_item_animation_y_offset, mActivity), 0
							);
							
							// Uses the same multiplier as the fade so the slide and the fade start
							// together.
							itemDelay = Config.getInt(R.string._menu_item_animation_delay, mActivity) * delay;
							
							if (mMenuItemsDelay < itemDelay)
								mMenuItemsDelay = itemDelay;
							
							translate.setStartOffset(itemDelay);
							
							itemDelay = Config.getInt(R.string._menu_item_animation_duration, mActivity);
							
							if (mMenuItemsDelay < itemDelay)
								mMenuItemsDelay = itemDelay;
							
							translate.setDuration(itemDelay);
							
							// True makes both animations share the set's interpolator.
							AnimationSet set = new AnimationSet(true);
							set.addAnimation(translate);
							set.addAnimation(alpha);
							menuItem.startAnimation(set);
						}

					} else {
						// Without animation both views are shown at once.
						mMenuContainer.setVisibility(View.VISIBLE);
						mMenuOverlay.setVisibility(View.VISIBLE);
					}
					
					result = true;
				} else if (!show && isVisible) {
					// Closing goes through the submenu logic, so an open submenu is slid away
					// before the close listener hides the main menu.
					result = toggleSubMenu(animate);
				}
			}
		}
		
		return result;
		
	}
	
	/**
	 * Calls the full toggle with button 0, meaning close. Its listener finishes hiding the main
	 * menu once the submenu state is settled.
	 */
	private boolean toggleSubMenu(final boolean animate) {
		return toggleSubMenu(0, null, new SubmenuCloseListener() {
			@Override
			public void onSubmenuClosed(boolean submenuVisibleBefore) {
				
				// The header button closed the menu while a submenu was open. The container slides
				// from its shifted position (mMenuWindow) to its own measured width and is then
				// hidden; in landscape the start and end are swapped.
				if (mButtonMenuAction && submenuVisibleBefore) {
					if (mMenuButton != null)
						((ImageView)mMenuButton).setImageResource(R.drawable.header_btn_menu);
					int prevX = mMenuWindow, nextX = mMenuContainer.getMeasuredWidth();
					if (Global.isLandscape(mActivity)) {
						prevX = mMenuContainer.getMeasuredWidth();
						nextX = mMenuWindow;
					}
					mActivity.animateOut(mMenuOverlay, R.anim.menu_overlay_out);
					TranslateAnimation anim_menu_out =  new TranslateAnimation(prevX, nextX, 0, 0);
					anim_menu_out.setDuration(mMenuDuration);
					// Keeps the container at its end position until onAnimationEnd sets it GONE.
					anim_menu_out.setFillAfter(true);
					anim_menu_out.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation a) {}
						@Override
						public void onAnimationRepeat(Animation a) {}
						@Override
						public void onAnimationEnd(Animation a) {
							mMenuContainer.setVisibility(View.GONE);
							mMenuAnimationInProgress = false;
							mContent.bringToFront();
						}
					});
					
					mMenuContainer.startAnimation(anim_menu_out);
					// Cleared so the next close that does not come from the button takes the other
					// path.
					mButtonMenuAction = false;
				} else {
					if (animate) {
						// Only the submenu was closed, for example by an overlay tap. The
						// container slides back from the mMenuWindow offset to 0, so the main menu
						// stays open at full width.
						if (submenuVisibleBefore) {
							int prevX = mMenuWindow, nextX = 0;
							if (Global.isLandscape(mActivity)) {
								prevX = -mMenuWindow;
								nextX = 0;
							}
							
							TranslateAnimation anim_menu_in =  new TranslateAnimation(prevX, nextX, 0, 0);
							anim_menu_in.setDuration(mMenuDuration);
							anim_menu_in.setFillAfter(true);
							anim_menu_in.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation a) {}
								@Override
								public void onAnimationRepeat(Animation a) {}
								@Override
								public void onAnimationEnd(Animation a) {
									mMenuAnimationInProgress = false;
								}
							});
							mMenuContainer.startAnimation(anim_menu_in);
						} else {
							if (mMenuButton != null)
								((ImageView)mMenuButton).setImageResource(R.drawable.header_btn_menu);
							mActivity.animateOut(mMenuContainer, R.anim.menu_out)
								.setAnimationListener(new AnimationListener() {
									@Override
									public void onAnimationStart(Animation a) {}
									@Override
									public void onAnimationRepeat(Animation a) {}
									@Override
									public void onAnimationEnd(Animation a) {
										mMenuContainer.setVisibility(View.GONE);
										mMenuAnimationInProgress = false;
										mContent.bringToFront();
										if (mMenuButton != null)
											((ImageView)mMenuButton).setImageResource(R.drawable.header_btn_menu);
									}
								});
							mActivity.animateOut(mMenuOverlay, R.anim.menu_overlay_out);
						}
					} else {
						// Without animation everything is hidden at once and the flag is cleared
						// here, since no end callback will run.
						mMenuContainer.setVisibility(View.GONE);
						mMenuOverlay.setVisibility(View.GONE);
						mMenuAnimationInProgress = false;
						mContent.bringToFront();
						if (mMenuButton != null)
							((ImageView)mMenuButton).setImageResource(R.drawable.header_btn_menu);
					}
				}
			}
		});
	}
	
// Clicks
	
	private void setListeners() {
		// Runs first so the login or logout entry is set up before the other items.
		loginRegButton();
		
		mActivity.onClick(R.id.menu_search, new OnClickListener() {
			@Override
			public void onClick(View button) {
				/* Toggle submenu IN */
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// The search submenu shows the current suggestions, then raises the
						// keyboard after 250 ms, matching the start offset given to the search
						// field's fade-in in toggleSubMenu.
						toggleSubMenu(R.id.menu_search, new LoadListListener() {
							@Override
							public void loadList() {
								
								/* Load searched list in view */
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
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void afterTextChanged(final Editable text) {
				// Below the autocomplete_limit_letter length the suggestions are dropped and the
				// list is redrawn empty instead of querying.
				if (text.toString().length() >= mActivity.getInteger(R.integer.autocomplete_limit_letter)) {
					// Cancels the request still in flight so only the newest text can update the
					// list.
					if (mAutocompleteTask != null) {
						if (!mAutocompleteTask.isCancelled())
							mAutocompleteTask.cancel(true);
						mAutocompleteTask = null;
					}
					
					mAutocompleteTask =
						new AsyncTask<Void, Void, RecordSet>() {
							// Captures the text at start, because the Editable keeps changing
							// while the request runs.
							private final String term = text.toString();
							
							@Override
							protected RecordSet doInBackground(Void... args) {
								// Any failure ends as a null result, which onPostExecute ignores.
								try {
									return WebServices.autocomplete(mActivity, term.trim());
								} catch (UnauthroziedException e) {
								} catch (Exception e) {
									e.printStackTrace();
								}
								return null;
							}
							
							@Override
							protected void onPostExecute(RecordSet result) {
								// Results apply only if the text still equals the queried term.
								// For example, if "abc" was sent and the user has typed "abcd" by
								// the time it returns, those results are dropped.
								if (result != null && !isCancelled() && text.toString().equals(term)) {
									mSearchHelper.setTerm(term);
									mSearchHelper.setSuggestions(result);
									mSearchHelper.loadSearched();
								}
								// Clears the reference on every completion so the next keystroke
								// starts a fresh task.
								mAutocompleteTask = null;
							}
							
							@Override
							protected void onCancelled() {
								mAutocompleteTask = null;
							}
						};
					mAutocompleteTask.execute();
				} else {
					mSearchHelper.setSuggestions(null);
					mSearchHelper.loadSearched();
				}
			}
		});
		mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME search action is consumed; for any other action false is returned
				// so default handling runs.
				boolean result = true;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					final String searchTerm = mEditSearch.getText().toString().trim();
					
					// A blank or whitespace-only term shows a prompt and empties the list.
					if (searchTerm.length() == 0) {
						mActivity.showToast(R.string.enter_search_term);
						mSubmenuList.setAdapter(null);
					} else {
						// Searching needs the trimmed term to equal the term whose suggestions
						// were last applied. If autocomplete has not returned for the current text
						// yet, the action is consumed and nothing happens.
						if (mSearchHelper == null || !mSearchHelper.getTerm().equals(searchTerm)) return result;
						
						// Fetches the first page (offset 0) of results into a new RecordSet, then
						// opens MoviesActivity's "List" action with 1 and the term.
						new PleaseWait<RecordSet>(mActivity, true) {

							@Override
							public RecordSet doInBackground() throws Exception {
								return WebServices.search(mActivity, searchTerm, 0, new RecordSet());
							}

							@Override
							public void onSuccess(RecordSet result) {
								mActivity.triggerAction(MoviesActivity.class, "List", result, 1, searchTerm);
							}
						
						};
					}
				} else
					result = false;
				
				return result;
			}
		});
		
		// Genre list comes from Cache; each row gets the shared minimum height, and a tap fetches
		// that genre's first page and opens the list action with 3 and the genre id.
		mActivity.onClick(R.id.menu_genres, new OnClickListener() {
			@Override
			public void onClick(View v) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						toggleSubMenu(R.id.menu_genres, new LoadListListener() {
							@Override
							public void loadList() {
								
								new RecordSetAdapter(mActivity, Cache.getGenres(mActivity), R.layout.z__global_menu_submenu_item, mSubmenuList) {
									@Override
									public View each(Record record, Integer i, View item, View row) {
										return setItemDimension(item);
									}
									
									@Override
									public void onClick(final Record record, Integer i, View item, View row) {
										new PleaseWait<RecordSet>(mActivity, true) {
											
											@Override
											public RecordSet doInBackground() throws Exception {
												return WebServices.genre(mActivity, record.getInt("id"), 0, new RecordSet());
											}
											
											@Override
											public void onSuccess(RecordSet result) {
												mActivity.triggerAction(MoviesActivity.class, "List", result , 3, record.get("id"));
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
		mActivity.onClick(R.id.menu_categories, new OnClickListener() {
			@Override
			public void onClick(View v) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						toggleSubMenu(R.id.menu_categories, new LoadListListener() {
							@Override
							public void loadList() {
								
								// Category list comes from Cache. getProperCategoryService picks
								// the request from the tapped record, and the result opens the
								// list action with 4 and the category id.
								RecordSet categories = Cache.getCategories(mActivity);
								
								for (Record category : categories) {
									category.put("title", category.get("title"));
								}
								
								new RecordSetAdapter(mActivity, categories, R.layout.z__global_menu_submenu_item, mSubmenuList) {
									@Override
									public void onClick(final Record record, Integer i, View item, View row) {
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
									@Override
									public View each(Record record, Integer i, View item, View row) {
										return Menu.this.setItemDimension(item);
									}
								};
								
							}
						});
					}
				}, mMenuItemsDelay);
			}
		});
		// After the base click handling, the menu is closed with animation. A loaded profile
		// record opens AccountActivity's "Profile" action.
		mActivity.onClick(R.id.menu_profile, new OnAccountClickListenerPleaseWait<Record>(mActivity, R.id.menu_profile) {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				toggleMainMenu(false, true);
			}
			@Override
			public Record doInBackground() throws Exception {
				return WebServices.profile(mActivity);
			}
			@Override
			public void onSuccess(Record result) {
				mActivity.triggerAction(AccountActivity.class, "Profile", result);
			}
		});
		// Same pattern as the profile item: the menu closes after the base click, and the first
		// page of favorites opens the list action with 5.
		mActivity.onClick(R.id.menu_favorites, new OnAccountClickListenerPleaseWait<RecordSet>(mActivity, R.id.menu_favorites) {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				toggleMainMenu(false, true);
			}
			@Override
			public RecordSet doInBackground() throws Exception {
				return WebServices.favorites(mActivity, 0, new RecordSet());
			}
			@Override
			public void onSuccess(RecordSet result) {
				mActivity.triggerAction(MoviesActivity.class, "List", result, 5);
			}
		});
		// The request uses mContext from the base listener, and a successful result starts
		// SubscriptionsActivity with the list.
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
		// Signed-out users are sent to the account screen first. The post-login action clicks this
		// item again, and on that click the user is signed in, so CouponsActivity opens.
		mActivity.onClick(R.id.menu_coupons, new OnClickListener() {
			@Override
			public void onClick(View button) {
				toggleMainMenu(false, true);
				
				if (!User.isLoggedIn(mActivity)) {
					mActivity.triggerAction(AccountActivity.class, "Index");
					mActivity.setLoginPostAction(new AppActivity.OnPostLoginActionListener() {
						@Override
						public void OnLoginComplete() {
							mActivity.findViewById(R.id.menu_coupons).performClick();
						}
					});
				} else {
					mActivity.triggerAction(CouponsActivity.class, "Index");
				}
				
			}
		});
	}
	
	/* Show the login or logout button and set its action */
	public void loginRegButton() {
		View menuLogin = mActivity.findViewById(R.id.menu_login);
		View menuLogout = mActivity.findViewById(R.id.menu_logout);
		if (!User.isLoggedIn(mActivity) && menuLogin != null) {
			menuLogin.setVisibility(View.VISIBLE);
			menuLogout.setVisibility(View.GONE);
			menuLogin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick (View v) {
					toggleMainMenu(false, false);
					mActivity.triggerAction(AccountActivity.class, "Index");
				}
			});
		}
		if (User.isLoggedIn(mActivity) && menuLogout != null) {
			menuLogout.setVisibility(View.VISIBLE);
			menuLogin.setVisibility(View.GONE);
			// The logout request runs in the background, and the local session is cleared whether
			// the request succeeds or fails.
			menuLogout.setOnClickListener(
				new OnClickListenerPleaseWait<Record>(mActivity) {
					@Override
					public Record doInBackground() throws Exception {
						return WebServices.logout(mActivity);
					}
					@Override
					public void onSuccess(Record result) {
						logoutUser();
					}
					
					@Override
					public void onError() {
						logoutUser();
					}
					
				}
			);
		}
	}
	
	/**
	 * Signs the user out locally, resets the application, then shows a confirmation toast.
	 */
	private void logoutUser() {
		User.logout(mActivity);
		mActivity.resetApplication(true);
		mActivity.showToast(R.string.succes_logout);
	}
	
// Animation
	
	public View setItemDimension(View item) {
		if (mMenuListHeight == 0)
			mMenuListHeight =  mActivity.findViewById(R.id.menu_genres).getMeasuredHeight();
		
		item.setMinimumHeight((int)(mMenuListHeight * 0.9));
		
		return item;
	}
	
	/**
	 * Same as the three-argument call with no close listener; the return value is discarded.
	 */
	public void toggleSubMenu(int activeButton, LoadListListener listener) {
		toggleSubMenu(activeButton, listener, null);
	}
	
	/**
	 * Chooses among four cases: open when the submenu is hidden, close back to the full menu when
	 * the same button is tapped again, switch when another button is tapped, or close with the
	 * listener when the button is 0. Returns true when a close starts from a visible submenu, when
	 * a hidden submenu is closed in portrait, and otherwise false.
	 */
	public boolean toggleSubMenu(int activeButton, LoadListListener listener, final SubmenuCloseListener customCloseListener) {
		boolean forReturn = false;
		
		// Captured before anything changes; the close listeners receive this value.
		final boolean isVisible = mSubmenuContainer.getVisibility() == View.VISIBLE;
		
		mMenuDuration = mActivity.getResources().getInteger(R.integer.menu_duration);
		// Set on every call; each branch below clears it at once or at the end of its last
		// animation.
		mSubmenuAnimationInProgress = true;
		
		// One-time measurement. For example, a 48 px icon with 16 px of padding on each side gives
		// mImageWindow 80. The submenu margin of that width goes on the left in landscape and on
		// the right in portrait.
		if (mImageWindow == 0) {
			mImageWindow = getMenuDrawableWidth();
			mMenuWindow = mMenuSearchButton.getMeasuredWidth() - mImageWindow;
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mSubmenuContainer.getLayoutParams();
			if (Global.isLandscape(mActivity)) {
				layoutParams.setMargins(mImageWindow, 0, 0, 0);
			} else {
				layoutParams.setMargins(0, 0, mImageWindow, 0);
			}
		}
		
		if (mSubmenuWidth == 0) {
			mSubmenuWidth = mActivity.getResources().getDimensionPixelSize(R.dimen._menu_width);
		}
		
		// Distance the submenu slides to be fully out of view; for example, a 300 px submenu plus
		// an 80 px mImageWindow gives 380.
		final int submenuEndPosition = mSubmenuWidth + mImageWindow;
		
		// The previously active button gets its inactive icon and background back before the new
		// state is applied.
		if (mMenuLastActiveButtonID != 0) {
			setCompoundMenuDrawable(false, mMenuLastActiveButtonID);
			mActivity.setBackgroundResourceWithPadding(mActivity.findViewById(mMenuLastActiveButtonID), Global.isLandscape(mActivity) ? R.drawable.divider_menu_pat : R.drawable.menu_item);
		}
		
		switch (activeButton) {
			// Search clears the old list, fades the edit field in after 250 ms and sizes it to the
			// search button's height; every other button hides the field.
			case R.id.menu_search:
				mSubmenuList.setAdapter(null);
				Animation animateIn = mActivity.animateIn(mEditSearch, R.anim.menu_overlay_in);
				if (animateIn != null)
					animateIn.setStartOffset(250);
				LayoutParams lp = mEditSearch.getLayoutParams();
				lp.height = mActivity.findViewById(R.id.menu_search).getHeight();
				mEditSearch.setLayoutParams(lp);
				break;
			default:
				mEditSearch.setVisibility(View.GONE);
				break;
		}
		
		// Leaving the search submenu hides the keyboard after the same 250 ms.
		if (mMenuLastActiveButtonID != 0)
			switch (mMenuLastActiveButtonID) {
				case R.id.menu_search:
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mActivity.hideKeyboard();
						}
					}, 250);
					break;
			}
		
		if (!isVisible) {
			// Opening: scrolling of the menu is disabled and the list is filled before the
			// container slides by mMenuWindow (negative in landscape). The submenu then slides in
			// from submenuEndPosition to 0 once that slide ends.
			if (activeButton != 0) {
				((DalmeriaScroll)mMenuContainer).setScrollingEnabled(false);
				
				if (listener != null)
					listener.loadList();
				
				setCompoundMenuDrawable(true, activeButton);
				mActivity.setBackgroundResourceWithPadding(mActivity.findViewById(activeButton), getButtonMenuActive());
				
				int prevX = 0, nextX = mMenuWindow;
				if (Global.isLandscape(mActivity)) {
					prevX = 0;
					nextX = -mMenuWindow;
				}
				
				TranslateAnimation anim_menu_out =  new TranslateAnimation(prevX, nextX, 0, 0);
				anim_menu_out.setDuration(mMenuDuration);
				anim_menu_out.setFillAfter(true);
				anim_menu_out.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation a) {
						// The submenu stays hidden while the container is moving, and becomes
						// visible only when its own slide starts.
						mSubmenuContainer.setVisibility(View.GONE);
					}
					@Override
					public void onAnimationRepeat(Animation a) {}
					@Override
					public void onAnimationEnd(Animation a) {
						mSubmenuContainer.bringToFront();
						mMenuContainer.bringToFront();
						
						int prevX = submenuEndPosition, nextX = 0;
						if (Global.isLandscape(mActivity)) {
							prevX = -submenuEndPosition;
							nextX = 0;
						}
						
						TranslateAnimation anim_submenu_in =  new TranslateAnimation(prevX, nextX, 0, 0);
						anim_submenu_in.setDuration(mMenuDuration);
						anim_submenu_in.setAnimationListener(new AnimationListener() {
							@Override
							public void onAnimationStart(Animation a) {
								mSubmenuContainer.setVisibility(View.VISIBLE);
							}
							@Override
							public void onAnimationRepeat(Animation a) {}
							@Override
							public void onAnimationEnd(Animation a) {
								mSubmenuContainer.bringToFront();
								mSubmenuAnimationInProgress = false;
							}
						});
						mSubmenuContainer.startAnimation(anim_submenu_in);
						
					}
				});
				mMenuContainer.startAnimation(anim_menu_out);
				
			} else {
				// Nothing to open: the submenu is hidden at once and, in portrait, the close
				// listener gets false, so it hides the main menu itself.
				mSubmenuContainer.setVisibility(View.GONE);
				if (customCloseListener != null && !Global.isLandscape(mActivity))
					customCloseListener.onSubmenuClosed(isVisible);
				mSubmenuAnimationInProgress = false;
				((DalmeriaScroll)mMenuContainer).setScrollingEnabled(true);
				forReturn = !Global.isLandscape(mActivity);
			}
		} else {
			
			mMenuContainer.bringToFront();
			
			// Same button again: the submenu slides out, then the container slides back from
			// mMenuWindow to 0 so the full menu is visible.
			if (mMenuLastActiveButtonID == activeButton) {
				((DalmeriaScroll)mMenuContainer).setScrollingEnabled(true);
				
				int prevX = 0, nextX = submenuEndPosition;
				if (Global.isLandscape(mActivity)) {
					prevX = 0;
					nextX = -submenuEndPosition;
				}
				
				final TranslateAnimation anim_submenu_out =  new TranslateAnimation(prevX, nextX, 0, 0);
				anim_submenu_out.setDuration(mMenuDuration);
				// Keeps the submenu at its off-screen position until it is set GONE.
				anim_submenu_out.setFillAfter(true);
				anim_submenu_out.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation a) {}
					@Override
					public void onAnimationRepeat(Animation a) {}
					@Override
					public void onAnimationEnd(Animation a) {
						mSubmenuContainer.setVisibility(View.GONE);
						mSubmenuAnimationInProgress = false;
						
						int prevX = mMenuWindow, nextX = 0;
						if (Global.isLandscape(mActivity)) {
							prevX = -mMenuWindow;
							nextX = 0;
						}
						
						TranslateAnimation anim_menu_in =  new TranslateAnimation(prevX, nextX, 0, 0);
						anim_menu_in.setDuration(mMenuDuration);
						anim_menu_in.setFillAfter(true);
						anim_menu_in.setAnimationListener(new AnimationListener() {
							@Override
							public void onAnimationStart(Animation a) {}
							@Override
							public void onAnimationRepeat(Animation a) {}
							@Override
							public void onAnimationEnd(Animation a) {
								mMenuAnimationInProgress = false;
							}
						});
						mMenuContainer.startAnimation(anim_menu_in);
						
					}
				});
				mSubmenuContainer.startAnimation(anim_submenu_out);
				forReturn = true;
			} else {
				// Switching buttons: the container stays shifted, the submenu slides out, and the
				// list is reloaded while it is hidden. It then slides back in.
				if (activeButton != 0) {
					((DalmeriaScroll)mMenuContainer).setScrollingEnabled(false);
					setCompoundMenuDrawable(true, activeButton);
					mActivity.setBackgroundResourceWithPadding(mActivity.findViewById(activeButton), getButtonMenuActive());
					
					int prevX = 0, nextX = submenuEndPosition;
					if (Global.isLandscape(mActivity)) {
						prevX = 0;
						nextX = -submenuEndPosition;
					}
					
					TranslateAnimation anim_submenu_out =  new TranslateAnimation(prevX, nextX, 0, 0);
					anim_submenu_out.setDuration(mMenuDuration);
					anim_submenu_out.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation a) {}
						@Override
						public void onAnimationRepeat(Animation a) {}
						@Override
						public void onAnimationEnd(Animation a) {
							mSubmenuContainer.setVisibility(View.GONE);
							if (listener != null)
								listener.loadList();
							
							int prevX = submenuEndPosition, nextX = 0;
							if (Global.isLandscape(mActivity)) {
								prevX = -submenuEndPosition;
								nextX = 0;
							}
							
							TranslateAnimation anim_submenu_in =  new TranslateAnimation(prevX, nextX, 0, 0);
							anim_submenu_in.setDuration(mMenuDuration);
							// The slide in waits one more duration. For example, with a 300 ms
							// duration it runs from 300 to 600 ms after the slide out ends.
							anim_submenu_in.setStartOffset(mMenuDuration);
							anim_submenu_in.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation a) {
									mSubmenuContainer.setVisibility(View.VISIBLE);
								}
								@Override
								public void onAnimationRepeat(Animation a) {}
								@Override
								public void onAnimationEnd(Animation a) {
									mSubmenuContainer.bringToFront();
									mSubmenuAnimationInProgress = false;
								}
							});
							mSubmenuContainer.startAnimation(anim_submenu_in);
						}
					});
					mSubmenuContainer.startAnimation(anim_submenu_out);
				} else {
					((DalmeriaScroll)mMenuContainer).setScrollingEnabled(true);
					
					int prevX = 0, nextX = submenuEndPosition;
					if (Global.isLandscape(mActivity)) {
						prevX = 0;
						nextX = -submenuEndPosition;
					}
					
					TranslateAnimation anim_submenu_out =  new TranslateAnimation(prevX, nextX, 0, 0);
					anim_submenu_out.setDuration(mMenuDuration);
					
					forReturn = true;
					
					anim_submenu_out.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation a) {}
						@Override
						public void onAnimationRepeat(Animation a) {}
						@Override
						public void onAnimationEnd(Animation a) {
							mSubmenuContainer.setVisibility(View.GONE);
							
							if (customCloseListener != null) {
								if (Global.isLandscape(mActivity)) {
									if (!mActivity.isDashboard()) {
										int prevX = mMenuWindow, nextX = 0;
										if (Global.isLandscape(mActivity)) {
											prevX = -mMenuWindow;
											nextX = 0;
										}
										
										TranslateAnimation anim_menu_in =  new TranslateAnimation(prevX, nextX, 0, 0);
										anim_menu_in.setDuration(mMenuDuration);
										anim_menu_in.setFillAfter(true);
										anim_menu_in.setAnimationListener(new AnimationListener() {
											@Override
											public void onAnimationStart(Animation a) {}
											@Override
											public void onAnimationRepeat(Animation a) {}
											@Override
											public void onAnimationEnd(Animation a) {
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
				}
			}
		}
		
		// Recorded last, so the comparisons above still see the previous button.
		mMenuLastActiveButtonID = activeButton;
		
		return forReturn;
	}
	
	/**
	 * Adds the search button's horizontal padding to the intrinsic width of the active search
	 * icon. The button is fetched again if reset cleared it, and the icon resource must be a
	 * bitmap for the cast to hold.
	 */
	private int getMenuDrawableWidth() {
		if (mMenuSearchButton == null) {
			mMenuSearchButton = mActivity.findViewById(R.id.menu_search);
		}
		BitmapDrawable bd =  (BitmapDrawable)mActivity.getResources().getDrawable(R.drawable.menu_ic_search_active);
		return bd.getIntrinsicWidth() + mMenuSearchButton.getPaddingLeft() + mMenuSearchButton.getPaddingRight();
	}
	
	/**
	 * The active background depends on orientation, matching the inactive backgrounds restored in
	 * toggleSubMenu.
	 */
	private int getButtonMenuActive() {
		return Global.isLandscape(mActivity) ? R.drawable.menu_left_item_active : R.drawable.menu_item_active;
	}
	
	/**
	 * Only the search, genres and categories ids have icons; any other id leaves the drawable at
	 * 0. Text buttons put the icon on the right in landscape and on the left in portrait, with the
	 * divider below in both cases.
	 */
	public void setCompoundMenuDrawable(boolean active, int button) {
		int drawable = 0;
		
		switch (button) {
			case R.id.menu_search:
				drawable = active ? R.drawable.menu_ic_search_active : R.drawable.menu_ic_search;
				break;
			case R.id.menu_genres:
				drawable = active ? R.drawable.menu_ic_genres_active : R.drawable.menu_ic_genres;
				break;
			case R.id.menu_categories:
				drawable = active ? R.drawable.menu_ic_categories_active : R.drawable.menu_ic_categories;
				break;
		}
		
		View button_view = mActivity.findViewById(button);
		if (button_view instanceof TextView) {
			if (Global.isLandscape(mActivity)) {
				((TextView)mActivity.findViewById(button)).setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, R.drawable.divider_menu_big);
			} else {
				((TextView)mActivity.findViewById(button)).setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, R.drawable.divider_menu_big);
			}
		} else
			((ImageView)mActivity.findViewById(button)).setImageResource(drawable);
	}
	
	private class SearchHelper {
		
		/**
		 * Trimmed term whose suggestions were last applied; the IME search action compares against
		 * it.
		 */
		private String mTerm = "";
		private RecordSet mSuggestions = null;
		private RecordSetAdapter mAdapter = null;
		
		public void clear() {
			mTerm = "";
			mSuggestions = null;
		}
		
		public String getTerm() {
			return mTerm;
		}
		
		public void setTerm(String term) {
			mTerm = term.trim();
		}
		
		/**
		 * Never returns null, so the adapter always gets a list, empty when there are no
		 * suggestions.
		 */
		public RecordSet getSuggestions() {
			return mSuggestions != null ? mSuggestions : new RecordSet();
		}
		
		public void setSuggestions(RecordSet suggestions) {
			mSuggestions = suggestions;
		}
		
		/**
		 * Clears the previous adapter, then binds a new one to the submenu list. A tapped
		 * suggestion opens MoviesActivity's "Details" action for that record.
		 */
		public void loadSearched() {
			if (mAdapter != null)
				mAdapter.clear();
			
			mAdapter = new RecordSetAdapter(mActivity, getSuggestions(), R.layout.z__global_menu_submenu_item, mSubmenuList) {
				@Override
				public void onClick(final Record record, Integer i, View item, View row) {
					mActivity.triggerAction(MoviesActivity.class, "Details", record);
				}
				@Override
				public View each(Record record, Integer i, View item, View row) {
					return setItemDimension(item);
				}
			};
		}
		
	}
	
}
