/*
 * Holds image bytes either as imageData with frame sizes or as rawData with a name. getImage
 * decodes imageData on its first call and returns that same Image on every later call.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageEntry {
    public byte[] rawData;
    public String name;
    public int frameWidth = 0;
    public int frameHeight = 0;
    public byte[] imageData;
    public Image image;

    public ImageEntry(int index, byte[] imageData, int frameWidth, int frameHeight) {
        this.imageData = imageData;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public ImageEntry(String first, String second, String third, byte[] rawData, String name) {
        this.rawData = rawData;
        this.name = name;
    }

    public final Image getImage() {
        if (this.image == null) {
            this.image = Image.createImage(this.imageData, 0, this.imageData.length);
        }

        return this.image;
    }
}
