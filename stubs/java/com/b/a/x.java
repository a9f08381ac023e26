// Stands in for com.b.a.x, the obfuscated crash logger's log level.
package com.b.a;

public enum x {
    Info
}
