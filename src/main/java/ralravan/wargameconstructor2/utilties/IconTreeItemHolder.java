/*
 * Builds the row view for each node of a tree of forces and their units, and keeps the unit data
 * in step with that tree. createNodeView fills a row with text and a color from the force color
 * table and wires three buttons: add a child unit, delete a unit, or open a unit editor. Adding
 * and deleting change the unit lists and the tree nodes together. The editor gets this holder and
 * a reflected handle to refresh, which redraws the row from the edited unit. The holder remembers
 * the last unit it created and passes it to setDefaults for the next fighting unit.
 */
package ralravan.wargameconstructor2.utilties;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ralravan.androidtreeview.PrintView;
import ralravan.androidtreeview.TreeNode;
import ralravan.wargame.R;
import ralravan.wargameconstructor2.ImageControl;
import ralravan.wargameconstructor2.data.Force;
import ralravan.wargameconstructor2.data.Scenario;
import ralravan.wargameconstructor2.data.Unit;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Holder with icon support
 */
public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {

	private PrintView arrowView;
	private TextView tvValue;
	/**
	 * selNode and selITI hold the node and item last passed to createNodeView; UpdateSelectedNode
	 * redraws from them, so they must be set before refresh is called.
	 */
	private TreeNode selNode = null;
	private IconTreeItem selITI = null;
	private Scenario scn = null;
	/**
	 * Shared by every add click handled by this holder, and passed to setDefaults so a new
	 * fighting unit can take values from the previous one.
	 */
	private Unit lastUnitCreated = null;

	private Context context = null;
    
    public IconTreeItemHolder(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View createNodeView(final TreeNode node, IconTreeItem value) {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.layout_icon_node, null, false);
        final IconTreeItemHolder holder = this;
        final IconTreeItem itemValue = value;

        selITI = value;
        selNode = node;

        tvValue = (TextView) view.findViewById(R.id.node_value);
        tvValue.setText(value.text);
        // value.color is an index into ImageControl.force_color, not a color, so it must lie
        // within that array.
        tvValue.setTextColor(ImageControl.force_color[value.color]);

        arrowView = (PrintView) view.findViewById(R.id.arrow_icon);
        arrowView.setIconColor(ImageControl.force_color[value.color]);

        view.findViewById(R.id.btn_addFolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	final int color = ((IconTreeItem)node.getValue()).color;
            	final Unit unit = ((IconTreeItem)node.getValue()).unit;
            	final Force force = ((IconTreeItem)node.getValue()).force;
            	final Scenario scn = ((IconTreeItem)node.getValue()).scn;
            	// The positive button ("Command") or the negative one ("Fight") decides, in the
            	// listener below, whether the new unit is a command unit.
            	final QuestionDialog d = new QuestionDialog( view.getContext(), "Organization", "Command or Fighting Unit ?", "Command", "Fight", false );

            	View.OnClickListener listen = new View.OnClickListener() {
            		public void onClick(View view) {
            			d.dismiss();
            			int idx = 0;
            			Unit newUnit;
            			// A non-null force means the clicked row is a force, so the new unit goes
            			// into that force's top-level unitList; otherwise the row is a unit and
            			// the new unit becomes one of its childUnits.
            			if (force != null) {
    	        			newUnit = new Unit();
    	        			force.unitList.add(newUnit);
            			}
            			else {
    	        			newUnit = new Unit();
    	        			unit.childUnits.add(newUnit);
    	        		}
    	        		newUnit.parentForce = ((IconTreeItem)node.getValue()).force;
    	        		newUnit.parentUnit = ((IconTreeItem)node.getValue()).unit;
    	        		// Items for unit rows carry no force, so a child unit takes its force from
    	        		// its parent unit.
    	        		if (newUnit.parentForce == null) newUnit.parentForce = newUnit.parentUnit.parentForce;
    	        		
    			        Unit.UnitSize size;
    	        		// A child unit takes the size id after its parent's: parent id 3 gives
    	        		// fromInt(4), while a parent id above 8 gives SQUAD. A top-level unit
    	        		// takes the scenario's topLevelUnitSize.
    	        		if ( newUnit.parentUnit != null ) {
	    	                idx = newUnit.parentUnit.unitSize.getId();
	    	        		if ( idx <= 8 ) {
	    	        			size = Unit.UnitSize.fromInt( ++idx );
	    	        		}
	    	        		else size = Unit.UnitSize.SQUAD;
    	        		}
    	        		else {
    	        			size = Unit.UnitSize.fromInt( scn.topLevelUnitSize );
    	        		}
    	        		
    		        	newUnit.unitSize = size;
    		        	// The name comes from the parent force, so names are numbered per force
    		        	// and size.
    		        	newUnit.Name = newUnit.parentForce.getNextUnitName(size);

    		        	// Only the Command button makes a command unit, and never at SQUAD size; a
    		        	// squad chosen as Command falls to the fighting branch. Command units use
    		        	// the force flag as their symbol.
    		        	if (((Button)view).getId() == R.id.btnPositive && newUnit.unitSize != Unit.UnitSize.SQUAD) {
    		        		newUnit.setCommandUnit(true);
    	        			newUnit.unitSymbol = newUnit.parentForce.forceFlag;
    	        			newUnit.useFlagSymbol = true;
    		        	}
    		        	else {
    						newUnit.setCommandUnit(false);
    						// A fighting child copies its parent's symbol unless the parent shows
    						// a flag, in which case it gets symbol 1; a top-level fighting unit
    						// keeps the symbol set by new Unit().
    						if (newUnit.parentUnit != null) {
    			        		if (! newUnit.parentUnit.useFlagSymbol) {
    		    					newUnit.unitSymbol = newUnit.parentUnit.unitSymbol;
    			        		}
    			        		else {
    		    					newUnit.unitSymbol = 1;
    			        		}
    						}
        					newUnit.useFlagSymbol = false;
    		        		newUnit.setDefaults(scn, lastUnitCreated);
    		        	}
    		        	lastUnitCreated = newUnit;
            	        // The new item has no force, so a later add on this row takes the
            	        // childUnits branch above.
            	        final TreeNode newNode = new TreeNode(new IconTreeItem(scn, newUnit.Name, color, null, newUnit));
    		        	getTreeView().addNode(node, newNode);
    		        	getTreeView().expandNode(node);
            		}
            	};

            	d.setListener(listen);
            	d.show();
            }
        });

        view.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
	        	final QuestionDialog d = new QuestionDialog( view.getContext(), "Delete Unit", "Confirm Delete ?", "Delete", "Cancel", false );
            	View.OnClickListener listen = new View.OnClickListener() {

            		public void onClick(View view) {
            			d.dismiss();
            			if (((Button)view).getId() == R.id.btnPositive) {
	            			// rem from parent
            				Unit unit = ((IconTreeItem)node.getValue()).unit;
            				// The unit is removed from its parent's childUnits if it has a parent
            				// unit, otherwise from its force's unitList, and then its node is
            				// removed from the tree.
            				Unit parent = unit.parentUnit;
            				if (parent != null) parent.childUnits.remove(unit);
            				else unit.parentForce.unitList.remove(unit);
	            			
	        				getTreeView().removeNode(node);
            			}
            		}
        		};
	        	d.setListener(listen);
	        	d.show();
            }
        });

        view.findViewById(R.id.btn_editUnit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Method callback = null;
            	try {
					// getMethod with null parameter types looks up the public no-argument refresh;
					// if the lookup fails, callback stays null and is still passed to the dialog.
					callback = IconTreeItemHolder.class.getMethod("refresh", (Class<?>[]) null);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}

                if ( itemValue.unit != null ) {
			    	UnitEditDialog uDlg = new UnitEditDialog( view.getContext(), itemValue.unit, holder, callback); 
			    	uDlg.show();
                }
            }
        });

        // Level-1 nodes are force rows: they cannot be deleted or edited and show the force flag.
        // Unit rows show the unit symbol, and non-command units hide the arrow and add button
        // because they take no children.
        if ( node.getLevel() == 1 ) {
            final Force force = value.force;
            view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
            
            ImageView image = (ImageView)view.findViewById(R.id.flagimage);
        	image.setImageBitmap( ImageControl.getFlag( force.forceFlag ) );

            view.findViewById(R.id.btn_editUnit).setVisibility(View.GONE);
        }
        else {
            final Unit unit = value.unit;
            
            ImageView image = (ImageView)view.findViewById(R.id.flagimage);
        	image.setImageBitmap( ImageControl.getUnitSymbol( unit ) );

        	if ( ! unit.isCommandUnit() ) {
        		arrowView.setVisibility(View.INVISIBLE);
        		view.findViewById(R.id.btn_addFolder).setVisibility(View.GONE);
        	}
        }
        return view;
    }

    public void refresh() {
    	UpdateSelectedNode();
    }

    /**
     * Redraws the remembered row through getView(), so the row must already have been created. The
     * arrow color now comes from the unit's force rather than the item. If an edit turned the unit
     * into a non-command unit, its child nodes are removed from the tree and childUnits is
     * cleared.
     */
    private void UpdateSelectedNode() {
		if ( selNode != null ) {
	        tvValue = (TextView) getView().findViewById(R.id.node_value);
	        tvValue.setText(selITI.unit.Name);
	
	        arrowView = (PrintView) getView().findViewById(R.id.arrow_icon);
	        arrowView.setIconColor(ImageControl.force_color[selITI.unit.parentForce.forceColor]);
	
	        ImageView image = (ImageView)getView().findViewById(R.id.flagimage);
	    	image.setImageBitmap( ImageControl.getUnitSymbol( selITI.unit ) );
	
	        if ( ! selITI.unit.isCommandUnit() ) {
	    		// The children are copied first so that removing nodes does not change the list
	    		// being iterated.
	    		List<TreeNode> list = new ArrayList<TreeNode>();
	    		for ( TreeNode n : selNode.getChildren() ) {
	    			list.add( n );
	    		}
	    		for ( TreeNode n : list ) {
    				getTreeView().removeNode( n );
	    		}
	    		selITI.unit.childUnits.clear();
	        	
	    		arrowView.setVisibility(View.INVISIBLE);
	    		getView().findViewById(R.id.btn_addFolder).setVisibility(View.GONE);
	    	}
	        else {
	    		getView().findViewById(R.id.btn_addFolder).setVisibility(View.VISIBLE);
	    		arrowView.setVisibility(View.VISIBLE);
	        }
		}
    }
    
	@Override
    public void toggle(boolean active) {
        // Shows the down arrow when the node is expanded and the right arrow when it is collapsed.
        arrowView.setIconText(context.getResources().getString(active ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right));
    }

    /**
     * The value held by each node: force is set only for force rows and unit only for unit rows,
     * which is how the add handler tells them apart.
     */
    public static class IconTreeItem {
        public String text;
        public int color;
        public Force force;
        public Unit unit;
        public Scenario scn;
        
        public IconTreeItem( Scenario scn, String text, int color, Force force, Unit unit ) {
            this.text = text;
        	this.color = color;
            this.force = force;
            this.unit = unit;
            this.scn = scn;
        }
    }
}
