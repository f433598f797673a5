/*
 * Static helpers for a movie's header views. repackMovie adds display fields and image records to
 * the movie Record, and the handle and repack methods set the favorite, free and award views from
 * its fields, while showNote and clearNote swap out the area of the PLAY button. A favorite click
 * calls the web service and, on success, flips is_favorite, the icon, the button tag and the
 * MoviesAdapter added and removed sets together. loadMovie returns a click listener that opens the
 * details screen, optionally fetching the full record first.
 */
package com.ixralor.movies;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.ViewHolder;
import com.ixralor.PleaseWait;
import com.ixralor.R;
import com.ixralor.User;
import com.ixralor.Util;
import com.ixralor.api.WebServices;
import com.ixralor.fonts.FuturaBold;

/** Handles operations and displays UI associated with a single Movie header */
public abstract class MovieHeader {
	
	//////////////////////////////////////////////////////////////////////////
	// Public

	/** Format the movie data for displaying
	 * 
	 * @param movie
	 */
	public static Record repackMovie(Activity activity, Record movie, boolean loadImage) {
		// Tablet landscape gets a list image sized from the screen height; other layouts get one
		// sized from the screen width.
		if(Util.isTabletLandscape(activity)){
			movie.put("list_image",  new ImageForMoviesListTabletLandscape(activity, movie.get("image")));
		}else{
			movie.put("list_image",  new ImageForMoviesList(activity, movie.get("image")));
		}
		// For eng_title Heat and year 1995 this gives Heat (1995); with no year, just Heat.
		movie.put("original_title",  movie.get("eng_title") + (movie.isEmpty("year") ? "" : (" (" + movie.get("year") + ")")));
		movie.put("genres",  Global.join(" | ", new String[] { movie.get("genre1"), movie.get("genre2"), movie.get("genre3") }));
		movie.put("duration",  movie.get("length") + " " + activity.getString(R.string.min));
		// Empty string when there is no IMDb rating, otherwise the label, a colon and the value.
		movie.put("rating",  movie.isEmpty("imdb_rating") ? "" : (activity.getString(R.string.imdb) + ": " + movie.get("imdb_rating")));

		// Details-only fields, and on tablet landscape no main_image is put. The puts below
		// overwrite the raw awards, director and other fields with labelled text.
		if (loadImage) {
			if(!Util.isTabletLandscape(activity)){
				movie.put("main_image",  new ImageForMovieDetails(activity, movie.get("landscape_image")));
			}
			movie.put("awards",  Util.addLabel(activity, R.string.awards, movie.get("awards")));
			movie.put("director",  Util.addLabel(activity, R.string.director, movie.get("director")));
			movie.put("actors",  Util.addLabel(activity, R.string.actors, movie.get("actors")));
			movie.put("audio",  Util.addLabel(activity, R.string.audio, movie.get("audio")));
			movie.put("subtitle",  Util.addLabel(activity, R.string.subtitles, movie.get("subtitle")));
			movie.put("rent",  Util.addLabel(activity, R.string.rent_duration, Config.getString(R.string._rent_duration_in_hours,activity)+" "+activity.getString(R.string.hours)));
		}
		return movie;
	}
	
	/** Show display notice, anything which replaces 'PLAY' button
	 * 
	 * @param root
	 * @param message Id in string resource for the message to display or NULL to show nothing
	 */
	public static void showNote(Activity root, Integer message) {
		// The PLAY button is hidden in both cases: a message replaces it with text, and null
		// replaces it with the pending spinner.
		root.findViewById(R.id.btn_play).setVisibility(View.GONE);
		if (message != null) {
			root.findViewById(R.id.bar_pending).setVisibility(View.GONE);
			root.findViewById(R.id.txt_pending).setVisibility(View.VISIBLE);
			((TextView) root.findViewById(R.id.txt_pending)).setText(message);
		} else {
			root.findViewById(R.id.bar_pending).setVisibility(View.VISIBLE);
			root.findViewById(R.id.txt_pending).setVisibility(View.GONE);
		}
	}
	
