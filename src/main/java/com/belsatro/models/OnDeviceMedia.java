/*
 * Local file path paired with an image flag and a selection flag; an item starts unselected and
 * toggleSelected flips the flag.
 */
package com.belsatro.models;

public class OnDeviceMedia {
    public String _filePath;
    public boolean _selected = false;
    public boolean _isImage = true;

    public String getFilePath() {
        return _filePath;
    }

    public boolean isImage() {
        return _isImage;
    }

    /**
     * The one-argument form assumes an image.
     */
    public OnDeviceMedia(String filePath) {
        this(filePath, true);
    }

    public OnDeviceMedia(String filePath, boolean isImage) {
        this._filePath = filePath;
        this._isImage = isImage;
    }

    public void toggleSelected() { this._selected = !this._selected; }

    public boolean isSelected() { return this._selected; }
}
