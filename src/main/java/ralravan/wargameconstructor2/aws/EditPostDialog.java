/*
 * Shows a dialog for viewing, writing or replying to a forum post, filled from the ForumPost given
 * to the constructor, and lets the user attach one locally stored scenario. The post's isEditable
 * and isReply flags decide the mode. With neither flag set the dialog is read-only and has a
 * single close button. Otherwise text watchers and the scenario picker are wired up, and the
 * submit button shows only while both title and body hold text. The caller installs one click
 * listener for both buttons with setListener, then reads getTitle, getMessage and getScenario.
 */
package ralravan.wargameconstructor2.aws;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ralravan.wargame.R;
import ralravan.wargameconstructor2.MainActivity;
import ralravan.wargameconstructor2.data.Scenario;
import ralravan.wargameconstructor2.data.ScenarioAdapter;

import java.util.List;

public class EditPostDialog extends Dialog {

    public boolean returnValue = false;
    public ForumPost post = null;
    private MainActivity act = null;
    /**
     * Stays null until the user picks a scenario without a custom map image; getScenario returns
     * it.
     */
    private Scenario scn = null;

    public EditPostDialog(Context context, ForumPost post) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_post);

        this.post = post;
        // The cast throws ClassCastException unless the context is a MainActivity; act supplies
        // the scenario database and toasts later.
        this.act = (MainActivity)context;

        // Each setter sets the text before adding its watcher, so filling the fields here does not
        // fire enableButtons.
        setTitle(post.getTitle(), post.isEditable);
        setMessage(post.getMessage(), post.isReply, post.isEditable);
        setScenarioFile(post.getScenarioName());
        if(!post.isEditable && !post.isReply){
            //Read-only post: hide the submit button and
            //turn the cancel button into a close button
            Button btn = (Button) findViewById(R.id.btnSubmit);
            btn.setVisibility(View.GONE);
            btn = (Button) findViewById(R.id.btnCancel);
            btn.setText("Close");
        }else
        {
            // Example: a new post with an empty title starts with submit hidden.
            setListeners();
            enableButtons();
        }
    }
    public Scenario getScenario(){
        return scn;
    }

    private void setListeners(){
        TextView txt = (TextView)findViewById(R.id.txtScenario);
        txt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Any failure while opening the picker is swallowed, so the tap then does
                    // nothing.
                    SelectScenario();
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Opens a second dialog listing every scenario from act.db; the return value is always true.
     */
    private boolean SelectScenario() {
        boolean retVal = true;
        final Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.selectscenario);

        List<Scenario> list = act.db.getAllScenarios();
        ListView dialog_ListView = (ListView) dialog.findViewById(R.id.lstScenario);
        ScenarioAdapter adapter = new ScenarioAdapter(act, list, 1);

        dialog_ListView.setAdapter(adapter);
        dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String txtItem = ((Scenario) parent.getItemAtPosition(position)).ID;
                dialog.setOnDismissListener(null);
                dialog.dismiss();
                // Reloads the full scenario by ID rather than using the list item. A scenario with
                // a custom map file is refused with a toast, and any earlier choice stays in
                // place.
                Scenario picked = act.db.getScenario(((Scenario) parent.getItemAtPosition(position)).ID);
                if(picked.customMapFileName != null && !picked.customMapFileName.isEmpty()){
                    act.makeToast("Currently, unable to upload scenarios with Custom Map Images", 10000);
                }else {
                    scn = picked;
                    setScenarioFile(scn.getName());
                }

            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        dialog.show();
        return retVal;
    }

    /**
     * Example: title "Attack" with an empty body gives count2 = 0, so submit is hidden; typing one
     * body character makes it visible.
     */
    private void enableButtons(){
        EditText txt = (EditText)findViewById(R.id.editTitle);
        int count1 = txt.getText().length();
        txt = (EditText)findViewById(R.id.editBody);
        int count2 = txt.getText().length();
        Button btn = (Button) findViewById(R.id.btnSubmit);
        if(count1 == 0 || count2 == 0)
            btn.setVisibility(View.GONE);
        else btn.setVisibility(View.VISIBLE);
    }

    public void setTitle(String title, boolean isEditable){
        EditText txt = (EditText)findViewById(R.id.editTitle);
        txt.setText(title);
        // Only editable posts watch the title; a reply's button state follows body edits, since
        // enableButtons reads both fields.
        if(isEditable) {
            txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    enableButtons();
                }
            });
        }
    }
    public String getTitle(){
        EditText txt = (EditText)findViewById(R.id.editTitle);
        return txt.getText().toString();
    }

    public String getMessage(){
        EditText txt = (EditText)findViewById(R.id.editBody);
        return txt.getText().toString();
    }
    public void setMessage(String value, boolean isReply, boolean isEditable){
        EditText txt = (EditText)findViewById(R.id.editBody);
        txt.setText(value);
        // Replies watch the body even when not editable.
        if(isReply || isEditable) {
            txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    enableButtons();
                }
            });
        }
    }

    /**
     * A null or empty name shows a placeholder, as for a post with no attached scenario.
     */
    public void setScenarioFile(String value){
        TextView txt = (TextView)findViewById(R.id.txtScenario);
        txt.setText(value == null || value.isEmpty() ? "<No Attachement>" : value);
    }
    /**
     * Both buttons share one listener, which receives the clicked View and can tell submit from
     * cancel by its id.
     */
    public void setListener(View.OnClickListener listener){
        Button btn = (Button) findViewById(R.id.btnSubmit);
            btn.setOnClickListener(listener);
        btn = (Button) findViewById(R.id.btnCancel);
            btn.setOnClickListener(listener);
    }

}
