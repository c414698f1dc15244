package COM.elrolix.webservices.fmeaws;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Base for SNS messages. Subclasses fill the fields from JSON, build the exact text that was
 * signed, and define processing. Validation and the failure callback live here.
 */
public abstract class Message 
{
    protected MessageCallback callback_; 
    
    private String type_;
    private String messageId_;
    private String message_;
    private String timestamp_;
    private String topicArn_;
    private String signature_;
    private String signatureVersion_;
    private String signingCertURL_;
    
    
    public Message(MessageCallback callback) 
    {
        this.callback_ = callback;
    }
    
    
    public String getType() 
    {
        return type_;
    }
    
    
    public void setType(String type) 
    {
        this.type_ = type;
    }
    
    
    public String getMessageId() 
    {
        return messageId_;
    }
    
    
    public void setMessageId(String messageId) 
    {
        this.messageId_ = messageId;
    }
    
    
    public String getMessage() 
    {
        return message_;
    }
    
    
    public void setMessage(String message) 
    {
        this.message_ = message;
    }
    
    
    public String getTopicArn() 
    {
        return topicArn_;
    }
    
    
    public void setTopicArn(String topicArn) 
    {
        this.topicArn_ = topicArn;
    }
    
    
    public String getSignature() 
    {
        return signature_;
    }
    
    
    public void setSignature(String signature) 
    {
        this.signature_ = signature;
    }
    
    
    public String getSigningCertURL() 
    {
        return signingCertURL_;
    }
    
    
    public void setSigningCertURL(String signingCertURL) 
    {
        this.signingCertURL_ = signingCertURL;
    }
    
    
    public String getSignatureVersion() 
    {
        return signatureVersion_;
    }
    
    
    public void setSignatureVersion(String signatureVersion) 
    {
        this.signatureVersion_ = signatureVersion;
    }
    
    
    public String getTimestamp() 
    {
        return timestamp_;
    }
    
    
    public void setTimestamp(String timestampAsString) 
    {
        this.timestamp_ = timestampAsString;
    }
    

    /**
     * Determine if the message is valid
     * 
     * @return true if the message is valid, false otherwise
     */
    public boolean isMessageValid() 
    {
        // The version is checked first, so the certificate is never fetched for an unsupported
        // version. Either failure goes to the callback.
        if (isMessageSignatureVersionValid() && isMessageSignatureValid()) {
            return true;
        } else {
            // The callback may throw instead of letting false be returned. The servlet's
            // implementation always throws SecurityException.
            callback_.onMessageInvalid();
            return false;
        }
    }
    
    
    /**
     * Determine if the signature version is valid
     * 
     * @return true if the signature version is valid, false otherwise
     */
    private boolean isMessageSignatureVersionValid() 
    {
        // The only valid signature version right now is "1".
        return "1".equals(getSignatureVersion());
    }
    
    
    /**
     * Determine if the message signature is valid
     * @return true if the message signature is valid, false otherwise
     */
    private boolean isMessageSignatureValid() 
    {
        try {
            URL url = new URL(getSigningCertURL());
            // only trust signing certificates served by Amazon over https
            String host = url.getHost();
            // The suffixes include the leading dot, so a host such as xamazonaws.com does not
            // match.
            if (!"https".equals(url.getProtocol())
                || !(host.endsWith(".amazonaws.com") || host.endsWith(".amazonaws.com.cn"))) {
                return false;
            }
            InputStream inStream = url.openStream();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
            inStream.close();

            // Signature version 1 is SHA1 with RSA over the text built by the subclass.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(cert.getPublicKey());
            sig.update(getMessageBytesToSign());

            // The signature field holds Base64 text, so it is decoded to raw bytes before
            // verifying.
            return sig.verify(Base64.getDecoder().decode(getSignature().getBytes()));
        } catch (Exception e) {
            // Any failure here escapes as a SecurityException rather than a false result. This
            // covers a bad URL, a fetch error, a malformed certificate, bad Base64 or a missing
            // field. In that case onMessageInvalid is not called.
            throw new SecurityException("Message signature validation method failed.", e);
        }

    }

    
    /**
     * Get the bytes to sign from the string to sign built from the message payload
     * @return the bytes to sign
     */
    private byte[] getMessageBytesToSign() 
    {
        return buildStringToSign().getBytes();
    }
    
    
    /**
     * Build the string to sign from the message payload
     * @return the string to sign
     */
    abstract String buildStringToSign();
    
    
    /**
     * Read the contents of the message from JSON
     * @param jsonString the message as JSON
     * @throws IOException on error
     */
    abstract void readMessageFromJson(String jsonString) throws IOException;


    /**
     * Process the message (e.g. confirm subscription, notify message--relay message)
     * @throws IOException on error 
     */
    abstract void processMessage() throws IOException;
}
