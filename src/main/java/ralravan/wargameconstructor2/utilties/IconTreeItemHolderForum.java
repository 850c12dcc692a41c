/*
 * Builds the tree rows for forum posts and handles replying, editing and downloading scenarios.
 * createNodeView fills in the title, the message and a metadata line, and wires three buttons that
 * read the post and its ForumFragment from the node at click time. Replying and downloading need a
 * signed-in user; otherwise a non-premium user is asked to upgrade and a premium user is sent to
 * account selection. Download writes the post's scenario bytes to a .scn file on external storage,
 * then raises the post's download count, saves the post through the fragment and rewrites the
 * metadata line.
 */
package ralravan.wargameconstructor2.utilties;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ralravan.androidtreeview.PrintView;
import ralravan.androidtreeview.TreeNode;
import ralravan.wargame.R;
import ralravan.wargameconstructor2.ForumFragment;
import ralravan.wargameconstructor2.aws.ForumPost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Holder with icon support
 */
public class IconTreeItemHolderForum extends TreeNode.BaseNodeViewHolder<IconTreeItemHolderForum.IconTreeItemForum> {

	private PrintView arrowView;
	private PrintView iconView;
	private TextView tvValue;
	private TreeNode selNode = null;
	private IconTreeItemForum selITI = null;

	private Context context = null;
    
