/*
 * Shows a single image spinner that lists unit symbols, flags or both, and reports the chosen list
 * position. Items are numbered consecutively, so with BOTH the unit symbols fill the first
 * positions and flag k sits at position unit_symbol.length + k. Only the OK button gets the
 * caller's listener, which reads getSelectedOrdinal.
 */
package ralravan.wargameconstructor2.utilties;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import ralravan.wargame.R;
import ralravan.wargameconstructor2.ImageControl;

import java.util.ArrayList;
import java.util.List;

/**
 * This provides the dialog allowing spinner control selection
 *
 */
public class EditSpinnerDialog extends Dialog {

    public enum SpinnerType { FLAGS, UNITSYMBOLS, BOTH } 
	
	public EditSpinnerDialog(Context context, String title, SpinnerType type, int defOrd ) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_spinner);
        
        TextView txt = (TextView) findViewById(R.id.txtTitle);
        txt.setText(title);
 
        // Set up the flag list box
        Spinner spinner = (Spinner) findViewById(R.id.spnItems);
        List<ImageListItem> listItems = new ArrayList<ImageListItem>();
        // Start by getting the unit symbols
        int ord = 0;
        if (type == SpinnerType.UNITSYMBOLS || type == SpinnerType.BOTH)
        {
        	for (int i=0; i< ImageControl.unit_symbol.length; i++)
        	{
        		ImageListItem item = new ImageListItem("", ord);
        		ord++;
        		listItems.add(item);
        	}
        }
        // Now add the flags
        if (type == SpinnerType.FLAGS || type == SpinnerType.BOTH)
        {
        	for (int i=0; i< ImageControl.getNumberOfFlags(); i++)
        	{
        		ImageListItem item = new ImageListItem("", ord);
        		ord++;
        		listItems.add(item);
        	}        	
        }
        ListImageAdapter adapter = new ListImageAdapter(context, listItems, ListImageAdapter.adapterType.FlagsUnits, 0);
        spinner.setAdapter(adapter);
        // defOrd is a list position, so with BOTH a flag's number must be offset by the count of
        // unit symbols.
        spinner.setSelection(defOrd);
    }

	
	/**
	 * Returns the raw list position. In FLAGS mode this equals the flag number, and in UNITSYMBOLS
	 * mode it equals the symbol number.
	 */
	public int getSelectedOrdinal()
	{
		Spinner spinner = (Spinner)findViewById( R.id.spnItems );
        int retVal = spinner.getSelectedItemPosition();
        
        return retVal;
	}

	
	public void setListener(View.OnClickListener listener) {
        Button btn = (Button)findViewById(R.id.btnOK);
        btn.setOnClickListener(listener);
    }
}
