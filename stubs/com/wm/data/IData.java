/*
 * Stand-in for the IS data API (not served by any registry). See README, "Stand-ins".
 */
package com.wm.data;

public interface IData {

    IDataCursor getCursor();
}
