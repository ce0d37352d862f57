/*
 * Wraps a list of integer lists as a criteria object.
 */
package com.welleren.android.client3.model.criteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Group criteria
 *
 */
public class GroupCriteria extends Criteria {
    private final List<List<Integer>> groups;

    public GroupCriteria(
            List<List<Integer>> list
            ) {
        // A null argument becomes an empty list, so groups is never null; a non-null list is kept
        // as the same reference.
        groups = list == null ? new ArrayList<>() : list;


    }
}
