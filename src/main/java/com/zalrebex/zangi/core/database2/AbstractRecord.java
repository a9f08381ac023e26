/*
 * Declares an empty generic abstract base class with no members or behavior.
 */
package com.zalrebex.zangi.core.database2;

public abstract class AbstractRecord<T> {

}