	/** Clear any display notice, any of which replaces 'PLAY' button */
	public static void clearNote(Activity root) {
		// Leaves btn_play hidden; showing it again is up to the caller.
		root.findViewById(R.id.bar_pending).setVisibility(View.GONE);
		root.findViewById(R.id.txt_pending).setVisibility(View.GONE);
	}
	
	/** Set favorite button icon (trigger when loaded into view)
	 * 
	 * @param movie Record containing movie data
	 * @param root Root view
	 */
	public static void handleFavoriteIcon(final Record movie, final View root) {
		final boolean isFavorite;
		
		// Any non-empty is_favorite value counts as a favorite here.
		if (!movie.isEmpty("is_favorite")) {
			isFavorite = true;
		} else {
			isFavorite = false;
		}
		
		final Activity activity = (Activity) root.getContext();
		ViewHolder holder = ViewHolder.getViewHolder(root);
		final ImageView btnFavorite;
		ProgressBar barFavorite;
		// Uses the row's ViewHolder when there is one, otherwise looks the views up under root.
		if (holder == null) {
			btnFavorite = root.findViewById(R.id.btn_favorite); 
			barFavorite = root.findViewById(R.id.bar_favorite);
		} else {
			btnFavorite = (ImageView) holder.get(R.id.btn_favorite);
			barFavorite = (ProgressBar) holder.get(R.id.bar_favorite);
		}
		
		// Nothing is set when the layout has no favorite progress bar.
		if(barFavorite!=null){
			barFavorite.setVisibility(View.INVISIBLE);
			// The tag mirrors the favorite state as "fav" or null, and toggleFavorites reads it to
			// choose the request.
			btnFavorite.setTag(isFavorite ? "fav" : null);
			btnFavorite.setImageResource(isFavorite ? R.drawable.ic_fav_active : R.drawable.ic_fav_inactive);
			btnFavorite.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View view) {
					if (User.isLoggedIn(activity)) {
						// Passes the button's parent, so toggleFavorites looks up the button and
						// its progress bar under that parent. Clicks while logged out do nothing.
						toggleFavorites(movie, (View) view.getParent());
					}
				}
			});
		}
	}
	
	/** Toggle movie favorite status (favor movie, unfavor movie) */
	private static void toggleFavorites(final Record movie, final View root) {
		final Activity activity = (Activity) root.getContext();
		final ImageView btnFavorite = root.findViewById(R.id.btn_favorite);//favorite button
		final ProgressBar barFavorite = root.findViewById(R.id.bar_favorite);//favorite buttn progresbar
		
		new RemoteAsyncTask<Record>() {
			@Override protected void onPreExecute() {
				btnFavorite.setVisibility(View.INVISIBLE);
				barFavorite.setVisibility(View.VISIBLE);
			}
			
			private void finish(String message) {
				btnFavorite.setVisibility(View.VISIBLE);
				barFavorite.setVisibility(View.INVISIBLE);
				if (message!=null && !message.equals("")) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}

			@Override
			protected Record doInBackground() throws Exception {
				// A null tag means not yet a favorite, so the request asks to add it; a "fav" tag
				// asks to remove it.
				return WebServices.setFavorite(activity, movie.getInt("id"), btnFavorite.getTag()==null);
			}

			@Override
			protected void onSuccess(Record result) {
				
				// State changes only when the server reports success; the server's message is
				// toasted either way if non-empty.
				if(result.getBool("success")){
					// Flips the flag, e.g. false to true, then sets the icon and tag from the new
					// value and moves the id into the added set and out of the removed set, or the
					// reverse.
					movie.put("is_favorite",!movie.getBool("is_favorite"));
					btnFavorite.setImageResource(movie.getBool("is_favorite") ? R.drawable.ic_fav_active : R.drawable.ic_fav_inactive);
					//update current icon tag
					btnFavorite.setTag(movie.getBool("is_favorite") ? "fav" : null);
					//update MoviesAdapter MOVIES_LIST_FAVORITES_ADDED && MOVIES_LIST_FAVORITES_REMOVED
					if(movie.getBool("is_favorite")){
						MoviesAdapter.MOVIES_LIST_FAVORITES_ADDED.add(movie.get("id"));
						MoviesAdapter.MOVIES_LIST_FAVORITES_REMOVED.remove(movie.get("id"));
					}else{
						MoviesAdapter.MOVIES_LIST_FAVORITES_ADDED.remove(movie.get("id"));
						MoviesAdapter.MOVIES_LIST_FAVORITES_REMOVED.add(movie.get("id"));
					}
				}
				finish(result.get("message"));
			}
			// Every failure path restores the button; only a cancel shows no toast.
			@Override protected void onCancelled() { finish(null); }
			@Override protected void onError_NoNetwork() { finish(activity.getString(R.string.network_required)); }
			@Override protected void onError_NetworkTimeout() { finish(activity.getString(R.string.network_error_occured)); }
			@Override protected void onError_Other(Exception e) { finish(activity.getString(R.string.network_error_occured)); }
		}.execute(activity, Config.getInt(R.string._network_timeout, activity));
	}
	
	public static void handleFreeVignette(Record movie, View root) {
		final boolean isFree;
		
		isFree = movie.getBool("is_free");
		
		ViewHolder holder = ViewHolder.getViewHolder(root);
		final FuturaBold txtFree;
		if (holder == null) {
			txtFree = root.findViewById(R.id.txt_free);
		} else {
			txtFree = (FuturaBold) holder.get(R.id.txt_free);
		}
		// The free label shows only when is_free is true and is removed from the layout otherwise.
		txtFree.setVisibility(isFree ? View.VISIBLE : View.GONE);
	}
	/** Check if item has awards and load corresponding icon (trigger when loaded into view)
	 * 
	 * @param movie Record containing movie data
	 * @param root Root view
	 */
	public static void repackAwards(Record movie, View root) {
		final boolean hasAwards;
		
		// The icon shows only when the awards field is non-empty.
		hasAwards = !movie.isEmpty("awards");
		ImageView awards = root.findViewById(R.id.img_awards);
		awards.setVisibility(hasAwards ? View.VISIBLE : View.GONE);
		if (hasAwards) {
			// award_icon_id 1 to 5 picks a specific award drawable; any other value picks the
			// generic one.
			switch (movie.getInt("award_icon_id")) {
				case 1:
					awards.setImageResource(R.drawable.ic_award_oscars);
					break;
				case 2:
					awards.setImageResource(R.drawable.ic_award_cannes);
					break;
				case 3:
					awards.setImageResource(R.drawable.ic_award_berlin);
					break;
				case 4:
					awards.setImageResource(R.drawable.ic_award_venice);
					break;
				case 5:
					awards.setImageResource(R.drawable.ic_award_toronto);
					break;
				default:
					awards.setImageResource(R.drawable.ic_award);
					break;
			}
		}
	}
	
	/** Load the movie on tapping */
	public static OnClickListener loadMovie(final FragmentActivity activity, final Record movie) {
		// Opens the details right away with the given record and no item dimensions.
		return loadMovie(activity, movie, null, false);
	}
	
	/** Load the movie on tapping */
	public static OnClickListener loadMovie(final FragmentActivity activity, final Record movie, final Record itemDim, final Boolean loadAsync) {
		return new OnClickListener() {
			@Override public void onClick(View view) {
				// loadAsync is unboxed here, so it must not be null.
				if (loadAsync) {					
					new PleaseWait<Record>(activity,true) { //show loading dialog
						@Override public Record doInBackground() throws Exception {
							// Fetches the full movie by id behind a wait dialog and opens the
							// details with that record instead of the one passed in.
							return WebServices.details(activity, movie.getInt("id")).getRecord("movie"); //load all data of movie
						}
						@Override public void onSuccess(Record result) {
							MovieDetailsActivity.start(activity, result, null);//open Movie Detail Activity
						}
					};
				} else {
					MovieDetailsActivity.start(activity, movie, itemDim);
					// The activity's transition animation is turned off only when item dimensions
					// are passed.
					if (itemDim != null) activity.overridePendingTransition(0,0);
				}
			}
		};
	}
}
