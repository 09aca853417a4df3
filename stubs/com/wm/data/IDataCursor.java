/*
 * Stand-in for the IS data API (not served by any registry). See README, "Stand-ins".
 */
package com.wm.data;

public interface IDataCursor {

    /** Moves to the next entry; false past the last one. */
    boolean next();

    String getKey();

    Object getValue();

    void destroy();
}
