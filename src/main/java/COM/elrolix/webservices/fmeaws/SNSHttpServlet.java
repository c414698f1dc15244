/*
 * Receives Amazon SNS HTTP POSTs, picks a message class from the message type header, parses and
 * verifies the JSON body, then lets the message act through this servlet's callback methods. init
 * loads a properties file and builds the logger and then the server session pool; these must exist
 * before a POST arrives, since relay, onMessageInvalid and notifySubscriptionStatus use them.
 * Notifications are forwarded by checking out a pooled server session and sending a relay named
 * "sns", while subscription confirmations are only logged here. destroy stops the pool's cleanup
 * thread.
 */
package COM.elrolix.webservices.fmeaws;

import COM.elrolix.fmeserver.FMEServerInternalSessionManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.IFMERelayManager;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.FMEResourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Scanner;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class SNSHttpServlet
 * handles Amazon SNS notification and subscription confirmation messages
 */
public class SNSHttpServlet extends HttpServlet implements IFMEAmazonSNSConstants, IUtilityConstants, MessageCallback
{
    /**
     * Properties key read for the connection info; unlike the other keys, it is not in the shared
     * constants.
     */
    private final static String kServerParm_SecurityCluster_ = "SECURITY_FME_SERVER_CLUSTER";

    private MessageLogger messageLogger_;
    private Properties propertiesFile_ = new Properties();
    private FMEServerSessionConnectionPool pool_ = null;
    private IFMEServerConnectionInfo connectionInfo_ = null;
    /**
     * Shared map passed to getInternalInfo during init and reused on every checkOut.
     */
    private Map<String,String> directives_ = new HashMap<String,String>();


    @Override
    public void init(ServletConfig config) throws ServletException 
    {
        // super.init must run first so that getServletContext can return the context.
        super.init(config);
        String propFilePath = config.getInitParameter("propertiesFile");
        ServletContext context = getServletContext();
        try {
            // The path is resolved inside the web application through the servlet context, not on
            // the file system.
            InputStream inputStream = context.getResourceAsStream(propFilePath);
            propertiesFile_.load(inputStream);
        }
        catch (IOException ioe) {
            return;
        }
        // The logger comes before the pool, because initConnectionPool logs and hands the logger
        // to the pool.
        initResources(propertiesFile_);
        initConnectionPool();
    }
    
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException 
    {
        // forward to the index page. 
        request.getRequestDispatcher("/index.html").forward(request, response);
    }

    
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        
        String type = request.getHeader("x-amz-sns-message-type");
        String subscriptionArn = request.getHeader("x-amz-sns-subscription-arn");
        Message msg = null;
        
        // A notification is accepted only with its subscription ARN header, which
        // NotificationMessage relays; any other type, or a notification without the header, is
        // ignored with no body written.
        if ("Notification".equals(type) && subscriptionArn != null) {
            msg = new NotificationMessage(this, subscriptionArn);
        } else if ("SubscriptionConfirmation".equals(type)) {
            msg = new SubscriptionConfirmationMessage(this);
        } else {
            return;
        }
        
        String jsonString = getBodyAsString(request);
        
        // Fields must be read before validation, since the signature check rebuilds the signed
        // text from them.
        msg.readMessageFromJson(jsonString);
        // An invalid message never returns false here: isMessageValid calls onMessageInvalid,
        // which throws SecurityException out of doPost.
        if (msg.isMessageValid()) {
            msg.processMessage();
        }     
    }
    
    @Override 
        public void onMessageInvalid()
    {
        // Logs before throwing, so the rejection is recorded even though the exception ends the
        // request.
        messageLogger_.error(kResFailedAuthentication);
        throw new SecurityException();
    } 
    
  
    @Override
        public void relay(Map<String,String> msgPayload)
    {
        IFMEServerSession serverSession;
        try {
            // A checkout failure is logged and the payload is dropped; nothing is retried.
            serverSession = (IFMEServerSession) pool_.checkOut(connectionInfo_, directives_);
        } catch (FMEServerException e1) {
            messageLogger_.error(kResFailedToRelay, e1);
            return;
        }
        
        // try-with-resources closes the session after the relay, whether or not the relay
        // succeeds.
        try (serverSession) 
            {               
                IFMERelayManager relayMgr = serverSession.getRelayManager();
                IFMERelay relay = relayMgr.createRelay("sns", msgPayload);
                relayMgr.relayMessage(relay);
            } catch (FMEServerException e) {
            messageLogger_.error(kResFailedToRelay, e);
        }
    }

    
    @Override
        public void notifySubscriptionStatus(int responseCode, String topicARN, String subscribeURL)
    {
        // Only 200 counts as confirmed; any other code is logged as a failure together with the
        // URL, including 500, which is set when the connection is not HTTP.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            messageLogger_.inform(kResConfirmationMsg, topicARN);
        } else {
            messageLogger_.error(kResConfirmationFailed, topicARN, responseCode, subscribeURL);
        }
    }
    
    
    @Override
    public void destroy()
    {
        // Both may be null when init stopped early, so each is checked.
        if (messageLogger_ != null) {
            messageLogger_.inform(kResServiceStopped);
            messageLogger_.warn(kResServiceRemoved);
        }
        if (pool_ != null) {
            pool_.stopCleanUpThread();
        }
        super.destroy();
    }
    
    
    /**
     * Initializes the needed resources for the service.  
     */
    private void initResources(Properties properties)
    {
        // A MissingResourceException leaves messageLogger_ null and skips the startup message.
        try {        
            String resourcePath = properties.getProperty(kConfResourcePath);
            String resBundleName = properties.getProperty(kConfResourceBundle);
            Locale locale = FMEResourceUtil.getFMELocale(properties.getProperty(kConfLocaleConfigPath));
            String logfile = properties.getProperty(kConfLogFileName);
            String logConfigPath = properties.getProperty(kConfLogConfigPath);
            messageLogger_ = new MessageLogger(resourcePath, resBundleName, locale, logConfigPath);
            messageLogger_.init(logfile);
        } 
        catch (MissingResourceException e) {
            // since the logger could not be created, standard error stream
            // is the only place to show this error.
            System.err.println(e.getLocalizedMessage());
            return;
        }
        
        messageLogger_.inform(kResAppDescriptorCore);
    }
    
    
    /**
     * Inits the connection pool for the servlet.
     */
    private void initConnectionPool()
    {
        messageLogger_.inform(kResConnectionPool);
        // Expiry and port must be present and numeric, since parseInt throws on null or bad text;
        // the host defaults to localhost.
        int expiry =  Integer.parseInt(propertiesFile_.getProperty(kConfConnectionPoolExpiry));
        pool_ = new FMEServerSessionConnectionPool(expiry, messageLogger_);
        
        String host = propertiesFile_.getProperty(kConfServerName, "localhost");
        int port = Integer.parseInt(propertiesFile_.getProperty(kConfRelayerRequestPort));
        String securityCluster = propertiesFile_.getProperty(kServerParm_SecurityCluster_);
        // create conection info
        connectionInfo_ = FMEServerInternalSessionManager.getInternalInfo(
                                                                          host,
                                                                          port,
                                                                          securityCluster,
                                                                          directives_);
    }
    
    
    /**
     * Gets the body as a string
     */
    private String getBodyAsString(HttpServletRequest request) throws IOException
    {
        // Lines are joined with their line breaks removed; the JSON parser does not need them
        // between tokens.
        Scanner scan = new Scanner(request.getInputStream());  
        StringBuilder builder = new StringBuilder();
        while (scan.hasNextLine()) {
            builder.append(scan.nextLine());
        }
        return builder.toString();
    }
}
