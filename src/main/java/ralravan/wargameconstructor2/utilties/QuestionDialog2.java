/*
 * Follows the QuestionDialog pattern on the purchase_dialog layout, with a single constructor and
 * no hot seat button. Its setListener wires a menu button in place of the hot seat one, so that
 * layout must contain btnMenu or setListener throws a NullPointerException.
 */
package ralravan.wargameconstructor2.utilties;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ralravan.wargame.R;

public class QuestionDialog2 extends Dialog{

	public boolean returnValue = false;
	
	/**
	 * Unlike QuestionDialog, an empty negativeText does not hide the negative button, and the
	 * cancel button keeps its layout text.
	 */
	public QuestionDialog2(Context context, String title, String message, String positiveText, String negativeText, boolean showCancel) 
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.purchase_dialog);
		Button btn = (Button) findViewById(R.id.btnPositive);
		btn.setText(positiveText);
		
		btn = (Button) findViewById(R.id.btnNegative);
		btn.setText(negativeText);
		
		if(!showCancel)
		{
			btn = (Button) findViewById(R.id.btnCancel);
			btn.setVisibility(View.GONE);
		}
		
		TextView txt = (TextView) findViewById(R.id.txtTitle);
		txt.setText(title);
		txt = (TextView) findViewById(R.id.txtMessage);
		txt.setText(message);
	}
	
	public void setTitle(String title)
	{
		TextView txt = (TextView) findViewById(R.id.txtTitle);
		txt.setText(title);
	}
	
	public void setMessage(String message)
	{
		TextView txt = (TextView) findViewById(R.id.txtMessage);
		txt.setText(message);		
	}
	
	public void setNegativeText(String text)
	{
		Button btn = (Button) findViewById(R.id.btnNegative);
		btn.setText(text);		
	}
	
	public void turnOffPositive()
	{
		Button btn = (Button) findViewById(R.id.btnPositive);
		// INVISIBLE keeps the button's space in the layout.
		btn.setVisibility(Button.INVISIBLE);
	}
	
	public void setListener(View.OnClickListener listener)
    {
		Button btn = (Button) this.findViewById(R.id.btnPositive);
        btn.setOnClickListener(listener);
		btn = (Button) this.findViewById(R.id.btnNegative);
        btn.setOnClickListener(listener);
		btn = (Button) this.findViewById(R.id.btnCancel);
        btn.setOnClickListener(listener);
		btn = (Button) this.findViewById(R.id.btnMenu);
        btn.setOnClickListener(listener);
    }
}
