/*
 * Empty base type extended by several criteria classes and SelectableItem; declares no members.
 */
package com.welleren.android.client3.model.criteria;

public class Criteria {
}
