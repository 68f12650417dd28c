package no.fenlazo.tts.android.gcm;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.Serializable;

import no.fenlazo.tts.android.util.TTSBroadcastIntents;

/**
 * Calls {@link LocalBroadcastManager} with action {@link TTSBroadcastIntents#GCM_REGISTER_RESULT_INTENTNAME} when GCM requests refresh of current pushtoken.
 * Broadcast receivers of this particular broadcast intent must handle both error and success values  
 * 
 */
public class TTSInstanceIDListenerService extends FirebaseInstanceIdService {

    /**
     * Broadcasts the refreshed token inside this process only; receivers must check both extras.
     */
    @Override
    public void onTokenRefresh() {
        // The token can be null if registration has not finished, and it is sent unchanged.
        String pushToken = FirebaseInstanceId.getInstance().getToken();

        Intent intent = new Intent(TTSBroadcastIntents.GCM_REGISTER_RESULT_INTENTNAME);
        intent.putExtra(TTSBroadcastIntents.GCM_REGISTER_RESULT_EXTRA_PUSHTOKEN, pushToken);
        // An explicit null exception marks success, so receivers can tell it apart from a failure
        // that sets an exception.
        intent.putExtra(TTSBroadcastIntents.GCM_REGISTER_RESULT_EXTRA_EXCEPTION, (Serializable)null);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
