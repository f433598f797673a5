/*
 * Declares a single callback that is invoked when an SMS-sending OK button is confirmed.
 */
package com.ixralor.Inter;

public interface ISendSMS {
    public void sendSMSOnButtonOK();
}
