/*
 * Presents up to twelve choices as radio buttons in one group and reports the chosen one as a
 * 0-based index. The constructor labels the first options.size() buttons from the list, hides the
 * rest and checks the button matching defOption. getSelectedOption maps the checked button id back
 * to its index. Only the OK button gets the caller's listener, which is where the result is read.
 */
package ralravan.wargameconstructor2.utilties;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ralravan.wargame.R;

import java.util.List;

/**
 * This Dialog class presents a list of options and gets a 0-offset return
 *
 */
public class EditOptionsDialog extends Dialog {

	public boolean returnValue = false;
	
	public EditOptionsDialog(Context context, String title, List<String> options, int defOption ) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.editoptions_dialog);
        
        TextView txt = (TextView) findViewById(R.id.txtTitle);
        txt.setText(title);
 
        int id = -1;
        int def_id = -1;
        // The layout has twelve fixed radio buttons, so any entries past the twelfth in options
        // are never shown.
        for( int i=0; i<12; i++){
        	switch(i) {
        	case 0: id = R.id.radioButton1;  break;
        	case 1: id = R.id.radioButton2;  break;
        	case 2: id = R.id.radioButton3;  break;
        	case 3: id = R.id.radioButton4;  break;
        	case 4: id = R.id.radioButton5;  break;
        	case 5: id = R.id.radioButton6;  break;
        	case 6: id = R.id.radioButton7;  break;
        	case 7: id = R.id.radioButton8;  break;
        	case 8: id = R.id.radioButton9;  break;
        	case 9: id = R.id.radioButton10; break;
        	case 10: id = R.id.radioButton11; break;
        	case 11: id = R.id.radioButton12; break;
        	}
        	// Remembers the default's id so it can be checked after the loop. If defOption is
        	// outside 0..11, def_id stays -1 and check(-1) leaves no button checked.
        	if( i == defOption )
        		def_id = id;
        	RadioButton btn = (RadioButton)findViewById(id);
        	if ( i < options.size() )
        		btn.setText( options.get(i) );
        	else
        		btn.setVisibility(View.GONE);
        }
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // If defOption is in 0..11 but beyond the end of the list, the button checked here is one
        // of the hidden ones.
        radioGroup.check(def_id);
    }

	public void setTitle( String title )
	{
		TextView txt = (TextView)findViewById( R.id.txtTitle );
        txt.setText(title);
	}
	
	
	/**
	 * Returns -1 when no button is checked, for example when defOption was out of range and the
	 * user pressed OK without choosing. A checked hidden default returns its own index even though
	 * that option has no label.
	 */
	public int getSelectedOption()
	{
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		int selectedId = radioGroup.getCheckedRadioButtonId();
        int retVal = -1;
        switch( selectedId ){
        case R.id.radioButton1: retVal = 0; break;
        case R.id.radioButton2: retVal = 1; break;
        case R.id.radioButton3: retVal = 2; break;
        case R.id.radioButton4: retVal = 3; break;
        case R.id.radioButton5: retVal = 4; break;
        case R.id.radioButton6: retVal = 5; break;
        case R.id.radioButton7: retVal = 6; break;
        case R.id.radioButton8: retVal = 7; break;
        case R.id.radioButton9: retVal = 8; break;
        case R.id.radioButton10: retVal = 9; break;
        case R.id.radioButton11: retVal = 10; break;
        case R.id.radioButton12: retVal = 11; break;
        }
        
        return retVal;
	}

	
	public void setListener(View.OnClickListener listener) {
        Button btn = (Button)findViewById(R.id.btnOK);
        btn.setOnClickListener(listener);
    }
}
