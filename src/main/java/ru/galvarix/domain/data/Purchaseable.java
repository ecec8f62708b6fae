/*
 * Item with a reference and setups that also tracks its purchase state and order.
 */
package ru.galvarix.domain.data;

public interface Purchaseable extends Referencable, Setuppable {
    void setPurchased(boolean purchased);

    void setOrder(int order);

    int getOrder();

    boolean isPurchased();
}
