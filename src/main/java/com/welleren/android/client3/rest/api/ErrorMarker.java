/*
 * Declares an empty marker interface that has no methods to implement.
 */
package com.welleren.android.client3.rest.api;

public interface ErrorMarker {
}
