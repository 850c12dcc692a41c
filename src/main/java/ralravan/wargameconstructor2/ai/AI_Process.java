package ralravan.wargameconstructor2.ai;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import ralravan.wargameconstructor2.MainActivity;
import ralravan.wargameconstructor2.MapFragment;
import ralravan.wargameconstructor2.data.GridCell;
import ralravan.wargameconstructor2.data.Scenario;
import ralravan.wargameconstructor2.data.Unit;

import java.util.HashMap;
import java.util.List;

/**
 * class to handle the AI process
 */

public class AI_Process extends AsyncTask<Object, Integer, Long>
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
      wait = (ProgressBar) obj[1];
      frag = (MapFragment) obj[2];
      data = (AI_Data) obj[3];
      HashMap<Integer, GridCell> terMap = (HashMap<Integer, GridCell>) obj[4];
      HashMap<Unit, List<String>> msgList = (HashMap<Unit, List<String>>) obj[5];
       retVal = 0;
       // default side to use is AI
       List<Unit> side = frag.enemyUnits;

       try
      {
         // track current turn
         scn = act.currentScenario;

         // When runState is 2, the turn counter is not advanced and the roles swap. A turn of -1
         // means the game has not started, so the first advance makes it turn 1.
         if (act.runState != 2)
         {
             if (scn.currentTurn == -1) scn.currentTurn = 0;

             scn.currentTurn++;
         }

         // consolidate FPs
         data.consolodateUnitFP(scn);

         // pick which units play the AI side
         if (act.runState != 2)
         {
             // put AI units into regions (AI side)
             data.setUnitsIntoRegions(scn, frag.enemyUnits, frag.friendlyUnits);
         } else {
             // Here the friendly units play the AI side, and their allocation IDs are the ones
             // cleared below.
             data.setUnitsIntoRegions(scn, frag.friendlyUnits, frag.enemyUnits);
             side = frag.friendlyUnits;
           }


         // check to see if either side is visible
         data.checkForVisibleUnits();

         // calculate the strategic situation between the sides
         data.calcStrategicSituation(scn, true);
         // Order matters here. The AI status is set by the first call, while the second call
         // leaves the force ratios in the human perspective.
         data.calcStrategicSituation(scn, false);

         // calculate regional situations (for both sides)
         data.calcRegionalSituations();

         // calculate importance of each region
         data.calcRegionalImportanceRating(scn.terrainList);

         // clear the allocation ID for all units
         for (Unit unit : side) unit.missionAllocationID = 0;

         // set region missions
         data.setRegionMissions(scn, msgList);

         // set missions and orders for unassigned units
         data.useUnallocatedUnits(frag, terMap, scn, msgList);

         // issue orders for each region
         data.issueRegionOrders(frag, terMap, msgList);
      }
      catch (Exception ex)
      {
         // Any failure gives 2. onPostExecute still hides the wheel and executes the turn either
         // way.
         retVal = 2;
      }
      return retVal;
   }


   // what to do after completion
   @Override
   protected void onPostExecute(Long rv)
   {
      long finalRetVal = rv.longValue();
      super.onPostExecute(rv);

      // hide wait progress bar
      wait.setVisibility(View.INVISIBLE);

      // execute current turn
      frag.executeTurn();
   }
}
