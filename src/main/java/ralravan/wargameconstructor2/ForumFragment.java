/*
 * An Android fragment that shows a public forum as an expandable tree of posts and lets a
 * signed-in user write posts and replies. Each remote operation is packed into an Object array of
 * task type, activity, fragment and payload and run on a new DynamoDBAsync. Results return through
 * ServiceSuccess and ServiceFailure, which change the tree. The fields tView, root and
 * selectedNode are shared between the click handlers and those callbacks: selectedNode is the node
 * that the next batch of fetched posts is attached to, and the node that an updated post replaces.
 * The user record is looked up by the activity's account email, and a user who lacks one is asked
 * for a forum name after each fetch.
 */
package ralravan.wargameconstructor2;

import android.accounts.AccountManager;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.gms.common.AccountPicker;

import ralravan.androidtreeview.AndroidTreeView;
import ralravan.androidtreeview.TreeNode;
import ralravan.wargame.R;
import ralravan.wargameconstructor2.aws.DynamoDBAsync;
import ralravan.wargameconstructor2.aws.EditPostDialog;
import ralravan.wargameconstructor2.aws.ForumPost;
import ralravan.wargameconstructor2.aws.User;
import ralravan.wargameconstructor2.data.Scenario;
import ralravan.wargameconstructor2.data.Serializer;
import ralravan.wargameconstructor2.utilties.EditTextDialog;
import ralravan.wargameconstructor2.utilties.IconTreeItemHolderForum;
import ralravan.wargameconstructor2.utilties.ManualDialog;
import ralravan.wargameconstructor2.utilties.QuestionDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ForumFragment
        extends Fragment
{
    /**
     * Must be set through the one-argument constructor or setActivity before onCreateView runs,
     * because onCreateView dereferences it.
     */
    private MainActivity act = null;

    private View rootView;
    private AndroidTreeView tView;

    private ProgressBar wait;

    /**
     * Parent post id of the most recent GETFORUMPOSTS request; "0" requests the top-level posts.
     */
    private String replyToPostId = "";

    /**
     * Node that the next fetched batch is added under and that edit results replace. It is reset
     * to root whenever the tree is rebuilt.
     */
    private TreeNode selectedNode = null;

    private TreeNode root = null;

    /**
     * Only assigned through setUser, which ignores records with an empty id.
     */
    private User user = null;

    private int counter = 0;

    /**
     * Leaves act null, so setActivity has to be called before the view is created.
     */
    public ForumFragment() {

    }

    public ForumFragment(MainActivity ma)
    {
        act = ma;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public void ToggleWait(boolean show)
    {
        if(show)
        {
            wait.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE, so the layout keeps the bar's space and does not shift.
            wait.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_post, null, false);

        // The user lookup runs only for premium users with a real account. An empty email or the
        // literal "None" means no account was chosen.
        if(act.isPremium && !act.getUserEmail().isEmpty() && !act.getUserEmail().contentEquals("None"))
        {
            getUserFromDB();
        }

        wait = (ProgressBar)rootView.findViewById(R.id.progressWait);
        ToggleWait(true);

        // tView is normally still null here, so the result of this fetch builds a fresh root tree
        // in ServiceSuccess.
        getForumData("0");

        // Restoring expansion state only applies when this instance already holds a tree view.
        if (savedInstanceState != null) {
            String state = savedInstanceState.getString("tState");
            if (!TextUtils.isEmpty(state) && tView != null) {
                tView.restoreState(state);
            }
        }

        Button btn = (Button)rootView.findViewById(R.id.btnClose);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception, such as a missing activity, is swallowed so the close button
                // cannot crash the fragment.
                try
                {
                    getActivity().onBackPressed();
                }
                catch(Exception e) { }
            }
        });

        Button btn2 = (Button)rootView.findViewById(R.id.btnCreatePost);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Posting needs a user with both an id and a name. Blocked users get no response
                // at all.
                if (hasUser())
                {
                    try
                    {
                        if(!user.isBlocked())
                        {
                            // A new post gets a random UUID and empty text. Because selectedNode
                            // is cleared and the new id is not yet in the tree, ServiceSuccess
                            // places the saved post under its reply-to parent or under root.
                            ForumPost post = new ForumPost();
                            post.setPostId(UUID.randomUUID().toString());
                            post.setTitle("");
                            post.setMessage("");
                            post.setUserName(user.getName());
                            post.setUserId(user.getUserId());
                            selectedNode = null;

                            post.isEditable = true;
                            post.isReply = false;
                            EditPost(post);
                        }
                    }
                    catch (Exception e)
                    {
                        e.getMessage();
                    }
                }
                else
                {
                    // Without a usable user, non-premium users are offered the upgrade and premium
                    // users pick a Google account.
                    if(!act.isPremium)
                    {
                        act.AskToUpgrade(3);
                    }
                    else
                    {
                        selectAccount();
                    }
                }
            }
        });
        return rootView;
    }

    public void selectAccount()
    {
        // Offers only Google accounts and always shows the picker. Request code 24 is matched in
        // onActivityResult.
        final Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                new String[]{"com.google"}, true, null, null, null, null);
        startActivityForResult(intent, 24);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 24:
                // A cancelled picker returns null data and changes nothing. A chosen account
                // clears tView so the tree is rebuilt from the top level for the new user.
                if (data != null) {
                    act.setUserEmail(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                    tView = null;
                    getUserFromDB();
                    getForumData("0");
                }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Every service call uses the same array layout: task type, activity, fragment, then payload.
     * The result of this call is handled as UPDATEFORUMPOST in ServiceSuccess.
     */
    public void updateForumPost(ForumPost post)
    {
        DynamoDBAsync task = new DynamoDBAsync();
        Object[] obj = new Object[4];

        obj[0] = Utilities.ServiceTasks.UPDATEFORUMPOST;
        obj[1] = this.act;
        obj[2] = this;
        obj[3] = post;
        task.execute(obj);
    }

    /**
     * The tree node is removed locally by deleteChildren, so the result of this call needs no tree
     * change here.
     */
    private void deleteForumPost(ForumPost post)
    {
        DynamoDBAsync task = new DynamoDBAsync();
        Object[] obj = new Object[4];

        obj[0] = Utilities.ServiceTasks.DELETEFORUMPOST;
        obj[1] = this.act;
        obj[2] = this;
        obj[3] = post;
        task.execute(obj);
    }

    private void getForumData(String replyToPostId)
    {
        this.replyToPostId = replyToPostId;

        DynamoDBAsync task = new DynamoDBAsync();
        Object[] obj = new Object[4];

        obj[0] = Utilities.ServiceTasks.GETFORUMPOSTS;
        obj[1] = this.act;
        obj[2] = this;
        obj[3] = replyToPostId;
        task.execute(obj);
    }

    /**
     * Uses a five-slot array because both the chosen name and the account email are sent.
     */
    private void createNewUser(String name)
    {
        DynamoDBAsync task = new DynamoDBAsync();
        Object[] obj = new Object[5];

        obj[0] = Utilities.ServiceTasks.CREATEUSER;
        obj[1] = this.act;
        obj[2] = this;
        obj[3] = name;
        obj[4] = act.getUserEmail();
        task.execute(obj);
    }

    private void getUserFromDB()
    {
        DynamoDBAsync task = new DynamoDBAsync();
        Object[] obj = new Object[4];

        obj[0] = Utilities.ServiceTasks.GETUSER;
        obj[1] = this.act;
        obj[2] = this;
        obj[3] = act.getUserEmail();
        task.execute(obj);
    }

    public MainActivity getMainActivity()
    {
        return act;
    }

    /**
     * Auto toggle is off so every tap goes through nodeClickListener, which chooses between lazy
     * loading and expanding. Selection mode is turned on because findNode enumerates nodes through
     * the selection.
     */
    void RefreshView(AndroidTreeView tView)
    {
        ViewGroup containerView = (ViewGroup)rootView.findViewById(R.id.container);

        tView.setDefaultAnimation(true);
        tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        tView.setDefaultViewHolder(IconTreeItemHolderForum.class);
        tView.setDefaultNodeClickListener(nodeClickListener);
        tView.setDefaultNodeLongClickListener(nodeLongClickListener);

        tView.setUseAutoToggle(false);
        tView.setSelectionModeEnabled(true);

        // Drops any previous tree view so a rebuilt tree does not stack on top of the old one.
        containerView.removeAllViews();
        containerView.addView(tView.getView());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.forummenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case R.id.changeAccount:
                if(!act.isPremium)
                {
                    act.AskToUpgrade(3);
                }
                else
                {
                    selectAccount();
                }
                break;
            case R.id.changeName:
                if(!act.isPremium)
                {
                    act.AskToUpgrade(3);
                }
                else
                {
                    // Clearing the name makes hasUser false. Nulling tView makes the refetch
                    // rebuild the tree, and that fetch's callback then prompts for a new name.
                    if(user != null) user.name = "";
                    tView = null;
                    getForumData("0");
                }
                break;
            case R.id.collapseAll:
                if(tView != null) tView.collapseAll();
                break;
            case R.id.showHelp:
                ReadManual();
                break;
        }
        return true;
    }

    private void ReadManual()
    {
        // Shows the bundled Forum.html page from the app's assets.
        final ManualDialog d = new ManualDialog(getActivity(), "file:///android_asset/Forum.html");
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        d.show();
    }

    private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            selectedNode = node;
            IconTreeItemHolderForum.IconTreeItemForum item = (IconTreeItemHolderForum.IconTreeItemForum) value;
            ForumPost post = item.post;

            // Replies load lazily: a post that reports replies but has no child nodes yet triggers
            // a fetch under that post. For example, the first tap on a post with 3 replies fetches
            // them, and the next tap just toggles it.
            if(node.getChildren().size() < 1 && post.getNumberChildPosts() > 0)
            {
                ToggleWait(true);
                getForumData(post.getPostId());
            }
            else
            {
                tView.toggleNode(selectedNode);
            }
        }
    };

    private TreeNode.TreeNodeLongClickListener nodeLongClickListener = new TreeNode.TreeNodeLongClickListener() {

        @Override
        public boolean onLongClick(final TreeNode node, final Object value) {
            final IconTreeItemHolderForum.IconTreeItemForum item = (IconTreeItemHolderForum.IconTreeItemForum) value;

            // Deleting is offered only to a single hard-coded moderator address. For everyone else
            // the long press is consumed and does nothing.
            if(user != null && user.email.contentEquals("moderator@mail.example"))
            {
                final QuestionDialog d = new QuestionDialog(act, "Delete Posts", "Delete Post/Replies ?", "Yes", "No", false);
                View.OnClickListener listen = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        d.dismiss();
                        if (((Button) view).getId() == R.id.btnPositive) {
                            ForumPost post = item.post;
                            // Removes the whole subtree locally and sends one delete request per
                            // post in it.
                            deleteChildren(node);
                            TreeNode parent = node.getParent();
                            // Toggling the parent twice leaves it in its previous expanded state
                            // while redrawing its children without the deleted node.
                            tView.toggleNode(parent);
                            tView.toggleNode(parent);

                        }
                    }
                };
                d.setListener(listen);
                d.show();
            }
            return true; //true = mark the long click as handled
        }
    };

    public void setActivity(MainActivity act) { this.act = act; }

    public void cleanUp()
    {

    }

    /**
     * Works depth-first and post-order, so each reply is deleted before the post above it. The
     * node must have a parent, which holds for every post node under root.
     */
    private void deleteChildren(TreeNode node)
    {
        List<TreeNode> list = node.getChildren();
        TreeNode parent = node.getParent();

        for(TreeNode child : list)
        {
           deleteChildren(child);
        }

        IconTreeItemHolderForum.IconTreeItemForum item = (IconTreeItemHolderForum.IconTreeItemForum) node.getValue();
        deleteForumPost(item.post);

        parent.deleteChild(node);
    }

    /**
     * Title and message are copied back for either button, but only submit saves. A post with an
     * empty title is silently dropped. An attached scenario is serialized into the post.
     */
    public void EditPost(ForumPost post)
    {
        final EditPostDialog epDialog = new EditPostDialog(act, post);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Scenario scn = epDialog.getScenario();
                ForumPost post = epDialog.post;
                post.setTitle(epDialog.getTitle());
                post.setMessage(epDialog.getMessage());
                epDialog.dismiss();
                if(((Button) v).getId() == (R.id.btnSubmit))
                {
                    post.updateDateStamp();
                    post.setUserId(user.getUserId());

                    if(scn != null)
                    {
                        post.setScenario(true);
                        post.setScenarioName(scn.getName());
                        post.setScenarioBytes(Serializer.serializeObject(scn));
                    }

                    if(!post.getTitle().isEmpty())
                    {
                        ToggleWait(true);
                        updateForumPost(post);
                    }
                }
            }
        };
        epDialog.setListener(listener);
        epDialog.show();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if(tView != null) outState.putString("tState", tView.getSaveState());
    }

    /**
     * Selects every node, then returns the first selected node whose post id matches, or null when
     * no node matches.
     */
    private TreeNode findNode(String postId)
    {
        tView.selectAll(false);
        TreeNode retVal = null;

        for(TreeNode node : tView.getSelected())
        {
            ForumPost post = ((IconTreeItemHolderForum.IconTreeItemForum) node.getValue()).post;
            if(post.getPostId().contentEquals(postId))
            {
                retVal = node;
                break;
            }
        }
        return retVal;
    }

    /**
     * For GETFORUMPOSTS, the first result after tView is cleared builds a new root, sets
     * selectedNode to root and attaches the view. Later results are added under the post that was
     * tapped, which is then toggled open.
     */
    public void ServiceSuccess(Utilities.ServiceTasks t, List<ForumPost> list)
    {
        if(t == Utilities.ServiceTasks.GETFORUMPOSTS)
        {
            boolean topLevel = false;
            if(tView == null)
            {
                root = TreeNode.root();
                tView = new AndroidTreeView(act, root);
                topLevel = true;
                selectedNode = root;
            }

            if(list != null)
            {
                for(ForumPost post : list)
                {
                    TreeNode newNode = new TreeNode(new IconTreeItemHolderForum.IconTreeItemForum(post, this));
                    selectedNode.addChild(newNode);
                }
            }
            if(topLevel)
            {
                RefreshView(tView);
            }
            else
            {
                tView.toggleNode(selectedNode);
            }

            // Shown after every fetch while a premium user with an account has no user record, id
            // or name. A non-empty name from the dialog creates the user.
            if (act.isPremium && !act.getUserEmail().isEmpty() && !act.getUserEmail().contentEquals("None") &&
                    (user == null || user.getUserId().isEmpty() || user.getName().isEmpty()))
            {
                try
                {
                    final EditTextDialog etDialog2 = new EditTextDialog(act, "Enter User Name for the Forum", "", "Ok", "Cancel");
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            etDialog2.dismiss();
                            if (((Button) v).getId() == (R.id.btnOK))
                            {
                                String name = etDialog2.getEditText();
                                if (!name.isEmpty())
                                {
                                    createNewUser(name);
                                }
                            }
                        }
                    };
                    etDialog2.setListener(listener);
                    etDialog2.show();
                }
                catch(Exception e) { }
            }
        }

        if(t == Utilities.ServiceTasks.UPDATEFORUMPOST)
        {
            // The saved post is expected as the first list element.
            ForumPost post = list.get(0);

            // A post already in the tree has been edited or had its reply count changed, so its
            // node is rebuilt in the same place and keeps its replies.
            selectedNode = findNode(post.getPostId());
            if(selectedNode != null)
            {
                TreeNode parent = selectedNode.getParent();
                if(parent == null)
                {
                    parent = selectedNode.getRoot();
                }

                // deleteChild returns the old position. All siblings are then removed and re-added
                // with the new node inserted there, which keeps the order. For example, editing B
                // in [A,B,C] gives index 1, the remaining list [A,C], and then [A,B',C].
                int i = parent.deleteChild(selectedNode);
                List<TreeNode> replies = selectedNode.getChildren();

                List<TreeNode> children = new ArrayList<>();
                for (TreeNode node2 : parent.getChildren())
                {
                    children.add(node2);
                }

                for (TreeNode node2 : children)
                {
                    parent.deleteChild(node2);
                }

                selectedNode = new TreeNode(new IconTreeItemHolderForum.IconTreeItemForum(post, this));
                selectedNode.addChildren(replies);
                children.add(i, selectedNode);
                parent.addChildren(children);
                tView.toggleNode(parent);
                tView.toggleNode(parent);
            }
            else
            {
                // A new post goes under the post it replies to, or under root. That parent's reply
                // count is raised and saved, and that save comes back as another UPDATEFORUMPOST
                // that rebuilds the parent node in place.
                TreeNode parent = findNode(post.getReplyToPostId());
                if(parent == null)
                {
                    parent = root;
                }
                else
                {
                    ForumPost parentPost = ((IconTreeItemHolderForum.IconTreeItemForum)parent.getValue()).post;

                    int replies = parentPost.getNumberChildPosts();

                    replies++;

                    parentPost.setNumberChildPosts(replies);

                    updateForumPost(parentPost);
                }

                selectedNode = new TreeNode(new IconTreeItemHolderForum.IconTreeItemForum(post, this));
                parent.addChild(selectedNode);

                // An expanded parent is collapsed first so the final toggle re-expands it showing
                // the new child. A collapsed parent is simply opened.
                if(parent.isExpanded())
                {
                    tView.toggleNode(parent);
                }
                tView.toggleNode(parent);
            }
        }
        // Hides the progress bar after either task type completes.
        ToggleWait(false);
    }

    public void ServiceFailure(Utilities.ServiceTasks t)
    {
        // A failure only hides the progress bar. The tree and user stay as they were.
        ToggleWait(false);
    }

    public boolean hasUser()
    {
        boolean retVal = false;

        // A user counts as present only with a record that has both a non-empty id and a non-empty
        // name.
        if (user != null && !user.getUserId().isEmpty() && !user.getName().isEmpty())
        {
            retVal = true;
        }

        return retVal;
    }

    public User getUser()
    {
        return user;
    }

    public void setUser(User user)
    {
        // Null records or records with an empty id are ignored and leave the current user in
        // place. An accepted user's name is shown in the activity title.
        if(user != null && !user.userId.isEmpty())
        {
            this.user = user;
            act.setTitle("Public Forum: User: " + user.getName());
        }
    }
}
