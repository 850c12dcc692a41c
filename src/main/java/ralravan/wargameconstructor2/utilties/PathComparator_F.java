/*
 * Orders grid cells by ascending F; because the scaled difference is truncated, F values closer
 * than 0.01 compare equal.
 */
package ralravan.wargameconstructor2.utilties;

import ralravan.wargameconstructor2.data.GridCell;

import java.util.Comparator;

class PathComparator_F implements Comparator<GridCell>
{
	@Override
	public int compare(GridCell left, GridCell right)
	{
		return (int)(left.F * 100 - right.F * 100);
	}
}
