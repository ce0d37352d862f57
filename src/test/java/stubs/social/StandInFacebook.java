// Stand-in for Facebook's login screen and Graph API (outside services, absent here; not app code). The
// login screen is not rebuilt: loginResult() answers the SDK's login request for the account name it is
// given with an access token "<account name>-<40 hex>". Under Robolectric the Graph API's me request
// answers for the token's account (id, name, and the e-mail when the name is one); other requests get an
// empty object. Answers arrive on the main thread, as the SDK delivers them.
package stubs.social;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@Implements(GraphRequest.class)
public class StandInFacebook {
    /**
     * The GraphRequest instance this shadow stands for, read for its path, token, parameters and
     * callback.
     */
    @RealObject
    private GraphRequest request;

    /** The result of the login screen that the SDK started with loginIntent, for this account. */
    public static Intent loginResult(Intent loginIntent, String accountName, String applicationId) {
        // The SDK's own login request parcelable; the result must be built from it so the SDK
        // accepts the answer.
        Parcelable loginRequest = loginIntent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token reads account name, a hyphen, then 40 hex digits, and it and its data access
        // expire one hour (3600000 ms) after now.
        AccessToken token = new AccessToken(accountName + "-" + StandInGoogleAuth.hex(20), applicationId,
                userId(accountName), Arrays.asList("public_profile", "email"),
                Collections.<String>emptyList(), AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + 3600000L),
                new Date(), new Date(System.currentTimeMillis() + 3600000L));
        ClassLoader loader = StandInFacebook.class.getClassLoader();
        // LoginClient.Result and its factory are not public API, so they are loaded and called
        // through reflection and then parceled under the result extra.
        Object result = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(loader, "com.facebook.login.LoginClient$Result"),
                "createTokenResult",
                ClassParameter.from(ReflectionHelpers.loadClass(loader, "com.facebook.login.LoginClient$Request"), loginRequest),
                ClassParameter.from(AccessToken.class, token));
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result);
    }

    private static String userId(String accountName) {
        // The same name always yields the same id, so login and the me request agree; masking the
        // sign bit keeps it non-negative, e.g. a hash of -5 becomes 2147483643.
        return String.valueOf(accountName.hashCode() & 0x7fffffff);
    }

    @Implementation
    public final GraphRequestAsyncTask executeAsync() throws JSONException {
        JSONObject answer = new JSONObject();
        // The SDK's own profile request carries the token as a parameter, the app's as its access token.
        String token = request.getAccessToken() != null ? request.getAccessToken().getToken() : request.getParameters().getString("access_token");
        if ("me".equals(request.getGraphPath()) && token != null) {
            // Removing the random suffix recovers the account name; a token without that suffix is
            // kept whole as the name.
            String name = token.replaceFirst("-[0-9a-f]{40}$", "");
            answer.put("id", userId(name)).put("name", name);
            if (name.contains("@")) answer.put("email", name);
        }
        // GraphResponse is built through reflection with no connection, the JSON as raw text and
        // as an object.
        final GraphResponse response = ReflectionHelpers.callConstructor(GraphResponse.class,
                ClassParameter.from(GraphRequest.class, request), ClassParameter.from(HttpURLConnection.class, null),
                ClassParameter.from(String.class, answer.toString()), ClassParameter.from(JSONObject.class, answer));
        final GraphRequest.Callback callback = request.getCallback();
        if (callback != null) {
            // Posted to the main looper, so the callback runs on a later turn of the main thread,
            // never inside executeAsync.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onCompleted(response);
                }
            });
        }
        // No task object is returned; callers get null.
        return null;
    }
}
