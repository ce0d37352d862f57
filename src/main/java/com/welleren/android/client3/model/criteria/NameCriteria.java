/*
 * Holds one name string set at construction; unlike most criteria here, it does not extend
 * Criteria.
 */
package com.welleren.android.client3.model.criteria;

/**
 * Name criteria
 *
 */
public class NameCriteria {
    private String name;

    public NameCriteria(
            String name
            ) {
        this.name = name;


    }

    public String getName() {
        return name;
    }

}
