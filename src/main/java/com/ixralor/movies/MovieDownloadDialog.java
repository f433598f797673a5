/*
 * Dialog that lists the available downloads; tapping one runs the onClickDialog hook, points the
 * downloader at that item's url, starts its download and closes the dialog.
 */
package com.ixralor.movies;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.ixralor.R;

/** Dialog box for offering the user a selection of available downloads. */
public class MovieDownloadDialog extends AlertDialog {
	protected MovieDownloadDialog(Context context) {
		super(context);
	}
	public MovieDownloadDialog(DalmeriaActivity activity, Boolean callShow, int layoutRes, RecordSet downloadList, final MovieDownloader downloader) {
		super(activity);
		
		// Show download options dialog
		if(callShow)show();
		setContentView(layoutRes);
		// The list view is looked up in the layout set just above, so setContentView must come
		// first.
		new RecordSetAdapter(activity, downloadList, R.layout.download_item, findViewById(R.id.list)) {
			@Override public void onClick(Record download, Integer position, View item, View view) {
				onClickDialog(download,position);
				// Start movie download
				downloader.setURL(download.get("url"));
				downloader.startDownloading();
				// Close download options dialog
				dismiss();
			}
		};
	}

	/**
	 * Empty hook for subclasses, called before the download starts.
	 */
	public void onClickDialog(Record download,int position){}
	
}
