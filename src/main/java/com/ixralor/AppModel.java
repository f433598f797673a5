/*
 * Common base for the app's SQL models. It binds them to a database named studio at version 1,
 * turns debug off, handles no upgrades and registers no models; the constructors just pass on the
 * context and optional Record.
 */
package com.ixralor;

import android.content.Context;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.SQLModel;

public abstract class AppModel extends SQLModel {

    private static final long serialVersionUID = 1L;

    public AppModel(Context context) {
        super(context);
    }

    public AppModel(Context context, Record record) {
        super(context, record);
    }

    @Override
    protected Database setDatabase() {
        return new Database("studio", 1);
    }

    @Override
    protected boolean debugEnabled() {
        return false;
    }

    @Override
    protected boolean onUpgrade(int oldVersion, int newVersion) {
        return false;
    }

    @Override
    protected SQLModel[] registeredModels() {
        return new SQLModel[]{

        };
    }

}
