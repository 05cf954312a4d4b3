// Stand-in for Samsung Health SDK's HealthConnectionErrorResult (not served here): an error code,
// whether it can be resolved, and resolve() which opens Samsung Health's store page.
package com.samsung.android.sdk.healthdata;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class HealthConnectionErrorResult {
    private final int errorCode;
    private final boolean hasResolution;

    public HealthConnectionErrorResult(int errorCode, boolean hasResolution) {
        this.errorCode = errorCode;
        this.hasResolution = hasResolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return hasResolution;
    }

    /**
     * Opens the store page for any error code; the SDK resolves by error.
     */
    public void resolve(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.sec.android.app.shealth")));
    }
}
