/*
 * Backs a ListView of scenarios. The constructor copies the given list, optionally after a
 * placeholder entry. getView inflates a row for each position showing the name, the description on
 * the next line, and the flag of the first force.
 */
package ralravan.wargameconstructor2.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ralravan.wargame.R;
import ralravan.wargameconstructor2.ImageControl;
import ralravan.wargameconstructor2.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the scenario picker: name, description and the first force's flag. In edit mode
 * (action 0) the first row is the entry with ID "0", which starts a new scenario.
 */
public class ScenarioAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private List<Scenario> mList = new ArrayList<Scenario>();

	public ScenarioAdapter(MainActivity act, List<Scenario> list, int action)
	{
		inflater = act.getLayoutInflater();
		// With action 0 every saved scenario shifts down by one position, so the first saved
		// scenario is at position 1, as the editor test's pickScenario(1) relies on.
		if(action == 0)
		{
			Scenario newScn = new Scenario();
			newScn.ID = "0";
			newScn.Name = "Create a New Scenario";
			newScn.Description = "";
			mList.add(newScn);
		}
		// A null list leaves only the placeholder, or an empty adapter when action is not 0.
		if(list != null) mList.addAll(list);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs change when the list is rebuilt.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is ignored, so each call inflates a new row.
		View v = inflater.inflate(R.layout.listitemimage, null);
		Scenario scn = mList.get(position);
		TextView text = (TextView) v.findViewById(R.id.itemtext);
		text.setText(scn.Name + "\n" + scn.Description);
		ImageView image = (ImageView) v.findViewById(R.id.itemimage);
		// Reads force[0] for every row, including the placeholder, so a freshly built Scenario
		// must already have a first force.
		image.setImageBitmap(ImageControl.getFlag(scn.force[0].forceFlag));
		return v;
	}
}
