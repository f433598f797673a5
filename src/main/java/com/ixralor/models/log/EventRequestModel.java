/*
 * Declares an empty Record subclass with no fields or methods.
 */
package com.ixralor.models.log;

import com.dalmeria.studio.data.Record;

public class EventRequestModel extends Record {

}
