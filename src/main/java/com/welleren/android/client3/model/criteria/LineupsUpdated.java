package com.welleren.android.client3.model.criteria;

/**
 * Posted (sticky) when new lineups are stored.
 *
 */
public class LineupsUpdated {
}
