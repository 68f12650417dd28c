/*
 * Holds string keys shared by the push services and MainActivity: the extra carrying a push's
 * speech url, and the local broadcast action with its token and exception extras.
 */
package no.fenlazo.tts.android.util;

/**
 * Contains Extra tags and Intent names for broadcasts and activity starts
 * 
 */
public class TTSBroadcastIntents {

    public static final String MAINACTIVITY_EXTRA_TTSURL = "no.fenlazo.tts.pushTtsUrl";
    
    
    /**
     * The token refresh service sends this action with the exception extra set to null.
     */
    public static final String GCM_REGISTER_RESULT_INTENTNAME = "no.fenlazo.tts.gcm.register.result";
    
    public static final String GCM_REGISTER_RESULT_EXTRA_PUSHTOKEN = "no.fenlazo.tts.gcm.register.result.extra.pushtoken";
    
    public static final String GCM_REGISTER_RESULT_EXTRA_EXCEPTION = "no.fenlazo.tts.gcm.register.result.extra.exception";

    private TTSBroadcastIntents() {
        
    }
}