    public IconTreeItemHolderForum(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View createNodeView(final TreeNode node, IconTreeItemForum value) {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.layout_forum_node, null, false);

        selITI = value;
        selNode = node;

        // tvValue is reused for three views in turn and ends up pointing at the metadata view.
        tvValue = (TextView) view.findViewById(R.id.title);
        tvValue.setText(value.post.getTitle());
        tvValue.setTextColor(Color.DKGRAY);

        tvValue = (TextView) view.findViewById(R.id.message);
        tvValue.setText(value.post.getMessage());
        tvValue.setTextColor(Color.GRAY);

        tvValue = (TextView) view.findViewById(R.id.metadata);
        // The line reads like "Posted: <date> By: name  Replies: 2", and scenario posts add "
        // Downloads: 5".
        String metaData = "Posted: " + value.post.getDateUpdated() + " By: "+ value.post.getUserName()+  "  Replies: "+ value.post.getNumberChildPosts();
        if ( value.post.isScenario() ) {
        	metaData = metaData.concat( "  Downloads: "+ value.post.getNumberDownloads());
        }
        tvValue.setText(metaData);

        arrowView = (PrintView) view.findViewById(R.id.arrow_icon);
        arrowView.setIconColor(Color.BLUE);

        // Only scenario posts keep the download button.
        if ( ! value.post.isScenario() ) {
            view.findViewById(R.id.btn_download).setVisibility(View.GONE);       	
        }

        view.findViewById(R.id.btn_reply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	final ForumPost orgPost = ((IconTreeItemForum)node.getValue()).post;
            	final ForumFragment frag = ((IconTreeItemForum)node.getValue()).frag;

        		if (frag.hasUser()) {
        			// A blocked user's reply click does nothing.
        			if ( frag.getUser().isBlocked() ) return;

            	    //Create and initialize new object
    	            ForumPost post = new ForumPost();
    	            //Generate a random primary key for our object
    		        post.setPostId(UUID.randomUUID().toString());     	        	
    	        	// The reply gets a new random id, links to the original through replyToPostId,
    	        	// copies its title, starts with an empty message and has the current user as
    	        	// author.
    	        	post.setReplyToPostId( orgPost.getPostId() );
    	        	post.setTitle(orgPost.getTitle());
    	        	post.setMessage("");
    	        	post.setUserId(frag.getUser().getUserId());
    	        	post.setUserName(frag.getUser().getName());
    	        	post.isReply = true;

        			String userId = frag.getUser().getUserId();
        			// The author id was set just above from the same user, so this compares the
        			// user's id with itself.
        			if ( post.getUserId().contentEquals(userId) ) {
        				post.isEditable = true;
        			}

        			((IconTreeItemForum)node.getValue()).frag.EditPost( post );
        		}
        		else {
        			if ( frag.getMainActivity().isPremium == false ) {
        				frag.getMainActivity().AskToUpgrade( 3 );
        			}
        			else frag.selectAccount();
        		}
            }
        });

        view.findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	final ForumFragment frag = ((IconTreeItemForum)node.getValue()).frag;
            	final ForumPost post = ((IconTreeItemForum)node.getValue()).post;
            	
        		if (frag.hasUser()) {
		        	// The file is written only after the positive "Download" button is pressed.
		        	final QuestionDialog d = new QuestionDialog( view.getContext(), "Download this Scenario", "Confirm Download ?", "Download", "Cancel", false );
	            	View.OnClickListener listen = new View.OnClickListener() {
	            		public void onClick(View view) {
	            			d.dismiss();
	            			if (((Button)view).getId() == R.id.btnPositive) {
	            				// save in downloads folder
	            				boolean success = Download(frag, post);

	            				if ( success ) {
	            					// The toast appears only on success; an existing file gives
	            					// its own toast inside Download, and exceptions give no
	            					// message.
	            					frag.getMainActivity().makeToast( "Scenario "+ post.getScenarioName() + " has been Downloaded", 5000);
	            				}
	            			}
	            		}
	        		};
		        	d.setListener(listen);
		        	d.show();
        		}
        		else {
        			if ( frag.getMainActivity().isPremium == false ) {
        				frag.getMainActivity().AskToUpgrade( 4 );
        			}
        			else frag.selectAccount();
        		}
            }
        });

        view.findViewById(R.id.btn_editPost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	final ForumFragment frag = ((IconTreeItemForum)node.getValue()).frag;
            	final ForumPost post = ((IconTreeItemForum)node.getValue()).post;
				// Both flags are reset on every click, and editing is allowed only when the
				// signed-in user wrote the post; otherwise EditPost gets the post with isEditable
				// false.
				post.isEditable = false;
        		post.isReply = false;
        		if (frag.hasUser()) {
        			String userId = frag.getUser().getUserId();
        			if ( post.getUserId().contentEquals(userId) ) {
        				post.isEditable = true;
        			}
        		}
    			frag.EditPost( post );
            }
        });

        return view;
    }

    /**
     * Returns true only when a new file was written and the post update that follows did not
     * throw. The wait indicator is turned on first and turned off on every way out.
     */
    private boolean Download(ForumFragment frag, ForumPost post) {
		boolean success = false;

		try {
	        frag.ToggleWait(true);

     		// create directory
        	File folder = new File(Environment.getExternalStorageDirectory() +
    	            "/WCS/Downloads");
    	    // mkdir creates only the last directory level.
    	    if (!folder.exists())
    	        folder.mkdir();
    	    
    	    // Slashes become underscores so the name cannot point into subfolders, e.g.
    	    // "Day/Night" becomes "Day_Night.scn".
    	    String filename = post.getScenarioName().replace("/", "_") +".scn";
    	    String path = folder.getPath() +"/"+ filename;

    	    File file = new File( path );
        	// An existing file is left as it is: the result is false and the download count does
        	// not change.
        	if ( file.exists() ) {
        		frag.getMainActivity().makeToast( "Scenario already downloaded", 5000);
        		frag.ToggleWait(false);
        		return success;
        	}

    	    OutputStream output = new FileOutputStream(folder +"/"+ filename);

    	    int len = post.getScenarioBytes().length;
            output.write( post.getScenarioBytes(), 0, len );

            output.close();

            // Any later exception is caught below and sets success back to false, even though the
            // file has been written.
            success = true;
            
            // The count is raised on the local post and then saved through updateForumPost.
            post.setNumberDownloads( post.getNumberDownloads() +1 );
        	frag.updateForumPost( post );
        	
            // getView() is this holder's row; the metadata is rebuilt in the same format as in
            // createNodeView.
            TextView tvValue = (TextView) getView().findViewById(R.id.metadata);
            String metaData = "Posted: " + post.getDateUpdated() + " By: "+ post.getUserName()+  "  Replies: "+ post.getNumberChildPosts();
            if ( post.isScenario() ) {
            	metaData = metaData.concat( "  Downloads: "+ post.getNumberDownloads());
            }
            tvValue.setText(metaData);

            frag.ToggleWait(false);
		}
		catch (Exception e) {
			success = false;
            frag.ToggleWait(false);
		}
		
		return success;
	}

    public void refresh() {
    }

	@Override
    public void toggle(boolean active) {
        // Shows the down arrow when the node is expanded and the right arrow when it is collapsed.
        arrowView.setIconText(context.getResources().getString(active ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right));
    }

    /**
     * Pairs a post with the fragment that handles its forum actions.
     */
    public static class IconTreeItemForum {
        public ForumPost post;
        public ForumFragment frag;
        
        public IconTreeItemForum( ForumPost post, ForumFragment frag ) {
            this.post = post;
            this.frag = frag;
        }
    }
}
