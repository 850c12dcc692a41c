/*
 * Describes a unit's movement route: an ordered list of PointF waypoints whose last entry is the
 * destination, a current position taken from the first waypoint, and the order to carry out on
 * arrival. writeObject writes the points by hand, and readObject reads them back in the same
 * order.
 */
package ralravan.wargameconstructor2.data;

import android.graphics.PointF;

import ralravan.wargameconstructor2.Utilities;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Route implements Serializable {

    // PointF is not Serializable, so the points are written as x, y pairs by writeObject.
    public transient List<PointF> ptList;
    private Utilities.Orders endOrder;
    /**
     * Starts at (-1, -1) and keeps that value until the first point is added.
     */
    public transient PointF currentPos;

    public Route()  {
        this.ptList = new ArrayList<>();
        this.endOrder = Utilities.Orders.DEFEND;
        currentPos = new PointF();
        currentPos.x = -1;
        currentPos.y = -1;
    }

    /**
     * Only the first point added sets currentPos. It gets its own copy, so later changes to
     * currentPos leave the stored waypoint alone.
     */
    public void addPoint(PointF pt)    {
        this.ptList.add(pt);
        if(this.ptList.size() == 1) {
            this.currentPos = new PointF(pt.x, pt.y);
        }
    }

    public void setEndOrder(Utilities.Orders order)    {
        this.endOrder = order;
    }

    public Utilities.Orders getEndOrder()    {
        return this.endOrder;
    }

    /**
     * Returns the last waypoint, or null when the route is empty.
     */
    public PointF getDestination() {
        PointF retVal = null;
        if(this.ptList.size() > 0) {
            retVal = this.ptList.get(ptList.size()-1);
        }
        return retVal;
    }

    /**
     * Written after the default fields: the point count, x and y for each point, then currentPos x
     * and y. readObject must read them in exactly this order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(ptList.size());
        for (PointF pt : ptList) {
            out.writeFloat(pt.x);
            out.writeFloat(pt.y);
        }
        out.writeFloat(currentPos.x);
        out.writeFloat(currentPos.y);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        ptList = new ArrayList<>();
        // Counts down from the stored point count, so a count of 0 leaves the list empty.
        for (int i = in.readInt(); i > 0; i--) {
            ptList.add(new PointF(in.readFloat(), in.readFloat()));
        }
        currentPos = new PointF(in.readFloat(), in.readFloat());
    }
}
