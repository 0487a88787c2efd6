package com.syteza.htmlarchive;

/**
 * Status of an AudioNNNNN_PlaylistManager. The names are a storage format: the managers persist
 * name() in their preferences and broadcast it, and readers use valueOf().
 */
public enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
