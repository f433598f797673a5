/*
 * Turns PleaseWait into a view click listener: constructing it never starts the task, and each
 * click runs execute against the stored activity.
 */
package com.ixralor;

import android.view.View;

import com.dalmeria.studio.DalmeriaActivity;

public abstract class OnClickListenerPleaseWait<RESULT> extends PleaseWait<RESULT> implements View.OnClickListener {
	
	protected final DalmeriaActivity mContext;
	
	public OnClickListenerPleaseWait(DalmeriaActivity context) {
		super(context, false);
		this.mContext = context;
	}
	
	@Override
	public void onClick(View v) {
		execute(mContext);
	}
}
