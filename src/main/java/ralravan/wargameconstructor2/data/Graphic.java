/*
 * Wraps the Google Map objects the game draws: circles that mark a unit or its weapons range,
 * rectangle polygons for grid and ownership cells, route polylines that end in an arrowhead, and a
 * ground overlay. Constructors that take a GoogleMap add their map object at once. Constructors
 * that take a MainActivity only store position, size and timing, and the overlay appears later,
 * after setOverlayOptions and createOverlay. UpdateTime is then called with elapsed time and zoom,
 * and rebuilds the overlay when the zoom crosses minZoom. deleteOverlay removes every map object
 * the instance holds.
 */
package ralravan.wargameconstructor2.data;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import ralravan.wargame.R;
import ralravan.wargameconstructor2.MainActivity;
import ralravan.wargameconstructor2.Utilities;
import ralravan.wargameconstructor2.Utilities.SHOW_ORDER;
import ralravan.wargameconstructor2.utilties.QuestionDialog;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

public class Graphic {

    /**
     * Each constant's id equals its ordinal, from 0 to 6, so fromInt(getId()) returns the same
     * constant; for example fromInt(4) gives WEAPONSRANGE.
     */
    public enum TYPE {
        ROUTE(0),
        HIGHLIGHT(1),
        BATTLE(2),
        GRID(3),
        WEAPONSRANGE(4),
        OWNERSHIP(5),
        POINT(6);

        private final int id;
        TYPE( int id ) { this.id = id; }
        public int getId() { return id; }
        /**
         * Static fields run in textual order after the constants exist, so amount is set before
         * val is sized from it and before the static block fills val by ordinal.
         */
        private static final int amount = EnumSet.allOf(TYPE.class).size();
        private static TYPE[] val = new TYPE[amount];
        static{
            for( TYPE q : EnumSet.allOf(TYPE.class) )
                val[q.ordinal()] = q;
        }
        /**
         * Any argument outside 0 to 6 throws ArrayIndexOutOfBoundsException.
         */
        public static TYPE fromInt ( int i ) { return val[i]; }
    }

    public LatLng position = null;
    public LatLng relativePos = null;
    /**
     * Set to a random UUID by most constructors; the circle and rectangle constructors leave it
     * null.
     */
    public String id;
    public Graphic.TYPE type;


    /**
     * Built from options only by createOverlay; options comes from setOverlayOptions.
     */
    protected GroundOverlay overlay = null;
    protected GroundOverlayOptions options = null;
    /**
     * Starts at 0.05, but both MainActivity constructors reset it to 0.
     */
    public float transparency = 0.05f;
    private MainActivity act = null;
    private int stage = 0;
    protected Polyline polyline = null;
    protected Polygon polygon = null;
    protected Circle unitHighlight = null;
    protected Circle unitWeaponsRange = null;
    /**
     * Only stored and read back through the getters and setters below.
     */
    private double xMeters,yMeters;
    public long totalElapsedTime;
    /**
     * Divisor for the elapsed-time ratio in UpdateTime: 50000 for ROUTE and 10000 for other types
     * in the MainActivity constructors, and 0 in the rest.
     */
    private long timeTillDisapated;
    private double expRate;
    /**
     * The overlay is shown at this zoom or closer; it stays 0 unless a ROUTE is built by the
     * MainActivity constructor, which sets 12.
     */
    public int minZoom;


    public Graphic(){
        id = UUID.randomUUID().toString();
    }

    /**
     * Only HIGHLIGHT (yellow) and WEAPONSRANGE (green) get a circle, both with a radius of 100. A
     * null pos or any other type adds nothing, and setRadius and setStrokeColor then have nothing
     * to change.
     */
    public Graphic(GoogleMap map, Graphic.TYPE _type, LatLng pos, double size ){
        this.type = _type;
        if(pos != null) {
            CircleOptions coption;
            switch (_type) {
                case HIGHLIGHT:
                    coption = new CircleOptions()
                            .center(pos)
                            .radius(100)
                            .strokeColor(Color.YELLOW)
                            .strokeWidth(4)
                            .visible(true)
                            .zIndex(SHOW_ORDER.HIGHLIGHT.getId());
                    unitHighlight = map.addCircle(coption);
                    break;
                case WEAPONSRANGE:
                    coption = new CircleOptions()
                            .center(pos)
                            .radius(100)
                            .strokeColor(Color.GREEN)
                            .strokeWidth(4)
                            .visible(true)
                            .zIndex(SHOW_ORDER.HIGHLIGHT.getId());
                    unitWeaponsRange = map.addCircle(coption);
                    break;
            }
        }
    }

