/*
 * Adapter for movie cells that keeps each record's is_favorite flag in line with two static id
 * lists. Any code can fill these lists. checkFavoriteState applies them to the adapter's records,
 * redraws when either list has entries, and reports a result based on sizes.
 */
package com.ixralor.movies;

import android.util.Log;
import android.widget.AbsListView;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

import java.util.ArrayList;

public class MoviesAdapter extends RecordSetAdapter{
	
	/**
	 * Static, so every adapter and caller shares the same lists; nothing shown here clears them.
	 */
	public static final ArrayList<String> MOVIES_LIST_FAVORITES_ADDED   = new ArrayList<String>();
	public static final ArrayList<String> MOVIES_LIST_FAVORITES_REMOVED = new ArrayList<String>();
	
	public MoviesAdapter(MoviesActivity activity, RecordSet records, int itemLayout, AbsListView list) {
		super(activity, records, itemLayout, list);
	}

	public Boolean checkFavoriteState() {
		Boolean result=false;
		check(getRecords());
		
		if( !MOVIES_LIST_FAVORITES_ADDED.isEmpty() || !MOVIES_LIST_FAVORITES_REMOVED.isEmpty() ){  
			notifyDataSetChanged();
		}
		
		// Compares sizes only: 10 records with 1 added and 0 removed gives true; 0 records and two
		// empty lists give false.
		if(getRecords().size() != MOVIES_LIST_FAVORITES_ADDED.size()+MOVIES_LIST_FAVORITES_REMOVED.size()){
			result=true;
		}
		return result;
	}


	public static RecordSet check(RecordSet records){
		Log.d("checkFavoriteState", "Added: " +MOVIES_LIST_FAVORITES_ADDED.toString()+" ,Removed: "+ MOVIES_LIST_FAVORITES_REMOVED.toString() );
		if( !MOVIES_LIST_FAVORITES_ADDED.isEmpty() || !MOVIES_LIST_FAVORITES_REMOVED.isEmpty() ){  
			for (Record item : records) {
				if( MOVIES_LIST_FAVORITES_ADDED.contains(item.get("id")) )   {item.put("is_favorite", true);}
				// REMOVED is checked after ADDED, so an id found in both ends up not a favorite.
				if( MOVIES_LIST_FAVORITES_REMOVED.contains(item.get("id")) ) {item.put("is_favorite", false);}
			}
		}
		return records;
	}
	
}
