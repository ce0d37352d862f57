package com.welleren.android.client3.model.criteria;

/**
 * Option
 *
 */
public class Option {
}
