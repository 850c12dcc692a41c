/*
 * Orders grid cells by ascending H, comparing them at a resolution of hundredths.
 */
package ralravan.wargameconstructor2.data;

import java.util.Comparator;

class PathComparator_H implements Comparator<GridCell> {

    public int compare(GridCell location1, GridCell location2)   {
        // Truncate the output to 2 decimal places ...
        float f1 = location1.H * 100;
        float f2 = location2.H * 100;
        // The cast drops the fraction, so cells whose H differs by less than 0.01 compare equal;
        // e.g. 1.234 and 1.230 give 0.
        int retVal = (int)(f1 - f2);
        return retVal;
    }
}
