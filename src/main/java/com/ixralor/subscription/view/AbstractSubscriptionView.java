/*
 * Base for a LinearLayout of selectable buttons built from a record set. getSubscriptionButtons
 * turns each record into a SubscriptionButton whose click marks it active, tells the callback and
 * calls the subclass hook onButtonSelect. show then inflates one getLayoutItem layout per button
 * in list order, so child i and mSubscriptionButtons entry i describe the same record, which
 * toggleButton relies on. Subclasses supply the item layout and the hook.
 */
package com.ixralor.subscription.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dalmeria.studio.SpannableBuilder;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.ixralor.R;
import com.ixralor.fonts.FuturaRegular;
import com.ixralor.subscription.SubscriptionButton;

import java.util.ArrayList;

public abstract class AbstractSubscriptionView extends LinearLayout {

    protected abstract int getLayoutItem();

    protected abstract void onButtonSelect(Record data);

    public interface OnSubscriptionSelected {
        void onSelected(Record data);
    }

    public enum ViewOrientation {HORIZONTAL, VERTICAL}

    /**
     * Read when a button is clicked, not when the button was built, so clicks report to the
     * callback from the latest show call.
     */
    private OnSubscriptionSelected mCallback;
    private ArrayList<SubscriptionButton> mSubscriptionButtons;

    public AbstractSubscriptionView(Context context) {
        super(context);
    }

    public AbstractSubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractSubscriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void show(ArrayList<SubscriptionButton> subscriptionButtons,
                     OnSubscriptionSelected callback,
                     ViewOrientation layoutOrientation
    ) {
        mSubscriptionButtons = subscriptionButtons;
        mCallback = callback;
        // Old items are cleared so that repeated calls, such as when another subscription is
        // picked, replace the buttons instead of adding to them.
        removeAllViews();

        for (SubscriptionButton entry : subscriptionButtons) {
            View layoutItem = View.inflate(getContext(), getLayoutItem(), null);

            layoutItem.setOnClickListener(entry.getOnClickListener());

            LayoutParams layoutParameters = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            // Horizontal items share the width equally through weight 1, with 10 px side margins.
            // Vertical items get 7 px above and below. With an empty list the orientation is left
            // unchanged.
            if (layoutOrientation == ViewOrientation.HORIZONTAL) {
                setOrientation(LinearLayout.HORIZONTAL);
                layoutParameters.weight = 1;
                layoutParameters.leftMargin = 10;
                layoutParameters.rightMargin = 10;
            } else {
                setOrientation(LinearLayout.VERTICAL);
                layoutParameters.bottomMargin = 7;
                layoutParameters.topMargin = 7;
            }

            addView(layoutItem, layoutParameters);
        }
    }

    private ForegroundColorSpan getTextColor(int colorId) {
        return new ForegroundColorSpan(ContextCompat.getColor(getContext(), colorId));
    }

    private RelativeSizeSpan getTextSize(float size) {
        return new RelativeSizeSpan(size);
    }

    protected ArrayList<SubscriptionButton> getSubscriptionButtons(RecordSet subscriptions) {
        ArrayList<SubscriptionButton> subscriptionButtons = new ArrayList<>();

        for (int i = 0; i < subscriptions.size(); i++) {
            final Record subscription = subscriptions.get(i);
            // The index is copied per iteration so each listener activates its own button when
            // clicked.
            final int position = i;

            subscriptionButtons.add(new SubscriptionButton(
                    subscription.get("title"),
                    subscription.get("description"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            toggleButton(position);
                            if (mCallback != null) {
                                mCallback.onSelected(subscription);
                            }
                            onButtonSelect(subscription);
                        }
                    }));
        }

        return subscriptionButtons;
    }

    /**
     * Styles every child: the one at buttonNumber gets the active background and a red title, and
     * the rest get the inactive background and a dark gray title. An index outside the children
     * leaves them all inactive. Each item layout must hold an R.id.txt_title view of type
     * FuturaRegular.
     */
    protected void toggleButton(int buttonNumber) {
        for (int i = 0; i < getChildCount(); i++) {
            SubscriptionButton button = mSubscriptionButtons.get(i);
            FuturaRegular buttonView = (FuturaRegular) getChildAt(i).findViewById(R.id.txt_title);
            String title = button.getTitle();
            String desc = button.getDescription();

            if (buttonNumber == i) {
                buttonView.setBackgroundResource(button.getActiveStateBackground());
                buttonView.setText(getSpannable(title, desc, true));
            } else {
                buttonView.setBackgroundResource(button.getInactiveStateBackground());
                buttonView.setText(getSpannable(title, desc, false));
            }
        }
    }

    /**
     * The title is 1.2 times the base text size. The description, when present and not empty,
     * follows on a new line at 0.9 times, in dark gray whatever the state.
     */
    private Spannable getSpannable(String title, String desc, boolean active) {
        SpannableBuilder builder = new SpannableBuilder();

        builder.append(title,
                getTextColor(active ? R.color.red : R.color.gray_dark),
                getTextSize(1.2f)
        );
        if(desc !=  null && !desc.isEmpty()) {
            builder.append("\n");
            builder.append(desc,
                    getTextColor(R.color.gray_dark),
                    getTextSize(0.9f)
            );
        }
        return builder.toSpannable();
    }
}
