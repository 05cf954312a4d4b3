// Stand-in for Samsung IAP SDK's IapHelper (not served here): the Galaxy Store billing service is
// absent, so payments fail (unpaid) and the owned list is empty unless a test sets it with
// setOwnedProducts. Results are delivered on the main looper, as the service's replies are.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import java.util.ArrayList;
import java.util.List;

public class IapHelper {
    public static final int IAP_ERROR_NONE = 0;
    /** Code the stand-in answers with when a payment is asked: the billing service is not reachable. */
    public static final int IAP_ERROR_INITIALIZATION = -1000;

    private static IapHelper instance;
    private static final List<OwnedProductVo> ownedProducts = new ArrayList<>();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean showErrorDialog = true;
    private HelperDefine.OperationMode operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    private IapHelper(Context context) {
        this.context = context;
    }

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /** For tests and the start example only: the products the store reports as owned. */
    public static synchronized void setOwnedProducts(List<OwnedProductVo> products) {
        ownedProducts.clear();
        if (products != null) {
            ownedProducts.addAll(products);
        }
    }

    public void setShowErrorDialog(boolean showErrorDialog) {
        this.showErrorDialog = showErrorDialog;
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        this.operationMode = mode;
    }

    /**
     * Always fails with IAP_ERROR_INITIALIZATION and shows no dialog; passThroughParam,
     * showSuccessDialog, the error-dialog setting and the operation mode are ignored, whereas the
     * SDK shows its error popup when setShowErrorDialog is true.
     */
    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog,
                             final OnPaymentListener listener) {
        final ErrorVo error = new ErrorVo(IAP_ERROR_INITIALIZATION,
                "Galaxy Store billing is not available on this device (item " + itemId + ")");
        handler.post(() -> listener.onPayment(error, null));
    }

    public void getOwnedList(String productType, final OnGetOwnedListListener listener) {
        final ArrayList<OwnedProductVo> result = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (OwnedProductVo product : ownedProducts) {
                if ("all".equals(productType) || productType.equals(product.getType())) {
                    result.add(product);
                }
            }
        }
        handler.post(() -> listener.onGetOwnedProducts(new ErrorVo(IAP_ERROR_NONE, ""), result));
    }
}
