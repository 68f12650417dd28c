/*
 * Application subclass that owns the single APIServiceClient and StorageManager all screens use,
 * and links push-token registration with sending preferences to the server. A token arrives either
 * from the Firebase instance id in registerGooglePlayServices or through a local broadcast. Either
 * path stores the token and calls tryUpdateAPIWithCurrentPrefs, which sends prefs only when a
 * token exists. Failures appear as an alert on the activity that last reported itself active
 * through updateActiveActivity, and the alert's retry button runs registration again.
 */
package no.fenlazo.tts.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import no.fenlazo.tts.android.api.APIServiceClient;
import no.fenlazo.tts.android.data.storage.StorageManager;
import no.fenlazo.tts.android.gcm.TTSGcmListenerService;
import no.fenlazo.tts.android.util.TTSBroadcastIntents;

public class TTSApp extends Application
{
    private static final String LOGTAG = TTSApp.class.getName();

    // The APIServiceClient singleton instance.
    private APIServiceClient _apiServiceClient;

    // The StorageManager singleton instance.
    private StorageManager _storageManager;

    private BroadcastReceiver _gcmRegisterResultBroadcastReceiver;

    /**
     * Activity used as the context for alerts; null when none is resumed, in which case alerts are
     * only logged.
     */
    private Activity _activeActivity;

    public APIServiceClient getAPIServiceClient()
    {
        return _apiServiceClient;
    }

    public StorageManager getStorageManager()
    {
        return _storageManager;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Initialize the APIServiceClient as a singleton.
        _apiServiceClient = new APIServiceClient(getApplicationContext());

        // Initialize the StorageManager as a singleton.
        _storageManager = new StorageManager(getApplicationContext());

        // Handles the registration-result broadcast. A usable token is stored and prefs are sent;
        // anything else shows the failure alert.
        _gcmRegisterResultBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String pushToken = intent.getStringExtra(TTSBroadcastIntents.GCM_REGISTER_RESULT_EXTRA_PUSHTOKEN);
                Exception exception = (Exception) intent.getSerializableExtra(TTSBroadcastIntents.GCM_REGISTER_RESULT_EXTRA_EXCEPTION);

                // Success needs both a null exception and a non-empty token; for example, a null
                // exception with an empty token still goes to the failure alert with "Ukjent
                // feil".
                if (exception == null && (pushToken != null && pushToken.length() > 0))
                {
                    // The GCM pushToken was provided and error was none (null), store the new token and try to update the API.
                    _storageManager.setPushtoken(pushToken);

                    tryUpdateAPIWithCurrentPrefs();
                }
                else
                {
                    // There was an error registering with Google Cloud Messaging (GCM), show alert to user.

                    String errorDescription = "Ukjent feil";

                    // The default description stays when there is no exception or its message is
                    // null.
                    if (exception != null)
                    {
                        String exceptionLocalizedMessage = exception.getLocalizedMessage();

                        if (exceptionLocalizedMessage != null)
                        {
                            errorDescription = "Feilårsak: " + exceptionLocalizedMessage;
                        }
                    }

                    showPushRegistrationFailedAlertDialog("Push-registrering feilet (Google Cloud Messaging)", errorDescription);
                }
            }
        };

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // Registered through LocalBroadcastManager, so only broadcasts with this action sent
        // inside this app's process reach the receiver.
        lbm.registerReceiver(_gcmRegisterResultBroadcastReceiver, new IntentFilter(TTSBroadcastIntents.GCM_REGISTER_RESULT_INTENTNAME));

        TTSGcmListenerService.createNotificationChannelsForApp(this);
    }

    /**
     * Turns on Firebase messaging auto-init and requests the instance id asynchronously. With
     * sendUnchangedToken, prefs are sent even when the token is the one already stored.
     */
    public void registerGooglePlayServices(final boolean sendUnchangedToken)
    {
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        Task<InstanceIdResult> firebaseInstanceIdTask = FirebaseInstanceId.getInstance().getInstanceId();
        firebaseInstanceIdTask.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult)
            {
                if (instanceIdResult != null)
                {
                    String token = instanceIdResult.getToken();
                    if (token != null && token.length() > 0)
                    {
                        String existingToken = _storageManager.getPushtoken();
                        // Stores and submits only when the token changed or sendUnchangedToken is
                        // set, so getting the same token again on resume sends nothing.
                        if (!token.equals(existingToken) || sendUnchangedToken)
                        {
                            _storageManager.setPushtoken(token);
                            tryUpdateAPIWithCurrentPrefs();
                        }
                    }
                }
            }
        });
        firebaseInstanceIdTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e)
            {
                // Still tries to send on failure: with no stored token this shows the "not ready"
                // alert, and with an older token it sends prefs using that token.
                tryUpdateAPIWithCurrentPrefs();
            }
        });
    }

    /**
     * A call with false clears the field only if it still holds that same activity, so a pause
     * that comes after another activity became active doesn't wipe the newer one, whatever order
     * the calls arrive in.
     */
    public void updateActiveActivity(Activity activity, boolean active)
    {
        if (active)
        {
            _activeActivity = activity;
        }
        else
        {
            if (_activeActivity == activity)
            {
                _activeActivity = null;
            }
        }
    }

    public void tryUpdateAPIWithCurrentPrefs()
    {
        String pushToken = _storageManager.getPushtoken();

        // Null or empty token: the user sees an alert instead of a request being sent.
        if (pushToken == null || pushToken.length() < 1)
        {
            // No push token, show error alert.

            showPushRegistrationFailedAlertDialog("Push-registrering ikke klar", "Appen har ikke klart å gjennomføre push-registrering.");
        }
        else
        {
            // We have a push token, proceed with sending network request to update server.

            _storageManager.sendPrefsToAPI(_apiServiceClient, new StorageManager.SendPrefsToAPICompletionHandler()
            {
                // Runs when the send finishes; success is silent and only an exception produces an
                // alert.
                @Override
                public void onSendPrefsToAPIComplete(Exception exception)
                {
                    // Was there an error with the request?
                    if (exception != null)
                    {
                        // An error occurred with the request, show alert to user.

                        String errorDescription = "Ukjent feil";

                        String exceptionLocalizedMessage = exception.getLocalizedMessage();

                        if (exceptionLocalizedMessage != null)
                        {
                            errorDescription = "Feilårsak: " + exceptionLocalizedMessage;
                        }

                        showPushRegistrationFailedAlertDialog("Push-registrering feilet (TTS Server)", errorDescription);
                    }
                }
            });
        }
    }

    public void showPushRegistrationFailedAlertDialog(String title, String description)
    {
        // With no active activity the alert can't be shown, so its title and message are only
        // logged as a warning.
        if (_activeActivity == null)
        {
            Log.w(LOGTAG, "Cannot show push registration failed alert window because activity not active. title[" + title + "] message[" + description + "]");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(_activeActivity);

        builder.setTitle(title);
        builder.setMessage(description);

        // Retry runs registration again and sends prefs even with an unchanged token, which can
        // lead back to this alert on another failure.
        builder.setPositiveButton("Prøv på nytt", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Attempt to re-register for push.
                registerGooglePlayServices(true);
            }
        });

        builder.setNegativeButton("Avbryt", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        builder.show();
    }
}
