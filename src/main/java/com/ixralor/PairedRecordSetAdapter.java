/*
 * Shows a record list two items per row. The incoming set is first folded into rows that hold a
 * "left" and a "right" record, and each row then binds both titles and gives each half its own
 * click listener. Subclasses customise rows through the two-argument each and per-cell onClick
 * hooks instead of the row-level ones, which are final.
 */
package com.ixralor;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.ViewHolder;

public class PairedRecordSetAdapter extends RecordSetAdapter {
	
	public PairedRecordSetAdapter(DalmeriaActivity context, RecordSet items, int itemContainer, int listView) {
		this(context, items, getItems(itemContainer), context.findViewById(listView));
	}
	
	public PairedRecordSetAdapter(DalmeriaActivity context, RecordSet items, int itemContainer, View listView) {
		this(context, items, getItems(itemContainer), listView);
	}
	
	public PairedRecordSetAdapter(DalmeriaActivity context, RecordSet items, SparseIntArray itemContainers, View listView) {
		super(context, splitRecordSet(items), itemContainers, listView);
	}
	
	/**
	 * Left empty and final because clicks are wired per cell in each, not per row.
	 */
	@Override
	public final void onClick(Record data, Integer index, View template, View customView) {
	}
	
	@Override
	public Integer[] customItemViews(Record data, View container) {
		return new Integer[] { R.id.left, R.id.right, R.id.txt_rightTitle, R.id.txt_leftTitle };
	}
	
	@Override
	public final View each(final Record data, final Integer idx, final View container, View async) {
		ViewHolder viewHolder = ViewHolder.getViewHolder(container);
		View leftLayout = viewHolder.get(R.id.left);
		View rightLayout = viewHolder.get(R.id.right);
		
		TextView leftText = (TextView) viewHolder.get(R.id.txt_leftTitle);
		leftText.setText(data.getRecord("left").get("title"));
		
		if (data.getRecord("right") != null) {
			TextView rightText = (TextView) viewHolder.get(R.id.txt_rightTitle);
			rightText.setText(data.getRecord("right").get("title"));
			rightLayout.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the empty right cell's space, so a lone left item
			// keeps its half-width position.
			rightLayout.setVisibility(View.INVISIBLE);
		}
		
		leftLayout.setOnClickListener(onClick(data.getRecord("left"), leftLayout));
		// On an odd-length last row the right record is null, and the subclass onClick receives
		// that null.
		rightLayout.setOnClickListener(onClick(data.getRecord("right"), rightLayout));
		
		return each(data, container);
	}
	
	/**
	 * Pairs consecutive records: with 5 items, i takes 0, 2 and 4, giving rows (0,1), (2,3) and
	 * (4,null). An empty set yields an empty result.
	 */
	public static RecordSet splitRecordSet(RecordSet recordSet) {
		RecordSet result = new RecordSet();
		for (int i = 0; i < recordSet.size(); i += 2) {
			result.add(new Record(
					"left", recordSet.get(i),
					"right", i + 1 < recordSet.size() ? recordSet.get(i + 1) : null
					));
		}
		return result;
	}
	
	/* ************** OVERRIDE THESE METHODS ****************** */
	
	public View each(Record data, View container) {
		return container;
	}
	
	public View.OnClickListener onClick(Record data, View cell) {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {}
		};
	}
}
