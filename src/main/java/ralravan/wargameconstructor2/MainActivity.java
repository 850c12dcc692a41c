/*
 * Hosts the app's screen container, which holds at most one screen fragment at a time, chosen by
 * VIEW. setFragment cleans up and removes the old fragment before adding the new one. Fragments
 * and dialogs navigate by calling SendCommandMessage, which posts a command to mResponseHandler;
 * the handler updates currentScenario, action and the title, then picks the next screen. Startup
 * runs through continueInit, either directly or after the storage permission is granted, and loads
 * preferences, the database and premium state. Premium state limits saving through
 * freeSlotsAvailable and AskToUpgrade, and Quit writes the preferences back before finishing.
 */
package ralravan.wargameconstructor2;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.maps.model.LatLng;

import ralravan.wargame.R;
import ralravan.wargameconstructor2.aws.CognitoClientManager;
import ralravan.wargameconstructor2.aws.DynamoDBManager;
import ralravan.wargameconstructor2.data.DatabaseHandler;
import ralravan.wargameconstructor2.data.Scenario;
import ralravan.wargameconstructor2.utilties.QuestionDialog;
import ralravan.wargameconstructor2.utilties.QuestionDialog2;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;

/**
 * Also receives the billing callbacks, because continueInit builds the BillingProcessor with this
 * activity as its handler.
 */
public class MainActivity extends FragmentActivity implements BillingProcessor.IBillingHandler
{

	/**
	 * Names each screen. The id is what onSaveInstanceState stores and what fromInt turns back
	 * into a constant.
	 */
	public enum VIEW
	{
		WELCOME(0), MAP(1), EDIT(2), OOB(3), VL(4), FORUM(5), NONE(6);

		/**
		 * The static block fills val by ordinal, and each id equals its constant's ordinal (0 to 6
		 * in declaration order), so fromInt(1) returns MAP. A value outside 0..6 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		private static final int amount = EnumSet.allOf(VIEW.class).size();
		private static VIEW[] val = new VIEW[amount];
		static
		{
			for (VIEW q : EnumSet.allOf(VIEW.class))
			{
				val[q.ordinal()] = q;
			}
		}
		private final int id;

		private VIEW(int id)
		{
			this.id = id;
		}

		public int getId()
		{
			return id;
		}

		public static VIEW fromInt(int i)
		{
			return val[i];
		}
	}

	private static final String WELCOME_FRAGMENT_TAG = "welcome";
	private static final String MAP_FRAGMENT_TAG = "map";
	private static final String EDIT_FRAGMENT_TAG = "edit";
	private static final String OOB_FRAGMENT_TAG = "order of battle";
	private static final String VL_FRAGMENT_TAG = "victory locations";
	private static final String FORUM_FRAGMENT_TAG = "public forum";
	/**
	 * onActivityResult treats a result with this code as an account pick, but only when the
	 * billing processor does not claim it.
	 */
	private static final int REQUEST_CODE = 24;
	
	/**
	 * Holds the message number of the latest AskToUpgrade call; it stays -1 until the first call.
	 */
	private int upgradeMessage = -1;
	private String userEmail = "";
	
	public float mInitialX = 0, mInitialY = 0;
	public float mScaleFactor = (float) 1.0, mPrevScaleFactor = (float) 1.0;
	public float mTranslateX = 0, mTranslateY = 0;
	public float mPreviousTranslateX = 0, mPreviousTranslateY = 0;
	public Utilities.ACTION action = Utilities.ACTION.None;
	public Scenario currentScenario = new Scenario();
	/**
	 * runState becomes 1 on cmd_RUN_HOTSEAT. HotSeatController sets hotSeatState to 0, 1 or 2 from
	 * the button pressed.
	 */
	public int runState = 0;
	public int runStep = 0;
	public int hotSeatState = 0;
	public boolean sounds = true;

	/**
	 * Set to this in onCreate. The handler and several listeners reach the activity through it, so
	 * it is null before onCreate runs.
	 */
	MainActivity act = null;
	public Fragment fragment = null;
	/**
	 * Records which screen the fragment field holds. setFragment casts the fragment by this value,
	 * and onBackPressed chooses its behaviour by it.
	 */
	VIEW curFrag;
	public DatabaseHandler db = null;
	
