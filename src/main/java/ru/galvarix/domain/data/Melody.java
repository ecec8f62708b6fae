package ru.galvarix.domain.data;

/**
 * Catalogue category (or subcategory) whose reference lists its songs.
 */
public class Melody implements Referencable {
    private String name;
    private String code;
    private int reference;
    private int remoteId;
    private String imgUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public int getReference() {
        return reference;
    }

    @Override
    public void setReference(int reference) {
        this.reference = reference;
    }

    public void setRemoteId(int remoteId) {
        this.remoteId = remoteId;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
