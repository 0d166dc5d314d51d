/* Stand-in for the Facebook SDK's Response (a sign-in service, not rebuilt here): the app only passes it on. */
package com.facebook;

public class Response {
}
