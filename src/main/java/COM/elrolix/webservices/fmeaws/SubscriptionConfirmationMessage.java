/*
 * Holds an SNS subscription confirmation. The JSON fields, including the token and subscribe URL,
 * are read, and the inherited check verifies the signature over the text that buildStringToSign
 * rebuilds. processMessage then confirms by requesting the subscribe URL, and the resulting HTTP
 * status goes back through the callback with the topic ARN and URL.
 */
package COM.elrolix.webservices.fmeaws;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class SubscriptionConfirmationMessage extends Message 
{
    private String token_;
    private String subscribeURL_;

    
    public SubscriptionConfirmationMessage(MessageCallback callback) 
    {
        super(callback);
    }

    
    public String getToken() 
    {
        return token_;
    }

    
    public void setToken(String token) 
    {
        this.token_ = token;
    }

    
    public String getSubscribeURL() 
    {
        return subscribeURL_;
    }

    
    public void setSubscribeURL(String subscribeURL) 
    {
        this.subscribeURL_ = subscribeURL;
    }

    
    /**
     * Create the string to sign from the message payload
     * @return the string to sign
     */
    @Override
    public String buildStringToSign() 
    {
        // Keys follow alphabetical order, with each key and each value on its own line. Every
        // field is required here, so SubscribeURL and Token always sit in the text, after
        // MessageId and before TopicArn.
        String stringToSign = "Message\n";
        stringToSign += getMessage() + "\n";
        stringToSign += "MessageId\n";
        stringToSign += getMessageId() + "\n";
        stringToSign += "SubscribeURL\n";
        stringToSign += getSubscribeURL() + "\n";
        stringToSign += "Timestamp\n";
        stringToSign += getTimestamp() + "\n";
        stringToSign += "Token\n";
        stringToSign += getToken() + "\n";
        stringToSign += "TopicArn\n";
        stringToSign += getTopicArn() + "\n";
        stringToSign += "Type\n";
        stringToSign += getType() + "\n";
        return stringToSign;
    }
    

    @Override
    public void readMessageFromJson(String jsonString) throws IOException 
    {
        JSONObject jsonObject = new JSONObject(jsonString);
        // Every key is required; getString throws if one is missing, so a partial body never
        // reaches validation.
        setType(jsonObject.getString("Type"));
        setMessage(jsonObject.getString("Message"));
        setMessageId(jsonObject.getString("MessageId"));
        setSubscribeURL(jsonObject.getString("SubscribeURL"));
        setTimestamp(jsonObject.getString("Timestamp"));
        setTopicArn(jsonObject.getString("TopicArn"));
        setToken(jsonObject.getString("Token"));
        setSignature(jsonObject.getString("Signature"));
        setSignatureVersion(jsonObject.getString("SignatureVersion"));
        setSigningCertURL(jsonObject.getString("SigningCertURL"));

    }

    
    private void confirmSubscription() throws IOException 
    {
        // Starts at 500, so a connection that is not HTTP is reported as failed.
        int responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        URL url = new URL(getSubscribeURL());
        URLConnection connection = url.openConnection();
        // Opening the subscribe URL is the confirmation itself; the response body is never read.
        connection.connect();
        if( connection instanceof HttpURLConnection )
        {
            HttpURLConnection httpUrlConnection = (HttpURLConnection)connection;
            // getResponseCode throws IOException on a network failure, which leaves processMessage
            // without notifying the callback.
            responseCode = httpUrlConnection.getResponseCode();
        }
        callback_.notifySubscriptionStatus(responseCode, getTopicArn(), getSubscribeURL());
    }
    

    
    @Override
    public void processMessage() throws IOException 
    { 
        confirmSubscription();
    }
}
