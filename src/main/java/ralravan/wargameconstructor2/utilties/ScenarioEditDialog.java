/*
 * Shows a dialog for editing the scenario held in act.currentScenario, then notifies the caller
 * through a method invoked by reflection. Each value row opens a small editor dialog or a context
 * menu. Confirming writes the new value straight into the scenario and calls setScenarioContent to
 * redraw every row. The `menu` field records which context menu is open, so the same field decides
 * which items are built and how a chosen item id is read back. Follow-up prompts (unit size,
 * custom map image, custom map width) are queued as delayed handler messages, and each prompt's
 * result refreshes the rows, which can queue the next prompt.
 */
package ralravan.wargameconstructor2.utilties;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ralravan.wargame.R;
import ralravan.wargameconstructor2.ImageControl;
import ralravan.wargameconstructor2.MainActivity;
import ralravan.wargameconstructor2.Utilities;
import ralravan.wargameconstructor2.Utilities.MENU;
import ralravan.wargameconstructor2.Utilities.TerrainType;
import ralravan.wargameconstructor2.data.Unit.UnitSize;
import ralravan.wargameconstructor2.data.VictoryLocation;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits are written into the shared scenario object as soon as each editor is confirmed, and the
 * Close button only dismisses, so no edit is rolled back on close.
 */
public class ScenarioEditDialog extends Dialog {

	/**
	 * The scenario being edited is always reached as act.currentScenario, so every editor and menu
	 * works on the activity's current scenario object.
	 */
	private MainActivity act;
	/**
	 * Static, like callClass, so it is shared by every instance; each constructor overwrites both,
	 * and runCallback on any instance uses the pair set by the newest one.
	 */
	private static Method callback = null;
	private static Object callClass = null;
	/**
	 * Set just before each openContextMenu call and not reset after a selection.
	 * onCreateContextMenu builds items from it and onMenuItemSelected decodes item ids with it, so
	 * the two must see the same value.
	 */
	private MENU menu = MENU.NONE;
	/**
	 * The scroll view registered for context menus; every context menu in this dialog is opened on
	 * it.
	 */
	private View mainView = null; 

