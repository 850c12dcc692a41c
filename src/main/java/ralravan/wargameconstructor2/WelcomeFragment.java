/*
 * Shows the start screen. A full-screen WelcomeView calls ViewReady when its surface is created,
 * and ViewReady builds the welcome dialog and hands it, with its progress bar, to an
 * InitializeTask. setControls then wires the dialog's buttons. Each button clears the dismiss
 * listener before dismissing so the dialog is not rebuilt, while any other dismissal rebuilds it.
 * Play and Edit open a scenario list whose choice is sent to MainActivity as a command, and
 * closing that list or the manual without a choice brings the welcome dialog back.
 */
package ralravan.wargameconstructor2;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import ralravan.wargame.R;
import ralravan.wargameconstructor2.data.InitializeTask;
import ralravan.wargameconstructor2.data.Scenario;
import ralravan.wargameconstructor2.data.ScenarioAdapter;
import ralravan.wargameconstructor2.utilties.ManualDialog;
import ralravan.wargameconstructor2.utilties.QuestionDialog;

import java.util.List;

public class WelcomeFragment extends Fragment {
	WelcomeView welcomeView = null;
	QuestionDialog playQuestion = null;
	/**
	 * Built anew by each showWelcomeDialog call; ViewReady treats a non-null value as the dialog
	 * already existing.
	 */
	Dialog welcomeDialog = null;
	/**
	 * Holds the scenario last fetched by the list dialog and is passed unchanged with the create
	 * command.
	 */
	Scenario scn = null;
	/**
	 * Progress bar inside the current welcome dialog, set by showWelcomeDialog; ToggleWait needs
	 * it to be non-null.
	 */
	private ProgressBar wait;	
		
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Log.d("welcome_FRAG", "onCreate");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.map, container, false);
		Log.d("WELCOME_FRAG", "onCreateView");
		registerForContextMenu(view);
		// The map layout only serves as a host: it is emptied so that the WelcomeView is its only
		// child.
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.mapLayout);
		layout.removeAllViews();
		welcomeView = new WelcomeView(this, getActivity());
		layout.addView(welcomeView);
		return view;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// If the play question was open when the fragment paused, it is shown again and the
		// welcome dialog is hidden beneath it.
		if(playQuestion != null && playQuestion.isShowing()){
			playQuestion.show();
			if(welcomeDialog!=null && welcomeDialog.isShowing()){
				welcomeDialog.hide();
			}	
		}	
	}

	
	public void ViewReady(){
		// Called from WelcomeView.surfaceCreated, so it runs again each time the surface is
		// recreated. Only the first call builds the dialog, as the open dialogs stay up across a
		// recreated surface. It is skipped while the play question is open.
		if(welcomeDialog == null && (playQuestion == null || !playQuestion.isShowing()) ){
			showWelcomeDialog();
		}
	}
	
	private void showPaidScenarios(){
	}

	
	/**
	 * Lists every scenario from MainActivity's database, and the adapter also receives the action.
	 * Action 1 loads the chosen scenario for play and action 0 opens it for editing. Always
	 * returns true, so both callers always dismiss the welcome dialog.
	 */
	private boolean SelectScenario(final int action, final MainActivity a){
		boolean retVal = true;
		final MainActivity act = a;
		final Dialog dialog = new Dialog(a);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.selectscenario);
		final int load_action = action; 
		List<Scenario> list = act.db.getAllScenarios();
		
			ListView dialog_ListView = (ListView) dialog.findViewById(R.id.lstScenario);
			ScenarioAdapter adapter = new ScenarioAdapter(act, list, action);
			dialog_ListView.setAdapter(adapter);
			dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ToggleWait(true);
					String ID = ((Scenario)parent.getItemAtPosition(position)).ID;
					// The listener is cleared first so that dismissing after a choice does not
					// reopen the welcome dialog.
					dialog.setOnDismissListener(null);
					dialog.dismiss();
					// in edit mode the entry with ID "0" starts a new scenario
					if(load_action == 0 && ID.equals("0")){
						
						// scn is whatever an earlier selection stored, or null if none has been
						// made yet.
						act.SendCommandMessage(Utilities.cmd_CREATESCENARIO, scn);
						
					} else {
						
						// The full scenario is fetched again by ID; if the database returns null,
						// no command is sent.
						scn = act.db.getScenario(((Scenario)parent.getItemAtPosition(position)).ID);
						if(scn != null)
						{
							// For example, Play passes 1, so the picked scenario goes out as
							// cmd_LOADSCENARIO; any other action value sends nothing.
							switch(load_action){
							case 0:			act.SendCommandMessage(Utilities.cmd_EDITSCENARIO, scn);	
											break;
							case 1:			act.SendCommandMessage(Utilities.cmd_LOADSCENARIO, scn);
											break;
							}
						}
					}
				}

			});
			
			// Closing the list without a choice, such as with Back, rebuilds the welcome dialog.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

				@Override
				public void onDismiss(DialogInterface arg0) {
					dialog.dismiss();
					showWelcomeDialog();
				}});
			
			dialog.show();
		
		return retVal;
	} 
	
	private void ReadManual(){
		final MainActivity act = (MainActivity)getActivity();
		
		ManualDialog d = new ManualDialog(act, "file:///android_asset/Manual.html" );
		d.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				dialog.dismiss();
				showWelcomeDialog();
				
			}});
		d.show();
	}
	
	/**
	 * INVISIBLE is used rather than GONE, so the bar keeps its space in the dialog layout.
	 */
	private void ToggleWait(boolean show){
		if(show){
			wait.setVisibility(View.VISIBLE);
		} else {
			wait.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Each call replaces welcomeDialog and wait, and it does nothing while the fragment has no
	 * activity. The dialog is not shown here; it is passed to InitializeTask together with its
	 * progress bar.
	 */
	private void showWelcomeDialog(){
		final MainActivity act = (MainActivity)getActivity();
		if(act != null){
			welcomeDialog = new Dialog(act);
			
			welcomeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			welcomeDialog.setContentView(R.layout.welcome);
			wait = (ProgressBar) welcomeDialog.findViewById(R.id.progressWait);
			
			ToggleWait(true);
			
			InitializeTask init = new InitializeTask();
			Object[] obj = {act, welcomeDialog, wait, this};
			init.execute(obj);
		}
	}
	
	/**
	 * Needs welcomeDialog to be built by showWelcomeDialog, because the buttons are looked up in
	 * it. It enables Play, Edit and Forum, attaches handlers to all five buttons, and shows the
	 * dialog last.
	 */
	public void setControls(){
		final MainActivity act = (MainActivity)getActivity();
		
		Button btnPlay = (Button) welcomeDialog.findViewById(R.id.btnPlay);
		btnPlay.setEnabled(true);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(SelectScenario(1, act)){
					// Clearing the listener stops this dismissal from rebuilding the welcome
					// dialog while the scenario list is open.
					welcomeDialog.setOnDismissListener(null);
					welcomeDialog.dismiss();
				}
			}
		});

		Button btnEdit = (Button) welcomeDialog.findViewById(R.id.btnEdit);
		btnEdit.setEnabled(true);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(SelectScenario(0, act)){
					welcomeDialog.setOnDismissListener(null);
					welcomeDialog.dismiss();
				}
			}
		});

		Button btnForum = (Button) welcomeDialog.findViewById(R.id.btnForum);
		btnForum.setEnabled(true);
		btnForum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				welcomeDialog.setOnDismissListener(null);
				welcomeDialog.dismiss();
				act.SendCommandMessage(Utilities.cmd_FORUM, null);
			}
		});
		
		Button btnManual = (Button) welcomeDialog.findViewById(R.id.btnManual);
		btnManual.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				welcomeDialog.setOnDismissListener(null);
				welcomeDialog.dismiss();
				ReadManual();
			}
		});
		
		Button btnQuit = (Button) welcomeDialog.findViewById(R.id.btnQuit);
		btnQuit.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				welcomeDialog.setOnDismissListener(null);
				welcomeDialog.dismiss();
				act.Quit();
			}
		});
		// Any dismissal not made through a button, such as Back, builds and initializes a fresh
		// welcome dialog.
		welcomeDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				dialog.dismiss();
				showWelcomeDialog();
			}
		});
		welcomeDialog.show();
		
	}

}
