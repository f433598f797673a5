/*
 * Shows one movie's details screen. It is launched with a movie record and, optionally, the
 * on-screen bounds of the list item that was tapped. onCreate repacks the intent movie and renders
 * it through updateUI. It then refreshes the movie from the details service and loads recommended
 * movies in the background. updateUI runs again on a successful details call and on each purchase
 * broadcast, and each call replaces mMovieDetails. When item bounds are given, runEnterAnimation
 * slides the item from its list position into place, and back presses run runExitAnimation, which
 * reverses that path before finishing; mAnimationsInProgress blocks back presses while either
 * runs.
 */
package com.ixralor.movies;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.SpannableBuilder;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.ixralor.AppActivity;
import com.ixralor.OldTrigger;
import com.ixralor.PleaseWait;
import com.ixralor.R;
import com.ixralor.User;
import com.ixralor.Util;
import com.ixralor.account.AccountActivity;
import com.ixralor.api.WebServices;
import com.ixralor.broadcasts.MoviePurchasedBroadcast;
import com.ixralor.permission.PermissionHelper;
import com.ixralor.player.PlayerActivity;
import com.ixralor.subscription.SubscriptionsActivity;

import java.util.HashMap;

import rs.dalmeria.android.ActivityTrigger.IntentReader;
import rs.dalmeria.android.ActivityTrigger.Trigger;
import rs.dalmeria.android.Listeners.OnSuccessListener;

/**
 * Holds the view handles, slide offsets and current movie record shared by the lifecycle
 * callbacks, button listeners and the enter and exit animations.
 */
public class MovieDetailsActivity extends AppActivity {
	
	/**
	 * Keys for the two intent extras written by start and read back in onCreate: MOVIE holds the
	 * movie map and ITEM holds the optional list item bounds.
	 */
	public static enum INTENT_KEY {MOVIE, ITEM}
	
	
	/**
	 * Set by checkPermissionAndExecute and cleared after each permission result, so a result is
	 * forwarded only to the helper for the latest request.
	 */
	private PermissionHelper mStoragePermissionHelper;
	
	
	private View mDetailsItem, mBackgroundImage, mVerticalLine, mLandscapeImage, mRecommendedMovies, mMainContainer, mLeftContainer, mMovieItemCopy, mMovieInfo;
	
	private ScrollView mDetailsScroll;
	
	/**
	 * Start offsets of the enter slide in pixels, relative to the item's laid-out place;
	 * runExitAnimation reuses them, so they are valid only after the enter pre-draw step has run.
	 */
	private int mListItemLocationOnTheScreen_top, mListItemLocationOnTheScreen_left;
	
	/**
	 * True from the start of an enter or exit animation until its last callback; onBackPressed
	 * ignores presses while it is set.
	 */
	private boolean mAnimationsInProgress;
	
	/**
	 * Bounds of the tapped list item, read through its "left" and "top" keys; null when none was
	 * passed, which skips the slide-in and the custom back handling.
	 */
	private Record mItemDim = null;
	
	private MoviePurchasedBroadcast mMoviePurchasedBroadcast;
	
	/**
	 * The movie currently shown; every updateUI call replaces it, so listeners that read it later
	 * use the newest data.
	 */
	private Record mMovieDetails;
	
