/*
 * Declares getType for objects that expose a ContactType, and @JsonIgnore keeps that getter out of
 * Jackson serialization.
 */
package com.zalrebex.zangi.core.util;

import com.zalrebex.zangi.core.enums.ContactType;
import com.fasterxml.jackson.annotation.JsonIgnore;

public interface HasType {

    @JsonIgnore
    ContactType getType();
}
