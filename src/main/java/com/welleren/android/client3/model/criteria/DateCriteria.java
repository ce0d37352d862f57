package com.welleren.android.client3.model.criteria;

/**
 * Date criteria
 *
 */
public class DateCriteria extends Criteria {
}
