/*
 * Builds the rows of the victory-location tree. Level-1 rows are groups that can add locations,
 * and deeper rows are single locations that can be edited or deleted. Adding a location creates a
 * VictoryLocation owned by the group, inserts its node, appends it to the scenario's vlList, then
 * calls refresh on the new node's holder to set its name and color. Deleting removes both the node
 * and the list entry. refresh colors a row by the force that controls the location and is also
 * passed to VLEditDialog as a reflected callback.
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
import ralravan.wargameconstructor2.MainActivity;
import ralravan.wargameconstructor2.data.Scenario;
import ralravan.wargameconstructor2.data.VictoryLocation;

import java.lang.reflect.Method;

/**
 * Holder with icon support
 */
public class IconTreeItemHolderVL extends TreeNode.BaseNodeViewHolder<IconTreeItemHolderVL.IconTreeItemVL> {

	private PrintView arrowView;
	private PrintView iconView;
	private TextView tvValue;
	private TreeNode selNode = null;
	private IconTreeItemVL selITI = null;

	private Context context = null;
    
    public IconTreeItemHolderVL(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View createNodeView(final TreeNode node, IconTreeItemVL value) {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.layout_vl_node, null, false);
        final IconTreeItemHolderVL holder = this;
        final IconTreeItemVL itemValue = value;

        selITI = value;
        selNode = node;

        tvValue = (TextView) view.findViewById(R.id.node_value);
        tvValue.setText(value.text);
        // Here value.color is used as a color, not as an index into the force color table.
        tvValue.setTextColor(value.color);

        arrowView = (PrintView) view.findViewById(R.id.arrow_icon);
        arrowView.setIconColor(value.color);

        iconView = (PrintView) view.findViewById(R.id.flagimage);
        iconView.setIconColor(value.color);
        
        view.findViewById(R.id.btn_addFolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	final int color = ((IconTreeItemVL)node.getValue()).color;
            	int owner = ((IconTreeItemVL)node.getValue()).owner;
            	final Scenario scn = ((IconTreeItemVL)node.getValue()).scn;

    			VictoryLocation vl = new VictoryLocation();
    			// A new location starts controlled by the owner stored on the group row.
    			vl.controlledBy = owner;

            	// The node text is vl.Name as it stands right after construction; refresh below
            	// sets it again from the location.
            	final TreeNode newNode = new TreeNode(new IconTreeItemVL(vl.Name, color, owner, vl, scn));
				getTreeView().addNode(node, newNode);
				getTreeView().expandNode(node);

				scn.vlList.add( vl );

				((IconTreeItemHolderVL) newNode.getViewHolder()).refresh();
            }
        });

        view.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	final QuestionDialog d = new QuestionDialog( view.getContext(), "Delete Victory Location", "Confirm Delete ?", "Delete", "Cancel", false );

            	View.OnClickListener listen = new View.OnClickListener() {

            		public void onClick(View view) {
            			d.dismiss();
            			if (((Button)view).getId() == R.id.btnPositive) {
	            			// rem from parent
            				VictoryLocation vl = ((IconTreeItemVL)node.getValue()).vl;
	        				getTreeView().removeNode(node);
	        				Scenario scn = ((IconTreeItemVL)node.getValue()).scn;
	        				scn.vlList.remove(vl);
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
					callback = IconTreeItemHolderVL.class.getMethod("refresh", (Class<?>[]) null);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}

                if ( itemValue.vl != null ) {
			    	VLEditDialog uDlg = new VLEditDialog( view.getContext(), itemValue.vl, holder, callback); 
			    	uDlg.show();
                }
            }
        });

        // Group rows cannot be deleted or edited; location rows cannot add children and have no
        // arrow.
        if ( node.getLevel() == 1 ) {
            view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
            
            ImageView image = (ImageView)view.findViewById(R.id.flagimage);

            view.findViewById(R.id.btn_editUnit).setVisibility(View.GONE);
        }
        else {
            final VictoryLocation vl = value.vl;
            
            ImageView image = (ImageView)view.findViewById(R.id.flagimage);

            view.findViewById(R.id.btn_addFolder).setVisibility(View.GONE);

            arrowView.setVisibility(View.GONE);
        }
        return view;
    }

    public void refresh() {
    	UpdateSelectedNode();
    }

    /**
     * Casts context to MainActivity, so the holder must be built with that activity. controlledBy
     * 0 uses force[0]'s color and 1 uses force[1]'s; any other value, or a row with no location,
     * keeps DarkGoldenrod. For example, controlledBy 2 gives DarkGoldenrod.
     */
    private void UpdateSelectedNode() {
		if ( selNode != null ) {
			MainActivity act = (MainActivity)context;
			int color = context.getResources().getColor(R.color.DarkGoldenrod);

	        tvValue = (TextView) getView().findViewById(R.id.node_value);
	        if (selITI.vl != null) {
	        	tvValue.setText(selITI.vl.Name);
	        	if ( selITI.vl.controlledBy == 0 ) {
	        		color = ImageControl.force_color[act.currentScenario.force[0].forceColor];
	        	}
	        	if ( selITI.vl.controlledBy == 1 ) {
	        		color = ImageControl.force_color[act.currentScenario.force[1].forceColor];
	        	}
	        }
	        tvValue.setTextColor( color );
	
	        arrowView = (PrintView) getView().findViewById(R.id.arrow_icon);
	        arrowView.setIconColor(color);
	
	        iconView = (PrintView) getView().findViewById(R.id.flagimage);
	        iconView.setIconColor(color);
		}
    }
    
	@Override
    public void toggle(boolean active) {
        // Shows the down arrow when the node is expanded and the right arrow when it is collapsed.
        arrowView.setIconText(context.getResources().getString(active ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right));
    }

    /**
     * vl is set only on location rows; owner is the controlledBy value given to locations added
     * under a group row.
     */
    public static class IconTreeItemVL {
        public String text;
        public int color;
        public int owner;
        public VictoryLocation vl;
        public Scenario scn;
        
        public IconTreeItemVL( String text, int color, int owner, VictoryLocation vl, Scenario scn ) {
            this.text = text;
        	this.color = color;
        	this.owner = owner;
            this.vl = vl;
            this.scn = scn;
        }
    }
}
