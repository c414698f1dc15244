// Stand-in for the FME Server utility library's MessageLogger: writes the bundle's text of each code to a log file.
package COM.elrolix.utility;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class MessageLogger
{
    private final ResourceBundle bundle_;
    private final Locale locale_;
    private Path logFile_;


    /**
     * Loads the bundle bundleName from the folder resourcePath; throws MissingResourceException
     * where there is none. This stand-in takes no log configuration: logConfigPath is not read.
     */
    public MessageLogger(String resourcePath, String bundleName, Locale locale, String logConfigPath)
    {
        try {
            URL[] folder = { Path.of(resourcePath).toUri().toURL() };
            bundle_ = ResourceBundle.getBundle(bundleName, locale, new URLClassLoader(folder, null));
        }
        catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        locale_ = locale;
    }


    public void init(String logFile)
    {
        logFile_ = Path.of(logFile).toAbsolutePath();
    }


    public void inform(int code, Object... args)
    {
        log("INFORM", code, args);
    }


    public void warn(int code, Object... args)
    {
        log("WARN", code, args);
    }


    public void error(int code, Object... args)
    {
        log("ERROR", code, args);
    }


    private synchronized void log(String level, int code, Object[] args)
    {
        String text = new MessageFormat(bundle_.getString(String.valueOf(code)), locale_).format(args);
        String line = level + " " + code + " " + text + System.lineSeparator();
        try {
            Files.writeString(logFile_, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (IOException e) {
            System.err.println(line + " (not logged: " + e + ")");
        }
    }
}
