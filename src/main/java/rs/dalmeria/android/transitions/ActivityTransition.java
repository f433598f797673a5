package rs.dalmeria.android.transitions;

import android.app.Activity;

/**
 * Holds two animation pairs: one applied when an activity opens, one when it finishes.
 */
public class ActivityTransition
{
    private ActivityTransitionSet incoming;
    private ActivityTransitionSet outgoing;

    /**
     * ActivityTransition - Sets the incoming and outgoing transitions during an activity change
     *
     * @param incomingFrontActivity     The resource id of the incoming front activity
     * @param incomingBackActivity      The resource id of the incoming back activity
     * @param outgoingFrontActivity     The resource id of the outgoing front activity
     * @param outgoingBackActivity      The resource id of the outgoing back activity
     */
    public ActivityTransition(
        int incomingFrontActivity, int incomingBackActivity,
        int outgoingFrontActivity, int outgoingBackActivity)
    {
        // Stored front-first, so apply passes incomingFrontActivity as the enter animation and
        // incomingBackActivity as the exit animation.
        this.incoming = new ActivityTransitionSet(incomingFrontActivity, incomingBackActivity);
        // Stored back-first, so on finish outgoingBackActivity is passed as the enter animation
        // and outgoingFrontActivity as the exit animation.
        this.outgoing = new ActivityTransitionSet(outgoingBackActivity, outgoingFrontActivity);
    }

    /**
     * ActivityTransitionSet - A class containing the front and back activity transitions
     */
    public class ActivityTransitionSet
    {
        public final int frontActivity;
        public final int backActivity;

        public ActivityTransitionSet(int frontActivity, int backActivity) {
            this.frontActivity = frontActivity;
            this.backActivity = backActivity;
        }

        /**
         * overridePendingTransition takes effect only when called right after startActivity or
         * finish.
         */
        public void apply(Activity activity) {
            activity.overridePendingTransition(frontActivity, backActivity);
        }
    }

    /**
     * onCreate - Triggers the incoming activity transitions
     *
     * @param activity
     */
    public void onCreate(Activity activity) {
        incoming.apply(activity);
    }

    /**
     * finish - Triggers the outgoing activity transitions
     *
     * @param activity
     */
    public void finish(Activity activity) {
        outgoing.apply(activity);
    }
}
