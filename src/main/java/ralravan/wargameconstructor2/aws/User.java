/*
 * Maps one forum account to a row of the Users table, keyed by UserId. It stores name, e-mail, a
 * blocked flag and a text stamp of the last update, all through annotated getters.
 */
package ralravan.wargameconstructor2.aws;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A forum user, found by the e-mail address of the chosen account.
 */
@DynamoDBTable(tableName = "Users")
public class User {

    /**
     * These three fields are public as well as behind getters, and the setters only assign, so
     * direct writes have the same effect.
     */
    public String name = "";
    public String email = "";
    public String userId = "";
    /**
     * Stored as the Blocked attribute and false for a new user.
     */
    private boolean blocked = false;
    private String dateUpdated = "";

    @DynamoDBHashKey(attributeName = "UserId")
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    @DynamoDBAttribute(attributeName = "Name")
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    @DynamoDBAttribute(attributeName = "Email")
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    @DynamoDBAttribute(attributeName = "Blocked")
    public boolean isBlocked() { return blocked; }
    public void setBlocked(boolean blocked) { this.blocked = blocked; }

    @DynamoDBAttribute(attributeName = "DateUpdated")
    public String getDateUpdated() { return dateUpdated; }
    public void setDateUpdated(String dateUpdated) { this.dateUpdated = dateUpdated; }

    public void updateDateStamp() {
        // Same pattern as ForumPost's stamp, so both compare by time order as text in one time
        // zone.
        dateUpdated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
