package com.welleren.android.client3.model.criteria;

/**
 * Tag
 *
 */
public class Tag {
}
