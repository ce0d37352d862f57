package com.welleren.android.client3.model.criteria;

/**
 * Posted (sticky) when there is no network connectivity.
 *
 */
public class NetworkUnavailable {
}
