package com.ixnerio.kambi;

/**
 * State of a playlist manager's last LOAD, EXPAND or SAVE, stored by name in its preferences and sent
 * in its broadcasts.
 */
public enum PlaylistStatus
{
   UNKNOWN,
   LOADING,
   FRESH,
   STALE,
   NOT_FOUND,
   ERROR_LOADING,
   CANCELLED_LOADING,
   EXPANDING,
   EXPANDED,
   ERROR_EXPANDING,
   CANCELLED_EXPANDING,
   SAVING,
   SAVED,
   ERROR_SAVING
}
