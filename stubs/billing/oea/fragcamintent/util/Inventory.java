/*
 * STAND-IN for the in-app billing inventory (see IabHelper): the purchase held, if any.
 */
package oea.fragcamintent.util;

public class Inventory {
    Purchase mPurchase;

    Inventory(Purchase purchase) {
        mPurchase = purchase;
    }

    public Purchase getPurchase(String sku) {
        return (mPurchase != null && mPurchase.mSku.equals(sku)) ? mPurchase : null;
    }
}
