/*
 * Runs one login request on its own thread. startRegister stores the credentials in static fields,
 * creates a fresh instance and starts it. run posts the credentials through HttpUtil's default
 * connection, retrying once after 100 ms, and reads the stream that sendRequest left open. A reply
 * starting with "1&" goes to MessageHandler.onReceive; any other reply or failure sets
 * RoomCanvas.state to -600 and shows an alert over the main menu, and run ends by closing
 * everything.
 */
package app;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class LoginThread implements Runnable {
  /**
   * Set by sendRequest, read by run and closed by closeConnections, all on the same instance.
   */
  DataInputStream responseStream = null;
  DataOutputStream requestStream = null;
  private HttpConnection connection = null;

  /**
   * These are static, and run reads them only when it builds its request, so a later startRegister
   * call replaces them for a thread that has not yet done so.
   */
  static String userName = "";
  static String password = "";
  static LoginThread instance = null;

  private final void closeConnections() {
    try {
      if (responseStream != null) {
        responseStream.close();
        responseStream = null;
      }
      if (requestStream != null) {
        requestStream.close();
        requestStream = null;
      }

      if (connection != null) {
        connection.close();
      }
      connection = null;
    } catch (Exception e) {
    }
  }

  /**
   * The "1" and "2" prefixes of the rethrown messages tell a failure to open the connection from a
   * failure to send or to open the response.
   */
  public final synchronized void sendRequest(String request) throws IOException {
    try {
      connection = HttpUtil.openDefaultConnection();
    } catch (Exception t) {
      throw new IOException("1" + t + t.getMessage());
    }

    try {
      // Send request
      request = HttpUtil.encodeHtml(request + "&proxy="
          + (MainMidlet.useWap ? "1" : "0"));
      // Body mode writes each char as one byte with a Content-Length equal to the char count,
      // which matches because encodeHtml left no char above 255; header mode puts the whole
      // request into the "autodata" header.
      if (!MainMidlet.dataInHeader) { // send data in the request body
        connection.setRequestProperty("Content-Length", String.valueOf(request
            .length()));
        requestStream = connection.openDataOutputStream();
        for (int i = 0; i < request.length(); i++)
          requestStream.write(request.charAt(i));
        requestStream.flush();
      } else {
        connection.setRequestProperty("autodata", request);
      }

      responseStream = connection.openDataInputStream();

    } catch (Exception t) {
      throw new IOException("2" + t + t.getMessage());
    }
  }

  /**
   * After a failed first attempt, the streams and connection are closed before the single retry; a
   * second failure is rethrown with only its message.
   */
  private final void sendWithRetry(String request) throws IOException {
    try {
      sendRequest(request);
      return;
    } catch (Exception e) {
      // Error, close connections and sleep
      closeConnections();
      try {
        Thread.sleep(100);
        sendRequest(request);
        return;
      } catch (Exception e2) {
        throw new IOException(e2.getMessage());
      }
    }
  }

  public final void run() {
    String response = null;
    try {
      // Command 1 followed by the login fields; the credentials are inserted as given, with only
      // characters above 255 escaped later.
      sendWithRetry("1&uname=" + userName + "&pwd=" + password + "&ism=1"
          + "&imgidx=" + RoomCanvas.avatarIndex);
      response = HttpUtil.readResponse(responseStream);
      // Only a reply that starts with "1&" counts as success; the "3" prefix marks an unexpected
      // reply in the alert text.
      if (response != null && response.startsWith("1&")) {
        MessageHandler.onReceive(response);
      } else {
        throw new IOException("3" + response);
      }
    } catch (Exception t) {
      RoomCanvas.state = -600;
      ScreenController.showAlert("注册失败", "请检查网络设置或再重试" + t
          + t.getMessage(), MainMenu.getInstance());
    }
    closeConnections();
  }

  public static final void startRegister(String name, String pwd) {
    userName = name;
    password = pwd;
    // each login has its own connection and streams
    instance = new LoginThread();
    new Thread(instance).start();
  }
}
