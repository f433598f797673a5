/*
 * Binds a RecordSet to whichever list-like view it is given (header/footer grid, GridView,
 * ListView, Spinner or HorizontalListView), inflating one of several row layouts per record and
 * routing clicks, long clicks and per-row changes through overridable hooks. Every constructor
 * ends in the one that takes a SparseIntArray and a View; that constructor stores the layouts,
 * list view and activity, attaches the adapter and installs a scroll listener that calls
 * onListScrollEnding near the bottom. That hook hands off to an optional RecordSetPaginator, which
 * fetches more records and feeds them back through add(RecordSet). Each notifyDataSetChanged also
 * re-runs the empty-view toggle, which is driven by a static empty-view id.
 */
package com.dalmeria.studio.data;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.view.HorizontalListView;
import com.ixralor.views.GridViewWithHeaderAndFooter;

import java.util.Map;

public class RecordSetAdapter extends ArrayAdapter<Record> {
	/**
	 * Resource id of the empty-state view, shared by every adapter. -1 means it was never set and
	 * causes a warning, 0 or below disables the empty view, and a positive value is looked up in
	 * the list's parent.
	 */
	private static int mEmpty = -1;
	/**
	 * Number of rows from the end at which list scrolling asks for more; grids use three times
	 * this.
	 */
	private static final int PRELOAD_OFFSET = 4;
	/**
	 * Read only by the GridView scroll listener, which calls onListScrollEnding only while this is
	 * false; clear() sets it false.
	 */
	public boolean mLoadingMore = true;
	public RecordSetPaginator mPaginator;
	public View mPaginatorLayout;
	protected DalmeriaActivity mContext;
	protected RecordSet mRecords;
	protected View mListView;
	/**
	 * Maps the layout-type keys returned by getItemLayoutType to row layout ids; key 0 is also the
	 * layout passed to ArrayAdapter.
	 */
	protected SparseIntArray mListItems;
	/**
	 * Ensures the header/footer grid requests its first page only once, right after the adapter is
	 * attached.
	 */
	private boolean mFirstStart = false;

	/**
	 * Resolves to the View-taking constructor with layout id 0 and no list view.
	 */
	public RecordSetAdapter() {
		this((DalmeriaActivity) null, null, 0, null);
	}

	/**
	 * The activity and fragment variants look the list view up by id (in the fragment's root view
	 * for fragments) and wrap a single layout id with getItems, then all end in the
	 * SparseIntArray/View constructor.
	 */
	public RecordSetAdapter(DalmeriaActivity context, RecordSet records,
			int listItems, int listView) {
		this(context, records, getItems(listItems), context
				.findViewById(listView));
	}

	public RecordSetAdapter(DalmeriaFragment<?> fragment, RecordSet records,
			int listItems, int listView) {
		this(fragment.getAppActivity(), records, listItems, fragment.getView()
				.findViewById(listView));
	}

	public RecordSetAdapter(DalmeriaFragment<?> fragment, RecordSet records,
			SparseIntArray listItems, int listView) {
		this(fragment.getAppActivity(), records, listItems, fragment.getView()
				.findViewById(listView));
	}

	public RecordSetAdapter(DalmeriaActivity context, RecordSet records,
			SparseIntArray listItems, int listView) {
		this(context, records, listItems, context.findViewById(listView));
	}

	public RecordSetAdapter(DalmeriaActivity context, RecordSet records,
			int listItem, View listView) {
		this(context, records, getItems(listItem), listView);
	}

	public RecordSetAdapter(DalmeriaFragment<?> fragment, RecordSet records,
			int listItem, View listView) {
		this(fragment.getAppActivity(), records, getItems(listItem), listView);
	}

