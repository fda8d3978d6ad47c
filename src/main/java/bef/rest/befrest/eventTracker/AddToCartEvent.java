/*
 * Add-to-cart event named after its type, constructible only within this package.
 */
package bef.rest.befrest.eventTracker;

public class AddToCartEvent extends BaseEventTracker {

    AddToCartEvent() {
        super(EventType.ADD_TO_CART, EventType.ADD_TO_CART.name());
    }

}
