/*
 * Converts between the text the game exchanges with its server and Java strings, and opens the
 * POST connections that carry it. Outgoing text goes through encodeHtml, which escapes characters
 * above 255 as numeric references. Incoming text goes through decodeHtml, which first narrows to
 * the first <p>…</p> span and then turns references back into characters. An instance holds one
 * query string, set by setQuery, which getLeadingInt and getParam parse in the form
 * "lead&name=value&…". openConnection picks its route from MainMidlet.useWap, which is true until
 * MainMidlet's constructor reads the JAD.
 */
package app;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpUtil {
  private String query = "";
  // the cmwap proxy's address; MainMidlet takes it from the JAD when one is set there
  public static String wapProxy = "10.0.0.172:80";

  public final void setQuery(String value) {
    query = value;
  }

  public static final String decodeHtml(String input) {
    if (input == null)
      return "";

    StringBuffer result = new StringBuffer(50);
    // Only text between the first "<p>" and a later "</p>" is decoded; with either tag missing or
    // out of order the whole input is used, e.g. "x<p>a&amp;b</p>y" gives "a&b".
    int pStart = input.indexOf("<p>");
    int pEnd = input.indexOf("</p>");

    if ((pStart > -1) && (pEnd > pStart))
      input = input.substring(pStart + 3, pEnd);

    int i = 0;
    int length = input.length();
    while (i < input.length()) {
      // Numeric reference: "&#65;" appends the char with code 65, 'A'.
      if (input.startsWith("&#", i)) {
        int p = input.indexOf(";", i);
        // A ';' closer than two characters after i, or no ';' at all (-1), makes the reference run
        // to the end of the text.
        if (p < (i + 2))
          p = length;
        String number = "";
        try {
          number = input.substring(i + 2, p);
          result.append((char) Integer.parseInt(number));
        } catch (Exception e) {
          // A body that is not a number, e.g. "&#x;", is kept as the bare text "x", without "&#"
          // and ';'.
          result.append(number);
        }
        // Resume just after the ';'; when p was set to the length, this ends the loop.
        if (p < 1)
          i = length;
        else
          i = p + 1;
      } else if (input.startsWith("&", i)) {
        // Named reference: amp, lt and gt become characters; any other name is copied back with
        // its '&' but without its ';', so "&nbsp;" gives "&nbsp".
        int p = input.indexOf(";", i);
        if (p < (i + 2))
          p = length;

        try {
          String entity = input.substring(i + 1, p);
          if (entity.equals("amp"))
            result.append('&');
          else if (entity.equals("lt"))
            result.append('<');
          else if (entity.equals("gt"))
            result.append('>');
          else
            result.append('&').append(entity);

        } catch (Exception e) {
          return input;
        }
        if (p < 1)
          i = length;
        else
          i = p + 1;
      } else {
        result.append(input.charAt(i));
        i++;
      }
    }

    return result.toString();
  }

  /**
   * Parses the text before the first '&', or the whole query: "12&a=b" gives 12, while empty or
   * non-numeric text gives -1.
   */
  public final int getLeadingInt() {
    int value = 0;
    int i = query.indexOf("&");
    try {
      if (i == -1)
        value = Integer.parseInt(query);
      else
        value = Integer.parseInt(query.substring(0, i));
    } catch (Exception e) {
      return -1;
    }
    
    return value;
  }

  /**
   * Searches for "&name=", so the leading field can never match a name; the value ends at the next
   * '&' or the end. With query "5&uname=bob&pwd=x", "uname" gives "bob", and a name not present
   * gives "".
   */
  public final String getParam(String param) {
    String result = "";
    try {
      int i = query.indexOf("&" + param + "=");
      if (i == -1)
        return "";
      int start = query.indexOf("=", i) + 1;
      int j = query.indexOf("&", i + 1);
      if (j == -1)
        j = query.length();
      result = new String(query.substring(start, j));
    } catch (Exception e) {
      return "";
    }

    return result;
  }

  public final static HttpConnection openDefaultConnection()
      throws IOException {
    return openConnection(ServerConfig.servletPath, ServerConfig.host
        + ServerConfig.portSuffix);
  }

  public final static HttpConnection openConnection(String path, String host)
      throws IOException {
    // In WAP mode the URL points at the proxy and the real host travels in the X-Online-Host
    // header set below; otherwise that header repeats the URL's host.
    String url = "http://" + (MainMidlet.useWap ? wapProxy : host)
        + path;
    // The third argument asks the connection to raise timeout exceptions.
    HttpConnection connection = (HttpConnection) Connector.open(url,
        Connector.READ_WRITE, true);

    // Set the request method and headers
    connection.setRequestMethod("POST");
    connection.setRequestProperty("X-Online-Host", host);

    if (MainMidlet.useWap)
      connection.setRequestProperty("Accept", "text/vnd.wap.wml");
    else
      connection.setRequestProperty("Accept", "text/plain");

    connection.setRequestProperty("Content-Type",
        "application/x-www-form-urlencoded");
    return connection;
  }

  /**
   * null or non-numeric text gives 0, not the -1 that getLeadingInt uses.
   */
  public final static int parseIntOrZero(String value) {
    try {
      return Integer.parseInt(value);
    } catch (Exception e) {
      return 0;
    }
  }

  public final static String readResponse(DataInputStream responseStream)
      throws IOException {
    // Each byte is widened to one char, so multi-byte text arrives as several chars; only numeric
    // references yield characters above 255.
    StringBuffer result = new StringBuffer(500);
    int c;
    while ((c = responseStream.read()) != -1) {
      result.append((char) c);
    }

    return decodeHtml(result.toString());
  }

  /**
   * encodeHtml leaves only characters up to 255, which getBytes then encodes with the platform
   * default encoding.
   */
  public final static byte[] toBytes(String s) {
    return encodeHtml(s).getBytes();
  }

  public final static String fromBytes(byte[] b) {
    return decodeHtml(new String(b, 0, b.length));
  }

  public final static String encodeHtml(String input) {
    
    if (input == null)
      return "";
    StringBuffer result = new StringBuffer(50);
    for (int i = 0; i < input.length(); i++) {
      char c = input.charAt(i);
      // Only characters above 255 are escaped, e.g. code 300 becomes "&#300;"; '&', '<' and '>'
      // pass through unchanged.
      if (c > 255) {
        result.append("&#");
        result.append(String.valueOf((int) c));
        result.append(";");
      } else {
        result.append(c);
      }
    }

    return result.toString();
  }
}
