/*
 * Builds the victory-location tree for the current scenario from three owner groups, in the order
 * not controlled (-1), force 0 and force 1. Each group lists the locations whose controlledBy
 * equals that owner. The not-controlled group uses a fixed resource colour, and each force group
 * uses its force's entry in ImageControl.force_color, which its locations share. The activity must
 * be set before onCreateView runs.
 */
package ralravan.wargameconstructor2;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ralravan.androidtreeview.AndroidTreeView;
import ralravan.androidtreeview.TreeNode;
import ralravan.wargame.R;
import ralravan.wargameconstructor2.data.VictoryLocation;
import ralravan.wargameconstructor2.utilties.IconTreeItemHolderVL;

/**
 * Victory locations: a node per owner (not controlled, force 0, force 1) with its locations
 * below. The holders' buttons add, edit and delete locations of act.currentScenario in place.
 */
public class VLFragment extends Fragment
{
	private MainActivity act = null;

	public VLFragment() {

	}

	public VLFragment(MainActivity ma)
	{
		act = ma;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		TreeNode root = TreeNode.root();
		// Indexes force[0] and force[1] directly, and a location whose controlledBy lies outside
		// -1..1 appears in no group.
		for (int owner = -1; owner <= 1; owner++)
		{
			String name = "Not Controlled";
			int color = act.getResources().getColor(R.color.DarkGoldenrod);
			if (owner >= 0)
			{
				name = act.currentScenario.force[owner].ForceName;
				color = ImageControl.force_color[act.currentScenario.force[owner].forceColor];
			}
			// Group nodes carry a null location and location nodes carry their own, and both carry
			// the owner index and the scenario.
			TreeNode ownerNode = new TreeNode(new IconTreeItemHolderVL.IconTreeItemVL(name, color, owner, null, act.currentScenario));
			// Scans the whole list once per owner, three passes in all, and keeps list order
			// within each group.
			for (VictoryLocation vl : act.currentScenario.vlList)
			{
				if (vl.controlledBy == owner)
				{
					ownerNode.addChild(new TreeNode(new IconTreeItemHolderVL.IconTreeItemVL(vl.Name, color, owner, vl, act.currentScenario)));
				}
			}
			root.addChild(ownerNode);
		}

		AndroidTreeView tView = new AndroidTreeView(act, root);
		tView.setDefaultAnimation(true);
		tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
		tView.setDefaultViewHolder(IconTreeItemHolderVL.class);
		return tView.getView();
	}

	public void setActivity(MainActivity act) { this.act = act; }

	public void cleanUp()
	{

	}
}
