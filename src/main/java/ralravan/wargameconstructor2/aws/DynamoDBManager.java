/*
 * Holds one shared AmazonDynamoDBClient and wraps the DynamoDBMapper calls that save, delete and
 * scan user and forum-post records. init must run after CognitoClientManager.init, because it
 * takes that class's credentials provider. Every other method checks the client first and throws
 * IllegalStateException if init has not run. Each operation builds a fresh mapper on the shared
 * client and rethrows AmazonServiceException as IllegalStateException, with the original as its
 * cause.
 */
package ralravan.wargameconstructor2.aws;

import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Constructs DynamoDB with various operations such as
 * Initializing, Inserting, Scanning and Deleting
 */
public class DynamoDBManager {

    private static final String TAG = "DynamoDBManager";
    /**
     * Null until init; a second init call keeps the existing client and its region.
     */
    private static AmazonDynamoDBClient ddb;


    /**
     * Initializes the Amazon DynamoDB client using the
     * Amazon Cognito credentials provider.
     * This has to be called before accessing the Amazon DynamoDB service.
     */
    public static void init() {
        if(ddb == null) {
            // Throws IllegalStateException from CognitoClientManager if its init has not been
            // called, leaving ddb null.
            ddb = new AmazonDynamoDBClient(CognitoClientManager.getCredentials());
            ddb.setRegion(Region.getRegion(Regions.US_EAST_2));
        }
    }

    /**
     * Return an instance of DynamoDBMapper to access the Amazon
     * DynamoDB Table
     *
     * @return a mapper bound to the initialized client
     */
    public static DynamoDBMapper getMapper() {
        // Callers such as DynamoDBAsync build their own scans on this mapper; each call returns a
        // new instance.
        checkDynamoDBClientAvailability();

        return new DynamoDBMapper(ddb);
    }

    /**
     * Scans the whole table but keeps only posts with an empty ReplyToPostId, and returns them in
     * scan order without sorting.
     */
    public static ArrayList<ForumPost> getForumPosts() {
        checkDynamoDBClientAvailability();

        DynamoDBMapper mapper = new DynamoDBMapper(ddb);

        Map<String, AttributeValue> eav = new HashMap<String, AttributeValue>();
        eav.put(":val1", new AttributeValue().withS(""));

        DynamoDBScanExpression scanExpression = new DynamoDBScanExpression()
                .withFilterExpression("ReplyToPostId = :val1")
                .withExpressionAttributeValues(eav);

        try {
            Log.d(TAG, "Querying Forum records");

            List<ForumPost> result = mapper.scan(ForumPost.class, scanExpression);
            Log.d(TAG, "Query result successfully received");

            // Convert Paginated list to ArrayList
            ArrayList<ForumPost> resultList = new ArrayList<ForumPost>();
            // A null result yields an empty list rather than null.
            if (result != null) {
                for (ForumPost up : result) {
                    resultList.add(up);
                }
            }
            return resultList;
        } catch (AmazonServiceException ex) {
            throw new IllegalStateException("Error querying", ex);
        }
    }

    /**
     * Insert Record to the WargameConstructor DynamoDB Table
     *
     */
    public static void saveUser(User userPost) {
        // Saving an object whose key already exists updates that item instead of adding a second
        // one.
        Log.d(TAG, "Insert record called");
        checkDynamoDBClientAvailability();

        DynamoDBMapper mapper = new DynamoDBMapper(ddb);
        try {
            Log.d(TAG, "Inserting record");
            mapper.save(userPost);
            Log.d(TAG, "record inserted");
        } catch (AmazonServiceException ex) {
            throw new IllegalStateException("Error inserting record", ex);
        }
    }

    /**
     * Insert Record to the WargameConstructor DynamoDB Table
     *
     */
    public static void savePost(ForumPost forumPost) {
        // As with saveUser, a post with an existing key updates the stored item.
        Log.d(TAG, "Insert record called");
        checkDynamoDBClientAvailability();

        DynamoDBMapper mapper = new DynamoDBMapper(ddb);
        try {
            Log.d(TAG, "Inserting record");
            mapper.save(forumPost);
            Log.d(TAG, "record inserted");
        } catch (AmazonServiceException ex) {
            throw new IllegalStateException("Error inserting record", ex);
        }
    }

    /**
     * Delete Record from the WargameConstructor DynamoDB Table
     *
     */
    public static void deletePost(ForumPost forumPost) {
        Log.d(TAG, "Delete record called");
        checkDynamoDBClientAvailability();

        DynamoDBMapper mapper = new DynamoDBMapper(ddb);
        try {
            Log.d(TAG, "deleting record");
            // Removes the item identified by the post's mapped key.
            mapper.delete(forumPost);
            Log.d(TAG, "record inserted");
        } catch (AmazonServiceException ex) {
            throw new IllegalStateException("Error deleting record", ex);
        }
    }


    /**
     * Guards every operation except init, so a missing init fails with a clear message instead of
     * handing a null client to the mapper.
     */
    private static void checkDynamoDBClientAvailability() {
        if (ddb == null) {
            throw new IllegalStateException("DynamoDB client not initialized yet");
        }
    }
}
