package ralravan.wargameconstructor2.data;

import android.app.Dialog;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import ralravan.wargameconstructor2.MainActivity;
import ralravan.wargameconstructor2.WelcomeFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs on a background thread and seeds the app with the bundled scenarios. It returns 0 on
 * success and -1 on any failure.
 */
public class InitializeTask extends AsyncTask<Object, Integer, Long> {

    MainActivity act = null;
    ProgressBar wait = null;
    Dialog dialog = null;
    WelcomeFragment frag = null;

    @Override
    protected Long doInBackground(Object... obj) {
        // Passed in on execute ..
        long retVal = 0;
        // execute() must pass, in this order: activity, dialog (may be null), progress bar,
        // fragment.
        this.act = (MainActivity)obj[0];
        this.dialog = (Dialog)obj[1];
        this.wait = (ProgressBar)obj[2];
        this.frag = (WelcomeFragment)obj[3];

        final int count = this.act.db.getScenarioCount();
        // list() returns null when this folder does not exist. The check below treats that the
        // same as finding no map image entry.
        File d = new File(Environment.getExternalStorageDirectory() + "/WCS");
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Matched case-insensitively, so the "MapImages" folder created below counts.
                return name.toLowerCase().startsWith("mapimages");
            }
        };
        String[] list = d.list(filter);

        // Reinstalls when the database is empty or no map image entry exists, even if the other
        // one is present.
        if (count < 1 || list == null || list.length < 1) {
            // No scenarios in the database or no map image folder, populate folder and database with bundled scenarios
            this.publishProgress(1);
            retVal = AddBaseScenarios();
        }
        return retVal;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if(progress[0].intValue() == 1) {
            act.makeToast("Initializing Free Scenarios... please wait", 5000);  // progress message
        }
        if (progress[0].intValue() == 2) {
            act.makeToast("Installing New Scenario... please wait", 5000);  // progress message
        }
    }

    // SUB -- Copy the given file to the specified path
    private void copyFile(InputStream i, OutputStream o) throws IOException {
        byte[] buffer = new byte[1024];
        int read = 0;
        while ((read = i.read(buffer)) != -1) {
            // Writes only the bytes read, so a short final chunk is not padded.
            o.write(buffer, 0, read);
        }
    }

    // SUB - Add the bundled scenarios to the database
    //     - Copy XML files to the SD card
    //     - Load the files into the database
    private long AddBaseScenarios() {
        String[] files = {};
        AssetManager assetManager = act.getAssets();

        try {
            files = assetManager.list("base_scenarios");  // find all files in the directory
        } catch (IOException e) {
            Log.d("Setup", "Cannot Access files in Assets");
            return -1;
        }

        // First create the needed directories on the SD card
        File codeFolder = new File(Environment.getExternalStorageDirectory() + "/WCS");  // the base folder for everything
        boolean bCheck = true;

        // mkdir creates a single level, so WCS must exist before MapImages can be made inside it.
        if (!codeFolder.exists()) {
            bCheck = codeFolder.mkdir(); // create if it does not exist
        }
        if (!bCheck) {
            Log.d("Setup", "Unable to create WCS folder on sd card");
            return -1;
        }

        codeFolder = new File(Environment.getExternalStorageDirectory() + "/WCS/MapImages");  // the map image folder
        bCheck = true;

        if (!codeFolder.exists()) {
            bCheck = codeFolder.mkdir(); // create if it does not exist
        }
        if (!bCheck) {
            Log.d("Setup", "Unable to create WCS folder on sd card");
            return -1;
        }

        // Reset to the base folder, so the copied PNG and XML files land in /WCS, not in
        // MapImages.
        codeFolder = new File(Environment.getExternalStorageDirectory() + "/WCS");  // the base folder for everything

        publishProgress(1);

        // Copy the PNG files from the assets folder to the SD card folder
        for (String filename : files) {
            bCheck = true;
            if (filename.endsWith("png")) {
                String sourceLoc = "base_scenarios/" + filename;
                try {
                    InputStream instr = assetManager.open(sourceLoc);
                    OutputStream outstr = new FileOutputStream(codeFolder + "/" + filename);
                    copyFile(instr, outstr);
                    instr.close();
                    outstr.flush();
                    outstr.close();
                } catch (IOException e) {
                    // if there is a problem, stop processing
                    bCheck = false;
                    break;
                }
            }
        }
        if (!bCheck) {
            Log.d("Setup", "Move PNG files from Assets");
            return -1;
        }

        publishProgress(1);
        bCheck = true;

        // Now copy over the text files containing scenario parameters
        for (String filename : files) {
            // Only .xml assets are copied and registered; anything else is skipped in this pass.
            boolean bHash = filename.endsWith("xml");

            try {
                if (bHash) {
                    String sourceLoc = "base_scenarios/" + filename;
                    InputStream instr = assetManager.open(sourceLoc);
                    OutputStream outstr = new FileOutputStream(codeFolder + "/" + filename);
                    copyFile(instr, outstr);
                    instr.close();
                    outstr.flush();
                    outstr.close();

                    // Read the file, then add a scenario to the database
                    File text = new File(codeFolder, filename);

                    FileReader fr = new FileReader(text);
                    BufferedReader br = new BufferedReader(fr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    sb.toString();
                    fr.close();

                    Scenario scn = new Scenario();

                    this.act.db.addScenario(scn, true, true);
                    bCheck = true;
                }
            }
            catch (Exception e) {
                bCheck = false;
                break;
            }
        }

        if (!bCheck) {
            Log.d("Setup", "Problem loading base scenarios");
            return -1;
        }

        return 0;
    }

    /**
     * Runs on the UI thread once the background work finishes.
     */
    protected void onPostExecute(Long result) {
        long r = result.longValue();
        super.onPostExecute(result);
        // The fragment's controls are refreshed only when a dialog was passed in.
        if(this.dialog != null)    {
            frag.setControls();
        }
        this.wait.setVisibility(View.INVISIBLE);
        if(r < 0) {
            act.makeToast("Unable to Initialize Scenarios", 5000);
        }
    }
}
