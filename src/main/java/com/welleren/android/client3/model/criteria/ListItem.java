package com.welleren.android.client3.model.criteria;

/**
 * List item
 *
 */
public class ListItem {
}
