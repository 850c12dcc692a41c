// Stand-in for the maker's tree view library (not served): a node of the tree, with its row holder.
package ralravan.androidtreeview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class TreeNode
{
	public interface TreeNodeClickListener
	{
		void onClick(TreeNode node, Object value);
	}

	public interface TreeNodeLongClickListener
	{
		boolean onLongClick(TreeNode node, Object value);
	}

	private final Object value;
	private final List<TreeNode> children = new ArrayList<TreeNode>();
	private TreeNode parent;
	private boolean expanded;
	boolean selected;
	BaseNodeViewHolder holder;

	public TreeNode(Object value)
	{
		this.value = value;
	}

	public static TreeNode root()
	{
		return new TreeNode(null);
	}

	public TreeNode addChild(TreeNode child)
	{
		child.parent = this;
		children.add(child);
		return this;
	}

	public TreeNode addChildren(List<TreeNode> nodes)
	{
		for (TreeNode n : nodes) addChild(n);
		return this;
	}

	/** Removes the child and returns the index it had, or -1. */
	public int deleteChild(TreeNode child)
	{
		int index = children.indexOf(child);
		if (index >= 0) children.remove(index);
		return index;
	}

	/** A copy, so callers may delete while they walk it. */
	public List<TreeNode> getChildren()
	{
		return new ArrayList<TreeNode>(children);
	}

	public TreeNode getParent()
	{
		return parent;
	}

	public TreeNode getRoot()
	{
		TreeNode n = this;
		while (n.parent != null) n = n.parent;
		return n;
	}

	public BaseNodeViewHolder getViewHolder()
	{
		return holder;
	}

	public Object getValue()
	{
		return value;
	}

	public boolean isExpanded()
	{
		return expanded;
	}

	void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
	}

	/** The root is level 0, its children level 1. */
	public int getLevel()
	{
		int level = 0;
		for (TreeNode n = parent; n != null; n = n.parent) level++;
		return level;
	}

	public static abstract class BaseNodeViewHolder<E>
	{
		protected final Context context;
		AndroidTreeView treeView;
		LinearLayout view;
		LinearLayout childContainer;

		public BaseNodeViewHolder(Context context)
		{
			this.context = context;
		}

		public abstract View createNodeView(TreeNode node, E value);

		public void toggle(boolean active)
		{
		}

		/** The node's row with the container of its children below it. */
		public View getView()
		{
			return view;
		}

		public AndroidTreeView getTreeView()
		{
			return treeView;
		}
	}
}
