package com.telviro.hypercube;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class NotificationTokenListener extends FirebaseInstanceIdService
{
    /**
     * Assigned here only in onTokenRefresh; it stays null until the first refresh in this process.
     */
    public static String NotificationToken;

    /**
     * Get notification token without waiting for onTokenRefresh call
     */
    public static String TryGetNotificationToken()
    {
        // Null while Firebase has not generated a token yet.
        String token = FirebaseInstanceId.getInstance().getToken();

        return token;
    }

    /**
     * Called when the token is generated or refreshed
     */
    @Override
    public void onTokenRefresh()
    {
        NotificationToken = FirebaseInstanceId.getInstance().getToken();
        Utils.Debug("Refreshed notif token: " + NotificationToken);
    }
}
