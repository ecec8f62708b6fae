/*
 * Mutable description of a tab with a name, an image URL, an optional bundle id and an order.
 */
package ru.galvarix.domain.data;

public class TabData {
    private String name;
    private String imgUrl;
    private Integer bundleId;
    private Integer order;

    public TabData(String name, String imgUrl) {
        this.name = name;
        this.imgUrl = imgUrl;
        // The two-argument constructor defaults order to 999; the no-argument one leaves order and
        // every other field null.
        order = 999;
    }

    public TabData() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Integer getBundleId() {
        return bundleId;
    }

    public Integer getOrder() {
        return order;
    }

    public void setBundleId(Integer bundleId) {
        this.bundleId = bundleId;
    }

    /**
     * True whenever a bundle id has been set, zero included.
     */
    public boolean isContainedBundleId(){
        return bundleId != null;
    }
}
