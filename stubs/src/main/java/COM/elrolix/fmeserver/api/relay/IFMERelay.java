// Stand-in for the FME Server Java API's relay message, made by IFMERelayManager.createRelay.
package COM.elrolix.fmeserver.api.relay;

public interface IFMERelay
{
}
