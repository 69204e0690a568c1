/*
 * Immutable value holding a requested frame width, height and high-quality flag, given to
 * VideoStreamProvider2 in start and hasToBeRestarted. Integer.MAX_VALUE in a dimension is the
 * default and prints as MAX in toString. equals and hashCode both use all three fields, so two
 * settings compare equal exactly when size and flag match, and they can serve as map keys.
 */
package com.norteto.cms.device.spi;

/**
 * Object describing settings for getting video from device. Class is immutable.
 *
 */
public final class VideoStreamSettings {

    private final int width;
    private final int height;
    private final boolean highQuality;

    public VideoStreamSettings() {
        // The default is MAX_VALUE by MAX_VALUE without high quality, which toString renders as
        // VideoStreamSettings{MAXxMAX}.
        this(Integer.MAX_VALUE, Integer.MAX_VALUE, false);
    }

    public VideoStreamSettings(int width, int height, boolean highQuality) {
        this.width = width;
        this.height = height;
        this.highQuality = highQuality;
    }

    public int getHeight() {
        return height;
    }

    public boolean isHighQuality() {
        return highQuality;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        // Example: new VideoStreamSettings(640, 480, true) gives VideoStreamSettings{640x480,HQ};
        // the HQ suffix appears only when highQuality is set.
        StringBuilder result = new StringBuilder("VideoStreamSettings{");
        if (width == Integer.MAX_VALUE) {
            result.append("MAX");
        } else {
            result.append(width);
        }
        result.append('x');
        if (height == Integer.MAX_VALUE) {
            result.append("MAX");
        } else {
            result.append(height);
        }
        if (highQuality) {
            result.append(",HQ");
        }
        result.append('}');
        return result.toString();
    }

    @Override
    public int hashCode() {
        // Multiply-and-add hash with seed 7 and factor 47 over width, height and highQuality as 1
        // or 0; int overflow simply wraps.
        int hash = 7;
        hash = 47 * hash + this.width;
        hash = 47 * hash + this.height;
        hash = 47 * hash + (this.highQuality ? 1 : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // An exact class match is required; since the class is final, this acts like an instanceof
        // test.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final VideoStreamSettings other = (VideoStreamSettings) obj;
        if (this.width != other.width) {
            return false;
        }
        if (this.height != other.height) {
            return false;
        }
        if (this.highQuality != other.highQuality) {
            return false;
        }
        return true;
    }
}
