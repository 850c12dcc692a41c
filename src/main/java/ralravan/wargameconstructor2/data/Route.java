package ralravan.wargameconstructor2.data;

import android.graphics.PointF;

import ralravan.wargameconstructor2.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Route implements Serializable {

    public List<PointF> ptList;
    private Utilities.Orders endOrder;
    public PointF currentPos;

    /**
     * currentPos stays at (-1, -1) until the first point is added.
     */
    public Route()  {
        this.ptList = new ArrayList<>();
        this.endOrder = Utilities.Orders.DEFEND;
        currentPos = new PointF();
        currentPos.x = -1;
        currentPos.y = -1;
    }

    /**
     * The first point also becomes currentPos as a separate copy, so later changes to currentPos
     * do not alter the route's first point.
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
     * Returns null for an empty route. Otherwise it returns the stored last point itself.
     */
    public PointF getDestination() {
        PointF retVal = null;
        if(this.ptList.size() > 0) {
            retVal = this.ptList.get(ptList.size()-1);
        }
        return retVal;
    }
}
