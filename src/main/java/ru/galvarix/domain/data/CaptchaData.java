/*
 * Holds the captcha image bytes and their server key; two captchas with equal keys match even when
 * their images differ.
 */
package ru.galvarix.domain.data;

/**
 * Captcha image and the key the server gave it; equality uses only the key.
 */
public class CaptchaData {
    private final byte[] imageBytes;
    private final String key;

    public CaptchaData(byte[] imageBytes, String key) {
        this.imageBytes = imageBytes;
        this.key = key;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public String getKey() {
        return key;
    }

    @Override
    public int hashCode() {
        // A null key hashes to 0 and equals only another null key.
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof CaptchaData)
                && (key == null ? ((CaptchaData) o).key == null : key.equals(((CaptchaData) o).key));
    }
}
