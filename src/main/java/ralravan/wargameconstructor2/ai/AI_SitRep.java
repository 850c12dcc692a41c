package ralravan.wargameconstructor2.ai;

import android.os.AsyncTask;
import android.widget.ProgressBar;

import ralravan.wargameconstructor2.MainActivity;
import ralravan.wargameconstructor2.MapFragment;
import ralravan.wargameconstructor2.data.GridCell;
import ralravan.wargameconstructor2.data.Scenario;
import ralravan.wargameconstructor2.data.Unit;

import java.util.HashMap;
import java.util.List;

/**
 * class to handle the process of just generating a situation report
 */

public class AI_SitRep extends AsyncTask<Object, Integer, Long>
{
    // handle to activity
    private MainActivity act = null;

    // handle to mapFragment
    private MapFragment frag = null;

    // handle to the current scenario
    private Scenario scn = null;

    // handle to get at neededValues
    private AI_Data data = null;

    // handle to the progress wheel
    private ProgressBar wait;

    // return value
    long retVal = 0;

    // does nothing - but is here, just in case
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }


    // what to do when cancelled
    @Override
    protected void onCancelled()
    {
        super.onCancelled();
    }

    // get everything setup
    @Override
    protected Long doInBackground(Object... obj)
    {
        // init the data arrays
        act = (MainActivity) obj[0];
        // The arguments follow the same order as AI_Process, and the casts run outside the try
        // block.
        wait = (ProgressBar) obj[1];
        frag = (MapFragment) obj[2];
        data = (AI_Data) obj[3];
        HashMap<Integer, GridCell> terMap = (HashMap<Integer, GridCell>) obj[4];
        HashMap<Unit, List<String>> msgList = (HashMap<Unit, List<String>>) obj[5];
        retVal = 0;

        try
        {
            // track current turn
            scn = act.currentScenario;

            // A turn of -1 becomes 0; advancing the turn counter is left to AI_Process.
            if (scn.currentTurn == -1) scn.currentTurn = 0;

            // consolidate FPs
            data.consolodateUnitFP(scn);

            // check to see if either side is visible
            data.checkForVisibleUnits();

            // put AI units into regions (AI side)
            data.setUnitsIntoRegions(scn, frag.enemyUnits, frag.friendlyUnits);

            // calculate the strategic situation between the sides
            data.calcStrategicSituation(scn, true);
            data.calcStrategicSituation(scn, false);

            // calculate regional situations (for both sides)
            data.calcRegionalSituations();

            // calculate importance of each region
            data.calcRegionalImportanceRating(scn.terrainList);

        } catch (Exception ex) {
            // Any failure gives 2, and the partial results stay in data.
            retVal = 2;
        }
        return retVal;
    }


    // what to do after completion
    @Override
    protected void onPostExecute(Long rv)
    {
        // The progress wheel is not hidden and no turn is executed after a sitrep.
        long finalRetVal = rv.longValue();
        super.onPostExecute(rv);
    }
}
