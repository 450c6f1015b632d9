/*
 * Holds the one data string that each Interface call's body is read into.
 */
package com.sf.swipefood.Connection.Model;

public final class CommonResponse {
    private String data;

    public final String getData() {
        return data;
    }

    public final void setData(String data) {
        this.data = data;
    }
}
