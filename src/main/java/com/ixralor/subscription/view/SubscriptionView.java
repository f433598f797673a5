/*
 * A subscription picker built on AbstractSubscriptionView. It supplies the layout of each button
 * and the per-button selection hook, and its show turns a RecordSet into a horizontal row of
 * buttons with the first one already selected.
 */
package com.ixralor.subscription.view;

import android.content.Context;
import android.util.AttributeSet;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.ixralor.R;

public class SubscriptionView extends AbstractSubscriptionView {

    /**
     * The function that creates a set of buttons to select the subscription.
     * <p>
     * One button is created per record in the data recordset; the first one is selected, so its
     * variations are shown at once
     *
     * @param recordSet - the recordset that contains all the subscriptions
     * @param onSubscriptionSelected - subscription selection event handler
     */
    public void show(RecordSet recordSet, OnSubscriptionSelected onSubscriptionSelected) {
        // Subscriptions are laid out side by side.
        show(getSubscriptionButtons(recordSet), onSubscriptionSelected, ViewOrientation.HORIZONTAL);
        // Selecting index 0 and the handler call below both need at least one record in the set.
        toggleButton(0);
        // The handler gets the record behind the first button, the same one toggleButton(0) has
        // just marked.
        onSubscriptionSelected.onSelected(recordSet.get(0));
    }

    @Override
    protected int getLayoutItem() {
        // The layout inflated for each subscription button.
        return R.layout.z__list_item__subscription_box;
    }

    @Override
    protected void onButtonSelect(Record data) {
        // A button selection here only writes the record's debug output; the caller's handling
        // goes through the OnSubscriptionSelected given to show.
        data.debug();
    }

    public SubscriptionView(Context context) {
        super(context);
    }

    public SubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubscriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
