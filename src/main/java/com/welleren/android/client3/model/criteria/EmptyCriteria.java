/*
 * Criteria subclass with no members of its own, adding nothing to the base.
 */
package com.welleren.android.client3.model.criteria;

public class EmptyCriteria extends Criteria {
}
