/*
 * Builds a dialog that shows one force of the current scenario for editing: its name in a text
 * field, its flag in one image spinner and its colour in another, each preselected from the
 * force's stored values. The constructor reads the force through the MainActivity passed as
 * context. Nothing is written back until Update is called, which copies the two spinner positions
 * and the name text into that same force entry. Callers attach one click listener to both buttons
 * through setListener and decide there whether to call Update.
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
import ralravan.wargameconstructor2.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the Dialog box for editing force details
 *
 */
public class EditForceDialog extends Dialog {
	/**
	 * Index into the current scenario's force array; every read and every write of the force goes
	 * through it.
	 */
	private int forceID;
	public MainActivity act;
	public boolean returnValue = false;
	
	public EditForceDialog(Context context, String title, int forceId, String positiveText, String negativeText ) {
        super(context);
        forceID = forceId;
        // The cast means the dialog only works when created with a MainActivity as its context;
        // any other context throws ClassCastException here.
        act = (MainActivity) context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.editforce);
        
        Button btn = (Button) findViewById(R.id.btnOK);
        btn.setText(positiveText);
        
        Button btn1 = (Button) findViewById(R.id.btnCancel);
        btn1.setText(negativeText);
        
        TextView txt = (TextView) findViewById(R.id.textView1);
        txt.setText(title);
 
        // Set the force name
        TextView txtName = (TextView) findViewById(R.id.txtName);
        // The name field starts with the stored name, and Update writes whatever text it then
        // holds back to the force.
        txtName.setText(act.currentScenario.force[forceId].ForceName);
        
        // Set up the flag list box
        Spinner spinner = (Spinner) findViewById(R.id.spnItems);
        List<ImageListItem> listItems = new ArrayList<ImageListItem>();
        // One item per flag, with an empty label and the flag number as its value, so a spinner
        // position equals a flag number.
        for (int i=0; i<ImageControl.getNumberOfFlags(); i++)
        {
            ImageListItem item = new ImageListItem("", i);
            listItems.add(item);
        }
        ListImageAdapter adapter = new ListImageAdapter(act, listItems, ListImageAdapter.adapterType.Flags, 0);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
        spinner.setAdapter(adapter); 
        // A negative stored flag, such as -1, is shown as position 0 so that setSelection gets a
        // valid index.
        int spinnerPosition = act.currentScenario.force[forceID].forceFlag;
        if (spinnerPosition<0)
        	spinnerPosition = 0;
        spinner.setSelection(spinnerPosition);
        
        // Set up the colour list box
        Spinner spinner1 = (Spinner) findViewById(R.id.spnColor);
        listItems = new ArrayList<ImageListItem>();
        // Colour items follow the same scheme, so a position maps directly to an index into
        // ImageControl.force_color.
        for (int i=0; i<ImageControl.force_color.length; i++)
        {
            ImageListItem item = new ImageListItem("", i);
            listItems.add(item);
        }
        ListImageAdapter adapter1 = new ListImageAdapter(act, listItems, ListImageAdapter.adapterType.Colors, 1);
        spinner1.setAdapter(adapter1);
        spinnerPosition = act.currentScenario.force[forceID].forceColor;
        if(spinnerPosition<0)
        	spinnerPosition = 0;
        spinner1.setSelection(spinnerPosition);
    }


	public void setTitle( String title )
	{
		TextView txt = (TextView)findViewById( R.id.txtTitle );
        txt.setText(title);
	}
	
	
	/**
	 * Copies the selected flag and colour positions and the edited name into the force. A force
	 * whose flag or colour was negative is stored as 0 after this call, because its spinner was
	 * shown at position 0.
	 */
	public void Update()
	{
		Spinner spinner = (Spinner) findViewById(R.id.spnItems);
		act.currentScenario.force[forceID].forceFlag = spinner.getSelectedItemPosition();
		Spinner spinner1 = (Spinner) findViewById(R.id.spnColor);
		act.currentScenario.force[forceID].forceColor = spinner1.getSelectedItemPosition();

        // Set the force name
        TextView txtName = (TextView) findViewById(R.id.txtName);
        act.currentScenario.force[forceID].ForceName = txtName.getText().toString();
	}
	
	/**
	 * Both buttons share this one listener, so it has to tell them apart itself, for example by
	 * view id.
	 */
	public void setListener(View.OnClickListener listener) {
        Button btn = (Button)findViewById(R.id.btnOK);
        btn.setOnClickListener(listener);
        Button btn1 = (Button)findViewById(R.id.btnCancel);
        btn1.setOnClickListener(listener);
    }
}
