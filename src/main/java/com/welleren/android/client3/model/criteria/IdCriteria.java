/*
 * Keeps its own copy of a list of long ids as a criteria object.
 */
package com.welleren.android.client3.model.criteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Identifier criteria
 *
 */
public class IdCriteria extends Criteria {
    private final List<Long> ids;

    public IdCriteria(
            List<Long> list
            ) {
        // Copying keeps later changes to the caller's list out of ids; a null list throws
        // NullPointerException.
        ids = new ArrayList<>(list);
    }
}
