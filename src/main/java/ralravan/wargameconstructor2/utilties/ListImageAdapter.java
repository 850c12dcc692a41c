/*
 * Feeds a list view with rows of text and an image taken from ImageListItem entries, with the
 * image source chosen by the adapter type given at construction. The row whose index was passed to
 * setSelected gets a pressed background and blue text. getPosition and getPositionByID map a text
 * or an ID back to the first matching index, or -1 when nothing matches.
 */
package ralravan.wargameconstructor2.utilties;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralravan.wargame.R;
import ralravan.wargameconstructor2.ImageControl;

import java.util.List;

public class ListImageAdapter extends BaseAdapter 
{
	public static enum adapterType {Flags, Colors, Units, VictoryLocations, FlagsUnits}
	private LayoutInflater inflater;
	private List<ImageListItem> mList;
	/**
	 * -1 means no row is highlighted.
	 */
	private int selectedItem = -1;
	private adapterType type;
	/**
	 * Symbol color passed to unit symbol rendering for the Flags, Units and FlagsUnits types.
	 */
	int color;
	private Context c;

	public ListImageAdapter(Context context, List<ImageListItem> list, adapterType t, int col)
	{	
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList = list;
		type = t;
		color = col;
		c = context;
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
		return position;
	}

	public int getPosition(String s)
	{
		int retVal = -1;
		for(int i = 0; i < mList.size(); i++)
		{
			if(mList.get(i).getText().equals(s))
			{
				retVal = i;
				break;
			}
		}
		return retVal;
	}
	
	/**
	 * Takes effect the next time rows are drawn; nothing here asks the list to redraw.
	 */
	public void setSelected(int sel)
	{
		selectedItem = sel;
	}
	public int getPositionByID(String s)
	{
		int retVal = -1;
		for(int i = 0; i < mList.size(); i++)
		{
			if(mList.get(i).getID().equals(s))
			{
				retVal = i;
				break;
			}
		}
		return retVal;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = inflater.inflate(R.layout.listitemimage, null);
		LinearLayout  ActiveItem = (LinearLayout)v;

		TextView text = (TextView) v.findViewById(R.id.itemtext);
		text.setText(mList.get(position).getText());
		
		if(position == selectedItem)
		{
			ActiveItem.setBackgroundResource(R.drawable.list_selector_pressed);
			text.setTextColor(Color.BLUE);
		}
		else
			ActiveItem.setBackgroundResource(R.drawable.panel);
		
		int ord;
		int len;
		ImageView image = (ImageView) v.findViewById(R.id.itemimage);
		switch(type)
		{
			// Image ids share one index range: below the length of unit_symbol they select a unit
			// symbol, and from that length up a flag at the id minus that length. With a length of
			// 10, id 12 draws flag 2.
			case FlagsUnits:
				ord = mList.get(position).getImageid();
				len = ImageControl.unit_symbol.length;
				if(ord < len)
					image.setImageBitmap(ImageControl.getUnitSymbolByOrd(ord, color));
				else
					image.setImageBitmap(ImageControl.getFlag(ord-len));
				break;
			case Flags:
				ord = mList.get(position).getImageid();
				// Negative ids go to the unit symbol renderer unchanged; zero and above are flag
				// indexes.
				if(ord < 0)
					image.setImageBitmap(ImageControl.getUnitSymbolByOrd(ord, color));
				else
					image.setImageBitmap(ImageControl.getFlag(ord));
				break;
			case VictoryLocations:
				// No image is set, so the row shows whatever the layout's ImageView holds.
				break;
			case Colors:
				// Here the image id carries a color, which is used to draw unit symbol 0.
				image.setImageBitmap(ImageControl.getUnitSymbolByOrd(0, mList.get(position).getImageid()));
				break;
			case Units:
				image.setImageBitmap(ImageControl.getUnitSymbolByOrd(mList.get(position).getImageid(), color));
				break;
	    }
		
		return v;
	}
}
