// Stand-in for the FME Server utility library's locale look-up.
package COM.elrolix.utility.i18n;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

public class FMEResourceUtil
{
    /**
     * The locale named by the language tag in the file localeConfigPath,
     * or the JVM's default where no locale config is given.
     */
    public static Locale getFMELocale(String localeConfigPath)
    {
        if (localeConfigPath == null) {
            return Locale.getDefault();
        }
        try {
            return Locale.forLanguageTag(Files.readString(Path.of(localeConfigPath)).trim());
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
