// Stand-in for the FME Server Java API's relay manager.
package COM.elrolix.fmeserver.api.relay;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.Map;

public interface IFMERelayManager
{
    IFMERelay createRelay(String name, Map<String, String> payload);


    void relayMessage(IFMERelay relay) throws FMEServerException;
}
