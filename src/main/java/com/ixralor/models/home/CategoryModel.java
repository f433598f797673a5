package com.ixralor.models.home;

import com.dalmeria.studio.data.Record;

/**
 * One category or genre of the home screen (id, icon, title).
 */
public class CategoryModel extends Record {
}
