package io.jalvibex.proximity.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Business category of a store or an online campaign, picked from the list fetched at start.
 *
 * Written in Java so that callers can read the name both as category.name and as
 * category.getName(). A missing "name" column reads as null.
 */
@ParseClassName("Category")
public class Category extends ParseObject {

    public String getName() {
        return getString("name");
    }
}
