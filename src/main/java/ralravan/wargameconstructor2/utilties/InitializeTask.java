/*
 * Seeds the scenario database on first run, off the UI thread. doInBackground reads its arguments
 * and acts only when the database holds no scenarios. It then copies the asset folder
 * base_scenarios into a WCS folder on external storage, png files first and xml files second,
 * adding a database scenario for each xml. Progress code 1 makes onProgressUpdate toast on the UI
 * thread, and onPostExecute re-enables the dialog's Play and Edit buttons, hides the progress bar
 * and toasts when the result is negative.
 */
package ralravan.wargameconstructor2.utilties;

import android.app.Dialog;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;

import ralravan.wargame.R;
import ralravan.wargameconstructor2.MainActivity;
import ralravan.wargameconstructor2.data.Scenario;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InitializeTask extends AsyncTask<Object,Integer,Long> {

	MainActivity act = null;
	ProgressBar wait = null;
	Dialog dialog = null;
	
	@Override
	protected Long doInBackground(Object... obj) {
		int count;
		long retVal = 0;
		// Arguments must arrive in this order: MainActivity, Dialog, ProgressBar, String; any
		// other type in a slot throws ClassCastException.
		act = (MainActivity) obj[0];
		dialog = (Dialog) obj[1];
		wait = (ProgressBar) obj[2];
		String s = (String) obj[3];
		
		count = act.db.getScenarioCount();
		// With one or more scenarios already stored nothing is copied and 0 is returned.
		if(count < 1)
		{
			publishProgress(1);
			retVal = AddBaseScenarios();
		}
		
		return retVal;
	}

	@Override
	protected void onProgressUpdate(Integer... status)
	{
		super.onProgressUpdate(status);
		// Code 1 is the only code this class publishes.
		if(status[0] == 1)
			act.makeToast("Initializing Free Scenarios... please wait", 5000);
		if(status[0] == 2)
			act.makeToast("Installing New Scenario... please wait", 5000);
	}	

	/**
	 * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
	 * caller closes both.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}
	
	private long AddBaseScenarios() {
		AssetManager mgr = act.getAssets();
		String[] files;
		
		try {
			files = mgr.list("base_scenarios");
		} 
		catch (IOException e) {
			Log.d("Setup", "Cannot Access files in Assets");
			// Returns -1 on the first failure; onPostExecute turns any negative result into an
			// error toast.
			return -1;
		}
		
		File folder = new File(Environment.getExternalStorageDirectory() + "/WCS");
		// mkdir creates only the last path level, so when the storage root is missing this returns
		// -1.
		if(!folder.exists() && !folder.mkdir())
		{
			Log.d("Setup", "Unable to create WCS folder on sd card");
			return -1;
		}
	
		publishProgress(1);
		
		// First copy the png files only
		for(String file: files)
		{
			// The suffix test is case-sensitive and needs no dot, so a name such as "logo.PNG" is
			// not copied.
			if(file.endsWith("png"))
			{
				try
				{
					InputStream in = mgr.open("base_scenarios/" + file);
					OutputStream out = new FileOutputStream(folder + "/" + file);		
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();
				} 
				catch (IOException e) 
				{
					Log.d("Setup", "Move PNG files from Assets");
					// Returning here abandons the remaining files, and files already copied stay
					// in the folder.
					return -1;
				}
			}
		}

		publishProgress(1);
		
		// next read in the xml information for the scenario and add it to the db
		InputStream in;
		OutputStream out;
		// Second pass over the same listing; any exception, including one from the database, ends
		// it with -1, and scenarios added before it stay stored.
		for(String file: files)
		{
			try
			{
				if(file.endsWith("xml"))
				{
					in = mgr.open("base_scenarios/" + file);
					out = new FileOutputStream(folder + "/" + file);		
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();

					File scenOut = new File(folder, file);
					FileReader fr = new FileReader(scenOut);
					BufferedReader br = new BufferedReader(fr);
					String line;
					StringBuilder strBuilder = new StringBuilder();
					while((line = br.readLine()) != null)
					{
						strBuilder.append(line);
					}
		            strBuilder.toString();
		            fr.close();

		            Scenario scn = new Scenario();
		            act.db.addScenario(scn, true, true);
				}
			}
			catch(Exception e)
			{
				Log.d("Setup", "Problem loading base scenarios");
				return -1;
			}
		}
		
		return 0;
	}	

	/**
	 * Runs on the UI thread; the dialog may be null, but the progress bar must have been passed
	 * in.
	 */
	@Override
    protected void onPostExecute(Long result) 
	{
        super.onPostExecute(result);
        if(dialog != null)
        {
        	Button btnPlay = (Button) dialog.findViewById(R.id.btnPlay);
        	btnPlay.setEnabled(true);
        	Button btnEdit = (Button) dialog.findViewById(R.id.btnEdit);
        	btnEdit.setEnabled(true);
        }
        wait.setVisibility(ProgressBar.INVISIBLE);
        if(result < 0)
			act.makeToast("Unable to Initialize Scenarios", 5000);
    }
}
