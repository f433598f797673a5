package com.ixralor.subscription.view;

import android.content.Context;
import android.util.AttributeSet;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.ixralor.R;

public class VariationsView extends AbstractSubscriptionView {

    /**
     * The function that creates a set of buttons to select the variation.
     * <p>
     * One button is created per record in the data recordset; the first one is selected
     * 
     * @param recordSet - the recordset that contains all the variations
     * @param onVariationSelected - variation selection event handler
     */
    public void show(RecordSet recordSet, OnSubscriptionSelected onVariationSelected) {
        // Variations are always laid out vertically.
        show(getSubscriptionButtons(recordSet), onVariationSelected, ViewOrientation.VERTICAL);
        // The first variation is highlighted and reported at once, so the caller always starts
        // with a selection. recordSet must not be empty.
        toggleButton(0);
        onVariationSelected.onSelected(recordSet.get(0));
    }

    @Override
    protected int getLayoutItem() {
        return R.layout.z__list_item__variation_box;
    }

    @Override
    protected void onButtonSelect(Record data) {
        // The selection hook only logs the chosen variation.
        data.debug();
    }

    public VariationsView(Context context) {
        super(context);
    }

    public VariationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VariationsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
