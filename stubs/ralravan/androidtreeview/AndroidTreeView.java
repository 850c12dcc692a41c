// Stand-in for the maker's tree view library (not served): shows a TreeNode tree as nested rows.
package ralravan.androidtreeview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the tree as nested vertical LinearLayouts inside a ScrollView. Each node's row is built
 * once by a holder made by reflection from the default holder class. Expanding a node refills its
 * hidden child container. The expanded paths can be saved and restored as text.
 */
public class AndroidTreeView
{
	private final Context context;
	private final TreeNode root;
	private LinearLayout rootContainer;
	private int containerStyle;
	private Class<? extends TreeNode.BaseNodeViewHolder> holderClass;
	private TreeNode.TreeNodeClickListener clickListener;
	private TreeNode.TreeNodeLongClickListener longClickListener;
	private boolean autoToggle = true;

	public AndroidTreeView(Context context, TreeNode root)
	{
		this.context = context;
		this.root = root;
	}

	/**
	 * Accepted and ignored here, so expanding and collapsing never animate, unlike the real
	 * library.
	 */
	public void setDefaultAnimation(boolean animate) { }
	/**
	 * Ignored here, so no node holder is switched into selection mode as in the real library.
	 */
	public void setSelectionModeEnabled(boolean enabled) { }
	public void setDefaultContainerStyle(int style) { containerStyle = style; }
	public void setDefaultViewHolder(Class<? extends TreeNode.BaseNodeViewHolder> cls) { holderClass = cls; }
	public void setDefaultNodeClickListener(TreeNode.TreeNodeClickListener listener) { clickListener = listener; }
	public void setDefaultNodeLongClickListener(TreeNode.TreeNodeLongClickListener listener) { longClickListener = listener; }
	public void setUseAutoToggle(boolean autoToggle) { this.autoToggle = autoToggle; }

	public View getView()
	{
		rootContainer = new LinearLayout(context);
		rootContainer.setOrientation(LinearLayout.VERTICAL);
		expandNode(root);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(rootContainer);
		return scroll;
	}

	public void toggleNode(TreeNode node)
	{
		if (node.isExpanded()) collapseNode(node);
		else expandNode(node);
	}

	public void expandNode(TreeNode node)
	{
		ViewGroup container = containerOf(node);
		node.setExpanded(true);
		if (container == null) return;
		container.removeAllViews();
		for (TreeNode child : node.getChildren())
		{
			container.addView(nodeView(child));
			if (child.isExpanded()) expandNode(child);
		}
		container.setVisibility(View.VISIBLE);
		if (node.holder != null) node.holder.toggle(true);
	}

	public void collapseNode(TreeNode node)
	{
		node.setExpanded(false);
		ViewGroup container = containerOf(node);
		if (container == null) return;
		container.removeAllViews();
		if (node != root) container.setVisibility(View.GONE);
		if (node.holder != null) node.holder.toggle(false);
	}

	public void collapseAll()
	{
		for (TreeNode n : allNodes(root, false)) collapseNode(n);
	}

	public void addNode(TreeNode parent, TreeNode node)
	{
		parent.addChild(node);
		ViewGroup container = containerOf(parent);
		if (parent.isExpanded() && container != null) container.addView(nodeView(node));
	}

	public void removeNode(TreeNode node)
	{
		TreeNode parent = node.getParent();
		if (parent != null) parent.deleteChild(node);
		View view = node.holder == null ? null : node.holder.getView();
		if (view != null && view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
	}

	public void selectAll(boolean skipCollapsed)
	{
		for (TreeNode n : allNodes(root, skipCollapsed)) n.selected = true;
	}

	public List<TreeNode> getSelected()
	{
		List<TreeNode> selected = new ArrayList<TreeNode>();
		for (TreeNode n : allNodes(root, false))
			if (n.selected) selected.add(n);
		return selected;
	}

	/** The paths of the expanded nodes, as child indexes joined by ':' and separated by ';'. */
	public String getSaveState()
	{
		StringBuilder state = new StringBuilder();
		saveState(root, "", state);
		return state.toString();
	}

	public void restoreState(String state)
	{
		for (String path : state.split(";"))
		{
			if (path.isEmpty()) continue;
			TreeNode n = root;
			for (String index : path.split(":"))
			{
				List<TreeNode> children = n.getChildren();
				int i = Integer.parseInt(index);
				if (i >= children.size()) break;
				n = children.get(i);
			}
			expandNode(n);
		}
	}

	private void saveState(TreeNode node, String path, StringBuilder state)
	{
		List<TreeNode> children = node.getChildren();
		for (int i = 0; i < children.size(); i++)
		{
			String childPath = path.isEmpty() ? "" + i : path + ":" + i;
			if (children.get(i).isExpanded())
			{
				state.append(childPath).append(';');
				saveState(children.get(i), childPath, state);
			}
		}
	}

	private List<TreeNode> allNodes(TreeNode node, boolean skipCollapsed)
	{
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		for (TreeNode child : node.getChildren())
		{
			nodes.add(child);
			if (!skipCollapsed || child.isExpanded()) nodes.addAll(allNodes(child, skipCollapsed));
		}
		return nodes;
	}

	private ViewGroup containerOf(TreeNode node)
	{
		if (node == root) return rootContainer;
		return node.holder == null ? null : node.holder.childContainer;
	}

	@SuppressWarnings("unchecked")
	private View nodeView(final TreeNode node)
	{
		TreeNode.BaseNodeViewHolder holder = node.holder;
		if (holder == null)
		{
			try
			{
				holder = holderClass.getConstructor(Context.class).newInstance(context);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			holder.treeView = this;
			node.holder = holder;
			View row = holder.createNodeView(node, node.getValue());
			row.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (clickListener != null) clickListener.onClick(node, node.getValue());
					if (autoToggle) toggleNode(node);
				}
			});
			row.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					return longClickListener != null && longClickListener.onLongClick(node, node.getValue());
				}
			});
			holder.childContainer = new LinearLayout(context, null, 0, containerStyle);
			holder.childContainer.setOrientation(LinearLayout.VERTICAL);
			holder.childContainer.setVisibility(View.GONE);
			holder.view = new LinearLayout(context);
			holder.view.setOrientation(LinearLayout.VERTICAL);
			holder.view.addView(row);
			holder.view.addView(holder.childContainer);
		}
		if (holder.view.getParent() != null) ((ViewGroup) holder.view.getParent()).removeView(holder.view);
		return holder.view;
	}
}