	/**
	 * Order matters here: the fields are set before set(records), because its notifyDataSetChanged
	 * calls showEmptyText, which reads mListView. A missing list view is logged and the
	 * constructor stops before any adapter or listener is attached.
	 */
	public RecordSetAdapter(DalmeriaActivity context, RecordSet records,
			SparseIntArray listItems, View listView) {
		// ArrayAdapter gets layout key 0 as its default resource; rows are actually inflated in
		// inflate().
		super(context, listItems.get(0), records);

		mListItems = listItems;
		mListView = listView;
		mContext = context;

		set(records);

		if (mEmpty == -1) {
			Log.w("RecordSetAdapter",
					"Empty list is not set, please use RecordSetAdapter.setEmpty(int). Set to 0 to disable this warning.");
		}

		if (listView == null) {
			Log.e("RecordSetAdapter",
					"ListView cound not be found. Make sure to call setContentView() before adapter.");
			return;
		}

		// Made visible first so that showEmptyText can hide it again when the list is empty and
		// has no header.
		mListView.setVisibility(View.VISIBLE);

		// showEmptyText() chooses between the empty view and the list. The paginator, adapter and
		// scroll listener are attached either way, so records added later show.
		this.showEmptyText();
			try {
				// Subclasses supply a paginator through definePaginator; its footer view, built
				// from the context, is added to the view before setAdapter is called.
				mPaginator = definePaginator();
				if (mPaginator != null) {
					mPaginatorLayout = mPaginator
							.getFooterPreloader(getContext());
				}

				// Add paginator to the list
				if (listView instanceof GridViewWithHeaderAndFooter) {

					if (mPaginatorLayout != null) {
						((GridViewWithHeaderAndFooter) mListView)
								.addFooterView(mPaginatorLayout);
					}
					((GridViewWithHeaderAndFooter) mListView).setAdapter(this);

					// Loads the first page at once, because the onScroll condition below needs
					// more than PRELOAD_OFFSET items and so would not fire on an empty grid.
					if (!mFirstStart) {
						onListScrollEnding();
						mFirstStart = true;
					}

					// Attach KeepScrollingList Scroll Listener
					((GridViewWithHeaderAndFooter) mListView)
							.setOnScrollListener(new AbsListView.OnScrollListener() {

								@Override
								public void onScrollStateChanged(
										AbsListView view, int scrollState) {
								}

								@Override
								public void onScroll(AbsListView view,
										int firstVisibleItem,
										int visibleItemCount, int totalItemCount) {
									// This fires at every scroll event once first + visible reaches
									// total - 4; the paginator's loading flag keeps it from starting
									// repeated requests.
									if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - PRELOAD_OFFSET)
											&& totalItemCount > PRELOAD_OFFSET) {
										// Example: with 20 items and 6 visible starting at index
										// 10, 16 >= 16, so more is requested; lists of 4 or fewer
										// items never trigger from scrolling.
										onListScrollEnding();
									}
								}
							});
				}

