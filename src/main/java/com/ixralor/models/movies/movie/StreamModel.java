package com.ixralor.models.movies.movie;

import com.dalmeria.studio.data.Record;

/**
 * One stream or trailer of a movie, as the movie reply gives it.
 */
public class StreamModel extends Record {
}