	/**
	 * Starts from the saved preference, is raised by owned or purchased upgrade products, and can
	 * then be overridden by files on external storage.
	 */
	public boolean isPremium = false;
	String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	BillingProcessor bp;
	/**
	 * Becomes true only once onBillingInitialized fires.
	 */
	public boolean isInAppBillingReady = false;
	
	private Geocoder geocoder = null;
	
	public boolean spectatorMode = false;
	public boolean hotSeatMode  = false;
	
	final static int RC_REQUEST = 10001;

	DynamoDBMapper dynamoDBMapper;

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// continueInit starts again at the welcome screen, so the old screen's fragments are not
		// re-created.
		super.onCreate(null);
		setContentView(R.layout.activity_main);

		act = this;
		this.curFrag = VIEW.NONE;
		
		// From API 23 on, storage access must be granted at runtime, so startup waits on
		// requestPermission. Older versions hold the permission from install and go straight on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			requestPermission();
		}
		else
		{
			continueInit();	
		}
   	}

		/**
		 * Runs once storage access is settled. Preferences are read first, then owned billing
		 * products can only raise isPremium. checkPremiumOverrides runs last, so an override file
		 * wins over both.
		 */
		private void continueInit()
		{
		   	ImageControl.initBitmaps(this.getResources());
			db = new DatabaseHandler(this);
			curFrag = VIEW.NONE;
			ImageControl.SetMetrics(this);
		    // Mode 0 is private mode. This is the same preference file that Quit writes back to.
		    SharedPreferences settings = getSharedPreferences("WargameConstructor", 0);
		    sounds = settings.getBoolean("sounds", true);
		    isPremium = settings.getBoolean("premium", false);
		    userEmail = settings.getString("useremail", "");
		    this.setFragment(VIEW.WELCOME, VIEW.NONE);
		    bp = new BillingProcessor(this, base64EncodedPublicKey, this);
		    // Any owned product whose id matches the upgrade product, ignoring case, grants
		    // premium. No owned product ever clears it.
		    for (String sku : bp.listOwnedProducts())
		    {
		        if ( sku.equalsIgnoreCase("ralravan.wargame.upgrade") )
		        {
		            isPremium = true;
		        }
		        Log.d("Main", "Owned Managed Product: " + sku);
		    }
		    checkPremiumOverrides();
			curFrag = VIEW.NONE;
			geocoder = new Geocoder(this);
		    CognitoClientManager.init(this);
		    DynamoDBManager.init();
		    getUserInfo();

		}

		/**
		 * The "false" file is checked after the "true" file, so if both files exist isPremium ends
		 * up false. If neither exists, the value is left unchanged.
		 */
		private void checkPremiumOverrides()
		{
		    File file = new File(Environment.getExternalStorageDirectory() + "/wargame_constructor/premiumOverrideTrue.txt");
		    if (file.exists())
		    {
		    	isPremium = true;
		    }
		    File file1 = new File(Environment.getExternalStorageDirectory() + "/wargame_constructor/premiumOverrideFalse.txt");
		    if (file1.exists())
		    {
		    	isPremium = false;
		    }
		}

    /**
     * If the permission is already granted, startup continues at once. Otherwise the answer
     * arrives in onRequestPermissionsResult under request code 100.
     */
    @SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.M)
	private void requestPermission()
    {
	    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
	    {
	        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
	    }
	    else
	    {
	    	continueInit();
	    }
	}

    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
	    switch (requestCode) 
	    {
	        case 100: 
	        {
	          // An empty grant array, which the platform returns when the request is interrupted,
	          // counts as a denial and closes the app.
	          if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	          {
		    	continueInit();
	          } 
	          else 
	          {
	        		closeNow();
	          }
	          return;
	        }
	    }
	 }

	private void closeNow()
	{
	     // finishAffinity also finishes the activities below this one in the same task; the other
	     // branch finishes only this activity.
	     if (Build.VERSION.SDK_INT > 16) finishAffinity();
	     else finish();
	}

	private void getUserInfo()
    {
    }
	
    @Override
    protected void onResume() 
    {
    	super.onResume();
    }

    @Override
    protected void onPause() 
    {
    	super.onPause();
    }
    
    /**
     * Cleans up the current fragment using the cast chosen by curFrag, so curFrag must match the
     * fragment's real type. The removal and the add go into one transaction. Passing NONE leaves
     * the container empty and sets curFrag to NONE.
     */
    public void setFragment(VIEW frag, VIEW returnV)
    {
	    FragmentManager fm = this.getFragmentManager();
	    FragmentTransaction t = fm.beginTransaction();
		// Nothing goes on the back stack, so a Back press never pops a fragment; it always reaches
		// onBackPressed.
		t.disallowAddToBackStack();            

        if (fragment != null)
        {
		    switch(curFrag)
		    {
		    case WELCOME:
		    	break;
		    	
		    case MAP:
		    	((MapFragment)fragment).cleanUp();
		    	break;
		    	
		    case EDIT:
		    	((EditFragment)fragment).cleanUp();
		    	break;
		    	
		    case OOB:
		    	((OOBFragment)fragment).cleanUp();
		    	break;
		    	
		    case VL:
		    	((VLFragment)fragment).cleanUp();
		    	break;
		    	
		    case FORUM:
		    	((ForumFragment)fragment).cleanUp();
		    	break;
		    		    	
		    default:
		    	break;
		    	
		    }
		    
            t.remove(fragment);
		    // Cleared here so that, if the new view adds nothing (NONE), fragment does not keep
		    // pointing at the removed screen.
		    fragment = null;
        }

        switch(frag)
        {
        case WELCOME:
        	WelcomeFragment wf = new WelcomeFragment();
    	    t.add(R.id.ContainerLayout, wf, WELCOME_FRAGMENT_TAG);
    	    fragment = wf;
        	break;
        	
        case MAP:
        	MapFragment mf = new MapFragment(this);
        	mf.setActivity(this);
    	    t.add(R.id.ContainerLayout, mf, MAP_FRAGMENT_TAG);
    	    fragment = mf;
        	break;
        	
        case EDIT:
        	EditFragment ef = new EditFragment(this);
        	ef.setActivity(this);
    	    t.add(R.id.ContainerLayout, ef, EDIT_FRAGMENT_TAG);
    	    fragment = ef;
        	break;
        	
        case OOB:
        	OOBFragment oobf = new OOBFragment(this);
        	oobf.setActivity(this);
    	    t.add(R.id.ContainerLayout, oobf, OOB_FRAGMENT_TAG);
    	    fragment = oobf;
        	break;
        	
        case VL:
        	VLFragment vlf = new VLFragment(this);
        	vlf.setActivity(this);
    	    t.add(R.id.ContainerLayout, vlf, VL_FRAGMENT_TAG);
    	    fragment = vlf;
        	break;
        	
        case FORUM:
        	ForumFragment ff = new ForumFragment(this);
        	ff.setActivity(this);
    	    t.add(R.id.ContainerLayout, ff, FORUM_FRAGMENT_TAG);
    	    fragment = ff;
        	break;
        	
        default:
        	break;
        	
        }
        
        // commit only schedules the transaction, so the new fragment attaches later. Both fragment
        // and curFrag already name the new screen once this method returns.
        t.commit();
        curFrag = frag;
    }

    public void UpdateTitle(String title)
    {
        this.setTitle(title);
    }

	public void makeToast(String message, int duration)
	{
		// Durations of 3500 ms or more become LENGTH_LONG and anything shorter becomes
		// LENGTH_SHORT. For example, 5000 gives long and 2000 gives short.
		Toast toast = Toast.makeText(this, message, duration >= 3500 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * commit writes the preferences synchronously, so sounds, premium and email are stored before
	 * the activity finishes.
	 */
	public void Quit()
	{
	    SharedPreferences settings = getSharedPreferences("WargameConstructor", 0);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("sounds", this.sounds);
	    editor.putBoolean("premium", this.isPremium);
	    editor.putString("useremail", this.userEmail);
	    editor.commit();
		this.finish();
	}
	
    /**
     * Every button leads into play on the map screen with action Play; only hotSeatState and the
     * active side differ between them.
     */
    public void HotSeatController()
    {
    	// Switches back to the first force if the sides were switched, so each turn's choice
    	// starts from force 0. The hasSwitched guards keep switchSides from toggling twice.
    	if ( act.currentScenario.hasSwitched ) act.currentScenario.switchSides();
    	
		final QuestionDialog d = new QuestionDialog(this, "Hotseat Controller", "Give Orders to:", act.currentScenario.force[0].getName(), act.currentScenario.force[1].getName(), "Process Turn");
	    View.OnClickListener listen = new View.OnClickListener()
	    {
            @Override
            public void onClick(View view)
            {
                d.dismiss();
                // Positive gives orders to force 0 (state 0). Negative switches to force 1 (state
                // 1). Cancel is the Process Turn button (state 2).
                if (((Button)view).getId() == R.id.btnPositive)
                {
                	hotSeatState = 0;
                }
                if (((Button)view).getId() == R.id.btnNegative)
                {
                   	if ( act.currentScenario.hasSwitched == false ) act.currentScenario.switchSides();
                	hotSeatState = 1;
                }
                if (((Button)view).getId() == R.id.btnCancel)
                {
                	hotSeatState = 2;
                }
        	    action = Utilities.ACTION.Play;
        	    setFragment(VIEW.MAP, VIEW.NONE);            
            }
        };
        d.setListener(listen);
        d.show();
	    
	}

	/**
	 * Message numbers: 1 is saving a designed scenario, 2 is saving a game in progress, 3 is
	 * posting, 4 is downloading, and 5 is saving changes to a base scenario. Any other number
	 * leaves the message and the negative label empty.
	 */
	public void AskToUpgrade(int messageNbr)
	{
		String message = "";
		String negButton = "";
		boolean playable = false;

		upgradeMessage = messageNbr;

        switch (upgradeMessage)
        {
        case 1:
        	message = "You can immediately play your designed Scenario.... but saving Scenarios requires the Premium Upgrade";
        	negButton = "Play";
        	playable = true;
            break;

        case 2:
        	message = "Saving your in-progress Scenario requires the Premium Upgrade...";
        	negButton = "Cancel";
        	playable = false;
            break;
        
        case 3:
        	message = "Submiting a Post requires the Premium Upgrade...";
        	negButton = "Cancel";
        	playable = false;
            break;
        
        case 4:
        	message = "Downloading a Scenario requires the Premium Upgrade...";
        	negButton = "Cancel";
        	playable = false;
            break;

        case 5:
        	message = "You can immediately play your updated Scenario.... but saving Scenarios requires the Premium Upgrade";
        	negButton = "Play";
        	playable = false;
            break;
            
        default:
            break;
          
        }
		final QuestionDialog2 d = new QuestionDialog2(this, message, "Purchase Upgrade ?", "Upgrade", negButton, playable);
		// A final copy of messageNbr, so the listener branches on the number from this call rather
		// than on the upgradeMessage field, which a later call can change.
		final int mn = messageNbr;
		final MainActivity activity = this;
	    View.OnClickListener listen = new View.OnClickListener()
	    {
            @Override
            public void onClick(View view)
            {
                d.dismiss();
                if (((Button)view).getId() == R.id.btnPositive)
                {
                    // When the billing service is available, the purchase flow starts and its
                    // outcome comes back through onActivityResult into onProductPurchased or
                    // onBillingError. Otherwise a toast is shown and the user is routed back.
                    if ( BillingProcessor.isIabServiceAvailable(activity) )
                    {
                        bp.purchase(activity, "ralravan.wargame.upgrade"); 
                    }
                    else
                    {
                      makeToast("Requires Play Services to be Installed!", 5000);
          			  activity.UpdateTitle("Scenario: " + activity.currentScenario.Name);
                      // Without billing, messages 1 and 5 return to the welcome screen with action
                      // Edit, and messages 3 and 4 return to the forum.
                      switch(mn)
                      {
                      case 1: /*Save Scenario*/
                      case 5: /*Save Updates to Community Scenario*/
                     	  activity.action = Utilities.ACTION.Edit;
                     	  activity.setFragment(VIEW.WELCOME, VIEW.EDIT);
                    	  break;
                    	  
                      case 3: /*Save Post*/
                      case 4: /*Download Scenario*/
                    	  activity.action = Utilities.ACTION.None;
                    	  activity.setFragment(VIEW.FORUM, VIEW.EDIT);
                    	  break;
                    	  
                      default:
                      		break;
                      }
                    }
                }
                if (((Button)view).getId() == R.id.btnNegative)
                {
                	// For messages 1 and 5, the negative button plays the unsaved scenario on the
                	// map. For messages 3 and 4 it only closes the dialog.
                	switch(mn)
                    {
                    case 1:	/*Save Scenario*/
                    case 5: /*Save Updates to Community Scenario*/
            			activity.UpdateTitle("Scenario: " + activity.currentScenario.Name);
            			activity.action = Utilities.ACTION.Play;
                        MainActivity.this.setFragment(VIEW.MAP, VIEW.NONE);
                    	break;
                    	
                    case 3: /*Save Post*/
                    case 4: /*Download Scenario*/
                    	break;
                    	
                    default:
                    	break;
                	}
                }
                if (((Button)view).getId() == R.id.btnCancel)
                {
                	switch(mn)
                    {
                    case 1:	/*Save Scenario*/
                        break;
                        
                    case 3: /*Save Post*/
                    case 4: /*Download Scenario*/
                    	break;
                    	
                    default:
                    	break;
                    }
                }
                // The menu button always returns to the welcome screen, whatever the message
                // number.
                if (((Button)view).getId() == R.id.btnMenu)
                {
                	  MainActivity.this.setFragment(VIEW.WELCOME, VIEW.NONE);
                }
            }
        };

        d.setListener(listen);
        d.show();
	}
	
	@Override
	public void onBackPressed()
	{
	    switch(curFrag)
	    {
	    
	    case WELCOME:
	    	final QuestionDialog d = new QuestionDialog(this, "", "Quit Wargame Constructor ?", "Yes", "No", false);
		    View.OnClickListener listen = new View.OnClickListener()
		    {
	            @Override
	            public void onClick(View view)
	            {
	                d.dismiss();
	                if (((Button)view).getId() == R.id.btnPositive)
	                {
	                	MainActivity.this.Quit();
	                }
	             }
	        };
	        d.setListener(listen);
	        d.show();
	    	break;
	    	
	    case MAP:
	    	// Appends "**" to the scenario ID once; the endsWith check stops repeated Back presses
	    	// from adding it again. freeSlotsAvailable then compares saved IDs against this marked
	    	// ID.
	    	if ( currentScenario.ID.endsWith("**") != true ) currentScenario.ID += "**";
			int freeSlots = freeSlotsAvailable(currentScenario);
	    	// Saving is allowed for premium users, or when the count is exactly 1, meaning no
	    	// other non-base scenario is saved. With one other saved scenario the count is 0, so
	    	// the user is sent to AskToUpgrade(2) instead.
	    	if ( isPremium || freeSlots == 1)
	    	{
	    		final QuestionDialog ddd = new QuestionDialog(this, "Quit Playing", "Save Game for Later ?", "Yes", "No", true);
	    	    View.OnClickListener listen3 = new View.OnClickListener()
	    	    {
	                @Override
	                public void onClick(View view)
	                {
	 	               	ddd.dismiss();
	                	// Cancel keeps the user on the map. Yes stamps the description with the
	                	// local time and saves; No discards. Both Yes and No go to the welcome
	                	// screen.
	                	if (((Button)view).getId() != R.id.btnCancel)
	                	{
		  		    		if (((Button)view).getId() == R.id.btnPositive)
		  		    		{
		  		    			Calendar c = Calendar.getInstance();
		  		    			SimpleDateFormat s = new SimpleDateFormat("MM-dd-yyyy hh:mm");
		  		    			String dt = s.format(c.getTime());
		  		    			currentScenario.Description = "Scenario In-Progress:- Saved on: " + dt;
		    					db.addScenario(currentScenario, true, true);
		  		    		}	
		 	                	setFragment(VIEW.WELCOME, VIEW.NONE);
	                	}
	              }
	            };
	            ddd.setListener(listen3);
	            ddd.show();
	    	}
	    	else
	    	{
	    		// -99 means the scenario is a base scenario, so message 5 applies rather than the
	    		// limit on in-progress saves.
	    		if (freeSlots == -99)
	    		{
	    			AskToUpgrade(5);	/*Save Updates to Community Scenario*/
	    		}
	    		else
	    		{
	    			AskToUpgrade(2);	/*Save Game for Later*/
	    		}
	    	}
	    	break;
	    	
	    case EDIT:
	    	freeSlots = freeSlotsAvailable(currentScenario);
	    	if ( isPremium || freeSlots == 1)
	    	{
	    		final QuestionDialog d4 = new QuestionDialog(this, "Quit Editing", "Save Scenario ?", "Yes", "No", true);
	    	    View.OnClickListener listen4 = new View.OnClickListener()
	    	    {
	                @Override
	                public void onClick(View view)
	                {
	 	               	d4.dismiss();
	                	if (((Button)view).getId() != R.id.btnCancel)
	                	{
		  		    		if (((Button)view).getId() == R.id.btnPositive)
		  		    		{
				    			currentScenario.setSmallestUnitFP();
						    	// Gives an empty name a default before saving, so a saved scenario
						    	// never has an empty name.
						    	if ( currentScenario.getName().length() < 1 ) currentScenario.setName("Saved Scenario");
		  		    			db.addScenario(currentScenario, true, true);
		  		    		}
			    			setFragment(VIEW.WELCOME, VIEW.NONE);
	                	}
		              }
	            };
	            d4.setListener(listen4);
	            d4.show();
	    	}
	    	else
	    	{
	    		if (freeSlots == -99)
	    		{
	    			AskToUpgrade(5);	/*Save Updates to Community Scenario*/
	    		}
	    		else
	    		{
	    			AskToUpgrade(1);	/*Save Scenario*/
	    		}
	    	}
	    	break;
	    	
	    case OOB:
	    	// Returns to the editor through the handler, which makes the scenario current again
	    	// and sets action to Edit.
	    	SendCommandMessage(Utilities.cmd_EDITSCENARIO, currentScenario);
	    	break;
	    	
	    case VL:
	    	SendCommandMessage(Utilities.cmd_EDITSCENARIO, currentScenario);
	    	break;
	    	
	    case FORUM:
	    	setFragment(VIEW.WELCOME, VIEW.NONE);
	    	break;
	    	
	    default:
	    	break;
	    	
	    }
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Stores the VIEW and ACTION ids as ints; onRestoreInstanceState maps them back with
		// fromInt.
		savedInstanceState.putInt("curFrag", curFrag.getId());
		savedInstanceState.putInt("action", action.getId());
	}
	
	private void RateIt()
	{
		// Picks the store page according to Utilities.market. FLAG_ACTIVITY_NEW_TASK opens the
		// store in its own task.
		if ( Utilities.market == Utilities.Market.GOOGLE )
		{
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ralravan.wargame"));
			goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(goToMarket);
		}
		else
		{
			Intent goToAppstore = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=ralravan.wargame"));
			goToAppstore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(goToAppstore);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// The app restarts at the welcome screen, so a saved view is taken only before it is shown.
		if (fragment == null) curFrag = VIEW.fromInt(savedInstanceState.getInt("curFrag"));
		// action is restored unconditionally, unlike curFrag.
		action = Utilities.ACTION.fromInt(savedInstanceState.getInt("action"));
	}

	/**
	 * The 100 ms delay makes the command run on a later pass of the main loop, after the calling
	 * click handler has returned.
	 */
	public void SendCommandMessage(int command, Object obj)
	{
		Message msg = new Message();
		msg.obj = obj;
		msg.what = command;
		mResponseHandler.sendMessageDelayed(msg, 100);
	}
	
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread, so every command runs on the UI thread. Each if tests msg.what separately.
     */
    private Handler mResponseHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if ( msg == null ) return;
            
            if ( msg.what == Utilities.cmd_RUN_HOTSEAT )
            {
            	// Only marks the run state; the screen is not changed.
            	act.runState = 1;
            }
            
            if (msg.what == Utilities.cmd_RATEIT)		/*Welcome Menu*/
            {
            	RateIt();
            	
    			UpdateTitle("Wargame Constructor");
        	    action = Utilities.ACTION.None;
    		    setFragment(VIEW.WELCOME, VIEW.NONE);            
            }

            if ( msg.what == Utilities.cmd_LOADSCENARIO )    /*Play*/
            {
            	// For this command and the delete, edit, OOB and VL commands, msg.obj must be a
            	// Scenario, or the cast throws.
            	final Scenario scn = (Scenario)msg.obj;
            	currentScenario = scn;
    	    	UpdateTitle("Scenario: " + scn.Name);
    			// Positive plays force 0. Negative switches to force 1. Cancel watches as a
    			// spectator, and Hot Seat hands control to HotSeatController. Both mode flags are
    			// reset on every click before one of them is set.
    			final QuestionDialog qd = new QuestionDialog(act, scn.Name, "Which Side to Play ?", scn.force[0].ForceName, scn.force[1].ForceName, "Spectator", "Hot Seat");
    		    View.OnClickListener listen1 = new View.OnClickListener()
    		    {
    	            @Override
    	            public void onClick(View view)
    	            {
    	                qd.dismiss();
    	        		spectatorMode = false;
    	        		hotSeatMode = false;
    	                if (((Button)view).getId() == R.id.btnNegative)
    	                {
    	                	act.currentScenario.switchSides();
    	                }
    	                if (((Button)view).getId() == R.id.btnCancel)
    	                {
    		        		spectatorMode = true;
    	                }
    	                // Hot seat does not open the map here, because HotSeatController opens it
    	                // once the player picks a side.
    	                if (((Button)view).getId() == R.id.btnHotSeat)
    	                {
    		        		hotSeatMode = true;
    	                	HotSeatController();
    	                }
    	                else
    	                {
    	                	action = Utilities.ACTION.Play;
    	                    setFragment(VIEW.MAP, VIEW.NONE);            
    	                }
    	             }
    	        };
    	        qd.setListener(listen1);
    	        qd.show();
            }
            
            if ( msg.what == Utilities.cmd_CREATESCENARIO )	/*Create New*/
            {
            	action = Utilities.ACTION.CreateNew;
            	currentScenario = new Scenario();
            	currentScenario.setName("New Scenario");
    	    	UpdateTitle("Scenario: " + currentScenario.Name);
            	setFragment(VIEW.EDIT, VIEW.NONE);            	
            }            

            if ( msg.what == Utilities.cmd_DELETESCENARIO )	/*Delete*/
            {
            	final Scenario scn = (Scenario)msg.obj;
            	// Deletes by ID, then rebuilds the welcome screen with action None.
            	db.deleteScenario(scn.ID);
        	    action = Utilities.ACTION.None;
    		    setFragment(VIEW.WELCOME, VIEW.NONE);            
            }

            if ( msg.what == Utilities.cmd_EDITSCENARIO )	/*Edit*/
            {
            	final Scenario scn = (Scenario)msg.obj;
            	currentScenario = scn;
    	    	UpdateTitle("Scenario: " + scn.Name);
            	action = Utilities.ACTION.Edit;
    		    setFragment(VIEW.EDIT, VIEW.NONE);            
            }

            if ( msg.what == Utilities.cmd_OOB )
            {
            	final Scenario scn = (Scenario)msg.obj;
            	currentScenario = scn;
    	    	UpdateTitle("Order of Battle");
            	action = Utilities.ACTION.OOB;
    		    setFragment(VIEW.OOB, VIEW.NONE);            
            }
            
            if ( msg.what == Utilities.cmd_VL )
            {
            	final Scenario scn = (Scenario)msg.obj;
            	currentScenario = scn;
    	    	UpdateTitle("Victory Locations");
            	action = Utilities.ACTION.VL;
    		    setFragment(VIEW.VL, VIEW.NONE);            
            }
            
            // Forum ignores msg.obj and leaves currentScenario unchanged.
            if ( msg.what == Utilities.cmd_FORUM )	/*Forum*/
            {
    	    	UpdateTitle("Wargame Constructor: Public Forum");
            	action = Utilities.ACTION.Forum;
            	setFragment(VIEW.FORUM, VIEW.NONE);            	
            }

        }
    };

	@Override
	public void onBillingError(int arg0, Throwable arg1)
	{
		makeToast("There was a problem with billing... please try again.", 5000);
		
	}

	@Override
	public void onBillingInitialized()
	{
		isInAppBillingReady = true;
	}

	@Override
	public void onProductPurchased(String arg0, TransactionDetails td)
	{

	       // Only a successful purchase state grants premium. The flag reaches the preferences
	       // only when Quit runs. The Back handling is then replayed, so on the map or editor
	       // screen the save prompt comes up again, now with premium.
	       if (td.purchaseInfo.purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully)
	       {
	           isPremium = true;
	           makeToast("Thank you for Upgrading.. You now have Full Privileges", 5000);
	           getUserInfo();
	       } 
	       else
	       {
			   makeToast("There was a problem with your purchase... please try again.", 5000);
	       }
	       	this.onBackPressed();
	}

	@Override
	public void onPurchaseHistoryRestored()
	{
		   // A restored purchase history can grant premium but never clears it.
		   for (String s : bp.listOwnedProducts())
		   {
		        if ( s.equalsIgnoreCase("ralravan.wargame.upgrade") )
		       {
		            isPremium = true;
		       }
		   }
	}

	@Override
	public void onDestroy()
	{
		// bp is still null if the app closes before continueInit runs, for example after the
		// permission is refused.
		if (bp != null)
		{
			bp.release();
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The billing processor gets first claim on every result; only results it does not handle
		// reach the switch below.
		if (!bp.handleActivityResult(requestCode, resultCode, data))
		{
			switch (requestCode)
			{
			  case REQUEST_CODE:
		        // A result without data stores the text "None" as the email.
		        if (data != null)			 
		            setUserEmail(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
		        else
		        	setUserEmail("None");
		        break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	public String getLocationString(LatLng basePos, LatLng pos)
	{
		String retVal = "";
		// The ".0" pattern gives one decimal and no leading zero below 1, with half-even rounding.
		// For example, 12.34 km becomes "12.3km" and 0.46 km becomes ".5km", each followed by a
		// space and the direction. trim removes the trailing space when the direction is empty.
		DecimalFormat f = new DecimalFormat(".0");
		double d = Utilities.GetDistance(basePos, pos);
		double b = Utilities.GetBearing(basePos, pos);
		retVal = "" + f.format(d) + "km " + Utilities.getDirection(b);
		return retVal.trim();
	}

	public String getUserEmail()
	{
		return userEmail;
	}

	public void setUserEmail(String email)
	{
		this.userEmail = email;
	}
	
	// Returns -99 for a base scenario, otherwise 1 minus the number of other saved non-base scenarios
	public int freeSlotsAvailable(Scenario scn)
	{
		// act.db is the same handler as db, which continueInit creates, so this needs startup to
		// have finished.
		List<Scenario> list = act.db.getAllScenarios();
		int count = 1;
		
		if ( db.isBaseScenario(scn) == true )
		{
			count = -99;
		}
		// A null list gives 1, the same as an empty one.
		if ( list == null || count == -99 ) return count;
		
		// Each saved non-base scenario whose ID differs from scn's lowers the count by one.
		// Example: a saved list of one base scenario, one with scn's ID and one other gives 1 - 1
		// = 0.
		for ( Scenario s : list )
		{
			if ( db.isBaseScenario(s) != true )
			{
				if ( s.getID().contentEquals(scn.getID()) != true )
				{
					count--;
				}
			}
		}
		
		return count;
	}
}
