package com.ralnevan.android.network.util;

/**
 * Marker interface for specific RPC requests.
 */
public interface RequestTag {
}
