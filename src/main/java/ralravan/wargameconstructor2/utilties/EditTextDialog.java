/*
 * Edits a single string in a dialog with caller-labelled OK and Cancel buttons, and opens the soft
 * keyboard when it is constructed. setListener wraps the caller's listener: the first press of
 * either button hides the keyboard, then puts the caller's listener on that button and fires the
 * click again so the caller receives it. The caller reads the result with getEditText.
 */
package ralravan.wargameconstructor2.utilties;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ralravan.wargame.R;

/**
 * A standard dialog for editing of text properties
 *
 */
public class EditTextDialog extends Dialog {

	public boolean returnValue = false;
	/**
	 * Kept so the input method service can be reached when a button is pressed.
	 */
	private Context context = null;
	/**
	 * The caller's listener, placed on each button at that button's first press.
	 */
	private View.OnClickListener externalListener = null;
	
	public EditTextDialog(Context context, String title, String value, String positiveText, String negativeText ) {
		super(context);
		this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edittext_dialog);
        Button btn = (Button) findViewById(R.id.btnOK);
        btn.setText(positiveText);
        Button btn1 = (Button) findViewById(R.id.btnCancel);
        btn1.setText(negativeText);
        TextView txt = (TextView) findViewById(R.id.txtTitle);
        txt.setText(title);
        EditText ev = (EditText) findViewById(R.id.editValue);
        ev.setText(value);
        // Toggle the soft keyboard
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which the wrapper set
        // in setListener does.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        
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

	
	public String getEditText()
	{
		EditText txt = (EditText)findViewById( R.id.editValue );
        
        // Returns the field text exactly as typed, which may be an empty string.
        return txt.getText().toString();
	}
	
	
	public void setNegativeText(String text)
	{
		// Replace the cancel button text
		 Button btn1 = (Button) findViewById(R.id.btnCancel);
		 btn1.setText( text );
	}

	
	public void turnOffPositive()
	{
		// Hide the positive button
        Button btn = (Button) findViewById(R.id.btnOK);
        btn.setVisibility(View.INVISIBLE);

	}
	
	/****************************************************************************************
	 * Hide the keyboard before passing the click on to the external listener
	 */
	public void setListener(View.OnClickListener listener) {
		externalListener = listener;
        Button btn = (Button)findViewById(R.id.btnOK);
        View.OnClickListener listener2 = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText ev = (EditText) findViewById(R.id.editValue);
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard using the field's window token, so it does not stay on screen
				// after the dialog's buttons are used.
				imm.hideSoftInputFromWindow(ev.getWindowToken(), 0);
				 // Now hand the click over to the external listener
				v.setOnClickListener( externalListener );
				// After the swap, later presses of this button go straight to the caller's
				// listener and no longer hide the keyboard.
				v.performClick();
			}
		};
        // Both buttons share listener2, but each one is switched to the caller's listener
        // separately, on its own first press.
        btn.setOnClickListener(listener2);
        Button btn1 = (Button)findViewById(R.id.btnCancel);
        btn1.setOnClickListener(listener2);
    }

}
