package com.welleren.android.client3.model.criteria;

/**
 * Posted (sticky) when the network is connected.
 *
 */
public class NetworkAvailable {
}