	/**
	 * Runs the delayed commands queued by SendCommandMessage, with msg.obj always holding the
	 * activity. Command 3 asks for the top level unit size, cmd_SELECTCUSTOMMAP for the custom map
	 * image and cmd_SETCUSTOMMAPWIDTH for the custom map width. Built with the no-argument
	 * constructor, it runs on the thread that created the dialog.
	 */
	private Handler mResponseHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg!=null)
			{
				if (msg.what == 3)
				{
					MainActivity act = (MainActivity)msg.obj;

					// Only when the size is still unset (-1) are defaults applied. They are the
					// same values that choosing Division in the unit size menu sets, so the
					// scenario keeps a valid size even if the menu is then closed without a
					// choice.
					if (act.currentScenario.topLevelUnitSize == -1)
					{			
						act.currentScenario.topLevelUnitSize = UnitSize.DIVISION.getId();
						act.currentScenario.visibilty_range = 50f;
						act.currentScenario.zoomLevel=10;
						
						// Display top level unit menu
						menu = MENU.TOPLEVELUNITSIZE_MENU;
						act.openContextMenu(mainView);
					}
				}
				
				if (msg.what == Utilities.cmd_SELECTCUSTOMMAP)
				{
					MainActivity act = (MainActivity)msg.obj;
					
					// Custom Map - ask for map images then prompt for width
					menu = MENU.CUSTOMMAP_MENU;
					act.openContextMenu(mainView);
				}
				
				if (msg.what == Utilities.cmd_SETCUSTOMMAPWIDTH)
				{
					final MainActivity act = (MainActivity)msg.obj;
					
					// Any exception while building or showing the width dialog is caught and
					// ignored, so no width prompt appears.
					try
					{
						// The field is pre-filled with 100 km rather than the current width, which
						// is 0 whenever this command is queued.
						final EditNumberDialog enDialog = new EditNumberDialog(act, "Custom Map Width (in km)",
								String.valueOf(100), "Ok", "Cancel");

						View.OnClickListener callback = new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Close dialog
								enDialog.dismiss();

								// Process text
								if (((Button)v).getId() == R.id.btnOK)
								{
									// Get results
									act.currentScenario.customMapWidth = (int) enDialog.getEditText();
									// With a non-zero width the refresh queues no further prompt.
									// Entering 0 leaves the width at 0, so this refresh queues the
									// width prompt again. Cancel changes nothing, and the next
									// refresh for any other reason asks again.
									setScenarioContent();
								}
							}
						};

						// Show dialog
						enDialog.setListener(callback);
						enDialog.show();
					}
					catch (Exception ex)
					{}
				}
			}
		}	
	};
	
	/**
	 * The order matters. The window feature must be requested before content is set, the views
	 * must exist before listeners are attached, and the first fill runs last because it reads
	 * those views and may queue the custom map prompts.
	 */
	public ScenarioEditDialog(final MainActivity act, Object callClass, Method callback)
	{
		super(act);
		
		this.callClass = callClass;
		this.callback = callback;
		this.act = act;		
		
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_scenario);

		// Make this a context menu
		mainView = findViewById(R.id.scrollView1);
		this.registerForContextMenu(mainView);
		// Routes menu creation for this view to this dialog's onCreateContextMenu, where the
		// `menu` field picks the items.
		mainView.setOnCreateContextMenuListener(this);

		SetListeners();
		
		// For a custom map scenario that has no image yet, this first fill already queues the
		// image prompt.
		setScenarioContent();
	}
	
	/**
	 * Copies every displayed field from act.currentScenario into its view, then checks the custom
	 * map state. Each editor calls it after storing a value, so it is the single place where rows
	 * and follow-up prompts are refreshed.
	 */
	private void setScenarioContent()
	{
		String val="";
		
		// Title
		TextView nameText = (TextView)findViewById(R.id.txtName);
		nameText.setText(act.currentScenario.getName());
		
		// Description
		TextView descText = (TextView)findViewById(R.id.txtDesc);
		descText.setText(act.currentScenario.Description);
		
		// Map Type
		TextView classText = (TextView)findViewById(R.id.txtClass);
		
		// Stored map type codes are 0 Custom, 1 Normal, 2 Satellite, 3 Terrain, 4 Hybrid. Any
		// other code leaves val as the empty string, so the row is blanked.
		switch(act.currentScenario.mapType)
		{
		// Once an image has been chosen, its file name is shown in place of the word Custom.
		case 0:val="Custom"; if (act.currentScenario.customMapFileName.length() > 0){val = act.currentScenario.customMapFileName;} break;
		case 1:val="Normal"; break;
		case 2:val="Satellite"; break;
		case 3:val="Terrain"; break;
		case 4:val="Hybrid"; break;
		}
		
		classText.setText(val);
		
		// Default Terrain Type
		TextView movementRangeText = (TextView)findViewById(R.id.txtMovementRange);
		// The stored base terrain id is turned back into the enum, and the enum constant's name is
		// displayed as it stands.
		TerrainType terrainType = Utilities.TerrainType.fromInt(act.currentScenario.baseTerrain);
		val = terrainType.name();
		movementRangeText.setText(val);
		
		// Friendly Force		
		TextView friendlyForceText = (TextView)findViewById(R.id.txtFriendlyForce);
		// Index 0 of the force array is always the friendly side and index 1 the enemy side, here
		// and in the force editors below.
		friendlyForceText.setText(act.currentScenario.force[0].ForceName);

		ImageView friendlyFlagImage = (ImageView)findViewById(R.id.imgFriendlyForce);
		friendlyFlagImage.setImageBitmap(ImageControl.getFlag(act.currentScenario.force[0].forceFlag));
		
		TextView friendlyUnitsText = (TextView)findViewById(R.id.txtFriendlyUnits);
		val = String.format("%d units", act.currentScenario.force[0].getUnitCount());
		friendlyUnitsText.setText(val);

		// Enemy Force		
		TextView enemyForceText = (TextView)findViewById(R.id.txtEnemyForce);
		enemyForceText.setText(act.currentScenario.force[1].ForceName);

		ImageView enemyFlagImage = (ImageView)findViewById(R.id.imgEnemyForce);
		enemyFlagImage.setImageBitmap(ImageControl.getFlag(act.currentScenario.force[1].forceFlag));

		TextView enemyUnitsText = (TextView)findViewById(R.id.txtEnemyUnits);
		val = String.format("%d units", act.currentScenario.force[1].getUnitCount());
		enemyUnitsText.setText(val);
		
		// Victory locations
		TextView victoryLocationsText = (TextView)findViewById(R.id.txtVL);
		// Only the number of victory locations is shown, not their point values.
		val = String.valueOf(act.currentScenario.vlList.size());
		victoryLocationsText.setText(val);
		
		// Max Turns
		TextView maxTurnsText = (TextView)findViewById(R.id.txtMaxTurns);
		val = String.valueOf(act.currentScenario.maxTurns) + " Turns";		
		maxTurnsText.setText(val);
		
		// Friendly points needed to win
		int totalVP = 0;
		
		// Total the VP's
		for (VictoryLocation  vl : act.currentScenario.vlList)
		{
			totalVP += vl.value;			
		}
		
		TextView friendlyPointsText = (TextView)findViewById(R.id.txtFriendlyPoints);
		// Both thresholds are shown as percentages, for example 60 becomes "60% of all VP's"; the
		// sliders that edit them run from 0 to 100.
		val = String.valueOf(act.currentScenario.victoryPointsNeededSide1) + "% of all VP's";		
		friendlyPointsText.setText(val);
		
		// Enemy points needed to win
		TextView enemyPointsText = (TextView)findViewById(R.id.txtEnemyPoints);
		val = String.valueOf(act.currentScenario.victoryPointsNeededSide2) + "% of all VP's";		
		enemyPointsText.setText(val);
		
		// Default winner
		TextView defWinnerText = (TextView)findViewById(R.id.txtDefWinner);
		// Any value other than 0 is shown as Enemy, matching the two-entry options list where
		// index 1 is Enemy.
		if (act.currentScenario.defWinner == 0)
		{
			val = "Friendly";
		}
		else
		{
			val = "Enemy";
		}				
		defWinnerText.setText(val);

		// Visibility range
		TextView visibilityText = (TextView)findViewById(R.id.txtVisibility);
		// One decimal place with a km suffix, for example 12 becomes "12.0km" and 2.5 becomes
		// "2.5km".
		val = String.format("%1.1fkm", act.currentScenario.visibilty_range);
		visibilityText.setText(val);
		
		// Supply
		TextView supplyText = (TextView)findViewById(R.id.txtSupply);
		val = "Off";
		// Any non-zero value counts as on, the same rule used for splits below.
		if (act.currentScenario.supply != 0){val = "On";}
		supplyText.setText(val);
		
		// Splits
		TextView splitText = (TextView)findViewById(R.id.txtSplit);
		val = "Off";
		if (act.currentScenario.allowSplits != 0){val = "On";}
		splitText.setText(val);
		
		// Custom map without an image file - ask for one
		if (act.currentScenario.mapType == 0 && act.currentScenario.customMapFileName.length() <= 0)
		{
			// Each refresh while a custom map has no file queues another prompt. Choosing a file
			// in that menu clears the condition.
			SendCommandMessage(Utilities.cmd_SELECTCUSTOMMAP, act);
		}
		
		// Custom map image chosen but no width yet - ask for it
		if (act.currentScenario.mapType == 0 && act.currentScenario.customMapFileName.length() > 0 && act.currentScenario.customMapWidth == 0)
		{
			// Reached after a file is picked, because picking one resets the width to 0. This
			// condition and the one above cannot both hold, since one needs an empty file name and
			// the other a non-empty one.
			SendCommandMessage(Utilities.cmd_SETCUSTOMMAPWIDTH, act);
		}
	}
	
	/**
	 * Calls the stored method on callClass with no arguments. A null callback is skipped, and any
	 * exception from the reflective call or from the method itself is swallowed, so the caller
	 * gets no failure signal.
	 */
	private void runCallback()
	{
		try
		{
			if (callback!=null)
				callback.invoke(callClass, null);
		}
		catch (Exception ex)
		{}
	}
	
	/**
	 * Attaches one click handler per row. Most handlers follow the same pattern: open an editor
	 * dialog pre-filled from the scenario, and on the OK button store the result and call
	 * setScenarioContent.
	 */
	private void SetListeners()
	{
		// Close button
		Button closeButton = (Button) findViewById(R.id.btnClose);		
		// Captured so the anonymous listeners below can refer to this dialog rather than to
		// themselves.
		final ScenarioEditDialog scenarioDialog = this;
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Close dialog
				scenarioDialog.dismiss();
			}
		});
		
		// When the dialog is closed - if no top level unit size is set - ask for it
		this.setOnDismissListener(new OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				// A scenario without a unit size does not notify the caller yet. The size menu is
				// queued instead, and runCallback runs later from onMenuItemSelected once a size
				// is picked.
				if (act.currentScenario.topLevelUnitSize == -1)
				{
					scenarioDialog.SendCommandMessage(3, act);
				}
				else
				{
					// Run callback and close dialog
					runCallback();

					// Called on the dialog that is already being dismissed.
					dialog.dismiss();
				}
			}			
		});
		
		// Title
		TextView nameText = (TextView)findViewById(R.id.txtName);
		nameText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Open Edit Text Dialog
				try
				{
					final EditTextDialog textDialog = new EditTextDialog(act, "Scenario Title",
							act.currentScenario.getName(), "Ok", "Cancel");

					View.OnClickListener callback = new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Close dialog
							textDialog.dismiss();

							// hide keyboard
							InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
							// Uses the clicked button's window token, so the keyboard is hidden
							// whichever button closed the editor.
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							
							// Process text
							if (((Button)v).getId() == R.id.btnOK)
							{
								// Stored unchanged from the editor, so an empty title is accepted
								// as is.
								act.currentScenario.Name = textDialog.getEditText();
								setScenarioContent();
							}
						}
					};
					
					// Show dialog
					textDialog.setListener(callback);
					textDialog.show();
				}
				catch (Exception ex)
				{}
			}
		});

		// Description
		TextView descText = (TextView)findViewById(R.id.txtDesc);
		descText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Open Edit Text Dialog
				try
				{
					// Pre-filled with the current description and, like the title, stored as typed
					// on OK.
					final EditTextDialog textDialog = new EditTextDialog(act, "Scenario Description",
							act.currentScenario.Description, "Ok", "Cancel");

					View.OnClickListener callback = new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Close dialog
							textDialog.dismiss();

							// Process text
							if (((Button)v).getId() == R.id.btnOK)
							{
								act.currentScenario.Description = textDialog.getEditText();
								setScenarioContent();
							}
						}
					};
					
					// Show dialog
					textDialog.setListener(callback);
					textDialog.show();
				}
				catch (Exception ex)
				{}
			}
		});
		
		// Map Type
		TextView classText = (TextView)findViewById(R.id.txtClass);		
		classText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Choose Map Type
				try
				{
					// Setting the field before opening the menu is what makes onCreateContextMenu
					// build the map type items.
					menu = MENU.MAPTYPE_MENU;
					act.openContextMenu(mainView);
				}
				catch (Exception ex)
				{}
			}
		});
		
		// Default Terrain Type
		TextView movementRangeText = (TextView)findViewById(R.id.txtMovementRange);		
		movementRangeText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Choose Terrain Type
				try
				{
					// The field is set first so the terrain items are built and the chosen id is
					// decoded as a terrain.
					menu = MENU.TERRAINTYPE_MENU;
					act.openContextMenu(mainView);
				}
				catch (Exception ex)
				{}
			}
		});
		
		// Friendly Force
		TextView friendlyForceText = (TextView)findViewById(R.id.txtFriendlyForce);
		ImageView friendlyFlagImage = (ImageView)findViewById(R.id.imgFriendlyForce);
		
		// The same listener serves both the friendly name and the flag image, so tapping either
		// opens the editor for force index 0.
		View.OnClickListener friendlyListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Open Edit Force Dialog
				try
				{
					// Unlike the text editors, this callback runs the force dialog's Update before
					// dismissing it, and the refresh then picks up the new name, flag and unit
					// count.
					final EditForceDialog forceDialog = new EditForceDialog(act, "Friendly Force", 0,
							"Ok", "Cancel");

					View.OnClickListener callback = new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Process text
							if (((Button)v).getId() == R.id.btnOK)
							{
								// Update the force name and the flag
								forceDialog.Update();
								setScenarioContent();
							}
							
							// Close dialog
							forceDialog.dismiss();
						}
					};
					
					// Show dialog
					forceDialog.setListener(callback);
					forceDialog.show();
				}
				catch (Exception ex)
				{
					ex.getMessage();
				}
			}
		};
		
		friendlyForceText.setOnClickListener(friendlyListener);
		friendlyFlagImage.setOnClickListener(friendlyListener);
		
		// Enemy Force
		TextView enemyForceText = (TextView)findViewById(R.id.txtEnemyForce);
		ImageView enemyFlagImage = (ImageView)findViewById(R.id.imgEnemyForce);
		
		View.OnClickListener enemyListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Open Edit Force Dialog
				try
				{
					// Same flow as the friendly editor, but for force index 1.
					final EditForceDialog forceDialog = new EditForceDialog(act, "Enemy Force", 1,
							"Ok", "Cancel");

					View.OnClickListener callback = new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Process text
							if (((Button)v).getId() == R.id.btnOK)
							{
								// Update the force name and the flag
								forceDialog.Update();
								setScenarioContent();
							}

							// Close dialog
							forceDialog.dismiss();
						}
					};

					// Show dialog
					forceDialog.setListener(callback);
					forceDialog.show();
				}
				catch (Exception ex)
				{
					ex.getMessage();
				}
			}
		};
		
		enemyForceText.setOnClickListener(enemyListener);
		enemyFlagImage.setOnClickListener(enemyListener);
		
		// Max Turns
		TextView maxTurnsText = (TextView)findViewById(R.id.txtMaxTurns);		
		maxTurnsText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Open Edit Number Text Dialog
				try
				{
					final EditNumberDialog enDialog = new EditNumberDialog(act, "Scenario Max Turns",
							String.valueOf(act.currentScenario.maxTurns), "Ok", "Cancel");

					// On OK, the entered number is cast to int before it is stored. If it has a
					// fraction, the cast drops it toward zero, so 12.7 becomes 12 turns.
					View.OnClickListener callback = new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Close dialog
							enDialog.dismiss();

							// Process text
							if (((Button)v).getId() == R.id.btnOK)
							{
								// Get results
								act.currentScenario.maxTurns = (int) enDialog.getEditText();
								setScenarioContent();
							}
						}
					};
					
					// Show dialog
					enDialog.setListener(callback);
					enDialog.show();
				}
				catch (Exception ex)
				{}
			}
		});
		
		// Friendly Points
		TextView friendlyPointsText = (TextView)findViewById(R.id.txtFriendlyPoints);		
		friendlyPointsText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Open Edit Slider Dialog
				try
				{
					// Get current value
					int val = act.currentScenario.victoryPointsNeededSide1;

					// The slider is limited to 0..100 and starts at the current friendly
					// threshold.
					final EditSliderDialog sliderDialog = new EditSliderDialog(act, "Friendly VP's Needed",
							val, "0-low", "100-high", 0, 100);

					// This callback does not check which button was pressed, so whatever button
					// triggers it stores the slider value.
					View.OnClickListener callback = new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Close dialog
							sliderDialog.dismiss();

							// Store results
							act.currentScenario.victoryPointsNeededSide1 = sliderDialog.sliderValue;
							setScenarioContent();
						}
					};

					// Show dialog
					sliderDialog.setListener(callback);
					sliderDialog.show();
				}
				catch (Exception ex)
				{}
			}
		});
		
		// Enemy Points
		TextView enemyPointsText = (TextView)findViewById(R.id.txtEnemyPoints);		
		enemyPointsText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Open Edit Slider Dialog
				try
				{
					// Get current value
					int val = act.currentScenario.victoryPointsNeededSide2;

					// Same as the friendly slider, but reads and writes the enemy threshold; it
					// also stores on any button.
					final EditSliderDialog sliderDialog = new EditSliderDialog(act, "Enemy VP's Needed",
							val, "0-low", "100-high", 0, 100);

					View.OnClickListener callback = new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Close dialog
							sliderDialog.dismiss();

							// Store results
							act.currentScenario.victoryPointsNeededSide2 = sliderDialog.sliderValue;
							setScenarioContent();
						}
					};

					// Show dialog
					sliderDialog.setListener(callback);
					sliderDialog.show();
				}
				catch (Exception ex)
				{}
			}
		});

		
		// Default Winner
		TextView defWinnerText = (TextView)findViewById(R.id.txtDefWinner);		
		defWinnerText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Open Edit Options Dialog
				try
				{
					// Make the options list				
					List<String> options = new ArrayList<String>();
					// The position in this list is the value that gets stored: 0 for Friendly, 1
					// for Enemy.
					options.add("Friendly");
					options.add("Enemy");

					// Get current value
					int def = act.currentScenario.defWinner;

					// The current default winner is passed as the preselected index.
					final EditOptionsDialog optionsDialog = new EditOptionsDialog(act, "Default Winner",
							options, def);

					View.OnClickListener callback = new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Close dialog
							optionsDialog.dismiss();

							// Process text
							if (((Button)v).getId() == R.id.btnOK)
							{
								// Store results
								act.currentScenario.defWinner = optionsDialog.getSelectedOption();
								setScenarioContent();
							}
						}
					};

					// Show dialog
					optionsDialog.setListener(callback);
					optionsDialog.show();
				}
				catch (Exception ex)
				{}
			}
		});
		
		// Visibilty Range
		TextView visibilityText = (TextView)findViewById(R.id.txtVisibility);		
		visibilityText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Open Edit Number Text Dialog
				try
				{
					// The current range is shown with one decimal, and on OK the returned number
					// is stored without a cast, unlike max turns.
					final EditNumberDialog enDialog = new EditNumberDialog(act, "Visiblity Range",
							String.format("%1.1f",act.currentScenario.visibilty_range), "Ok", "Cancel");

					View.OnClickListener callback = new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Close dialog
							enDialog.dismiss();

							// Process text
							if (((Button)v).getId() == R.id.btnOK)
							{
								// Get results
								act.currentScenario.visibilty_range = enDialog.getEditText();
								setScenarioContent();
							}
						}
					};
					
					// Show dialog
					enDialog.setListener(callback);
					enDialog.show();
				}
				catch (Exception ex)
				{}
			}
		});
		
		// Supply
		TextView supplyText = (TextView)findViewById(R.id.txtSupply);		
		supplyText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Open Edit Options Dialog
				try
				{
					// Make the options list				
					List<String> options = new ArrayList<String>();
					// Index 0 stores supply off and index 1 stores it on, matching the non-zero
					// test in setScenarioContent.
					options.add("Auto Supply Off");
					options.add("Auto Supply On");

					// Get current value
					int def = act.currentScenario.supply;

					final EditOptionsDialog optionsDialog = new EditOptionsDialog(act, "Use Auto Supply",
							options, def);

					View.OnClickListener callback = new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Close dialog
							optionsDialog.dismiss();

							// Process text
							if (((Button)v).getId() == R.id.btnOK)
							{
								// Store results
								act.currentScenario.supply = optionsDialog.getSelectedOption();
								setScenarioContent();
							}
						}
					};

					// Show dialog
					optionsDialog.setListener(callback);
					optionsDialog.show();
				}
				catch (Exception ex)
				{}
			}
		});
		
		// Allow splits
		TextView splitText = (TextView)findViewById(R.id.txtSplit);		
		splitText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Open Edit Options Dialog
				try
				{
					// Make the options list				
					List<String> options = new ArrayList<String>();
					// As with supply, the selected index (0 off, 1 on) is stored directly in
					// allowSplits.
					options.add("Allow Unit Splits Off");
					options.add("Allow Unit Splits On");

					// Get current value
					int def = act.currentScenario.allowSplits;

					final EditOptionsDialog optionsDialog = new EditOptionsDialog(act, "Allow Unit Splits",
							options, def);

					View.OnClickListener callback = new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Close dialog
							optionsDialog.dismiss();

							// Process text
							if (((Button)v).getId() == R.id.btnOK)
							{
								// Store results
								act.currentScenario.allowSplits = optionsDialog.getSelectedOption();
								setScenarioContent();
							}
						}
					};

					// Show dialog
					optionsDialog.setListener(callback);
					optionsDialog.show();
				}
				catch (Exception ex)
				{}
			}
		});
	}

	/**
	 * Builds the menu chosen by the `menu` field. Each item's id equals its order, starting at 1,
	 * and onMenuItemSelected maps those ids back to stored values. With NONE, or any kind not
	 * listed, no items are added here.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,	ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// At scenario creation, let them chose the top level unit size for the scenario
		switch(this.menu)
		{
		case TOPLEVELUNITSIZE_MENU:			
			// Add the items in the context menu
			if (act.currentScenario.topLevelUnitSize < 0)
			{			
				act.currentScenario.topLevelUnitSize = UnitSize.DIVISION.getId();
			}

			menu.setHeaderTitle("Choose Operations Level");
			menu.setHeaderIcon(R.drawable.flag01);

			// Every item uses the menu kind's id as its group. The item ids 1 to 10 run from Army
			// down to Squad.
			menu.add(this.menu.getId(), 1, 1, "Army");
			menu.add(this.menu.getId(), 2, 2, "Corps");
			menu.add(this.menu.getId(), 3, 3, "Division");
			menu.add(this.menu.getId(), 4, 4, "Brigade");
			menu.add(this.menu.getId(), 5, 5, "Regiment");
			menu.add(this.menu.getId(), 6, 6, "Battalion");
			menu.add(this.menu.getId(), 7, 7, "Company");
			menu.add(this.menu.getId(), 8, 8, "Platoon");
			menu.add(this.menu.getId(), 9, 9, "Section");
			menu.add(this.menu.getId(), 10, 10, "Squad");
			
			break;

		case MAPTYPE_MENU:

			// Add the items in the context menu
			menu.setHeaderTitle("Choose Map Type");
			menu.setHeaderIcon(R.drawable.flag01);

			// The menu order is not the stored code order: items 3 (Hybrid) and 4 (Terrain) are
			// stored as codes 4 and 3, as the selection switch shows.
			menu.add(this.menu.getId(), 1, 1, "Normal");
			menu.add(this.menu.getId(), 2, 2, "Satellite");
			menu.add(this.menu.getId(), 3, 3, "Hybrid");
			menu.add(this.menu.getId(), 4, 4, "Terrain");
			menu.add(this.menu.getId(), 5, 5, "Custom");
			
			break;

		case TERRAINTYPE_MENU:

			// Add the items in the context menu
			menu.setHeaderTitle("Choose Default Terrain");
			menu.setHeaderIcon(R.drawable.flag02);

			// Ids 1 to 8 follow this order and are mapped to terrain ids in onMenuItemSelected.
			menu.add(this.menu.getId(), 1, 1, "Open Ground");
			menu.add(this.menu.getId(), 2, 2, "Forest");
			menu.add(this.menu.getId(), 3, 3, "Water");
			menu.add(this.menu.getId(), 4, 4, "Bridge");
			menu.add(this.menu.getId(), 5, 5, "Impassable");
			menu.add(this.menu.getId(), 6, 6, "Elevated Ground");
			menu.add(this.menu.getId(), 7, 7, "Road");
			menu.add(this.menu.getId(), 8, 8, "Urban");
			
			break;
			
		case CUSTOMMAP_MENU:

			// Add the items in the context menu
			menu.setHeaderTitle("Choose Custom Map Image File");
			menu.setHeaderIcon(R.drawable.flag01);

			// Load the files in the MapImages folder
			File folder = new File(Environment.getExternalStorageDirectory() + "/WCS/MapImages");	
			
			if (folder != null)
			{
				// A null list, for example when the folder does not exist, adds no items, so the
				// menu shows only its header.
				String[] fileList = folder.list();
				
				if (fileList != null)
				{
					int size = fileList.length;
					for (int k=0;k<size;k++)
					{
						// Add item to menu
						String fileName = fileList[k];
						// Item id k+1 refers to position k in this listing. The selection handler
						// lists the folder again and relies on getting the same names in the same
						// order.
						menu.add(this.menu.getId(), k+1, k+1, fileName);
					}
				}
			}
			
			break;
		}
	}

	/**
	 * Decodes the chosen item id using the `menu` field, writes the result into the scenario, and
	 * refreshes the rows, which can queue the next custom map prompt. It returns false in every
	 * case.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		// Stays 2 km only if the unit size item id falls outside 1 to 10. Every listed size
		// overwrites it.
		float visibility = 2;
		
		switch(menu)
		{
		case TOPLEVELUNITSIZE_MENU:
				
				// Map item id to container ID
				switch (item.getItemId())
				{
				// For example, item 7 (Company) sets the COMPANY size, a 12 km visibility range
				// and zoom level 13. Larger formations get wider ranges and lower zoom levels.
				case 1: act.currentScenario.topLevelUnitSize = UnitSize.ARMY.getId(); visibility = 100f; act.currentScenario.zoomLevel=9; break;
				case 2: act.currentScenario.topLevelUnitSize = UnitSize.CORPS.getId(); visibility = 70f; act.currentScenario.zoomLevel=9; break;
				case 3: act.currentScenario.topLevelUnitSize = UnitSize.DIVISION.getId(); visibility = 50f; act.currentScenario.zoomLevel=10; break;
				case 4: act.currentScenario.topLevelUnitSize = UnitSize.BRIGADE.getId(); visibility = 40f; act.currentScenario.zoomLevel=10; break;
				case 5: act.currentScenario.topLevelUnitSize = UnitSize.REGIMENT.getId(); visibility = 30f; act.currentScenario.zoomLevel=11; break;
				case 6: act.currentScenario.topLevelUnitSize = UnitSize.BATTALION.getId(); visibility = 20f; act.currentScenario.zoomLevel=11; break;
				case 7: act.currentScenario.topLevelUnitSize = UnitSize.COMPANY.getId(); visibility = 12f; act.currentScenario.zoomLevel=13; break;
				case 8: act.currentScenario.topLevelUnitSize = UnitSize.PLATOON.getId(); visibility = 5f; act.currentScenario.zoomLevel=14; break;
				case 9: act.currentScenario.topLevelUnitSize = UnitSize.SECTION.getId(); visibility = 2.5f; act.currentScenario.zoomLevel=15; break;
				case 10: act.currentScenario.topLevelUnitSize = UnitSize.SQUAD.getId(); visibility = 1f; act.currentScenario.zoomLevel=16; break;
				}
				
				// Whichever size is chosen replaces any visibility the user set earlier. The
				// callback deferred by the dismiss listener then runs.
				act.currentScenario.visibilty_range = visibility;
				
				// Run callback now that a top level unit size is chosen
				runCallback();
				
				break;
				
		case MAPTYPE_MENU:
			
			// Map item id to container ID
			switch (item.getItemId())
			{
			// Choosing any non-custom type clears the custom image, width and anchor and removes
			// the overlays. Item 3 stores code 4 and item 4 stores code 3.
			case 1: act.currentScenario.mapType=1; act.currentScenario.customMapFileName = ""; act.currentScenario.customMapWidth = 0; act.currentScenario.customMapAnchorPos = null; act.currentScenario.RemoveOverlays(); break;
			case 2: act.currentScenario.mapType=2; act.currentScenario.customMapFileName = ""; act.currentScenario.customMapWidth = 0; act.currentScenario.customMapAnchorPos = null; act.currentScenario.RemoveOverlays(); break;
			case 3: act.currentScenario.mapType=4; act.currentScenario.customMapFileName = ""; act.currentScenario.customMapWidth = 0; act.currentScenario.customMapAnchorPos = null; act.currentScenario.RemoveOverlays(); break;
			case 4: act.currentScenario.mapType=3; act.currentScenario.customMapFileName = ""; act.currentScenario.customMapWidth = 0; act.currentScenario.customMapAnchorPos = null; act.currentScenario.RemoveOverlays(); break;
			// Custom clears only the file name and keeps the width and anchor. The empty name then
			// makes the refresh queue the image prompt.
			case 5: act.currentScenario.mapType=0; act.currentScenario.customMapFileName = "";act.currentScenario.RemoveOverlays(); break;
			}
			
			break;
			
		case TERRAINTYPE_MENU:
			
			// Map item id to container ID
			switch (item.getItemId())
			{
			// Menu ids 1 to 8 map to terrain ids in the same order the menu lists them.
			case 1: act.currentScenario.baseTerrain = TerrainType.OpenGround.getId(); break;
			case 2: act.currentScenario.baseTerrain = TerrainType.Forest.getId(); break;
			case 3: act.currentScenario.baseTerrain = TerrainType.Water.getId(); break;
			case 4: act.currentScenario.baseTerrain = TerrainType.Bridge.getId(); break;
			case 5: act.currentScenario.baseTerrain = TerrainType.Impassable.getId(); break;
			case 6: act.currentScenario.baseTerrain = TerrainType.ElevatedGround.getId(); break;
			case 7: act.currentScenario.baseTerrain = TerrainType.Road.getId(); break;
			case 8: act.currentScenario.baseTerrain = TerrainType.Urban.getId(); break;
			case 9: act.currentScenario.baseTerrain = TerrainType.Fortress.getId(); break;		
		}
			
		break;
		
		case CUSTOMMAP_MENU:
			
			// Load list of custom map files
			File folder = new File(Environment.getExternalStorageDirectory() + "/WCS/MapImages");	
			
			if (folder != null)
			{
				String[] fileList = folder.list();
				
				if (fileList != null)
				{
					// Item id minus one indexes the fresh listing, so a folder that changes
					// between showing and choosing can shift the index. The width is reset to 0,
					// so the refresh below queues the width prompt.
					act.currentScenario.customMapFileName = fileList[item.getItemId() - 1];
					act.currentScenario.customMapWidth = 0;
					act.currentScenario.customMapAnchorPos = null;
				}
			}
			
		}

		// Refresh for changes
		setScenarioContent();
		
		// return false - do not allow child to process menu further
		return false;
	}
	
	/**
	 * Wraps a command and its object (always the activity in this dialog) in a message. Because it
	 * is delivered 100 ms later on the handler's thread, the command runs after the current click,
	 * dismiss or menu callback has returned rather than inside it.
	 */
	private void SendCommandMessage(int command, Object obj)
	{
		Message msg = new Message();
		
		msg.obj = obj;
		msg.what=command;

		// A new Message is made for each call, so repeated calls queue separate commands that each
		// run in turn.
		mResponseHandler.sendMessageDelayed(msg, 100);
	}

}
