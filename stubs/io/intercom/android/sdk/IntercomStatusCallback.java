// Stand-in for the Intercom SDK's IntercomStatusCallback (not served here): the outcome of a login.
package io.intercom.android.sdk;

public interface IntercomStatusCallback {

    void onSuccess();

    void onFailure(IntercomError intercomError);
}
