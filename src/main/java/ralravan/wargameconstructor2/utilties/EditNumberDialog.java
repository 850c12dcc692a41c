/*
 * Shows a dialog with a title, a numeric text field filled from a caller-supplied string, and two
 * buttons whose labels the caller sets. One click listener, set through setListener, receives
 * presses of either button. The caller can then read the entry as a float with getEditText.
 */
package ralravan.wargameconstructor2.utilties;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ralravan.wargame.R;

/**
 * This is a simple specialized dialog for editing a numeric which may be positive or negative
 *
 */
public class EditNumberDialog extends Dialog {

	public boolean returnValue = false;
	
	public EditNumberDialog(Context context, String title, String value, String positiveText, String negativeText ) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.editnumber_dialog);
        Button btn = (Button) findViewById(R.id.btnOK);
        btn.setText(positiveText);
        Button btn1 = (Button) findViewById(R.id.btnCancel);
        btn1.setText(negativeText);
        TextView txt = (TextView) findViewById(R.id.txtTitle);
        txt.setText(title);
        EditText ev = (EditText) findViewById(R.id.editValue);
        ev.setText(value); 
    }

	public void setTitle( String title )
	{
		TextView txt = (TextView)findViewById( R.id.txtTitle );
        txt.setText(title);
	}
	
	
	public void setEditText( String value )
	{
		EditText txt = (EditText)findViewById( R.id.editValue );
        txt.setText(value);
	}

	
	/**
	 * Parses the field as a float. An empty or unparsable entry such as "12a" yields 0, so a typed
	 * 0 and bad input return the same value.
	 */
	public float getEditText()
	{
		float retVal = 0;
		try {
			EditText txt = (EditText)findViewById( R.id.editValue );
	        retVal = Float.parseFloat( txt.getText().toString() );
		} catch (NumberFormatException ex ) {}
        
        return retVal;
	}
	
	
	public void setNegativeText(String text)
	{
		// Replace the cancel button text
		 Button btn1 = (Button) findViewById(R.id.btnCancel);
		 btn1.setText( text );
	}

	
	/**
	 * INVISIBLE keeps the button's space in the layout, unlike GONE, so the remaining button does
	 * not shift position.
	 */
	public void turnOffPositive()
	{
		// Hide the positive button
        Button btn = (Button) findViewById(R.id.btnOK);
        btn.setVisibility(View.INVISIBLE);

	}
	
	/**
	 * The same listener receives clicks from both buttons.
	 */
	public void setListener(View.OnClickListener listener)
	{
        Button btn1 = (Button) findViewById(R.id.btnOK);
        btn1.setOnClickListener( listener );
        Button btn2 = (Button)findViewById(R.id.btnCancel);
        btn2.setOnClickListener(listener);
    }
}
