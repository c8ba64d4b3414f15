/*
 * Stand-in for the platform's data set engine (kd.bos.algo): how a data set is cached. The
 * in-memory engine keeps every cached set in the process, so the hint only carries its defaults.
 */
package kd.bos.algo;

import java.io.Serializable;

public class CacheHint implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final CacheHint DEFAULT = new CacheHint();

    public static CacheHint getDefault() {
        return DEFAULT;
    }
}
