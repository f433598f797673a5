/*
 * Carries a purchased movie Record between components. send serializes the Record into the Bundle
 * under KEY_MOVIE. The Bundle-level onReceive rebuilds a Record from the stored HashMap and
 * forwards it to the Record overload, which does nothing unless a subclass overrides it.
 */
package com.ixralor.broadcasts;

import android.content.Context;
import android.os.Bundle;

import com.dalmeria.studio.data.Record;

import java.util.HashMap;

public class MoviePurchasedBroadcast extends BaseBroadcastReceiver
{
    @Override
    protected String getUniqueIdentifier()
    {
        return "MoviePurchasedBroadcast";
    }

    public void send(Context context, Record movie)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_MOVIE, movie);
        send(context, bundle);
    }

    @Override
    public void onReceive(Context context, Bundle data)
    {
        onReceive(context, new Record((HashMap<String, Object>) data.get(KEY_MOVIE)));
    }

    public void onReceive(Context context, Record movie) {}

    private static final String KEY_MOVIE = "MoviePurchasedBroadcast::KEY_MOVIE";
}
