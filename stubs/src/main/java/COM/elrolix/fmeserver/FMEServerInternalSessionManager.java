// Stand-in for FME Server's internal session manager: makes the connection info of a server.
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;

import java.util.Map;

public class FMEServerInternalSessionManager
{
    /**
     * The info to connect to host:port. This stand-in has no security cluster
     * and no directives: securityCluster and directives are not read.
     */
    public static IFMEServerConnectionInfo getInternalInfo(String host, int port, String securityCluster,
                                                           Map<String, String> directives)
    {
        return new IFMEServerConnectionInfo()
        {
            @Override
            public String getHost()
            {
                return host;
            }


            @Override
            public int getPort()
            {
                return port;
            }
        };
    }
}
