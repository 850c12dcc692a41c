/*
 * Builds a DynamoDB client that gets its credentials from a Cognito identity pool, using the
 * activity as the Android context.
 */
package ralravan.wargameconstructor2.utilties;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import ralravan.wargameconstructor2.MainActivity;

public class WCS_DynamoDB {
    AmazonDynamoDBClient client = null;

    public AmazonDynamoDBClient getClient(MainActivity act){
        try {
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    act, // Context
                    "YOUR_COGNITO_IDENTITY_POOL_ID", // Identity Pool ID
                    Regions.US_EAST_2 // Region
            );

            // Each call creates a new provider and client and replaces the stored one.
            client = new AmazonDynamoDBClient(credentialsProvider);
        }
        catch (Exception e){
            // On failure only the message is printed, and the stored client is returned: null if
            // no earlier call succeeded.
            System.err.println(e.getMessage());
        }
        return client;
    }
}
