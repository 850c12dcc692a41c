/*
 * Holds one square of a map search grid: its row and column, geographic bounds, terrain, owner and
 * the A*-style costs H (straight distance to a destination), G (terrain-weighted step from a
 * parent position) and F, which is H plus the running cost. UpdateDistance2 fills all three costs
 * at once, UpdateDistance3 refreshes only H, and the copy constructor duplicates a cell so its
 * costs can change apart from the source.
 */
package ralravan.wargameconstructor2.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import ralravan.wargameconstructor2.Utilities;

public class GridCell   {

    public int row;
    public int col;
    /**
     * Running terrain-weighted cost from the start of the path: this cell's own step cost plus the
     * parent's G_Adj.
     */
    public float G_Adj;
    public float G;
    public float H;
    public float F;
    public LatLngBounds bounds;
    public Integer parent;
    public Utilities.TerrainType terrain;
    public int owner;
    public int demoChargesSet;

    public GridCell(LatLngBounds bds, int r, int c, Utilities.TerrainType tt)    {
        row = r;
        col = c;
        G = 0;
        G_Adj = 0;
        H = 0;
        F = 0;
        bounds = bds;
        terrain = tt;
        owner = -1;
        // -1 is the starting value for parent, owner and demoChargesSet.
        parent = -1;
        demoChargesSet = -1;
    }

    public GridCell(GridCell copy)    {
        row = copy.row;
        col = copy.col;
        G = copy.G;
        G_Adj = copy.G_Adj;
        H = copy.H;
        F = copy.F;
        // The bounds object is shared with the source cell, not rebuilt.
        bounds = copy.bounds;
        terrain = copy.terrain;
        owner = copy.owner;
        parent = copy.parent;
        demoChargesSet = copy.demoChargesSet;
    }

    public LatLng getCenter()   {
        return bounds.getCenter();
    }

    public int getKey() {
        // Packs row and column into one int, e.g. row 3 and col 42 give 3042; keys stay distinct
        // only while col is below 1000.
        return (1000 * row) + col;
    }

    /**
     * The step cost is multiplied by 0.75 on road or bridge, by 1.33 on forest or urban, and by
     * 1.5 on elevated ground; e.g. a 100-unit forest step after a parent G_Adj of 200 gives G 133,
     * G_Adj 333 and F = H + 333.
     */
    public void UpdateDistance2(LatLng parentPos, LatLng destination,
                                   float parent_G_Adj, int baseTerrain)    {
        LatLng centerPt = bounds.getCenter();
        H = (float)Utilities.GetDistance(centerPt, destination);
        G = (float)Utilities.GetDistance(parentPos, centerPt);
        // Apply terrain penalty
        if(terrain == Utilities.TerrainType.Road || terrain == Utilities.TerrainType.Bridge)    {
            G = (float)(G * 0.75);
        }
        if(terrain == Utilities.TerrainType.Forest || terrain == Utilities.TerrainType.Urban)   {
            G = (float)(G * 1.33);
        }
        if(terrain == Utilities.TerrainType.ElevatedGround)    {
            G = (float)(G * 1.5);
        }
        G_Adj = G;
        G_Adj += parent_G_Adj; // add the parent's adjusted distance
        F = H + G_Adj;
    }

    public void UpdateDistance3(LatLng destination)    {
        LatLng centerPt = bounds.getCenter();
        H = (float) Utilities.GetDistance(centerPt, destination);
    }

    /**
     * Water, river, impassable and blown-bridge cells return false; every other terrain returns
     * true.
     */
    public boolean canSupply()  {
        boolean retVal = true;
        if(terrain == Utilities.TerrainType.Water || terrain == Utilities.TerrainType.River ||
           terrain == Utilities.TerrainType.Impassable || terrain == Utilities.TerrainType.BlownBridge) {
            retVal = false;
        }
        return retVal;
    }
}
