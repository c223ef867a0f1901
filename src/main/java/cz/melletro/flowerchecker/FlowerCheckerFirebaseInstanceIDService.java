/*
 * Handles Firebase instance ID token refreshes by reading the current token and handing it to
 * Backend.saveDeviceId.
 */
package cz.melletro.flowerchecker;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FlowerCheckerFirebaseInstanceIDService extends FirebaseInstanceIdService {

    public static String DEVICE_ID_SENT_PREF_KEY = "deviceIDSent";
    public static String DEVICE_ID_PREF_KEY = "deviceID";

    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The token goes to Backend exactly as returned, with no null check, along with the
        // application-wide context rather than the service itself.
        Backend.saveDeviceId(getApplicationContext(), refreshedToken);
    }
}
