/*
 * Holds the text, image resource id and optional string id of one list entry; the two-argument
 * constructor sets the id to an empty string.
 */
package ralravan.wargameconstructor2.utilties;

public class ImageListItem {
    private String ID;
    private String text;
    private int imageResId;

    public ImageListItem(String id, String q, int image_id) {
        this.ID = id;
        this.text = q;
        this.imageResId = image_id;
    }
    
    public ImageListItem(String q, int image_id) {
        this.ID = "";
        this.text = q;
        this.imageResId = image_id;
    }

    public String getID() {
        return ID;
    }

    public String getText() {
        return text;
    }
    
    public int getImageid() {
        return imageResId;
    }
}
