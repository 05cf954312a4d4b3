// Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue (firebase-config is not served here):
// one parameter value, read as a string.
package com.google.firebase.remoteconfig;

/**
 * Only asString here; Firebase's FirebaseRemoteConfigValue also has asBoolean, asLong, asDouble
 * and getSource.
 */
public interface FirebaseRemoteConfigValue {
    String asString();
}
