/*
 * Holds one selectable list item, a code, text, optional image and selected color, and reports the
 * image's height and width, both 0 when there is no image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ContactItem
{
    public int code;
    public String text;
    public Image image;
    public int selectedColor;
    
    public ContactItem(int code, String text, Image image, int selectedColor) {
        this.code = code;
        this.text = text;
        this.image = image;
        this.selectedColor = selectedColor;
    }
    
    public final int getHeight() {
        int height = 0;
        if (this.image != null) {
            height = this.image.getHeight();
        }
        return height;
    }
    
    public final int getWidth() {
        int width = 0;
        if (this.image != null) {
            width = this.image.getWidth();
        }
        return width;
    }
}
