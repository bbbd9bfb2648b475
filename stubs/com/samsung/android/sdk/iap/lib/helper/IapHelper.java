/*
 * Stand-in for Samsung IAP SDK's helper (com.samsung.android.sdk.iap.lib.helper.IapHelper) with the Galaxy Store
 * in-process: a catalogue and an owned list in memory, answers posted to the main thread. The store does not pay
 * (a purchase answers 1, payment not made) unless a test calls setPays(true); failNext makes its next answer an
 * error. No error dialogs are shown. Test-facing: addProduct, setPays, failNext, own, reset.
 */
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.constants.HelperDefine;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IapHelper {
    public interface OnGetProductsDetailsListener {
        void onGetProducts(ErrorVo error, ArrayList<ProductVo> products);
    }

    public interface OnPaymentListener {
        void onPayment(ErrorVo error, PurchaseVo purchase);
    }

    public interface OnGetOwnedListListener {
        void onGetOwnedProducts(ErrorVo error, ArrayList<OwnedProductVo> owned);
    }

    public interface OnConsumePurchasedItemsListener {
        void onConsumePurchasedItems(ErrorVo error, ArrayList<ConsumeVo> consumed);
    }

    private static final int PAYMENT_NOT_MADE = 1;
    private static final int PRODUCT_DOES_NOT_EXIST = -1005;
    private static final int NOT_OWNED = 1;

    private static final Map<String, ProductVo> CATALOGUE = new LinkedHashMap<>();
    private static final List<OwnedProductVo> OWNED = new ArrayList<>();
    private static boolean pays;
    private static ErrorVo nextError;
    private static IapHelper instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private HelperDefine.OperationMode operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    /**
     * The context is ignored here, whereas the Samsung library's getInstance keeps it for its
     * calls to the store service.
     */
    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) instance = new IapHelper();
        return instance;
    }

    public static void addProduct(ProductVo product) {
        CATALOGUE.put(product.getItemId(), product);
    }

    public static void setPays(boolean paying) {
        pays = paying;
    }

    public static void failNext(int errorCode, String detail) {
        nextError = error(errorCode, "store error " + errorCode);
        nextError.setErrorDetailsString(detail);
    }

    /** Records a paid purchase of a catalogue item, as a purchase that went through does. */
    public static PurchaseVo own(String itemId, String passThroughParam) {
        try {
            JSONObject json = new JSONObject(CATALOGUE.get(itemId).getJsonString())
                    .put("mPurchaseId", UUID.randomUUID().toString().replace("-", ""))
                    .put("mPaymentId", UUID.randomUUID().toString())
                    .put("mPurchaseDate", System.currentTimeMillis())
                    .put("mPassThroughParam", passThroughParam);
            OWNED.add(new OwnedProductVo(json.toString()));
            return new PurchaseVo(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void reset() {
        CATALOGUE.clear();
        OWNED.clear();
        pays = false;
        nextError = null;
    }

    public void setShowErrorDialog(boolean show) {
    }

    /**
     * The mode is stored and returned but changes nothing: startPayment succeeds only after
     * setPays(true), whereas the Samsung library's test mode answers purchases with success and
     * takes no real payment.
     */
    public void setOperationMode(HelperDefine.OperationMode mode) {
        operationMode = mode;
    }

    public HelperDefine.OperationMode getOperationMode() {
        return operationMode;
    }

    public void getProductsDetails(String productIds, OnGetProductsDetailsListener listener) {
        ErrorVo error = takeError();
        ArrayList<ProductVo> list = new ArrayList<>();
        if (error.getErrorCode() == 0) {
            for (ProductVo p : CATALOGUE.values())
                if (productIds.isEmpty() || Arrays.asList(productIds.split(",")).contains(p.getItemId())) list.add(p);
        }
        main.post(() -> listener.onGetProducts(error, list));
    }

    public boolean startPayment(String itemId, String passThroughParam, OnPaymentListener listener) {
        ErrorVo error = takeError();
        PurchaseVo purchase = null;
        if (error.getErrorCode() == 0) {
            if (!CATALOGUE.containsKey(itemId)) error = error(PRODUCT_DOES_NOT_EXIST, "product does not exist: " + itemId);
            else if (!pays) error = error(PAYMENT_NOT_MADE, "payment was not made");
            else purchase = own(itemId, passThroughParam);
        }
        ErrorVo answer = error;
        PurchaseVo answered = purchase;
        main.post(() -> listener.onPayment(answer, answered));
        return true;
    }

    public boolean getOwnedList(String productType, OnGetOwnedListListener listener) {
        ErrorVo error = takeError();
        ArrayList<OwnedProductVo> list = new ArrayList<>();
        if (error.getErrorCode() == 0) {
            for (OwnedProductVo o : OWNED)
                if ("all".equals(productType) || productType.equals(o.getType())) list.add(o);
        }
        main.post(() -> listener.onGetOwnedProducts(error, list));
        return true;
    }

    public boolean consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        ErrorVo error = takeError();
        ArrayList<ConsumeVo> list = new ArrayList<>();
        if (error.getErrorCode() == 0) {
            for (String id : purchaseIds.split(",")) {
                boolean consumed = OWNED.removeIf(o -> o.getPurchaseId().equals(id) && !"subscription".equals(o.getType()));
                list.add(new ConsumeVo(id, consumed ? 0 : NOT_OWNED));
            }
        }
        main.post(() -> listener.onConsumePurchasedItems(error, list));
        return true;
    }

    /**
     * Here this only drops answers not yet delivered, whereas the Samsung library's dispose also
     * unbinds from its store service.
     */
    public void dispose() {
        main.removeCallbacksAndMessages(null);
    }

    private static ErrorVo takeError() {
        ErrorVo error = nextError != null ? nextError : error(0, "");
        nextError = null;
        return error;
    }

    private static ErrorVo error(int code, String message) {
        ErrorVo error = new ErrorVo();
        error.setError(code, message);
        return error;
    }
}
