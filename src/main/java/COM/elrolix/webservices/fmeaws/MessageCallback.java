/*
 * Lets messages report failed validation, relay notification payloads, and report subscription
 * confirmation results.
 */
package COM.elrolix.webservices.fmeaws;

import java.util.Map;

public interface MessageCallback 
{
    public abstract void onMessageInvalid();

    public abstract void relay(Map<String, String> msgPayload);

    public abstract void notifySubscriptionStatus(int responseCode, String topicARN, String subscribeURL);
}
