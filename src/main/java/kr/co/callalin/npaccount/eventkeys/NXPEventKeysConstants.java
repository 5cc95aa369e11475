/*
 * Names the tracked events and the parameter keys attached to them. NXPEventKeys uses these exact
 * strings when it sends AppLaunch, Purchase and 1stPurchase.
 */
package kr.co.callalin.npaccount.eventkeys;

public class NXPEventKeysConstants {

    public static final String AppLaunch = "AppLaunch";
    public static final String NpsnComplete = "NPSNComplete";
    public static final String DownloadComplete = "DownloadComplete";
    public static final String FirstCharacterCreate = "1stCharacterCreate";
    public static final String Purchase = "Purchase";
    public static final String FirstPurchase = "1stPurchase";
    public static final String TermsAgree = "TermsAgree";


    /**
     * trackingPurchaseEvent fills the value, currency, itemid and stampid keys for both Purchase
     * and 1stPurchase.
     */
    public static final String PurchaseValueKey = "value";
    public static final String PurchaseCurrencyKey = "currency";
    public static final String PurchaseItemIDKey = "itemid";
    public static final String PurchaseStampIDKey = "stampid";
    public static final String PurchaseItemUnitPriceKey = "itemunitprice";
    public static final String PurchaseCurrencyCodeKey = "currencycode";

}
