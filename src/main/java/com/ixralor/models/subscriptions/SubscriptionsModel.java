package com.ixralor.models.subscriptions;

import com.dalmeria.studio.data.Record;

/**
 * One subscription offer (title, description, variations).
 */
public class SubscriptionsModel extends Record {
}
