/*
 * Holds one SNS notification: readMessageFromJson fills the fields from the request body,
 * buildStringToSign rebuilds the canonical text that the inherited signature check verifies, and
 * processMessage hands a small payload to the callback for relaying. The subscription ARN comes
 * from a request header rather than the JSON body, so it is set once at construction.
 */
package COM.elrolix.webservices.fmeaws;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NotificationMessage extends Message
{
    private String subscriptionArn_;
    private String subject_;

    
    NotificationMessage(MessageCallback callback, String subscriptionArnHeader) 
    {
        super(callback);
        // Taken from the header; it is the only relay payload field not read from the JSON.
        this.subscriptionArn_ = subscriptionArnHeader;
    }
    
    
    private String getSubject() 
    {
        return subject_;
    }

    
    private void setSubject(String subject) 
    {
        this.subject_ = subject;
    }

    
    /**
     * Create the string to sign from the message payload
     * @return the string to sign
     */
    @Override
    public String buildStringToSign() 
    {
        // Keys are listed in alphabetical order, with each key and each value on its own line
        // ending in a newline, e.g. "Message\nhello\nMessageId\n42\n...".
        String stringToSign = "Message\n";
        stringToSign += getMessage() + "\n";
        stringToSign += "MessageId\n";
        stringToSign += getMessageId() + "\n";
        // Subject is optional, so its key and value are added only when present; an extra empty
        // pair would change the signed text.
        if (getSubject() != null) {
            stringToSign += "Subject\n";
            stringToSign += getSubject() + "\n";
        }
        stringToSign += "Timestamp\n";
        stringToSign += getTimestamp() + "\n";
        stringToSign += "TopicArn\n";
        stringToSign += getTopicArn() + "\n";
        stringToSign += "Type\n";
        stringToSign += getType() + "\n";
        return stringToSign;
    }
    

    @Override
    public void readMessageFromJson(String jsonString) 
    {
        JSONObject jsonObject = new JSONObject(jsonString);
        // getString throws if a required key is missing, so parsing stops before any field is
        // validated.
        setType(jsonObject.getString("Type"));
        setMessage(jsonObject.getString("Message"));
        setMessageId(jsonObject.getString("MessageId"));
        // An absent Subject leaves subject_ null, which both buildStringToSign and
        // createRelayMessage test.
        if (jsonObject.has("Subject")) {
            setSubject(jsonObject.getString("Subject"));
        }
        setTimestamp(jsonObject.getString("Timestamp"));
        setTopicArn(jsonObject.getString("TopicArn"));
        setSignature(jsonObject.getString("Signature"));
        setSignatureVersion(jsonObject.getString("SignatureVersion"));
        setSigningCertURL(jsonObject.getString("SigningCertURL"));
    }


    private void createRelayMessage() 
    {
        Map<String, String> msgPayload = new HashMap<>();
        msgPayload.put("subscriptionArn", subscriptionArn_);
        if (getSubject() != null ) {
            msgPayload.put("subject", getSubject());
        }
        msgPayload.put("message", getMessage());
        callback_.relay(msgPayload);
    }


    @Override
    public void processMessage() 
    {
        createRelayMessage();
    }
}
