/*
 * Purchase event collecting price, currency, item details and a success flag as attributes under
 * fixed keys. Every put method returns this, so a purchase can be described in one chained
 * expression.
 */
package bef.rest.befrest.eventTracker;

import java.util.Currency;

public class PurchaseEvent extends BaseEventTracker {
    private static final String PURCHASE_ITEM_PRICE = "PURCHASE_ITEM_PRICE";
    private static final String PURCHASE_ITEM_CURRENCY = "PURCHASE_ITEM_CURRENCY";
    private static final String PURCHASE_ITEM_NAME = "PURCHASE_ITEM_NAME";
    private static final String PURCHASE_ITEM_TYPE = "PURCHASE_ITEM_TYPE";
    private static final String PURCHASE_ITEM_ID = "PURCHASE_ITEM_ID";
    private static final String PURCHASE_SUCCESS = "PURCHASE_SUCCESS";

    public PurchaseEvent() {
        super(EventType.PURCHASE, EventType.PURCHASE.name());
    }

    /**
     * A null price is dropped by EventAttribute instead of being stored.
     */
    public PurchaseEvent putItemPrice(Double price) {
        putCustomAttribute(PURCHASE_ITEM_PRICE, price);
        return this;
    }

    /**
     * Stores the ISO 4217 code string, for example "USD" for the US dollar, rather than the
     * Currency object; a null currency throws NullPointerException here.
     */
    public PurchaseEvent putItemCurrency(Currency currency) {
        putCustomAttribute(PURCHASE_ITEM_CURRENCY, currency.getCurrencyCode());
        return this;
    }

    public PurchaseEvent putItemName(String itemName) {
        putCustomAttribute(PURCHASE_ITEM_NAME, itemName);
        return this;
    }

    public PurchaseEvent putItemType(String itemType) {
        putCustomAttribute(PURCHASE_ITEM_TYPE, itemType);
        return this;
    }

    public PurchaseEvent putItemId(String itemId) {
        putCustomAttribute(PURCHASE_ITEM_ID, itemId);
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        putCustomAttribute(PURCHASE_SUCCESS, success);
        return this;
    }

}
