// Stands in for com.facebook.Response (Graph API reply) of the Facebook SDK 3.x; passed through only.
package com.facebook;

public class Response {
}
