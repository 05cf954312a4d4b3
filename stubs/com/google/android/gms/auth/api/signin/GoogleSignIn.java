// Stand-in for Google Sign-In's GoogleSignIn (sign-in service not available here): the signed-in account
// is null until a sign-in result intent is delivered to getSignedInAccountFromIntent; resultIntent /
// errorResultIntent build the result a sign-in screen would return (tests and start example only).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    private static final String EXTRA_EMAIL = "googleSignInAccount.email";
    private static final String EXTRA_ID = "googleSignInAccount.id";
    private static final String EXTRA_ID_TOKEN = "googleSignInAccount.idToken";
    private static final String EXTRA_STATUS_CODE = "googleSignInStatusCode";

    /**
     * Held only in memory for the process, unlike the library, which stores the signed-in account
     * so it survives an app restart.
     */
    private static GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    static synchronized void setLastSignedInAccount(GoogleSignInAccount account) {
        lastSignedInAccount = account;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** Success: the account, now the signed-in one. Failure: ApiException with the result's status code. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR)));
        }
        if (data.hasExtra(EXTRA_STATUS_CODE)) {
            int code = data.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.INTERNAL_ERROR);
            return Tasks.forException(new ApiException(new Status(code)));
        }
        String id = data.getStringExtra(EXTRA_ID);
        if (id == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR)));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(
                data.getStringExtra(EXTRA_EMAIL), id, data.getStringExtra(EXTRA_ID_TOKEN));
        setLastSignedInAccount(account);
        return Tasks.forResult(account);
    }

    /** The result intent of a successful sign-in (tests and start example only). */
    public static Intent resultIntent(String email, String id, String idToken) {
        return new Intent()
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_ID_TOKEN, idToken);
    }

    /** The result intent of a failed sign-in, e.g. 12501 cancelled (tests and start example only). */
    public static Intent errorResultIntent(int statusCode) {
        return new Intent().putExtra(EXTRA_STATUS_CODE, statusCode);
    }
}
