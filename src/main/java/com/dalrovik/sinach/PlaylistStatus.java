/*
 * Declaration order fixes ordinal(), so adding constants shifts ordinals while names stay stable.
 */
package com.dalrovik.sinach;

// Where the playlist manager's last load, expand or save stands; stored by name in preferences.
public enum PlaylistStatus {
	UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND, SAVED, EXPANDED, ERROR_LOADING,
	ERROR_SAVING, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
