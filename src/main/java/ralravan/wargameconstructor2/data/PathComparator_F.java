/*
 * Orders grid cells by ascending F, returning only -1, 0 or 1 from the sign of the difference.
 */
package ralravan.wargameconstructor2.data;

import java.util.Comparator;

class PathComparator_F implements Comparator<GridCell> {

    public int compare(GridCell location1, GridCell location2)   {
        double f = location1.F - location2.F;
        int retVal = 0;
        if(f > 0) retVal = 1;
        if(f < 0) retVal = -1;
        return retVal;
    }
}
