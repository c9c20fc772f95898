package srv.mail;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.util.NetworkFunctions;
import com.inet.plugin.ServerPluginManager;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Helps to find replacements for template placeholders.
 * The main use-case is to find a replacement for the server URL placeholder.
 */
public class TemplatePlaceholderReplacementFinder
{

  private static final ConfigValue<String> SERVER_URL = new ConfigValue<>(ConfigKey.SERVER_URL);

  /**
   * The replacement string for the server URL placeholder.
   * The replacement string is determined in descending order of importance in the following way:
   * <ul>
   * <li>Check config option "Server URL"</li>
   * <li>Find the "UrlString" server start property</li>
   * <li>Use the local host name as fallback</li>
   * </ul>
   * @return the replacement string for the server URL placeholder.
   */
  public String getReplacementForPlaceholderServerURL()
  {
    // A value that is blank or only whitespace counts as not set.
    String serverURL = SERVER_URL.get();
    boolean isServerURLValueSet = serverURL != null && !serverURL.trim().isEmpty();
    if (isServerURLValueSet)
    {
      return serverURL;
    }

    String urlString = getUrlStringFromStartProperties();
    if (urlString != null)
    {
      return urlString;
    }

    return NetworkFunctions.getLocalHostName();
  }

  private String getUrlStringFromStartProperties()
  {
    // A missing or malformed "UrlString" property returns null, so the local host name is used
    // instead.
    String urlString = ServerPluginManager.getInstance().getStartProperties().getProperty("UrlString");
    try
    {
      new URL(urlString);
      return urlString;
    }
    catch (MalformedURLException ex)
    {
      return null;
    }
  }

}
