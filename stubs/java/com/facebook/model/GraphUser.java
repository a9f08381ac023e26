// Stands in for com.facebook.model.GraphUser of the Facebook SDK 3.x.
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getName();

    String getMiddleName();
}
