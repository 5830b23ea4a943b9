// Stands in for PayPal, the billing service that is not rebuilt here: every payment answers
// unpaid, so the form takes its failed-payment path.
package paypal;

/**
 * The PayPal payment of one shopping-cart invoice. Nothing in the app or here can make it answer
 * paid.
 */
public final class PayPalPayment {

    private static boolean paid = false;

    private PayPalPayment() {
    }

    /**
     * Pays amount (dollars, as text) to the business e-mail for the item described; true when
     * paid.
     */
    public static boolean pay(String amount, String businessEmail, String itemDescription) {
        return paid;
    }
}
