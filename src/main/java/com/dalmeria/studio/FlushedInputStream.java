/*
 * Wraps an input stream so that skip keeps going until it has skipped all n bytes or the stream
 * has ended.
 */
package com.dalmeria.studio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose skip goes on until n bytes are skipped or the stream ends, as
 * BitmapFactory.decodeStream expects; a slow network stream may skip fewer bytes at a time.
 */
public class FlushedInputStream extends FilterInputStream {

    public FlushedInputStream(InputStream in) {
        super(in);
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n) {
            long step = in.skip(n - skipped);
            // A zero skip is ambiguous, so one byte is read: -1 means the stream has ended, and
            // any other byte counts as one skipped byte.
            if (step == 0) {
                if (read() < 0) {
                    break;
                }
                step = 1;
            }
            skipped += step;
        }
        return skipped;
    }
}
