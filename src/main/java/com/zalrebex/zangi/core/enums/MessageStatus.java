/*
 * Plain constants with no values: three message content kinds plus ALL.
 */
package com.zalrebex.zangi.core.enums;

public enum MessageStatus {
    LINK,
    MEDIA,
    FILE,
    ALL
}