    /**
     * The corners are listed southwest, northwest, northeast, southeast, so the polygon traces the
     * box without crossing itself. GRID draws an outline only, OWNERSHIP a filled box with no
     * stroke, and other types add nothing.
     */
    public Graphic(GoogleMap map, Graphic.TYPE _type, LatLngBounds bounds, int color ){
        this.type = _type;
        List<LatLng> list = new ArrayList<>();
        list.add(bounds.southwest);
        LatLng pos = new LatLng(bounds.northeast.latitude, bounds.southwest.longitude) ;
        list.add(pos);
        list.add(bounds.northeast);
        LatLng pos1 = new LatLng(bounds.southwest.latitude, bounds.northeast.longitude) ;
        list.add(pos1);
        PolygonOptions poption = new PolygonOptions();
        switch( _type ){
            case GRID:
                poption.strokeColor(color).strokeWidth(4).visible(true)
                        .geodesic(true).zIndex(SHOW_ORDER.TERRAIN.getId());
                poption.addAll(list);
                polygon = map.addPolygon(poption);
                break;
            case OWNERSHIP:
                poption.strokeColor(color).strokeWidth(0).fillColor(color).visible(true)
                        .geodesic(true).zIndex(SHOW_ORDER.TERRAIN.getId());
                poption.addAll(list);
                polygon = map.addPolygon(poption);
                break;

        }
    }


    /**
     * Only the six listed order types draw a route; for any other type polyline stays null.
     */
    public Graphic(GoogleMap map, Unit unit, Orders orders){
        id = UUID.randomUUID().toString();
        type = TYPE.ROUTE;
        LatLng current = unit.getPos();
        LatLng previous = null;
        double touchdistance = Unit.UnitSize.getTouchDistance(unit.unitSize.getId());
        switch(orders.getType()){
            case MOVE:
            case ATTACK:
            case DEFEND:
            case SCOUT:
            case OCCUPY:
            case BLOWBRIDGE:
            PolylineOptions options = new PolylineOptions().width(3).color(Color.YELLOW)
                    .geodesic(true).zIndex(SHOW_ORDER.ROUTE.getId());

            int count = 0;
            double distance;
            // After the loop, current holds the last route point and previous the one before it.
            // For a one-point route, previous is the unit's own position.
            for(SerializableLatLng sll : orders.getRoute()){
                previous = current;
                current = sll.getLatLng();
                if(count==0){
                    // Only start at the unit if it is beyond touch distance of the first point
                    distance = Utilities.GetDistance(previous, current);
                    if( distance > touchdistance ){
                        options.add(previous);
                    }
                }
                options.add(current);
                count++;
            }

            // Add an arrowhead at the end of the route
            if( previous != null ){
                double bearing = Utilities.GetBearing(current, previous);
                distance = touchdistance/4; // Reduce the size
                LatLng pt1 = Utilities.calculateNewPostionFromBearingDistance(current, bearing-25, distance);
                LatLng pt2 = Utilities.calculateNewPostionFromBearingDistance(current, bearing+25, distance);
                options.add(pt1);
                options.add(current);
                options.add(pt2);
            }

            polyline = map.addPolyline(options);

                break;
        }
    }

    /**
     * Same drawing as the orders constructor, but for a plain point list, in green, and with no
     * filter on order type.
     */
    public Graphic(GoogleMap map, Unit unit, List<LatLng> route){
        id = UUID.randomUUID().toString();
        type = TYPE.ROUTE;
        LatLng current = unit.getPos();
        LatLng previous = null;
        double touchdistance = Unit.UnitSize.getTouchDistance(unit.unitSize.getId());

        PolylineOptions options = new PolylineOptions().width(3).color(Color.GREEN)
                .geodesic(true).zIndex(SHOW_ORDER.ROUTE.getId());
        int count = 0;
        double distance;
        for(LatLng sll : route){
            previous = current;
            current = sll;
            if(count==0){
                // Only start at the unit if it is beyond touch distance of the first point
                distance = Utilities.GetDistance(previous,current);
                if( distance > touchdistance ){
                    options.add(previous);
                }
            }
            options.add(current);
            count++;
        }

        // Add an arrowhead at the end of the route
        if( previous != null ){
            double bearing = Utilities.GetBearing(current, previous);
            distance = touchdistance/4; // Reduce the size
            LatLng pt1 = Utilities.calculateNewPostionFromBearingDistance(current, bearing-25, distance);
            LatLng pt2 = Utilities.calculateNewPostionFromBearingDistance(current, bearing+25, distance);
            options.add(pt1);
            options.add(current);
            options.add(pt2);
        }

        polyline = map.addPolyline(options);

    }

    /**
     * Nothing is added to the map here. The caller must supply overlay options and call
     * createOverlay for anything to appear.
     */
    public Graphic(MainActivity _act, Graphic.TYPE _type, LatLng pos, double _xMeters, double _yMeters){
        id = UUID.randomUUID().toString();
        act = _act;
        type = _type;
        position = pos;
        relativePos = pos;
        xMeters = _xMeters;
        yMeters = _yMeters;
        totalElapsedTime = 0;
        transparency = 0f;
        switch(_type){
            case ROUTE:
                timeTillDisapated = 50000;
                expRate = 0.05;
                minZoom = 12;
                break;
            default:
                timeTillDisapated = 10000;
                break;
        }
    }

