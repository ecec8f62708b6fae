/*
 * Load controls shared by the paging and pageless grid presenters.
 */
package ru.galvarix.ui.view.catalog;

public interface UseCasePresenter {
    void requestItems();

    boolean isFirstPageLoaded();

    void reload();
}
