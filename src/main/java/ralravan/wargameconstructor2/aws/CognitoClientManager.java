package ralravan.wargameconstructor2.aws;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.util.HashMap;
import java.util.Map;

public class CognitoClientManager {

    private static CognitoCachingCredentialsProvider provider;

    /**
     * Initializes the Amazon Cognito credentials provider.
     * This has to be called before accessing the Amazon Cognito service.
     *
     * @param context android context
     */
    public static void init(Context context) {
        if(provider == null) {
            provider =  new CognitoCachingCredentialsProvider(
                    context, "IDENTITY_POOL_ID_PLACEHOLDER",
                    Regions.US_EAST_2);
        }
    }

    /**
     * Adds a 3rd party login
     *
     * @param id identifier from a 3rd party identity provider
     * @param token session token for the 3rd party identity provider
     */
    public static void addLogins(String id, String token) {
        checkCredentialAvailability();
        Map<String, String> logins = provider.getLogins();
        if(logins == null) {
            logins = new HashMap<String, String>();
        }
        logins.put(id, token);
        provider.setLogins(logins);
    }

    /**
     * Clears all logins.
     */
    public static void clearLogins() {
        checkCredentialAvailability();
        provider.setLogins(new HashMap<String, String>());
    }

    /**
     * Clears out all cached credentials and refreshes them
     * Call this immediately after addLogins/clearLogins to retrieve
     * credentials with the latest login information
     *
     * This is blocked on AWS network call, please call on a background thread
     *
     */
    public static void refresh() {
        checkCredentialAvailability();
        provider.refresh();
    }

    /**
     * Checks if the user is currently authenticated.
     *
     * @return {@code true} if a logged in identity exists, {@code false} otherwise
     */
    public static boolean isAuthenticated() {
        checkCredentialAvailability();
        Map<String, String> logins = provider.getLogins();
        return (logins != null && !logins.isEmpty());
    }

    private static void checkCredentialAvailability() {
        if (provider == null) {
            throw new IllegalStateException("provider not initialized yet");
        }
    }

    public static CognitoCachingCredentialsProvider getCredentials(){
        checkCredentialAvailability();
        return provider;
    }
}
