/*
 * Describes the screen header: whether it shows, whether back is enabled, whether it is in search
 * mode, a title or a track, and which right button to show. Its fields are final and set once
 * through the constructor. Static factories build the usual combinations. A track header holds
 * melody data and no title, while the channel header keeps both the name and the catalogue item so
 * it can report its favourite state. setFavorite writes through to the held melody.
 */
package ru.galvarix.rbt.view.activity.presenter;

import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.data.Melody;
import ru.galvarix.domain.data.Setuppable;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.view.melody.MelodyData;

public class HeaderData {

    private final boolean visible;
    private final boolean backButtonEnabled;
    private final boolean searchMode;
    private final String title;
    private final MelodyData melodyData;
    private final CatalogueData catalogueData;
    private final ButtonId rightButton;

    public HeaderData(boolean visible, boolean backButtonEnabled, boolean searchMode, String title,
                      MelodyData melodyData, ButtonId rightButton, CatalogueData catalogueData) {
        this.visible = visible;
        this.backButtonEnabled = backButtonEnabled;
        this.searchMode = searchMode;
        this.title = title;
        this.melodyData = melodyData;
        this.catalogueData = catalogueData;
        this.rightButton = rightButton;
    }

    /**
     * Chooses a track header for MelodyData and a title header, built from the name, for
     * CatalogueData. Any other Setuppable, or null, yields null, so callers must check the result.
     */
    public static HeaderData getSetuppableHeader(boolean backButtonEnabled, Setuppable setuppable, ButtonId rightButton) {
        HeaderData header = null;
        if (setuppable instanceof MelodyData) {
            header = getTrackHeader(backButtonEnabled, (MelodyData) setuppable, rightButton);
        } else if (setuppable instanceof CatalogueData) {
            header = getTitleHeader(backButtonEnabled, ((CatalogueData) setuppable).getName(), rightButton);
        }
        return header;
    }

    public static HeaderData getTitleHeader(String title, ButtonId rightButton) {
        return new HeaderData(true, true, false, title, null, rightButton, null);
    }

    public static HeaderData getTitleHeader(boolean backButtonEnabled, String title, ButtonId rightButton) {
        return new HeaderData(true, backButtonEnabled, false, title, null, rightButton, null);
    }

    /**
     * The search header has no title and shows the clear button instead.
     */
    public static HeaderData getSearchHeader() {
        return new HeaderData(true, true, true, null, null, HeaderPresenter.CLEAR_BUTTON, null);
    }

    public static HeaderData getTrackHeader(MelodyData melodyData) {
        return new HeaderData(true, true, false, null, melodyData, HeaderPresenter.FAVE_BUTTON, null);
    }

    public static HeaderData getChannelHeader(CatalogueData catalogueData) {
        return new HeaderData(true, true, false, catalogueData.getName(), null, HeaderPresenter.FAVE_BUTTON, catalogueData);
    }

    public static HeaderData getTrackHeader(boolean backButtonEnabled, MelodyData melodyData, ButtonId rightButton) {
        return new HeaderData(true, backButtonEnabled, false, null, melodyData, rightButton, null);
    }


    /**
     * A hidden header with back disabled and no right button.
     */
    public static HeaderData getInvisibleHeader() {
        return new HeaderData(false, false, false, null, null, HeaderPresenter.NO_BUTTON, null);
    }

    public static HeaderData getCategoryHeader(Melody melody) {
        return HeaderData.getTitleHeader(melody.getName(), HeaderPresenter.NO_BUTTON);
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isBackButtonEnabled() {
        return backButtonEnabled;
    }

    public boolean isSearchMode() {
        return searchMode;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Artist and track come from the melody and are null for title-only headers.
     */
    public String getArtist() {
        return melodyData == null ? null : melodyData.getArtist();
    }

    public String getTrack() {
        return melodyData == null ? null : melodyData.getName();
    }

    /**
     * The melody's favourite flag takes precedence over the catalogue's. A header with neither,
     * such as a search header, reports false.
     */
    public boolean isFavorite() {
        boolean result = false;
        if (melodyData != null) result = melodyData.isFavorite();
        else if (catalogueData != null) result = catalogueData.isFavorite();
        return result;
    }

    /**
     * Requires a header built with melody data; headers from getChannelHeader or the title
     * factories hold null there.
     */
    public void setFavorite(boolean isFavorite) {
        melodyData.setFavorite(isFavorite);
    }

    public ButtonId getRightButton() {
        return rightButton;
    }
}
