/* Stand-in for the Facebook SDK's UiLifecycleHelper (a sign-in service, not rebuilt here): the app only names it. */
package com.facebook;

public class UiLifecycleHelper {
}
