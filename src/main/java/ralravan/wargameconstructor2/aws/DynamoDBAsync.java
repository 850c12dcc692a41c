/*
 * Runs one DynamoDB forum or user operation off the UI thread and reports the outcome to a
 * ForumFragment. The caller passes a Utilities.ServiceTasks value first, then the MainActivity,
 * the ForumFragment and that task's own arguments. doInBackground stores these in fields, runs the
 * matching helper (which goes through DynamoDBManager), and returns 0 on success or -1 on any
 * exception. onPostExecute then reads the same fields (task, list, user) on the UI thread to call
 * ServiceSuccess, setUser or ServiceFailure, so the fields carry the hand-off between the two
 * phases.
 */
package ralravan.wargameconstructor2.aws;

import android.os.AsyncTask;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import ralravan.wargameconstructor2.ForumFragment;
import ralravan.wargameconstructor2.MainActivity;
import ralravan.wargameconstructor2.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DynamoDBAsync extends AsyncTask<Object, Integer, Long> {
    Utilities.ServiceTasks task;
    ForumFragment callingFrag = null;
    MainActivity act = null;
    ForumPost post = null;
    /**
     * Result handed to ServiceSuccess: the scanned posts for GETFORUMPOSTS, or a one-item list
     * holding the saved or deleted post.
     */
    List<ForumPost> list;
    /**
     * Stays null unless getUser finds a match or createUser builds one; onPostExecute passes it to
     * setUser as it stands.
     */
    User user = null;
    @Override
    protected Long doInBackground(Object... obj) {
        task = (Utilities.ServiceTasks) obj[0];
        // Every exception is caught below and turned into -1, which onPostExecute reports as
        // ServiceFailure; that includes a wrong argument type and a helper's
        // IllegalStateException.
        try {
            switch(task){
                case GETFORUMPOSTS:{
                    act = (MainActivity)obj[1];
                    callingFrag = (ForumFragment)obj[2];
                    String replyToPostId = (String)obj[3];
                    list = getForumPosts(replyToPostId);
                    break;
                }
                case UPDATEFORUMPOST:{
                    act = (MainActivity)obj[1];
                    callingFrag = (ForumFragment)obj[2];
                    post = (ForumPost) obj[3];
                    list = new ArrayList<ForumPost>();
                    list.add(post);
                    updatePost();
                    break;
                }
                case DELETEFORUMPOST:{
                    act = (MainActivity)obj[1];
                    callingFrag = (ForumFragment)obj[2];
                    post = (ForumPost) obj[3];
                    list = new ArrayList<ForumPost>();
                    list.add(post);
                    deletePost();
                    break;
                }
                case CREATEUSER:{
                    act = (MainActivity)obj[1];
                    callingFrag = (ForumFragment)obj[2];
                    String name = (String) obj[3];
                    String email = (String) obj[4];
                    // The random id is kept unless the email lookup finds a stored user; getUser
                    // leaves the user field null when nothing matches.
                    String id = UUID.randomUUID().toString();
                    getUser(email);
                    if(user != null && !user.getUserId().isEmpty()){
                        id = user.getUserId(); //reuse the existing ID stored for this email
                    }
                    createUser(id, name, email);
                    break;
                }
                case GETUSER:{
                    act = (MainActivity)obj[1];
                    callingFrag = (ForumFragment)obj[2];
                    String email = (String) obj[3];
                    getUser(email);
                    break;
                }
            }
        } catch (Exception e) {
           return -1L;
        }

        return 0L;
    }

    protected void onPostExecute(Long longval) {
        switch(task){
            case GETFORUMPOSTS: {
                if(longval == 0)
                callingFrag.ServiceSuccess(task, list);
                else callingFrag.ServiceFailure(task);
                break;
            }
            case DELETEFORUMPOST:
            case UPDATEFORUMPOST:{
                if(longval == 0)
                    callingFrag.ServiceSuccess(task, list);
                else callingFrag.ServiceFailure(task);
                break;
            }
            case CREATEUSER:
            // For GETUSER with no matching email the user field is still null, so setUser receives
            // null.
            case GETUSER:{
                if(longval == 0)
                    callingFrag.setUser(user);
                else callingFrag.ServiceFailure(task);
                break;
            }
        }
    }

    private void createUser(String id, String name, String email){
        user = new User();
        user.setName(name);
        user.setUserId(id);
        user.setEmail(email);
        user.updateDateStamp();
        DynamoDBManager.saveUser(user);
    }

    /**
     * Scans the whole table with a filter on Email and stores the first match in the user field;
     * with several matches, scan order decides which one is kept.
     */
    private User getUser(String email){
        List<User> list = new ArrayList<>();
        DynamoDBMapper mapper = DynamoDBManager.getMapper();


        Map<String, AttributeValue> eav = new HashMap<String, AttributeValue>();
        eav.put(":val1", new AttributeValue().withS(email));

        DynamoDBScanExpression scanExpression = new DynamoDBScanExpression();

        scanExpression.withFilterExpression("Email = :val1").withExpressionAttributeValues(eav);

        List<User> result;
        try {
            result = mapper.scan(User.class, scanExpression);
            if(result == null || result.isEmpty()){
                return new User();
            }
        } catch (AmazonServiceException ex) {
            throw new IllegalStateException("Error querying", ex);
        }

        user = result.get(0);
        return user;
    }

    private void updatePost(){
        DynamoDBManager.savePost(post);
    }

    private void deletePost(){
        DynamoDBManager.deletePost(post);
    }

    /**
     * An empty replyToPostId drops the filter, so every post is returned; otherwise only posts
     * whose ReplyToPostId equals it are returned. The list is sorted by ForumPost's natural
     * ordering.
     */
    private List<ForumPost> getForumPosts(String replyToPostId){
        List<ForumPost> list = new ArrayList<>();
        DynamoDBMapper mapper = DynamoDBManager.getMapper();


        Map<String, AttributeValue> eav = new HashMap<String, AttributeValue>();
        // A null id throws at the isEmpty check below, which ends as ServiceFailure.
        eav.put(":val1", new AttributeValue().withS(replyToPostId));

        DynamoDBScanExpression scanExpression = new DynamoDBScanExpression();
        if(!replyToPostId.isEmpty()) {
            scanExpression.withFilterExpression("ReplyToPostId = :val1").withExpressionAttributeValues(eav);
        }

        List<ForumPost> result;
        try {
            result = mapper.scan(ForumPost.class, scanExpression);
            if(result == null){
                return list;
            }

            // Copying into a new list lets Collections.sort work, because the mapper's paginated
            // scan result does not support in-place changes.
            for (ForumPost up : result) {
                list.add(up);
            }
            Collections.sort(list);

        } catch (AmazonServiceException ex) {
            throw new IllegalStateException("Error querying", ex);
        }
        return list;
    }


}
