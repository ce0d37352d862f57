package com.welleren.android.client3.model.criteria;

/**
 * Genre criteria
 *
 */
public class GenreCriteria extends Criteria {
}
