/*
 * Stand-in for org.lsposed.hiddenapibypass:hiddenapibypass. The real library works only on a phone's runtime;
 * the test host (Robolectric) enforces no hidden-API policy, so there is nothing to lift and the call succeeds.
 */
package org.lsposed.hiddenapibypass;

public final class HiddenApiBypass {
    public static boolean addHiddenApiExemptions(String... signaturePrefixes) {
        return true;
    }
}
