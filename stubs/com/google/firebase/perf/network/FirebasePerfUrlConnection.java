// Stand-in for Firebase Performance's FirebasePerfUrlConnection (not served by any registry here):
// it records nothing and hands the plain connection back.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
