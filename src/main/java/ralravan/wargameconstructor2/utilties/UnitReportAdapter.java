/*
 * Feeds an expandable list with one turn's results: each group is a unit belonging to the given
 * force, and its children are the message strings stored for that unit in turnResults. The
 * constructor picks the units once. The view methods then look up the messages by unit on every
 * call, so they read the caller's map and lists directly. Group order follows the HashMap's
 * iteration order. The context must be a MainActivity, or the constructor's cast throws
 * ClassCastException.
 */
package ralravan.wargameconstructor2.utilties;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ralravan.wargame.R;
import ralravan.wargameconstructor2.ImageControl;
import ralravan.wargameconstructor2.MainActivity;
import ralravan.wargameconstructor2.data.Force;
import ralravan.wargameconstructor2.data.Unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnitReportAdapter extends BaseExpandableListAdapter {

    private MainActivity act;
    private HashMap<Unit, List<String>> turnResults;
    private List<Unit> unitList;

    public UnitReportAdapter(Context context, HashMap<Unit, List<String>> turnResults, Force force) {
        this.act = (MainActivity)context;
        this.turnResults = turnResults;
        this.unitList = new ArrayList<Unit>();

        for (Map.Entry<Unit, List<String>> entry : turnResults.entrySet()) {
            Unit unit = entry.getKey();
            // Null keys are skipped, and the force is matched by reference, so only units whose
            // parentForce is this exact object are listed.
            if (unit != null && unit.parentForce == force) {
                unitList.add(unit);
            }
        }
    }

    @Override
    public Object getChild(int group, int position) {
        // The views work from indexes directly, so child and group objects are null and all ids
        // are 0.
        return null;
    }

    @Override
    public long getChildId(int group, int position) {
        return 0;
    }

    @Override
    public View getChildView(int group, int position, boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; a new one is inflated without a parent.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)this.act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_tiny, null);
        }

        // The group index selects the unit, and the child position indexes into that unit's
        // message list.
        Unit unit = unitList.get(group);
        List<String> list = turnResults.get(unit);
        String message = list.get(position);

        TextView tvMessage = (TextView)convertView.findViewById(R.id.item_message);
        tvMessage.setText(message);
        return convertView;
    }

    @Override
    public int getChildrenCount(int group) {
        Unit unit = unitList.get(group);
        List<String> list = turnResults.get(unit);
        // Each listed unit must map to a non-null list; an empty list gives a group with no
        // children.
        return list.size();
    }

    @Override
    public Object getGroup(int group) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return unitList.size();
    }

    @Override
    public long getGroupId(int arg0) {
        return 0;
    }

    @Override
    public View getGroupView(int group, boolean expanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)this.act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.exp_list_item_image, null);
        }

        Unit unit = unitList.get(group);
        TextView tvUnitName = (TextView) convertView.findViewById(R.id.itemtext);
        ImageView img = (ImageView)convertView.findViewById(R.id.itemimage);
        img.setImageBitmap(ImageControl.getUnitSymbol(unit));
        tvUnitName.setText(unit.Name);
        // A destroyed unit's name is drawn in light grey, a living one's in black.
        if (unit.isDestroyed()) tvUnitName.setTextColor(act.getResources().getColor(R.color.LightGrey));
        else tvUnitName.setTextColor(act.getResources().getColor(R.color.Black));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False, consistent with every id being 0.
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return false;
    }
}
