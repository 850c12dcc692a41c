/*
 * Builds the order-of-battle tree for the activity's current scenario each time the view is
 * created. It adds one node per force, puts that force's units below it, and nests sub-units
 * recursively through unitNode, with every node in a force's branch carrying that force's colour.
 * A force node's item carries the force and a null unit, and a unit node's item carries the unit
 * and a null force. The activity must be set, by constructor or setActivity, before onCreateView
 * runs, because every step reads act.currentScenario.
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
import ralravan.wargameconstructor2.data.Force;
import ralravan.wargameconstructor2.data.Unit;
import ralravan.wargameconstructor2.utilties.IconTreeItemHolder;

/**
 * Order of battle: a node per force with its units below, nested by command. The holders' buttons
 * add, edit and delete units of act.currentScenario in place.
 */
public class OOBFragment extends Fragment
{
	/**
	 * Null after the no-argument constructor until setActivity is called, and onCreateView
	 * dereferences it without a check.
	 */
	private MainActivity act = null;

	public OOBFragment() {

	}

	public OOBFragment(MainActivity ma)
	{
		act = ma;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		TreeNode root = TreeNode.root();
		for (Force force : act.currentScenario.force)
		{
			TreeNode forceNode = new TreeNode(new IconTreeItemHolder.IconTreeItem(act.currentScenario, force.ForceName, force.forceColor, force, null));
			for (Unit unit : force.unitList)
			{
				forceNode.addChild(unitNode(unit, force.forceColor));
			}
			root.addChild(forceNode);
		}

		AndroidTreeView tView = new AndroidTreeView(act, root);
		tView.setDefaultAnimation(true);
		tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
		tView.setDefaultViewHolder(IconTreeItemHolder.class);
		return tView.getView();
	}

	/**
	 * Depth-first recursion with no depth limit: a unit with two children, one of which has a
	 * child of its own, yields a subtree of four nodes.
	 */
	private TreeNode unitNode(Unit unit, int color)
	{
		TreeNode node = new TreeNode(new IconTreeItemHolder.IconTreeItem(act.currentScenario, unit.Name, color, null, unit));
		for (Unit child : unit.childUnits)
		{
			node.addChild(unitNode(child, color));
		}
		return node;
	}

	public void setActivity(MainActivity act) { this.act = act; }

	public void cleanUp()
	{

	}
}
