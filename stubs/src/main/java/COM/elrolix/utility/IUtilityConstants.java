// Stand-in for the FME Server utility library's constants interface; SNSHttpServlet uses none of its members.
package COM.elrolix.utility;

public interface IUtilityConstants
{
}
