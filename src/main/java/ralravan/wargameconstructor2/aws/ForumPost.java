/*
 * Maps one forum post to a row of the ForumPosts table through DynamoDB mapper annotations on the
 * getters. PostId is the hash key, every other getter pair maps to a named attribute, and the two
 * public flags are marked ignored. A reply names its parent in replyToPostId, and the parent's
 * numberChildPosts is a stored number set by callers, not counted here. updateDateStamp writes the
 * current local time as text, and compareTo orders posts by that text, newest first.
 */
package ralravan.wargameconstructor2.aws;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A post of the public forum. Top-level posts reply to "0"; isEditable and isReply only steer
 * the edit dialog and are not stored.
 */
@DynamoDBTable(tableName = "ForumPosts")
public class ForumPost implements Comparable<ForumPost> {

    @DynamoDBIgnore
    public boolean isEditable = false;
    @DynamoDBIgnore
    public boolean isReply = false;

    /**
     * Empty by default, so callers assign an ID before saving; the forum tests use a random UUID
     * string.
     */
    private String postId = "";
    /**
     * A post keeps "0" unless given a parent's ID, so new posts start at top level.
     */
    private String replyToPostId = "0";
    private String title = "";
    private String message = "";
    private String userName = "";
    private String userId = "";
    private String scenarioName = "";
    private String dateUpdated = "";
    private int numberChildPosts = 0;
    private int numberDownloads = 0;
    private boolean scenario = false;
    /**
     * Starts as an empty array rather than null, so a post with no scenario still returns an array
     * of length 0.
     */
    private byte[] scenarioBytes = new byte[0];

    @DynamoDBHashKey(attributeName = "PostId")
    public String getPostId() { return postId; }
    public void setPostId(String postId) { this.postId = postId; }

    @DynamoDBAttribute(attributeName = "ReplyToPostId")
    public String getReplyToPostId() { return replyToPostId; }
    public void setReplyToPostId(String replyToPostId) { this.replyToPostId = replyToPostId; }

    @DynamoDBAttribute(attributeName = "Title")
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    @DynamoDBAttribute(attributeName = "Message")
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    @DynamoDBAttribute(attributeName = "UserName")
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    @DynamoDBAttribute(attributeName = "UserId")
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    @DynamoDBAttribute(attributeName = "ScenarioName")
    public String getScenarioName() { return scenarioName; }
    public void setScenarioName(String scenarioName) { this.scenarioName = scenarioName; }

    @DynamoDBAttribute(attributeName = "DateUpdated")
    public String getDateUpdated() { return dateUpdated; }
    public void setDateUpdated(String dateUpdated) { this.dateUpdated = dateUpdated; }

    public void updateDateStamp() {
        // Fields are zero-padded and run from year down to second, so text order matches time
        // order. It uses the device's default time zone and writes no zone into the text. A new
        // formatter is built per call, so no formatter is shared between threads.
        dateUpdated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    @DynamoDBAttribute(attributeName = "NumberChildPosts")
    public int getNumberChildPosts() { return numberChildPosts; }
    public void setNumberChildPosts(int numberChildPosts) { this.numberChildPosts = numberChildPosts; }

    @DynamoDBAttribute(attributeName = "NumberDownloads")
    public int getNumberDownloads() { return numberDownloads; }
    public void setNumberDownloads(int numberDownloads) { this.numberDownloads = numberDownloads; }

    @DynamoDBAttribute(attributeName = "Scenario")
    public boolean isScenario() { return scenario; }
    public void setScenario(boolean scenario) { this.scenario = scenario; }

    @DynamoDBAttribute(attributeName = "ScenarioBytes")
    public byte[] getScenarioBytes() { return scenarioBytes; }
    public void setScenarioBytes(byte[] scenarioBytes) { this.scenarioBytes = scenarioBytes; }

    /** Newest first: the stamp's text sorts in time order. */
    @Override
    public int compareTo(ForumPost other) {
        // Arguments are reversed: for stamps ending 10:00:09 (this) and 10:00:05 (other), the
        // result is negative, so the later post sorts first. Equal stamps give 0.
        return other.dateUpdated.compareTo(dateUpdated);
    }
}
