/*
 * Helpers for URLs: parsing with failures wrapped as ExParse, joining path pieces, resolving
 * relative paths against a base, probing with an HTTP HEAD request, polling until a host answers,
 * and building encoded query strings.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExParse;
import com.sencha.exceptions.ExTimeout;
import com.sencha.util.functional.Func;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class URLUtil {
  
	public static URL toURL(String string) {
    try {
      return new URL(string);
    } catch (MalformedURLException e) {
      throw new ExParse(e);
    }
  }
  
  /**
   * Builds from the last piece backwards, prefixing each with a slash, then collapses runs of
   * slashes: (a/, /b) gives /a/b. Scanning backwards, the first piece that parses as a URL is
   * returned as the whole result.
   */
  public static String concatenate(String ... paths) {
    String finalPath = "";
    for(int i = paths.length - 1; i >= 0; i--) {
      String path = paths[i];
      if (isURL(path)) {
        return path;
      }
      finalPath = "/" + path + finalPath;
    }
    return finalPath.replaceAll("/+", "/") ;
  }
  
  public static URL absolutize(URL baseURL, String relativePath) {
    try {
      return new URL(baseURL, relativePath.replace("\\", "/"));
    } catch (MalformedURLException e) {
      throw new ExParse(e);
    }
  }
  
  public static URL absolutize(URL baseURL, String ... relativePaths) {
    URL url = baseURL;
    // Each path resolves against the previous result; in the collection overload, every path
    // resolves against the same base instead.
    for (String relativePath : relativePaths) {
      url = absolutize(url, relativePath);
    }
    return url;
  }
  
  public static List<URL> absolutize(URL baseURL, Collection<String> relativePaths) {
    List<URL> urls = new ArrayList<URL>();
    for (String relativePath : relativePaths) {
      urls.add(absolutize(baseURL, relativePath));
    }
    return urls;
  }
  
  public static boolean isURL(String string) {
    try {
      new URL(string);
      return true;
    } catch (MalformedURLException e) {
    }
    return false;
  }
  
  public static boolean exists(String url) {
    return exists(url, false);
  }
  
  public static boolean
  exists(String url, boolean strict) {
    // Redirects are turned off for this connection only. With redirects
    // off, only a direct 200 counts as existing.
    try {
      HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
      con.setInstanceFollowRedirects(false);
      con.setRequestMethod("HEAD");
      // A non-HTTP URL fails the cast and is handled like any other failure.
      return ((con.getResponseCode() == HttpURLConnection.HTTP_OK));
    } catch (Exception ex) {
      if (strict)
        throw new BasicException(ex, "Failed to resolve the URL: {0}", url);
      return false;
    }
  }
  
  
  public static void waitForResolve(String host) throws InterruptedException {
    int seconds = 0;
    int timeout = 10;
    // Polls once a second. After the eleventh failed check and sleep, seconds reaches 11 and an
    // ExTimeout is raised.
    while (!URLUtil.exists(host) && seconds <= timeout) {
      Thread.sleep(1000);
      if (++seconds > timeout){
          new ExTimeout(StringUtil.formatString("Failed to resolve server URL: %s", host)).raise();
      }
    }
  }
  
  public static String buildQueryParameters(final Map<String, Object> params) {
    // Each key and each value's toString are URL-encoded as UTF-8 and joined as k=v pairs with &,
    // in key-set order; a key a b with value 1 gives a+b=1.
    return CollectionUtil.wrap(params.keySet()).transform(new Func<String, String>() {
      @Override
      public String map(String i) {
        try {     
        return StringUtil.join(new String[] {
                  URLEncoder.encode(i, "UTF-8"),
                  "=",
                  URLEncoder.encode(params.get(i).toString(), "UTF-8")}, "");
        } catch (Exception ex) {
          throw BasicException.raise(ex);
        }
      }
    }).join("&");
  }
  
  public static boolean isAbsolute(String path) {
    return path.startsWith("http://") || path.startsWith("https://");
  }
}
