/*
 * Shows a victory location's name, size, controlling force and point value in a dialog and lets
 * each be edited by tapping it. The constructor fills the layout through setVLContent and then
 * wires the listeners. Each field listener opens a smaller editor dialog (text, slider or option
 * list) whose own listener writes the new value straight into the shared VictoryLocation and calls
 * setVLContent to redraw all four fields. The OK button invokes the reflective callback on the
 * caller's object and then dismisses.
 */
package ralravan.wargameconstructor2.utilties;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ralravan.wargame.R;
import ralravan.wargameconstructor2.MainActivity;
import ralravan.wargameconstructor2.data.Unit;
import ralravan.wargameconstructor2.data.VictoryLocation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class VLEditDialog extends Dialog {
	/**
	 * Static, so every open instance of this dialog uses the callback and target passed to the
	 * most recently built one.
	 */
	private static Method callback = null;
	private static Object callClass = null;
	private View mainView = null;
	private VictoryLocation vl = null;
	private Context context = null;
	
	public VLEditDialog(Context context, VictoryLocation vl, Object callClass, Method callback) 
	{
		super(context);
		this.vl = vl;
		VLEditDialog.callClass = callClass;
		VLEditDialog.callback = callback;
		this.context = context;

		// Android requires window features to be requested before setContentView, so this call
		// must stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_vl);
		
		setVLContent();
		
		SetListeners();
	}

	private void setVLContent() {
		TextView nameView = (TextView)findViewById(R.id.txtName);
		nameView.setText(vl.Name);
		
		TextView sizeView = (TextView)findViewById(R.id.txtSize);
		sizeView.setText(Unit.UnitSize.getName(vl.size.getId()));
		
		TextView controlView = (TextView)findViewById(R.id.txtControl);
		// The context must be a MainActivity, because the force names are read from its current
		// scenario; any other context makes this cast throw.
		MainActivity act = (MainActivity)context;
		String val = "";
		// Only -1, 0 and 1 are mapped; any other controlledBy value leaves the control field
		// empty.
		switch(vl.controlledBy) {
			case -1: val = "Not Controlled"; break;
			case 0: val = act.currentScenario.force[0].ForceName; break;
			case 1: val = act.currentScenario.force[1].ForceName; break;
		}
		controlView.setText(val);
		
		TextView valueView = (TextView)findViewById(R.id.txtValue);
		val = String.valueOf(vl.value) + " Victory Points";
		valueView.setText(val);
	}
	
	private void SetListeners() {
		Button okButton = (Button) findViewById(R.id.btnOK);
		final Dialog dialog = this;
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//notify the caller
				try {
					// The method is called with no arguments, so it must take none. Any exception
					// it throws is swallowed, and the dialog is still dismissed.
					if(callback != null) callback.invoke(callClass, null);
				}
				catch(Exception e) {}
				dialog.dismiss();
			}
		});
		
		//name listener
		TextView nameView = (TextView)findViewById(R.id.txtName);
		nameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					final EditTextDialog nameDialog = new EditTextDialog(context, "Location Name", vl.Name, "Ok", "Cancel");
					View.OnClickListener listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							nameDialog.dismiss();
							Button b = (Button)v;
							if(b.getId() == R.id.btnOK) {
								vl.Name = nameDialog.getEditText();
								setVLContent();
							}
						}
					};
					nameDialog.setListener(listener);
					nameDialog.show();
					
				}
				catch(Exception e){}
			}
		});

		//value listener
		TextView valueView = (TextView)findViewById(R.id.txtValue);
		valueView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String val = String.valueOf(vl.value);
					final EditSliderDialog sliderDialog = new EditSliderDialog(context, "Location Value", vl.value, "0-low", "100-high", 0, 100);
					View.OnClickListener listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sliderDialog.dismiss();
							// Unlike the other editors, this listener does not check which button
							// was pressed, so any click stores the slider value.
							vl.value = sliderDialog.sliderValue;
							setVLContent();
						}
					};
					sliderDialog.setListener(listener);
					sliderDialog.show();
				}
				catch(Exception e){}
			}
		});
		
		//controller listener
		TextView controlView = (TextView)findViewById(R.id.txtControl);
		controlView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					MainActivity act = (MainActivity)context;
					List<String> options = new ArrayList();
					options.add("Not Controlled");
					options.add(act.currentScenario.force[0].ForceName);
					options.add(act.currentScenario.force[1].ForceName);
					// Shifts controlledBy onto list positions: -1 becomes 0 ("Not Controlled"), 0
					// becomes 1 and 1 becomes 2, matching the order of options above.
					int def = vl.controlledBy + 1; //-1 encoded as none
					final EditOptionsDialog optionsDialog = new EditOptionsDialog(context, "VL Control", options, def);
					View.OnClickListener listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							optionsDialog.dismiss();
							Button b = (Button)v;
							if(b.getId() == R.id.btnOK) {
								int x = optionsDialog.getSelectedOption();
								// Reverses the shift from def, so choosing option 2 stores 1, the
								// second force.
								vl.controlledBy = x - 1;
								setVLContent();
							}
						}
					};
					optionsDialog.setListener(listener);
					optionsDialog.show();
				}
				catch(Exception e){}
			}
		});

		//size listener
		TextView sizeView = (TextView)findViewById(R.id.txtSize);
		sizeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					List<String> options = new ArrayList();
					// Lists the sizes with ids 0 up to and including SQUAD's id, so each list
					// position equals a size id, and fromInt can map the selection back.
					for (int i=0; i<=Unit.UnitSize.SQUAD.getId(); i++) {
						options.add(Unit.UnitSize.getName(i));
					}
					int def = vl.size.getId();
					final EditOptionsDialog optionsDialog = new EditOptionsDialog(context, "Location Size", options, def);
					View.OnClickListener listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							optionsDialog.dismiss();
							Button b = (Button)v;
							if(b.getId() == R.id.btnOK) {
								int x = optionsDialog.getSelectedOption();
								vl.size = Unit.UnitSize.fromInt(x);
								setVLContent();
							}
						}
					};
					optionsDialog.setListener(listener);
					optionsDialog.show();
				}
				catch(Exception e){}
			}
		});
}
	
}
