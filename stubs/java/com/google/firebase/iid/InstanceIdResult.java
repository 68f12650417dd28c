/*
 * Stand-in for Firebase's InstanceIdResult (firebase-iid, not served by any registry reached
 * here): the result of FirebaseInstanceId.getInstanceId().
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
