package com.ixralor.models.home;

import com.dalmeria.studio.data.Record;

/**
 * One slide of the home screen's slider, as the home reply gives it.
 */
public class SliderModel extends Record {
}