				else if (listView instanceof GridView) {

					((GridView) mListView).setAdapter(this);

					// Attach KeepScrollingList Scroll Listener
					((GridView) mListView)
							.setOnScrollListener(new AbsListView.OnScrollListener() {

								@Override
								public void onScrollStateChanged(
										AbsListView view, int scrollState) {
								}

								@Override
								public void onScroll(AbsListView view,
										int firstVisibleItem,
										int visibleItemCount, int totalItemCount) {
									// Grids ask for more 12 items before the end: with 40 items
									// and first + visible = 28, 28 >= 28 fires. There is no
									// minimum item count here; the adapter's mLoadingMore flag
									// gates the call instead.
									if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - (PRELOAD_OFFSET * 3))
											&& !mLoadingMore) {
										onListScrollEnding();
									}
								}
							});
				}

				else if (listView instanceof ListView) {

					if (mPaginatorLayout != null) {
						((ListView) mListView).addFooterView(mPaginatorLayout);
					}
					((ListView) mListView).setAdapter(this);

					// Attach KeepScrollingList Scroll Listener
					((ListView) mListView)
							.setOnScrollListener(new AbsListView.OnScrollListener() {

								@Override
								public void onScrollStateChanged(
										AbsListView view, int scrollState) {
								}

								@Override
								public void onScroll(AbsListView view,
										int firstVisibleItem,
										int visibleItemCount, int totalItemCount) {
									// Same rule as the header/footer grid, but no first page is
									// requested when the list is attached.
									if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - PRELOAD_OFFSET)
											&& totalItemCount > PRELOAD_OFFSET) {
										onListScrollEnding();
									}
								}
							});
				}

				else if (listView instanceof Spinner) {
					((Spinner) mListView).setAdapter(this);
					// The selected position indexes mRecords directly.
					getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view,
								int pos, long id) {
									// The row argument is null.
									onClick(mRecords.get(pos), pos, view, null);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
				}

				else if (listView instanceof HorizontalListView) {
					((HorizontalListView) mListView).setAdapter(this);
				}

			} catch (Exception e) {
				// Any failure while attaching is printed and swallowed, which can leave the view
				// only partly wired.
				e.printStackTrace();
			}

	}

	/**
	 * Wraps one layout id under key 0, the key the default getItemLayoutType returns.
	 */
	protected static SparseIntArray getItems(int listItem) {
		SparseIntArray items = new SparseIntArray();
		items.append(0, listItem);
		return items;
	}

	/**
	 * Each incoming record goes through repackItem and then add(Record), which appends it to
	 * mRecords and notifies once per record; the final notify runs the empty check one more time.
	 */
	public void add(RecordSet list) {
		for (Record record : list) {
			add(this.repackItem(record));
		}
		notifyDataSetChanged();
	}

	/**
	 * Keeps the given RecordSet itself rather than a copy, so the caller and the adapter share it.
	 */
	public void set(RecordSet data) {
		this.mRecords = data;
		for (Record item : data) {
			this.repackItem(item);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * These getters cast mListView without checking and throw ClassCastException when the view is
	 * of another type.
	 */
	public ListView getListView() {
		return (ListView) this.mListView;
	}

	public GridView getGridView() {
		return (GridView) this.mListView;
	}

	public Spinner getSpinner() {
		return (Spinner) this.mListView;
	}

	public void removeFooterView(View footer) {
		((ListView) this.mListView).removeFooterView(footer);
	}

	/**
	 * Removes by position from mRecords and refreshes, so the empty view appears after the last
	 * record is removed.
	 */
	public void remove(int pos) {
		mRecords.remove(pos);
		this.notifyDataSetChanged();
	}

	/**
	 * Reuses convertView only when its ViewHolder reports the same layout. Otherwise a fresh view
	 * is inflated, stamped with the layout id and given the subclass's custom view ids; a
	 * convertView with no ViewHolder is always re-inflated.
	 */
	protected View inflate(Record item, Integer listItem,
			View convertView) {
		boolean shouldInflate = true;

		ViewHolder holder = ViewHolder.getViewHolder(convertView);
		if (holder != null) {
			if (!holder.isThisMyLayout(listItem)) {
				shouldInflate = true;
			} else {
				shouldInflate = false;
			}
		}

		if (convertView == null || shouldInflate) {
			convertView = View.inflate(mContext, listItem, null);
			ViewHolder inflatedHolder = ViewHolder.getViewHolder(convertView);
			if (inflatedHolder != null) {
				inflatedHolder.setItemLayout(listItem);
				Integer[] customViews = this.customItemViews(item, convertView);

				inflatedHolder.addCustomViews(convertView, customViews);
			}
		}

		// Stop all the image download because item is about to get replaced
		Object tag = convertView.getTag();
		// A reused row's tag still holds its previous Record, so each ImageRecord field of that
		// record has its pending load cancelled, keeping a late image from landing on the new
		// record's row.
		if (tag != null && tag instanceof Record) {
			for (Map.Entry<String, Object> entry : ((Record) tag).entrySet()) {
				Object value = entry.getValue();
				if (value instanceof ImageRecord) {
					String url = ((ImageRecord) value).getURL();
					if (url != "") {
						ImageRecord.cancelLoading(url);
					}
				}
			}
		}

		return convertView;
	}

	/**
	 * Hook that returns extra view ids for the new row's ViewHolder to register; the default
	 * returns none.
	 */
	public Integer[] customItemViews(Record item, View rawView) {
		return new Integer[] {};
	}

	@Override
	public void add(Record record) {
		mRecords.add(record);
		notifyDataSetChanged();
	}

	@Override
	public Record getItem(int position) {
		return mRecords.get(position);
	}

	@Override
	public void clear() {
		mRecords.clear();

		this.mLoadingMore = false;

		notifyDataSetChanged();
	}

	/**
	 * Maps the list position through getVirtualPosition, picks the row layout through
	 * getItemLayoutType and mListItems, binds the record with the activity's applyRecordOnLayout,
	 * wires clicks, then lets each() return the final row. A null record returns convertView
	 * unchanged, and a row without a view whose id is named "item" skips binding and listeners.
	 */
	@Override
	public View getView(int newPos, View convertView, ViewGroup parent) {

		final int position = getVirtualPosition(newPos);
		final RecordSetAdapter adapter = this;
		final Record record = mRecords.get(position);

		if (record == null) {
			return convertView;
		}

		// An unmapped layout type gets SparseIntArray's default of 0 as its layout id.
		convertView = this.inflate(record, mListItems.get(getItemLayoutType(
				record, convertView)), convertView);

		final View listItem = convertView.findViewById(mContext.getResources()
				.getIdentifier("item", "id", mContext.getPackageName()));

		if (listItem == null) {
			Log.e("RecordSetAdapter", "Could not found View with id @+id/item.");
			return convertView;
		} else {
			// Binding data
			mContext.applyRecordOnLayout(record,
					getItemToApply(record, convertView));
		}

		// Final copy for the listeners, because convertView is reassigned below.
		final View viewHandle = convertView;

		// A HorizontalListView has one listener for the whole list, and each getView call replaces
		// it; the row and its item view are taken from the tapped view.
		if (this.mListView instanceof HorizontalListView) {
			((HorizontalListView) mListView)
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View view, int index, long id) {
							adapter.onClick(mRecords.get(index),
									index, view.findViewById(listItem.getId()), view);
						}
					});
		} else {
			// Click and long click are set on the item view, not the row, and capture this row's
			// record and position; they are replaced each time the row is rebound.
			listItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adapter.onClick(record, position, listItem, viewHandle);
				}
			});

		}

		listItem.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return adapter.onLongClick(record, position, listItem,
						viewHandle);
			}
		});

		convertView = this.each(record, position, listItem, viewHandle);

		return convertView;
	}

	/**
	 * Identity by default; every record lookup in getView uses the mapped index.
	 */
	protected int getVirtualPosition(int newPos) {
		return newPos;
	}

	/**
	 * The return value is a key into mListItems; 0 selects the first layout.
	 */
	protected int getItemLayoutType(Record record, View inflated) {
		return 0;
	}

	/**
	 * Chooses the view passed to applyRecordOnLayout; the default is the whole row.
	 */
	protected View getItemToApply(Record record, View inflated) {
		return inflated;
	}

	public int size() {
		return mRecords.size();
	}

	public RecordSet getRecords() {
		return mRecords;
	}

	/**
	 * With no records it shows the empty view and returns true; otherwise it hides the empty view
	 * and shows the list. The list is hidden only when it is a ListView with no headers, so a
	 * header stays visible above an empty list.
	 */
	private boolean showEmptyText() {
		if (mListView != null && this.size() < 1) {

			if (mEmpty > 0) {
				// Looked up through the list's parent, so the empty view must sit in the same
				// container as the list.
				View text = ((View) mListView.getParent())
						.findViewById(mEmpty);
				if (text != null) {
					text.setVisibility(View.VISIBLE);
					text.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onEmptyClick();
						}
					});

					if (mListView instanceof ListView
							&& ((ListView) mListView).getHeaderViewsCount() == 0) {
						mListView.setVisibility(View.GONE);
					}
				}
			}

			return true;
		} else {

			if (mListView != null && mEmpty > 0) {
				View text = ((View) mListView.getParent())
						.findViewById(mEmpty);
				if (text != null) {
					text.setVisibility(View.GONE);
				}

				mListView.setVisibility(View.VISIBLE);
			}

			return false;
		}
	}

	public void onEmptyClick() { // Meant to be overridden
	}

	/**
	 * Last step of getView; the view it returns is the row the list displays.
	 */
	public View each(Record item, Integer position, View view, View row) { // Meant
																			// to
																			// be
																			// overridden
		return row;
	}

	public void onClick(Record item, Integer position, View view, View row) { // Meant
																				// to
																				// be
																				// overridden
	}

	/**
	 * Called by the scroll listeners near the end of the list. The default forwards to the
	 * paginator, which ignores the call while loading, after an error or once finished.
	 */
	public void onListScrollEnding() { // Meant to be overridden
		if (mPaginator != null)
			mPaginator.trigger(this);
	}

	public boolean onLongClick(Record item, Integer position, View view, View row) {
		return false;
	}

	public RecordSetPaginator definePaginator() {
		return null;
	}

	/**
	 * Applied to each record added through add(RecordSet).
	 */
	public Record repackItem(Record item) { // Meant to be overridden
		return item;
	}

	/**
	 * Works only when the list view is a ViewGroup; a failure is logged and ignored.
	 */
	public void setAnimation(LayoutAnimationController ani) {
		try {
			((ViewGroup) this.mListView).setLayoutAnimation(ani);
		} catch (Exception e) {
			Log.w("RecordSetAdapter", "Error applying animation to the list.");
			e.printStackTrace();
		}
	}

	/**
	 * Static, so it applies to every adapter; call it before constructing one to avoid the
	 * warning.
	 */
	public static void setEmpty(int viewResourceId) {
		mEmpty = viewResourceId;
	}

	public boolean hasHeader() {
		return (mListView instanceof ListView)
				&& (((ListView) mListView).getHeaderViewsCount() != 0);
	}

	@Override
	public int getCount() {
		// The count, like getItem, add and clear, uses mRecords, not ArrayAdapter's own list,
		// which stays the one given to the constructor after set().
		return this.mRecords.size();
	}

	/**
	 * Every data change passes through here, keeping the empty view in step with mRecords.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		this.showEmptyText();
	}
}
