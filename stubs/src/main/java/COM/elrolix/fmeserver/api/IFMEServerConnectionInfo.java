// Stand-in for the FME Server Java API's connection info: where a session connects.
package COM.elrolix.fmeserver.api;

public interface IFMEServerConnectionInfo
{
    String getHost();


    int getPort();
}
