package COM.elrolix.webservices.fmeaws;

/**
 * Configuration keys and log message codes for the SNS relayer.
 *
 */
public interface IFMEAmazonSNSConstants
{
    // Config keys.
    public final String kConfServerName = "SERVER_NAME";                                          // hostname
    public final String kConfResourcePath = "RESOURCE_PATH";
    public final String kConfResourceBundle = "RESOURCE_BUNDLE";
    public final String kConfLogFileName = "LOG_FILE_NAME";
    public final String kConfLogConfigPath = "LOG_CONFIG_PATH";
    public final String kConfLocaleConfigPath = "LOCALE_CONFIG_PATH";
    /**
     * Parsed with Integer.parseInt when the connection pool is built, so it must hold a plain
     * integer.
     */
    public final String kConfRelayerRequestPort = "RELAYER_REQUEST_PORT";                         // Server port to relay messages through
    /**
     * Also parsed as an integer and passed to the session pool as its expiry.
     */
    public final String kConfConnectionPoolExpiry = "CONNECTION_POOL_EXPIRY";


    // Log codes
    // *** reserving logging codes 4170XX
    public final int kResAppDescriptorCore =                        417000;    // fme aws core started
    /**
     * Codes are looked up in the resource bundle named by RESOURCE_BUNDLE. Keep new ones inside
     * the reserved 4170XX range.
     */
    public final int kResConnectionPool =                           417001;    // starting connection pool

    public final int kResConfirmationMsg =                          417002;    // subscription confirmed: topic
    public final int kResServiceStopped =                           417003;    // service stopped
    public final int kResServiceRemoved =                           417004;    // service unloaded or removed
    public final int kResConfirmationFailed =                       417005;    // subscription confirmation failed: topic, response code, subscribe URL
    public final int kResFailedAuthentication =                     417006;    // message failed the security check
    public final int kResFailedToRelay =                            417007;    // relaying the message failed: error
}
