/*
 * Shows movie lists, a package's movies with a purchase footer, and a two-column genre list, each
 * opened through one of the __ methods named by the action passed to triggerAction ("List",
 * "Package"). __List and __Package go through populateList, which keeps the list and its
 * MoviesAdapter in fields. A click on a cell stores that cell and its position and then animates
 * the other cells out. onResume uses the same fields to animate them back in, to reload favorites
 * when they changed, and to restart the Package action after a purchase.
 */
package com.ixralor.movies;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetPaginator;
import com.dalmeria.studio.data.SharedStorage;
import com.dalmeria.studio.data.ViewHolder;
import com.ixralor.AppActivity;
import com.ixralor.PairedRecordSetAdapter;
import com.ixralor.PleaseWait;
import com.ixralor.R;
import com.ixralor.User;
import com.ixralor.account.AccountActivity;
import com.ixralor.api.WebServices;
import com.ixralor.index.ImageForCell;
import com.ixralor.movies.paginators.Paginator;
import com.ixralor.packages.PackagesActivity;
import com.ixralor.purchase.PurchasePackage;

import org.json.JSONException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MoviesActivity extends AppActivity {
	
	public static final int REQ_PERMISSION_SMS = 2;
	
	/**
	 * Set by listItemsAnimateOut; onResume plays the in-animation only while this is true and then
	 * clears it, so it runs once per click.
	 */
	private boolean mItemsAnimatedOut;
	/**
	 * Largest duration plus start offset of any in-animation, used as the delay of the fallback in
	 * listItemsAnimateIn; it is only ever raised, never reset.
	 */
	private long mMaxDuration = 0;
	private boolean mItemClicked = false;
	/**
	 * Position and view of the last clicked cell; the staggered animations count distances from
	 * this position and skip this view.
	 */
	private int mListItemPosition = 0;
	private View mListItem;
	private AbsListView mIndexList;
	/**
	 * Kept so that onResume can restart the Package action with the same package and movies.
	 */
	private RecordSet mMovies;
	private Record mPackageInfo;
	private MoviesAdapter mMoviesAdapter;
	private boolean mAnimationsInProgress, isFavoriteList;
	
	public void __List(RecordSet movies){
		// Type 0 makes definePaginator return null, so this list never loads more pages.
		__List( movies, 0);
	}
	
	public void __List(RecordSet movies, Integer type){
		__List(movies, type, null);
	}
	
	public void __List(RecordSet movies, Integer type, String parameter){
		// The layout must be set before findViewById can find the grid.
		setContentView(R.layout.movies__index);
		// onResume reloads the list only for the favorites type.
		isFavoriteList = type == Paginator.TYPE_FAVORITES;
		populateList(movies, (GridView) findViewById(R.id.list), type, parameter);
	}
	
	/**
	 * Opens the details screen for the movie; this screen only relays, so it closes.
	 */
	public void __Details(Record movie){
		// Builds the movie's click handler and fires it at once, with no source view.
		MovieHeader.loadMovie(this, movie).onClick(null);
		finish();
	}
	
	/**
	 * Fetches the movie by id first, then opens it as __Details(Record) does.
	 */
	public void __Details(final Integer id){
		new PleaseWait<Record>(this, true){
			@Override
			public Record doInBackground() throws Exception {
				Record movie = WebServices.details(MoviesActivity.this, id).getRecord("movie");
				// An id the server doesn't know comes back without a movie: the load fails.
				if (movie == null) throw new JSONException("No movie " + id);
				return movie;
			}
			@Override
			public void onSuccess(Record movie) {
				__Details(movie);
			}
			@Override
			public void onError() {
				// A failed load opens nothing and only closes this screen.
				finish();
			}
		};
	}
	
	/**
	 * The package's movies, paged as type 2, over the footer for its purchased_until: "" can be
	 * bought, "0" is pending, a date shows the days left.
	 */
	public void __Package(Record packageInfo, RecordSet movies){
		mPackageInfo = packageInfo;
		mMovies = movies;
		setContentView(R.layout.movies__package);
		setTitle(packageInfo.get("title"));
		// The package id becomes the paginator parameter, so later pages come from this package.
		populateList(movies, (GridView) findViewById(R.id.list), Paginator.TYPE_PACKAGE, packageInfo.get("id"));
		
		String purchasedUntil = packageInfo.get("purchased_until");
		// A missing purchased_until is handled the same as an empty one.
		if (purchasedUntil == null || purchasedUntil.equals("")) {
			markPackageAsNothing(packageInfo);
		} else if (purchasedUntil.equals("0")) {
			markPackageAsPending(packageInfo);
		} else {
			markPackageAsActive(packageInfo);
		}
	}
	
	public void __Genres(RecordSet genres){
		setContentView(R.layout.movies__genres);
		
		for (Record genre : genres) {
			genre.put("icon", new ImageForCell(this, genre.get("image")));
			// Locale.ENGLISH keeps the upper-casing the same on every device locale; a Turkish
			// locale, for example, would turn "i" into a dotted capital.
			genre.put("title", genre.get("title").toUpperCase(Locale.ENGLISH));
		}
		
		final ListView list = findViewById(R.id.list);
		new PairedRecordSetAdapter(this, genres, R.layout.z__double_item, list) {
			@Override
			public Integer[] customItemViews(Record item, View view) {
				return new Integer[]{R.id.left, R.id.right, R.id.txt_leftTitle, R.id.txt_rightTitle};
			}
			
			@Override
			public View each(Record item, View child) {
				changeItemHeight(child);
				return child;
			}
			
			@Override
			public View.OnClickListener onClick(final Record item, View view) {
				// Loads page 0 of the clicked genre in the background; with a record and no
				// paginator type, the listener then opens List as TYPE_GENRE with the genre id.
				return new MoviesOnClickListenerPleaseWait(MoviesActivity.this.context(), item) {
					@Override
					public RecordSet doInBackground() throws Exception {
						return WebServices.genre(MoviesActivity.this.context(), item.getInt("id"), 0, new RecordSet());
					}
				};
			}
		};
		
		// One-shot: the listener removes itself on the first layout, reads the stored
		// maxItemHeight (0 if none), and resizes each row that is already laid out, since each
		// only resizes rows as they are bound.
		list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				list.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				maxItemHeight = getSharedInt("maxItemHeight", 0);
				View child;
				for (int i = 0; i < list.getChildCount(); i++) {
					child = list.getChildAt(i);
					changeItemHeight(child);
				}
			}
		});
	}
	
	@SuppressLint("NewApi")
	private void populateList(RecordSet movies, AbsListView list, final int type, final String parameter) {
		// Both fields are read by the animation methods and by onResume, so they must point at the
		// list currently shown.
		mIndexList = list;
		mMoviesAdapter =  new MoviesAdapter(this, movies, R.layout.movies__index_item, mIndexList) {
			@Override
			public Integer[] customItemViews(Record item, View view) {
				return new Integer[]{R.id.txt_title, R.id.img_awards, R.id.btn_favorite, R.id.bar_favorite, R.id.txt_free};
			}
			
			@Override
			public View each(Record item, Integer position, View child, View view) {
				ViewHolder vh = ViewHolder.getViewHolder(child);
				TextView txt_title = ((TextView) vh.get(R.id.txt_title));
				if( txt_title !=null){setMarquee(txt_title);}
				MovieHeader.handleFavoriteIcon(item, child);
				MovieHeader.handleFreeVignette(item, child);
				MovieHeader.repackAwards(item, child);
				
				return child;
			}
			
			@Override
			public void onClick(Record record, Integer position, View item, View view) {
				mItemClicked = true;
				Record extras = new Record();
				// Passes the clicked cell's on-screen rectangle to the movie header as extras; top
				// adds the list's own scroll offset to the screen y.
				int[] location = new int[2];
				item.getLocationOnScreen(location);
				extras.put("left", location[0]); // set x screen position.
				extras.put("top", mIndexList.getScrollY() + location[1]); // set y screen position.
				extras.put("width", item.getMeasuredWidth());
				extras.put("height", item.getMeasuredHeight());
				MovieHeader.loadMovie(MoviesActivity.this, record, extras, false).onClick(item);
				mListItem = item;
				mListItemPosition = position;
				// The cell and position are stored just above because the out-animation reads
				// them.
				listItemsAnimateOut();
			}
			
			@Override
			public RecordSetPaginator definePaginator() {
				// Type 0 and the "top10" parameter get no paginator; any other type pages through
				// Paginator.initPaginator, for example TYPE_PACKAGE with the package id.
				if( type == 0 || (parameter != null && parameter.equals("top10")) ){
					return null;
				} else {
					return Paginator.initPaginator(type, parameter);
				}
			}
			
			@Override
			public Record repackItem(Record item) {
				return MovieHeader.repackMovie(MoviesActivity.this, item, false);
			}
			
			@Override
			public boolean isEmpty() { 
				// Reports non-empty even when there are no records.
				return false; 
			}
		};
	}
	
	/*
	 * ** ** **  ANIMATIONS ** ** **
	 */
	public void listItemsAnimateOut() {
		// Holds the clicked cell still for one fade-out duration with a zero-distance translation,
		// with fill disabled so it leaves no transform behind. When it ends, the cell itself fades
		// out in half that time and is made visible again after list_show_again_offset.
		mItemsAnimatedOut = true;
		Animation holdAnimation = new TranslateAnimation( 0, 0, 0, 0);
		holdAnimation.setFillAfter(false);
		holdAnimation.setFillBefore(false);
		holdAnimation.setFillEnabled(false);
		holdAnimation.setDuration(getInteger(R.integer.list_fade_out_duration));
		holdAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				Animation itemOut = animateOut(MoviesActivity.this.mListItem, R.anim.menu_overlay_out);
				if(itemOut != null){
					itemOut.setDuration(getInteger(R.integer.list_fade_out_duration)/2); //Make the duration quicker
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						// The view is captured when the runnable is created, so a later click
						// cannot change which view is restored.
						View item = MoviesActivity.this.mListItem;
						@Override
						public void run() {
							item.setVisibility(View.VISIBLE);
							//Clear Reference.
							item = null;
						}
					}, getInteger(R.integer.list_show_again_offset));
				}
			}
		});
		mListItem.startAnimation(holdAnimation);
		
		// Walks outward from the clicked position in both directions; a position's child is at its
		// distance from the first visible one. getChildAt returns null past the laid-out children,
		// and animateItemOut skips nulls and the clicked item.
		for (int i = mListItemPosition; i >= 0; i--) {
			animateItemOut(mIndexList.getChildAt(i - mIndexList.getFirstVisiblePosition()), mListItem, i, mListItemPosition);
		}
		for (int i = mListItemPosition; i < mIndexList.getCount(); i++) {
			animateItemOut(mIndexList.getChildAt(i - mIndexList.getFirstVisiblePosition()), mListItem, i, mListItemPosition);
		}
	}
		
	private void animateItemOut(View child, View item, int position, int comparePosition) {
		if( child != null && !child.equals(item) ){
			Animation animation = animateOut(child, R.anim.menu_overlay_out);
			if(animation != null){
				// The start delay grows with distance from the clicked cell: with an offset of 50,
				// clicked position 3 and position 5, the delay is 100.
				animation.setStartOffset(getInteger(R.integer.list_fade_out_offset) * (Math.abs(position - comparePosition)));					
				animation.setDuration(getInteger(R.integer.list_fade_out_duration));
			}
		}
	}

	public void listItemsAnimateIn() {
		// Clicked cell excluded, the other visible cells fade back in; the clicked cell was
		// already made visible by the out-animation's runnable.
		for (int i = mListItemPosition; i >= 0; i--) {
			animateItemIn(mIndexList.getChildAt(i - mIndexList.getFirstVisiblePosition()), mListItem, i, mListItemPosition);
		}
		for (int i = mListItemPosition; i < mIndexList.getCount(); i++) {
			animateItemIn(mIndexList.getChildAt(i - mIndexList.getFirstVisiblePosition()), mListItem, i, mListItemPosition);
		}
		// Also add a handler to restore stability whenever animation fails!
		Handler handler = new Handler();
		// After the longest in-animation, shows every child and clears its animation, so that
		// cells are not left hidden if an animation never finishes. It indexes children directly
		// from 0 to getCount()-1, and the clearAnimation call guards against the nulls past the
		// laid-out children.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < mIndexList.getCount(); i++) {
					showView(mIndexList.getChildAt(i));
					if(mIndexList.getChildAt(i) !=null) {mIndexList.getChildAt(i).clearAnimation();}
				}
			}
		}, mMaxDuration);
	}
	
	private void animateItemIn(View child, View item, int position, int comparePosition) {
		if( child != null && !child.equals(item) ){
			Animation animation = animateIn(child, R.anim.menu_overlay_in);
			if(animation != null){
				// The delay shrinks with distance, the reverse of the out-animation, so cells near
				// the click come back last. With an offset of 60, distance 1 gives 60 and distance
				// 3 gives 20 (integer division); distance 0 gives 0.
				animation.setStartOffset( position-comparePosition==0 ? 0 : (getInteger(R.integer.list_fade_out_offset) / Math.abs(position-comparePosition)) );
				animation.setDuration(getInteger(R.integer.list_fade_out_duration));
				if(mMaxDuration < animation.getDuration() + animation.getStartOffset() ){
					mMaxDuration = animation.getDuration() + animation.getStartOffset();
				}
			}
		}
	}
	
	/*
	 * ** ** **  ANIMATIONS ** ** **
	 */

	@Override
	public void onBackPressed() {
		mItemClicked = false;
		// If toggleMainMenu returns true, the menu has taken the press and the screen stays open.
		if (mMenu == null || !mMenu.toggleMainMenu(false, true)) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onResume() {
		if(mIndexList != null && mItemsAnimatedOut){listItemsAnimateIn(); mItemsAnimatedOut = false;}
		
		if(mMoviesAdapter != null){
			// Applies the shared favorite changes to the shown records. On the favorites list a
			// true result refetches page 0 and restarts this action with STARTED_AGAIN, then
			// finishes, so the list is rebuilt from the server.
			Boolean changes = mMoviesAdapter.checkFavoriteState();
			if( isFavoriteList && changes ){
				new PleaseWait<RecordSet>(this, true){
					@Override
					public RecordSet doInBackground() throws Exception {
						return WebServices.favorites(MoviesActivity.this, 0, new RecordSet());
					}
					@Override
					public void onSuccess(RecordSet movies) {
						MoviesActivity.this.triggerAction(MoviesActivity.class, new DalmeriaActivity.OnIntentCreatedListener() {
							@Override
							public Intent putInIntent(Intent intent) {
								intent.putExtra("STARTED_AGAIN", true);
								return intent;
							}
						}, "List", movies, Paginator.TYPE_FAVORITES);
						MoviesActivity.this.finish();
					}
				};
			}
		}
		
		if (PackagesActivity.Check_If_Package_Purchased(this)) {
			// Removes the transition animation because this screen may restart itself at once.
			overridePendingTransition(0, 0);
			if( getAction()!=null && getAction().equals("Package") ){
				// Shows the package as pending while the purchase is confirmed; relaunching
				// Package with the stored records redraws the footer through markPackageAsPending.
				mPackageInfo.put("purchased_until", "0"); 
				triggerAction(MoviesActivity.class, "Package", mPackageInfo, mMovies);
				finish();
			} 
		}
		
		super.onResume();
	}
	
	public void markPackageAsPending(final Record packageInfo) {
		// The footer's four views are toggled so only one state shows; INVISIBLE keeps their
		// layout space, so the footer does not change size.
		View footer = findViewById(R.id.footer);
		TextView remaining = footer.findViewById(R.id.txt_remaining);
		View remaining_label = footer.findViewById(R.id.lbl_remaining);
		View purchase = footer.findViewById(R.id.btn_purchase);
		View pending = footer.findViewById(R.id.txt_pending);
		
		remaining.setVisibility(View.INVISIBLE);
		remaining_label.setVisibility(View.INVISIBLE);
		purchase.setVisibility(View.INVISIBLE);
		pending.setVisibility(View.VISIBLE);
	}

	public void markPackageAsActive(final Record packageInfo) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			long purchased_until = format.parse(packageInfo.get("purchased_until")).getTime();
			// Days left are rounded up: 36 hours left gives ceil(1.5) = 2; one hour past the end
			// gives ceil(-0.04), which rounds to 0.
			purchased_until = Math.round( Math.ceil((double)(purchased_until - new Date().getTime()) / (double)(1000 * 60 * 60 * 24)) );

			View footer = findViewById(R.id.footer);
			TextView remaining = footer.findViewById(R.id.txt_remaining);
			View remaining_label = footer.findViewById(R.id.lbl_remaining);
			View purchase = footer.findViewById(R.id.btn_purchase);
			View pending = footer.findViewById(R.id.txt_pending);

			remaining.setVisibility(View.VISIBLE);
			remaining_label.setVisibility(View.VISIBLE);
			purchase.setVisibility(View.INVISIBLE);
			pending.setVisibility(View.INVISIBLE);
			remaining.setText(purchased_until + " " + getString(R.string.DAYS));

		} catch (Exception e) {
			// Any failure, such as a date that does not parse, skips the footer update and only
			// calls clearNote.
			MovieHeader.clearNote(MoviesActivity.this);
		}
	}

	public void markPackageAsNothing(final Record packageInfo) {
		View footer = findViewById(R.id.footer);
		TextView remaining = footer.findViewById(R.id.txt_remaining);
		View remaining_label = footer.findViewById(R.id.lbl_remaining);
		View purchase = footer.findViewById(R.id.btn_purchase);
		View pending = footer.findViewById(R.id.txt_pending);

		remaining.setVisibility(View.INVISIBLE);
		remaining_label.setVisibility(View.INVISIBLE);
		purchase.setVisibility(View.VISIBLE);
		pending.setVisibility(View.INVISIBLE);
		
		purchase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View btnPurchase) {
				// A user who is not logged in is sent to the account screen; the post-login action
				// clicks this button again, so the purchase resumes after login.
				if (!User.isLoggedIn(context())) {
					triggerAction(AccountActivity.class, "Index");
					setLoginPostAction(new AppActivity.OnPostLoginActionListener() {
						@Override
						public void OnLoginComplete() {btnPurchase.performClick();}
					});
				} else {
					new PurchasePackage(MoviesActivity.this, packageInfo, new PurchasePackage.OnPurchaseSuccess() {
						@Override
						public void onSuccess() {
							// Stores the bought package id in shared storage under
							// PackagesActivity's purchased-package flag.
							SharedStorage.put(MoviesActivity.this, PackagesActivity.FLAG_PURCHASED_PACKAGE_ID, packageInfo.get("id"));
						}
					}).execute();
				}
			}
		});
	}
	
}
