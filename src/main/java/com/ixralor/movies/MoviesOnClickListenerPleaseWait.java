/*
 * Click handler whose background work, supplied by subclasses, returns movies. On success it opens
 * MoviesActivity's List action with them. With a record, the record's id is passed as the
 * paginator parameter, under the given paginator type or TYPE_GENRE. Without a record, a plain
 * list is opened.
 */
package com.ixralor.movies;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.ixralor.OnClickListenerPleaseWait;
import com.ixralor.movies.paginators.Paginator;

public abstract class MoviesOnClickListenerPleaseWait extends OnClickListenerPleaseWait<RecordSet>{

	private Record record;
	private boolean mTrigger = true;
	/**
	 * -1 means no paginator type was given; the List action then uses TYPE_GENRE.
	 */
	private int mPaginator=-1;
	
	public MoviesOnClickListenerPleaseWait(DalmeriaActivity context) {
		super(context);
	}
	
	public MoviesOnClickListenerPleaseWait(DalmeriaActivity context, Record record) {
		super(context);
		this.record = record;
	}

	public MoviesOnClickListenerPleaseWait(DalmeriaActivity context, Record record, int paginatorType) {
		super(context);
		this.record = record;
		mPaginator=paginatorType;
	}

	@Override 
	public final void onSuccess(RecordSet result) {
		if(mTrigger){
			if(record != null){
				if( mPaginator == -1 ){
					 mContext.triggerAction(MoviesActivity.class, "List", result, Paginator.TYPE_GENRE, record.get("id"));
				} else {
					mContext.triggerAction(MoviesActivity.class, "List", result, mPaginator, record.get("id"));
				}
			}else{
				mContext.triggerAction(MoviesActivity.class, "List", result);
			}
		}
	}
	
	/**
	 * Returned from doInBackground to open nothing; the flag is never reset, so it applies to
	 * every later success of this listener.
	 */
	protected RecordSet skipTrigger() {
		mTrigger = false;
		return new RecordSet();
	}
}
