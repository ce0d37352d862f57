package com.welleren.android.client3.model.criteria;

/**
 * Category criteria
 *
 */
public class CategoryCriteria extends Criteria {
}
