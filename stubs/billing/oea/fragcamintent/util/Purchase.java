/*
 * STAND-IN for an in-app billing purchase (see IabHelper): its sku and developer payload.
 */
package oea.fragcamintent.util;

public class Purchase {
    String mSku;
    String mDeveloperPayload;

    public Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String toString() {
        return "Purchase: " + mSku + ", payload " + mDeveloperPayload;
    }
}