	private MovieDownloader mDownloader;
	
	
	/**
	 * Request code matched in onActivityResult.
	 */
	public final static int SUBSCRIPTION_CODE = 1673;

	
	/**
	 * Packs both records into the launch intent; item may be null, which onCreate treats as having
	 * no source bounds.
	 */
	public static void start (Context context, Record movie, Record item) {
		Trigger trigger = new Trigger(context, MovieDetailsActivity.class);
		trigger.put(INTENT_KEY.MOVIE, movie);
		trigger.put(INTENT_KEY.ITEM, item);
		trigger.start();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mMovieDetails = new Record((HashMap) IntentReader.getSerializable(this, INTENT_KEY.MOVIE));
		
		HashMap item = (HashMap) IntentReader.getSerializable(this, INTENT_KEY.ITEM);
		// A missing ITEM extra leaves mItemDim null, which selects the show-everything path in
		// runEnterAnimation and the default back behaviour.
		mItemDim = (item != null) ? new Record(item) : null;
		
		// Repacked before setContentView, which receives the record together with the layout.
		mMovieDetails = MovieHeader.repackMovie(this, mMovieDetails, true);
		setContentView( mMovieDetails, R.layout.movies__details);
		
		// updateUI looks its views up by id, so it can run before the fields below are assigned;
		// mDetailsScroll is only read later, when the info button is clicked.
		updateUI(mMovieDetails);
		
		mLandscapeImage = findViewById(R.id.landscape_image);
		// The landscape image, info block and recommended list start invisible so that
		// runEnterAnimation can reveal them, either at once or with fades.
		mLandscapeImage.setVisibility(View.INVISIBLE);

		mMovieInfo = findViewById(R.id.movie_info);
		mMovieInfo.setVisibility(View.INVISIBLE);

		mRecommendedMovies = findViewById(R.id.recommended_movies);
		mRecommendedMovies.setVisibility(View.INVISIBLE);

		mDetailsScroll = findViewById(R.id.scroll);
		
		// Tablet landscape needs sizes that exist only after layout, so each step below is
		// deferred to a one-shot global layout listener.
		if (Util.isTabletLandscape(this)) {
			mMainContainer = findViewById(R.id.movies_details_main_container);
			mLeftContainer = findViewById(R.id.left_part);			

			mBackgroundImage = findViewById(R.id.background_image);
			mBackgroundImage.setVisibility(View.GONE);
			mVerticalLine = findViewById(R.id.vertical_line);
			mVerticalLine.setVisibility(View.INVISIBLE);
			
			final ImageView mainImage = findViewById(R.id.img_landscape);			
			mainImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself so the image is built once, from the first
					// measured size of the landscape image view.
					if (mainImage.getViewTreeObserver().isAlive())
						mainImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					
					new ImageForMovieDetailsTabletLandscape(MovieDetailsActivity.this, mMovieDetails.get("landscape_image"), mLandscapeImage.getMeasuredWidth(), mLandscapeImage.getMeasuredHeight()).showImage(mainImage);
				}
			});
			
			mRecommendedMovies.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (mRecommendedMovies.getViewTreeObserver().isAlive())
						mRecommendedMovies.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					
					// Adds one recommended image height, computed for the list's measured width,
					// to the height from the layout instead of replacing it.
					ViewGroup.LayoutParams lp = mRecommendedMovies.getLayoutParams();
					lp.height += ImageForRecommendedMovie.getHeight(MovieDetailsActivity.this, mRecommendedMovies.getMeasuredWidth());
					mRecommendedMovies.setLayoutParams(lp);					
				}
			});
		}

		// Refreshes the movie from the details service. The note is shown while the call runs, and
		// each failure kind replaces it with a network message.
		new RemoteAsyncTask<Record>() {
			private void error(int error) {
				MovieHeader.showNote(MovieDetailsActivity.this, error);
			}

			@Override
			protected void onPreExecute() {				
				MovieHeader.showNote(MovieDetailsActivity.this, null);
			}

			@Override
			protected Record doInBackground() throws Exception {
				// Uses the id of the repacked intent record, while the intent data is already on
				// screen.
				return WebServices.details(MovieDetailsActivity.this, mMovieDetails.getInt("id"));
			}
			
			@Override
			protected void onSuccess(Record result) {
				// A null result keeps the intent data on screen; otherwise the nested "movie"
				// record replaces mMovieDetails through updateUI.
				if (result != null) {
					updateUI(result.getRecord("movie"));
				}				
			}
			
			@Override
			protected void onCancelled() {}

			@Override
			protected void onError_NoNetwork() {
				error(R.string.network_required);
			}

			@Override
			protected void onError_NetworkTimeout() {
				error(R.string.network_error_occured);
			}

			@Override
			protected void onError_Other(Exception exception) {
				error(R.string.network_error_occured);
			}
		}.execute(this, 12);	

		// Recommended movies load alongside the details request; both read the id from
		// mMovieDetails.
		loadRecommended();

		// Runs last so that every view field the animations use, including the tablet containers,
		// is already assigned.
		runEnterAnimation();
	}
	
    /**
     * Rebinds the favorite icon, awards, play and trailer buttons, description and info toggle
     * from the given record. It is called from onCreate, from the details response and from
     * purchase broadcasts, so each step must be repeatable on the same views.
     */
    private void updateUI(Record response) {
    	mMovieDetails = response;
		MovieHeader.handleFavoriteIcon(mMovieDetails, findViewById(android.R.id.content));
		MovieHeader.repackAwards(mMovieDetails, findViewById(android.R.id.content));
		handlePlayButton();	
		handleTrailerButton();
	
		int maxLen = Config.getInt(R.integer._short_sinopsys_length, this);
		String description = mMovieDetails.get("description");
		
		// Only descriptions longer than the configured limit are shortened. With a limit of 200, a
		// 350-character text shows its first 200 characters, then "... " and the italic colored
		// full-description label; shorter text leaves the view as the layout set it.
		if (description.length() > maxLen) {
			TextView txtDescription = findViewById(R.id.description);
			showView(txtDescription);			

			SpannableBuilder descriptionShort = new SpannableBuilder(description.substring(0, maxLen) + "... ");
			descriptionShort.append(getString(R.string.full_description), new ForegroundColorSpan(Color.parseColor("#aa1538")), new StyleSpan(Typeface.ITALIC));
			txtDescription.setText(descriptionShort.toSpannable());
		}
		
		// The info toggle is hidden only when additional_info, audio and subtitle are all empty.
		if (mMovieDetails.isEmpty("additional_info") && mMovieDetails.isEmpty("audio") && mMovieDetails.isEmpty("subtitle")) {
			hideView(R.id.btn_info);
			
		} else {
			onClick(R.id.btn_info, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final View moreInfo = findViewById(R.id.info);

					// The arrow icon and fade direction follow the block's visibility at the
					// moment of the click.
					if (moreInfo.getVisibility() == View.GONE) {
						((TextView)v).setCompoundDrawablesWithIntrinsicBounds ( 0, 0, R.drawable.ic_arrow_active, 0);
						animateIn(moreInfo, android.R.anim.fade_in);
					}
					else {
						((TextView)v).setCompoundDrawablesWithIntrinsicBounds ( 0, 0, R.drawable.ic_arrow_inactive, 0);
						animateOut(moreInfo, android.R.anim.fade_out);
					}					
					
					// After the next layout pass, scrolls by the info block's height: up when the
					// block is gone, down otherwise, so the view follows the block.
					mDetailsScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							if (mDetailsScroll.getViewTreeObserver().isAlive()) 
								mDetailsScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);

							if (moreInfo.getVisibility() == View.GONE)								
								mDetailsScroll.smoothScrollBy(0, -moreInfo.getHeight());
							else
								mDetailsScroll.smoothScrollBy(0, moreInfo.getHeight());
						}
					});					
				}
			});
		}
    }

	
	/**
	 * Sizes the item copy after layout. When list bounds were given, it then slides the item in
	 * from its list position and afterwards fades in the image, recommended list and info.
	 */
	private void runEnterAnimation() {
		mAnimationsInProgress = true;		

		mDetailsItem = findViewById(R.id.movie_item);
		mMovieItemCopy = findViewById(R.id.movie_item_copy);
		
		// The listener goes on the view that holds the item: the main container in tablet
		// landscape, the scroll view otherwise.
		final View view = (Util.isTabletLandscape(this))? mMainContainer : mDetailsScroll;

		// After layout, the copy gets the item's measured height. In the tablet layout, the left
		// part is set to half the main container's width.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (view.getViewTreeObserver().isAlive())
					view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				ViewGroup.LayoutParams lpCopy = mMovieItemCopy.getLayoutParams();
				lpCopy.height = mDetailsItem.getMeasuredHeight();
				mMovieItemCopy.setLayoutParams(lpCopy);
				
				if (Util.isTabletLandscape(MovieDetailsActivity.this)) {	
					
					RelativeLayout.LayoutParams lpItem = (RelativeLayout.LayoutParams) mDetailsItem.getLayoutParams();
					RelativeLayout.LayoutParams lpLeft = (RelativeLayout.LayoutParams) mLeftContainer.getLayoutParams();

					// For example, a 1600 px container gives the left part 800, and an 800 px copy
					// gives the item width 400.
					lpLeft.width = mMainContainer.getWidth() / 2;
					lpItem.width = mMovieItemCopy.getMeasuredWidth() / 2;
					mLeftContainer.setLayoutParams(lpLeft);
				}
			}
		});		
		
		// Without source bounds everything is shown at once, the final backgrounds are applied and
		// the flag is cleared, so back presses take the default path.
		if (mItemDim == null) {
			showView(mLandscapeImage);
			showView(mRecommendedMovies);
			showView(mMovieInfo);
			mAnimationsInProgress = false;
			
			if (!Util.isTabletLandscape(this)) {
				mDetailsScroll.setBackgroundColor(getThemeColor(R.attr.color_gray));
			}
			else {
				mDetailsItem.setBackgroundResource(R.drawable.bg_list_item);
				mBackgroundImage.setVisibility(View.VISIBLE);
				mVerticalLine.setVisibility(View.VISIBLE);
			}
			return;
		}
		
		// The offsets need the item's real screen position, which is known only just before the
		// first draw.
		mDetailsItem.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@SuppressLint("NewApi")
			@Override
			public boolean onPreDraw() {	
				// Removed so the offsets are computed and the slide is started only once.
				if (mDetailsItem.getViewTreeObserver().isAlive())
					mDetailsItem.getViewTreeObserver().removeOnPreDrawListener(this);					
				
				if (Util.isTabletLandscape(MovieDetailsActivity.this)) {					
					int[] screenLocationCopy = new int[2];
					mMovieItemCopy.getLocationOnScreen(screenLocationCopy);
					
					int[] screenLocationItem = new int[2];
					mDetailsItem.getLocationOnScreen(screenLocationItem);
					
					// The left offset is the list item's left minus the item's current screen x,
					// so the slide starts at the list item's horizontal position.
					mListItemLocationOnTheScreen_left = mItemDim.getInt("left") - screenLocationItem[0];					
					
					View header = findViewById(R.id.header);
					int[] screenLocationHeader = new int[2];
					header.getLocationOnScreen(screenLocationHeader);		
					
					Integer height = ImageForRecommendedMovie.getHeight(MovieDetailsActivity.this, mRecommendedMovies.getMeasuredWidth());					
					int topMargin = ((RelativeLayout.LayoutParams) mRecommendedMovies.getLayoutParams()).topMargin;
					int itemTop = ImageRecord.getScreenHeight(MovieDetailsActivity.this) - height - mDetailsItem.getMeasuredHeight() - topMargin;
					
					// Vertical start offset on tablet landscape. itemTop is the screen height minus
					// the recommended image height, the item's measured height and the recommended
					// list's top margin. For example 1200 - 200 - 300 - 40 gives 660, so a list
					// item whose top was 500 starts 160 px above its final place, plus the small
					// density term.
					mListItemLocationOnTheScreen_top = (int) (mItemDim.getInt("top") - itemTop + 3/Global.getDensity());
					
				} else {
					int[] screenLocation = new int[2];
					mDetailsItem.getLocationInWindow(screenLocation);
					
					mListItemLocationOnTheScreen_left = mItemDim.getInt("left") - screenLocation[0];
					// On phones the top offset subtracts a fixed 264 dp. At density 2, a list top
					// of 800 gives 800 - 528 = 272, so the item starts 272 px below its final
					// place.
					mListItemLocationOnTheScreen_top = (int) (mItemDim.getInt("top") - 264 * Global.getDensity());
				}		
				mItemDim.debug();
				
				if (Global.isTablet(MovieDetailsActivity.this))
					mDetailsItem.setBackgroundResource(R.drawable.bg_list_item);
				
				// Both deltas are relative to the laid-out position, so the item moves from the
				// stored offsets back to zero.
				Animation slideIn = new TranslateAnimation(mListItemLocationOnTheScreen_left, 0, mListItemLocationOnTheScreen_top, 0);
				slideIn.setDuration(getInteger(R.integer.list_translate_in_duration));
				slideIn.setStartOffset(getInteger(R.integer.list_translate_in_offset));
				slideIn.setInterpolator(new DecelerateInterpolator());
				slideIn.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The image, recommended list and info fade in together. Only the image's
						// listener clears mAnimationsInProgress, so back presses stay blocked
						// until that fade ends.
						Animation anim = animateIn(mLandscapeImage, R.anim.menu_overlay_in);
						anim.setDuration(getInteger(R.integer.details_fade_in_duration));
						anim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								// The final backgrounds are applied as the fade starts: a gray
								// scroll background on phones, and the background image and
								// vertical line in tablet landscape.
								if (!Util.isTabletLandscape(MovieDetailsActivity.this)) {
									mDetailsScroll.setBackgroundColor(getThemeColor(R.attr.color_gray));
								} else {
									mBackgroundImage.setVisibility(View.VISIBLE);
									mVerticalLine.setVisibility(View.VISIBLE);								
								}
								
								TextView txtTitle = findViewById(R.id.txt_title);
								if (txtTitle != null)
									setMarquee(txtTitle);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {}

							@Override
							public void onAnimationEnd(Animation animation) {
								mAnimationsInProgress = false;
							}
						});

						Animation recommendedIn = animateIn(mRecommendedMovies, R.anim.menu_overlay_in);
						recommendedIn.setDuration(getInteger(R.integer.details_fade_in_duration));

						Animation infoIn = animateIn(mMovieInfo, R.anim.menu_overlay_in);
						infoIn.setDuration(getInteger(R.integer.details_fade_in_duration));
					}
				});

				mDetailsItem.startAnimation(slideIn);
				return true;
			}
		});
	}
	

	@Override
	public void onBackPressed() {
		// The custom exit runs only for screens opened with list bounds and only when
		// resetApplication is false; presses during an animation are dropped.
		if (mItemDim != null && !resetApplication) {
			if (mAnimationsInProgress)
				return;		
						
			runExitAnimation();
			
		} else {
			super.onBackPressed();
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A new receiver is created and registered on each resume and unregistered in onPause, so
		// purchases update the screen only while it is in the foreground.
		mMoviePurchasedBroadcast = new MoviePurchasedBroadcast() {
			@Override
			public void onReceive(Context context, Record movie) {
				updateUI(movie);
			}
		};
		mMoviePurchasedBroadcast.register(this);
		
		// A true STARTED_AGAIN extra turns off the window transition.
		if (getIntent().getBooleanExtra("STARTED_AGAIN", false))
			overridePendingTransition(0, 0);
		
		// Favorite and free-vignette state are refreshed on every resume.
		if (mMovieDetails != null) {
			MovieHeader.handleFavoriteIcon(mMovieDetails, findViewById(android.R.id.content));
			MovieHeader.handleFreeVignette(mMovieDetails, findViewById(android.R.id.content));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MoviePurchasedBroadcast.unregister(this, mMoviePurchasedBroadcast);
	}
	
	
	@Override
	public void finish() {
		super.finish();
		
		// Uses the same condition as onBackPressed, so screens that ran the custom exit close
		// without the window transition.
		if (mItemDim != null && !resetApplication) {
			overridePendingTransition(0, 0);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful SUBSCRIPTION_CODE result is handled, and only by logging it.
		switch(requestCode) {
			case SUBSCRIPTION_CODE: {
				switch(resultCode) {
					case RESULT_OK:
						Log.d("RESULT", "Result ok");
						break;
				}

				break;
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Forwards the result to the pending helper and then drops it, so a later result finds no
		// helper and does nothing.
		if (mStoragePermissionHelper != null)
			mStoragePermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		mStoragePermissionHelper = null;
	}



	/**
	 * With a "streams" key the button shows when is_available is non-empty and the note clears;
	 * without the key the button hides and the note shows.
	 */
	private void handlePlayButton() {
		final WatchButtonView button = findViewById(R.id.btn_play);

		if (mMovieDetails.containsKey("streams")) {
			button.setVisibility(!mMovieDetails.isEmpty("is_available") ? View.VISIBLE : View.GONE);			
			MovieHeader.clearNote(this);
		}
		else {
			button.setVisibility(View.GONE);
			MovieHeader.showNote(this, null);
		}

		button.set(getString(R.string.watch_movie), null, R.drawable.play_ic, R.drawable.btn_purple);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logged-out users are sent to login. The post-login action repeats this click,
				// which re-runs the checks below against the record current at that time.
				if (!User.isLoggedIn(MovieDetailsActivity.this)) {
					OldTrigger.triggerAction(MovieDetailsActivity.this, AccountActivity.class, "Login", "");
					setLoginPostAction(new OnPostLoginActionListener() {
						public void OnLoginComplete() {
							onClick(v);
						}
					});
				} else {

					// Playback needs both is_watchable and streams to be non-empty; otherwise the
					// subscriptions list is fetched and SubscriptionsActivity opens with it.
					if (!mMovieDetails.isEmpty("is_watchable") && !mMovieDetails.isEmpty("streams")) {
						checkPermissionAndExecute(new OnSuccessListener<Void>() {
							@Override
							public void onSuccess(Void result) {
								PlayerActivity.playMovie(MovieDetailsActivity.this, mMovieDetails);
							}
						});
					}
					else {
						new PleaseWait<RecordSet>(MovieDetailsActivity.this, true) {
							@Override
							public RecordSet doInBackground() throws Exception {
								return WebServices.subscriptions(MovieDetailsActivity.this);
							}

							@Override
							public void onSuccess(RecordSet response) {
								SubscriptionsActivity.start(MovieDetailsActivity.this, response);
							}
						};
					}
				}
			}
		});
	}


	private void handleTrailerButton() {
		View btnTrailer = findViewById(R.id.btn_trailer);

		// The button is only ever made visible here; with no trailers it keeps the visibility the
		// layout gave it.
		if (mMovieDetails != null && !mMovieDetails.isEmpty("trailers") && mMovieDetails.getRecordSet("trailers").size() > 0) {
			btnTrailer.setVisibility(View.VISIBLE);

			btnTrailer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkPermissionAndExecute(new OnSuccessListener<Void>() {
						@Override
						public void onSuccess(Void result) {
							PlayerActivity.playTrailer(MovieDetailsActivity.this, mMovieDetails);
						}
					});

				}
			});
		}
	}	
	
	/**
	 * Reverses the enter animation. It fades out the image, recommended list and info, then slides
	 * the item back by the stored offsets and finishes after a delay.
	 */
	public void runExitAnimation() {
		mAnimationsInProgress = true;
		
		// On phones a scrolled view is first brought back to the top.
		if (!Global.isTablet(this)) {
			int scrollY = mDetailsScroll.getScrollY();
			if (scrollY > 0)
				mDetailsScroll.smoothScrollTo(0, 0);
		}
		
		// Stops any slide-in still running, so the exit starts from the item's laid-out place.
		mDetailsItem.clearAnimation();

		Animation anim = animateOut(mLandscapeImage, R.anim.menu_overlay_out);
		anim.setDuration(getInteger(R.integer.details_fade_out_duration));
		// fillAfter keeps the image faded until the end callback sets it invisible.
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (Util.isTabletLandscape(MovieDetailsActivity.this)) {
					mDetailsItem.setBackgroundResource(R.drawable.bg_list_item);
					mVerticalLine.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				mLandscapeImage.setVisibility(View.INVISIBLE);

				// Slides toward the offsets computed in the enter pre-draw step, back to where the
				// list item was.
				Animation slideBack = new TranslateAnimation(0, mListItemLocationOnTheScreen_left, 0, mListItemLocationOnTheScreen_top);
				slideBack.setFillAfter(true);
				slideBack.setDuration(getInteger(R.integer.list_translate_out_duration));
				slideBack.setInterpolator(new AccelerateInterpolator());
				slideBack.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						if (Util.isTabletLandscape(MovieDetailsActivity.this)) {
							mBackgroundImage.setVisibility(View.GONE);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Waits before_finish_duration after the slide, then finishes; finish
						// turns off the window transition because mItemDim is set.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!Global.isTablet(MovieDetailsActivity.this))
									mDetailsScroll.setBackgroundResource(R.drawable.empty);					

								finish();
								mAnimationsInProgress = false;
							}
						}, getInteger(R.integer.before_finish_duration));
					}
				});
				mDetailsItem.startAnimation(slideBack);
			}
		});

		Animation recommendedOut = animateOut(mRecommendedMovies, R.anim.menu_overlay_out);
		recommendedOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				mRecommendedMovies.setVisibility(View.INVISIBLE);					
			}
		});
		recommendedOut.setDuration(getInteger(R.integer.details_fade_out_duration));

		Animation infoOut = animateOut(mMovieInfo, R.anim.menu_overlay_out);
		infoOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				mMovieInfo.setVisibility(View.INVISIBLE);					
			}
		});
		infoOut.setDuration(getInteger(R.integer.details_fade_out_duration));
	}	
	
	private void checkPermissionAndExecute(final OnSuccessListener<Void> onSuccessListener) {
		// The action runs only when storage permission is granted, and denial does nothing. The
		// helper is stored so onRequestPermissionsResult can forward the result to it.
		mStoragePermissionHelper = new PermissionHelper(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, true, R.string.storage_permission_msg, new PermissionHelper.PermissionStatusHandler() {
			@Override
			public void onGranted() {
				onSuccessListener.onSuccess(null);
			}

			@Override
			public void onDenied() {}
		});
	}
	/**
	 * Fetches recommended movies in the background and fills the list after a delay covering the
	 * enter animation.
	 */
	private void loadRecommended() {
		final View recommendedProgress = findViewById(R.id.progress_recommended);		
		new AsyncTask<Void, Void, RecordSet>() {
			@Override
			protected void onPreExecute() {
				recommendedProgress.setVisibility(View.VISIBLE);
			}

			@Override
			protected RecordSet doInBackground(Void... params) {
				// Any failure returns null, which onPostExecute treats as no recommendations, so
				// the list is not filled.
				try {
					return WebServices.recommended(context(), mMovieDetails.getInt("id"));
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(final RecordSet recommendedMovies) {
				if (recommendedMovies != null) {
					// The delay adds the fade-in duration, list fade-out duration, slide-in
					// duration and slide-in offset, so items are added after the enter animation
					// has played.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									LinearLayout recommendedMoviesList = findViewById(R.id.recommended_list);
									
									ImageForRecommendedMovie imageRecord;
									
									Integer recomMoviesSize = recommendedMovies.size();
									int listWidth = mRecommendedMovies.getMeasuredWidth();
									
									for (Record r : recommendedMovies) {	
										
										if (Util.isTabletLandscape(MovieDetailsActivity.this)) {
											imageRecord = new ImageForRecommendedMovie(MovieDetailsActivity.this, r.get("image"), listWidth);												
										}
										else {
											imageRecord = new ImageForRecommendedMovie(MovieDetailsActivity.this, r.get("image"));												
										}	

										// Each record's image string is swapped for a sized image
										// object before inflating, so the inflated layout receives
										// that object.
										r.put("image", imageRecord);																							

										View item = inflate(r, R.layout.z__recommended_movie, recommendedMoviesList);
										
										if (Util.isTabletLandscape(MovieDetailsActivity.this)) {
											
											// Spreads the width left over by eight images. For a
											// 1000 px list and 110 px images, allPadding is 120,
											// oneSidePadding is 120/8/2 = 7 and allOtherPadding is
											// (120 - 14)/8/2 = 6. The first item gets 14 on the
											// left, the last gets 14 on the right, and inner sides
											// get 6.
											int allPadding =  listWidth - (8 * ImageForRecommendedMovie.getWidth(MovieDetailsActivity.this, listWidth));												
											int oneSidePadding = (allPadding / 8) / 2;

											int allOtherPadding = ((allPadding - (2 * oneSidePadding)) / 8)/2; 

											if (recommendedMovies.indexOf(r) == 0) {					
												item.setPadding(2 * oneSidePadding, 0, allOtherPadding, 0);												
											}
											else if (recommendedMovies.indexOf(r) == (recomMoviesSize - 1)) {
												item.setPadding(allOtherPadding, 0, 2 * oneSidePadding, 0);
											}
											else {
												item.setPadding(allOtherPadding, 0, allOtherPadding, 0);
											}												
										}
										else { // Phone
											// On phones the first item's left padding and the last
											// item's right padding are doubled; a single item gets
											// both.
											if (recommendedMovies.indexOf(r) == 0) {					
												item.setPadding(2 * item.getPaddingLeft(), item.getPaddingTop(), item.getPaddingRight(), item.getPaddingBottom());												
											}

											if (recommendedMovies.indexOf(r) == (recomMoviesSize - 1)) {
												item.setPadding(item.getPaddingLeft(), item.getPaddingTop(), 2 * item.getPaddingRight(), item.getPaddingBottom());
											}												
										}
										// A tap on an item loads that recommended movie.
										item.setOnClickListener(MovieHeader.loadMovie(MovieDetailsActivity.this, r, null, true));
									}

									// Show the items
									animateOut(recommendedProgress, R.anim.menu_overlay_out)
										.setAnimationListener(new Animation.AnimationListener() {
											@Override
											public void onAnimationStart(Animation animation) {}

											@Override
											public void onAnimationRepeat(Animation animation) {}

											@Override
											public void onAnimationEnd(Animation animation) {
												// Once the spinner has faded out it is removed from
												// layout, and the recommended list fades in.
												recommendedProgress.setVisibility(View.GONE);
												animateIn(mRecommendedMovies, R.anim.menu_overlay_in);
											}
										});
								}
							});
						}
					}, getInteger(R.integer.details_fade_in_duration) + getInteger(R.integer.list_fade_out_duration) +
					getInteger(R.integer.list_translate_in_duration) + getInteger(R.integer.list_translate_in_offset));
					
				}
			}
		}.execute();		
	}	
}
