/*
 * Response record that carries a list of subscription models, set through the constructor or the
 * setter.
 */
package com.ixralor.models.subscriptions;

import com.dalmeria.studio.data.Record;

import java.util.ArrayList;

public class SubscriptionsResponseModel extends Record{
	
	private ArrayList<SubscriptionsModel> subscriptions = new ArrayList<SubscriptionsModel>();

	public SubscriptionsResponseModel(ArrayList<SubscriptionsModel> subscriptions) {
		super();
		// Replaces the empty default list, so passing null leaves the field null.
		this.subscriptions = subscriptions;
	}

	public ArrayList<SubscriptionsModel> getSubscriptions() {
		return subscriptions;
	}

	public void setSubscriptions(ArrayList<SubscriptionsModel> subscriptions) {
		this.subscriptions = subscriptions;
	}
	
	
	
}
