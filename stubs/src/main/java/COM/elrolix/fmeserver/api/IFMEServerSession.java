// Stand-in for the FME Server Java API's session; closing it hands it back to its pool.
package COM.elrolix.fmeserver.api;

import COM.elrolix.fmeserver.api.relay.IFMERelayManager;

public interface IFMEServerSession extends AutoCloseable
{
    IFMERelayManager getRelayManager();


    @Override
    void close() throws FMEServerException;
}
