/*
 * Shows a title-less dialog from the alert_dialog layout with a title, a message and up to four
 * buttons. Each constructor sets the texts and hides the buttons its variant does not use, and the
 * setters change texts afterwards. setListener gives all four buttons one shared listener, so that
 * listener must tell them apart by view id. This class never writes returnValue.
 */
package ralravan.wargameconstructor2.utilties;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ralravan.wargame.R;

public class QuestionDialog extends Dialog{

	public boolean returnValue = false;
	
	/**
	 * Three-button variant: the hot seat button is removed with GONE, so it takes no space.
	 */
	public QuestionDialog(Context context, String title, String message, String positiveText, String negativeText, String cancelText) 
	{
		super(context);
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_dialog);
		Button btn = (Button) findViewById(R.id.btnPositive);
		btn.setText(positiveText);
		btn = (Button) findViewById(R.id.btnNegative);
		btn.setText(negativeText);
		btn = (Button) findViewById(R.id.btnCancel);
		btn.setText(cancelText);
		TextView txt = (TextView) findViewById(R.id.txtTitle);
		txt.setText(title);
		txt = (TextView) findViewById(R.id.txtMessage);
		txt.setText(message);
		btn = (Button) findViewById(R.id.btnHotSeat);
		btn.setVisibility(View.GONE);		
	}
	
	/**
	 * Four-button variant, the only one that shows and labels the hot seat button.
	 */
	public QuestionDialog(Context context, String title, String message, String positiveText, String negativeText, String cancelText, String hotSeatText) 
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_dialog);
		Button btn = (Button) findViewById(R.id.btnPositive);
		btn.setText(positiveText);
		btn = (Button) findViewById(R.id.btnNegative);
		btn.setText(negativeText);
		btn = (Button) findViewById(R.id.btnCancel);
		btn.setText(cancelText);
		btn = (Button) findViewById(R.id.btnHotSeat);
		btn.setText(hotSeatText);		
		TextView txt = (TextView) findViewById(R.id.txtTitle);
		txt.setText(title);
		txt = (TextView) findViewById(R.id.txtMessage);
		txt.setText(message);
	}	
	
	/**
	 * An empty negativeText hides that button, and negativeText must not be null because isEmpty
	 * is called on it. The cancel button keeps its layout text, since none is set here.
	 */
	public QuestionDialog(Context context, String title, String message, String positiveText, String negativeText, boolean showCancel) 
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_dialog);
		Button btn = (Button) findViewById(R.id.btnPositive);
		btn.setText(positiveText);
		
		btn = (Button) findViewById(R.id.btnNegative);
		btn.setText(negativeText);
		if(negativeText.isEmpty())
			btn.setVisibility(View.GONE);
		
		if(!showCancel)
		{
			btn = (Button) findViewById(R.id.btnCancel);
			btn.setVisibility(View.GONE);
		}
		
		TextView txt = (TextView) findViewById(R.id.txtTitle);
		txt.setText(title);
		txt = (TextView) findViewById(R.id.txtMessage);
		txt.setText(message);
		btn = (Button) findViewById(R.id.btnHotSeat);
		btn.setVisibility(View.GONE);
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
	
	/**
	 * INVISIBLE keeps the button's space in the layout, unlike the GONE used in the constructors.
	 */
	public void turnOffPositive()
	{
		Button btn = (Button) findViewById(R.id.btnPositive);
		btn.setVisibility(Button.INVISIBLE);
	}
	
	/**
	 * Hidden buttons get the listener too, but they cannot be clicked.
	 */
	public void setListener(View.OnClickListener listener)
    {
		Button btn = (Button) this.findViewById(R.id.btnPositive);
        btn.setOnClickListener(listener);
		btn = (Button) this.findViewById(R.id.btnNegative);
        btn.setOnClickListener(listener);
		btn = (Button) this.findViewById(R.id.btnCancel);
        btn.setOnClickListener(listener);
		btn = (Button) this.findViewById(R.id.btnHotSeat);
        btn.setOnClickListener(listener);
    }
}
