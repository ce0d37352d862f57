package com.welleren.android.client3.model.criteria;

/**
 * Tag criteria
 *
 */
public class TagCriteria extends Criteria {
}
