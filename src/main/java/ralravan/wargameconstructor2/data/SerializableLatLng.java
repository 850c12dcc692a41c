/*
 * Wraps a LatLng so it survives Java serialization: the latitude and longitude doubles are
 * written, while the LatLng object is transient and must be rebuilt with UpdateSerializable after
 * reading.
 */
package ralravan.wargameconstructor2.data;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class SerializableLatLng implements Serializable  {

    private static final long serialVersionUID = 1L;

    /**
     * Null after deserialization until UpdateSerializable runs, so getLatLng returns null in
     * between.
     */
    private transient LatLng pos;       // non-serializable LatLng

    private double latitude;            // serializable latitude value
    private double longitude;

    public SerializableLatLng(LatLng ll)    {
        this.pos = new LatLng(0, 0);
        this.latitude = 0;
        this.longitude = 0;
        this.pos = ll;
        this.latitude = ll.latitude;
        this.longitude = ll.longitude;
    }

    public void UpdateSerializable()    {
        this.pos = new LatLng(this.latitude, this.longitude);
    }

    public LatLng getLatLng()    {
        return this.pos;
    }

    /**
     * Sets the object and both doubles together, so a later serialization stores the new position.
     */
    public void setLatLng(LatLng ll)    {
        this.pos = ll;
        this.latitude = ll.latitude;
        this.longitude = ll.longitude;
    }
}
