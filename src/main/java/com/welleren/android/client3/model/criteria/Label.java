package com.welleren.android.client3.model.criteria;

/**
 * Label
 *
 */
public class Label {
}
