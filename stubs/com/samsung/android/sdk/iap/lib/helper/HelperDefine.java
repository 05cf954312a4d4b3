// Stand-in for Samsung IAP SDK's HelperDefine (not served here): the operation mode constant the app sets.
package com.samsung.android.sdk.iap.lib.helper;

public class HelperDefine {
    public enum OperationMode {
        /**
         * Only production here; the SDK also has test modes.
         */
        OPERATION_MODE_PRODUCTION
    }
}
