// Stand-in for the FME Server Java API's exception.
package COM.elrolix.fmeserver.api;

public class FMEServerException extends Exception
{
    public FMEServerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
