/*
 * Holds one int image value, which is 0 until setImage is called.
 */
package com.sf.swipefood.Connection.Model;

public final class SliderItem {
    private int image;

    public final int getImage() {
        return image;
    }

    public final void setImage(int image) {
        this.image = image;
    }
}
