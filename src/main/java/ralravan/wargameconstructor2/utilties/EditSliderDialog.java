/*
 * Lets the user set an integer either by dragging a SeekBar or by typing into a text field, keeps
 * the two in step and holds the result in the public sliderValue. Releasing the slider writes its
 * position into the text field. Every text change parses the field, clamps the value to min..max
 * and moves the slider. A slider release therefore also runs updateSlider through the text
 * watcher. A single close button carries the caller's listener, which reads sliderValue.
 */
package ralravan.wargameconstructor2.utilties;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import ralravan.wargame.R;

import java.text.DecimalFormat;

/**
 * Dialog for editing values by sliding or entry of exact values
 *
 */
public class EditSliderDialog extends Dialog {

	public boolean returnValue = false;
	/**
	 * Current value. It starts as the constructor's value and is replaced on each slider release
	 * or text edit.
	 */
	public int sliderValue = -1;
	/**
	 * Bounds that updateSlider applies after parsing the field.
	 */
	private int min, max;
	
	public EditSliderDialog(Context context, String title, int value, String lowText, String highText, int min, int max ) {
		super(context);
        this.min = min;
        this.max = max;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final DecimalFormat ifmt = new DecimalFormat("0");
        setContentView(R.layout.editslider_dialog);
        
        TextView txt = (TextView) findViewById(R.id.txtTitle);
        txt.setText(title);
        TextView txt2 = (TextView) findViewById(R.id.txtValue);
        txt2.setText("Value:");
        TextView txt1 = (TextView) findViewById(R.id.txtLow);
        txt1.setText(lowText);
        TextView txt3 = (TextView) findViewById(R.id.txtHigh);
        txt3.setText(highText);
        EditText ev = (EditText) findViewById(R.id.editValue);
        // This text is set before setListeners runs, so it does not call updateSlider, and an
        // initial value outside min..max is kept as given.
        ev.setText(ifmt.format(value));
        SeekBar slider = (SeekBar) findViewById(R.id.seekView);
        // Only the SeekBar's maximum is set, so dragging can go below min; the text watcher then
        // pulls the value back up.
        slider.setMax( max );
        slider.setProgress( value );
        sliderValue = value;
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
	            DecimalFormat ifmt = new DecimalFormat("0");
				sliderValue = seekBar.getProgress();
				EditText txt = (EditText) findViewById(R.id.editValue);
		        // Setting the text fires the watcher, so updateSlider clamps the value. For
		        // example, with min 5 a release at 2 leaves the field showing 2 but puts
		        // sliderValue and the slider at 5.
		        txt.setText(ifmt.format(sliderValue));
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
			}
		});
		// The watcher is registered after the initial text is set, so the constructor's own
		// setText does not trigger it.
		setListeners();
    }

	/**
	 * Called by a change in the number box so update the slider values
	 */
	private void updateSlider()
	{
		SeekBar slider = (SeekBar) findViewById(R.id.seekView);
        EditText txt = (EditText) findViewById(R.id.editValue);
        String sValue = txt.getText().toString();
        // A cleared field counts as min, and so does text that is not an integer, such as "3.5".
        if (sValue.isEmpty())
        	sliderValue = min;
        else
        {
        	try {
        		sliderValue = Integer.parseInt(sValue);
        	}
        	catch (Exception ex )
        	{
        		sliderValue = min;
        	}
        }
        if (sliderValue < min)
        	sliderValue = min;
        if (sliderValue > max)
        	sliderValue = max;

        // Moving the slider from code does not call onStopTrackingTouch, so this does not write
        // back into the text field or start a loop.
        slider.setProgress(sliderValue);
	}
	
	/**
	 * Set up the listeners for the edit fields that result in slider changes
	 */
	private void setListeners()
	{
        EditText ev = (EditText) findViewById(R.id.editValue);
		ev.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				updateSlider();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}});
	}
	

	// Set the dialog title text
	public void setTitle( String title )
	{
		TextView txt = (TextView)findViewById( R.id.txtTitle );
        txt.setText(title);
	}

	/**
	 * Set a listener to detect the user closing the form
	 * @param listener
	 */
	public void setListener(View.OnClickListener listener) {
        // The caller's listener should read sliderValue, which already holds the latest released
        // or clamped value.
        Button btn = (Button)findViewById(R.id.btnClose);
        btn.setOnClickListener(listener);
    }


}
