// Stand-in for Firebase's instance id (a push service, not served by any registry):
// one random token for the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Never null here; Firebase's getToken returns null until a token exists.
     */
    public String getToken() {
        return token;
    }
}
