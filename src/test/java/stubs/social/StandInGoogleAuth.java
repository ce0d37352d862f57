// Stand-in for Google Play services' token service (a device service, absent here; not app code): under
// Robolectric, GoogleAuthUtil.getToken hands the app a token for the account name it is given,
// "<account name>-<40 hex>", freshly issued each time (sign-in with Google is not rebuilt), and signing
// out of the GoogleApiClient succeeds at once.
package stubs.social;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.SecureRandom;

/**
 * Replaces GoogleAuthUtil under Robolectric; the shared SecureRandom makes every token suffix
 * different.
 */
@Implements(GoogleAuthUtil.class)
public class StandInGoogleAuth {
    private static final SecureRandom RANDOM = new SecureRandom();

    @Implementation
    public static String getToken(Context context, String accountName, String scope) {
        // Context and scope are ignored; each call gives a new token because the suffix is random.
        return accountName + "-" + hex(20);
    }

    /** Auth.GoogleSignInApi: signing out needs no connection to Play services. */
    @Implements(className = "com.google.android.gms.auth.api.signin.internal.zzf")
    public static class SignInApi {
        /**
         * An already completed success result lets sign-out callbacks fire without a connection to
         * Play services.
         */
        @Implementation
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    }

    /**
     * Two lowercase hex digits per byte, so hex(20) gives the 40 characters the Facebook shadow's
     * pattern removes from a token.
     */
    static String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", RANDOM.nextInt(256)));
        return sb.toString();
    }
}
