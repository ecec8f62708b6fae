/*
 * Looks up an item's order by matching references.
 */
package ru.galvarix.domain.data;

import java.util.List;

public class PurchaseableUtil {
    /**
     * Returns the order of the first item whose reference matches, or -1 when none does, including
     * for an empty list.
     */
    public static <A extends Purchaseable> int getOrderByReference(List<A> list, Referencable referencable) {
        int result = -1;
        for (Purchaseable purchaseable: list) {
            if (purchaseable.getReference() == referencable.getReference()) {
                result = purchaseable.getOrder();
                break;
            }
        }

        return result;
    }
}