    /**
     * Uses a fixed 4 by 30 metre size and a 10000 lifetime, and leaves relativePos null.
     */
    public Graphic(MainActivity _act, Graphic.TYPE _type, LatLng pos, double bearing, double speed, double maxRange){
        id = UUID.randomUUID().toString();
        act = _act;
        type = _type;
        position = pos;
        relativePos = null;
        xMeters = 4;
        yMeters = 30;
        totalElapsedTime = 0;
        transparency = 0f;
        timeTillDisapated = 10000;
    }

    /**
     * Changes only the circle that matches type; for other types, or when that circle was never
     * created, nothing happens.
     */
    public void setRadius(double rad){
        switch(type){
            case HIGHLIGHT:
                if(unitHighlight != null) {
                    unitHighlight.setRadius(rad);
                }
                break;

            case WEAPONSRANGE:
                if(unitWeaponsRange != null) {
                    unitWeaponsRange.setRadius(rad);
                }
                break;
        }
    }

    public void setStrokeColor(int color){
        switch(type){
            case HIGHLIGHT:
                if(unitHighlight != null) {
                    unitHighlight.setStrokeColor(color);
                }
                break;
            case WEAPONSRANGE:
                if(unitWeaponsRange != null) {
                    unitWeaponsRange.setStrokeColor(color);
                }
                break;
        }
    }

    /**
     * Adds relativePos to the given position, degree by degree; for example, an offset of (0.001,
     * -0.002) from (51.0, 0.5) gives (51.001, 0.498). It needs both relativePos and overlay to be
     * set.
     */
    public void UpdatePosition(LatLng shipPos){
        double lat = (shipPos.latitude + relativePos.latitude);
        double lng = (shipPos.longitude + relativePos.longitude);
        overlay.setPosition(new LatLng(lat, lng));
    }

    /**
     * The visible flag lives in options and takes effect only when the overlay is rebuilt from
     * them. For example, with minZoom 12, a visible overlay and a zoom of 11, the flag becomes
     * false and the overlay is removed and added again hidden. Without an overlay, only the
     * elapsed time is added.
     */
    public void UpdateTime( GoogleMap map, long elapsedTime, int zoom ) {
        boolean change = false;

        try {
            totalElapsedTime += elapsedTime;
            double d1 = (double) totalElapsedTime/timeTillDisapated;
            if(overlay != null) {
                boolean isVisible = this.options.isVisible();
                if( zoom >= this.minZoom ){
                    if( isVisible == false ){
                        this.options.visible(true);
                        change = true;
                    }
                } else {
                    if( isVisible == true ){
                        this.options.visible(false);
                        change = true;
                    }
                }
            }

            if( change ){
                // deleteOverlay also removes any polyline, polygon or circle, not just the
                // overlay.
                deleteOverlay();
                createOverlay(map);
            }
        } catch(Exception e){
            // On any exception the message is shown in a yes/no dialog, and the positive button
            // ends the activity through act.Quit.
            final QuestionDialog d1 = new QuestionDialog(act, "Graphic", e.getMessage(),"Yes", "No", false);
            View.OnClickListener listen = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    d1.dismiss();
                    if( ((Button)view).getId() == R.id.btnPositive ){
                        act.Quit();
                    }
                }
            };
            d1.setListener(listen);
            d1.show();
        }
    }

    /**
     * Replaces the overlay reference without removing the old overlay, so deleteOverlay should be
     * called first, as UpdateTime does.
     */
    public void createOverlay(GoogleMap map) {
        overlay = map.addGroundOverlay(options);
    }

    /**
     * References are kept after removal, so the same objects are removed again on a second call.
     */
    public void deleteOverlay() {
        if(overlay != null) {
            overlay.remove();
        }
        if( polyline != null ){
            polyline.remove();
        }
        if( polygon != null ){
            polygon.remove();
        }
        if( unitHighlight != null ){
            unitHighlight.remove();
        }
        if( unitWeaponsRange != null ){
            unitWeaponsRange.remove();
        }
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getId() {return id;}

    public void setId(String id) {
        this.id = id;
    }

    public double getyMeters() {
        return yMeters;
    }

    public void setyMeters(double yMeters) {
        this.yMeters = yMeters;
    }

    public double getxMeters() {
        return xMeters;
    }

    public void setxMeters(double xMeters) {
        this.xMeters = xMeters;
    }

    public GroundOverlayOptions getOverlayOptions() {
        return options;
    }

    public void setOverlayOptions(GroundOverlayOptions options) {
        this.options = options;
    }

    public long getTimeTillDisapated() {
        return timeTillDisapated;
    }

    public void setTimeTillDisapated(long timeTillDisapated) {
        this.timeTillDisapated = timeTillDisapated;
    }

    public float getTransparency() { return transparency;   }

    public void setTransparency(float tranparency) { this.transparency = tranparency; }
}
