/*
 * Being an IOException, an abort reaches any IOException handler unless caught separately first.
 */
package com.obrorio.android.download;

import java.io.IOException;

/**
 * A fetch stopped by abort().
 */
public class AbortedException extends IOException {
    public AbortedException(String message) {
        super(message);
    }

    public AbortedException(Throwable cause) {
        super(cause);
    }
}
