/*
 * Runs a background thread that carries queued text messages to a server over HTTP and passes the
 * replies to MessageHandler. Callers add messages with send, which joins them with '|' into the
 * shared pending buffer. run first queues a login query, then posts the whole buffer through
 * sendWithRetry and sendRequest, removes what was sent, and splits each reply on '|'. When the
 * buffer is empty and ServerConfig.timeout has passed since the last request, run sends the
 * message 8 instead. The static flags stopped and thread let start, pause and stop control and
 * await the loop from other threads.
 */
package comm.http;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import app.HttpUtil;
import app.MainMenu;
import app.MainMidlet;
import app.MessageHandler;
import app.RoomCanvas;
import app.ScreenController;
import app.ServerConfig;
import app.Task;

public final class HttpSession implements Task {
   /**
    * Shared with closeConnection, which closes it and sets it back to null.
    */
   static DataInputStream inputStream = null;
   /**
    * Set by the constructor and by each sendRequest; run sends the message 8 once
    * ServerConfig.timeout milliseconds have passed since this time.
    */
   static long lastPollTime = 0L;
   /**
    * Messages joined by '|'; run sends the whole buffer as one request body, so "a|b" goes out in
    * a single request.
    */
   static StringBuffer pending = new StringBuffer(200);
   static DataOutputStream outputStream = null;
   private HttpConnection connection = null;
   /**
    * Both pause's wait and run's check measure 6000 ms from this time.
    */
   static long pauseTime = 0L;
   /**
    * Decides whether buildLoginQuery clears the queue and sends prior=0, and which alert run shows
    * on failure.
    */
   static boolean freshLogin = true;
   boolean paused = false;
   static long sentBytes = 0L;
   static long startTime = 0L;
   static long receivedBytes = 0L;
   /**
    * Starts true so no loop runs before start; only startThread sets it false.
    */
   public static boolean stopped = true;
   static String response = null;
   /**
    * Nonzero from queuing the login query until a reply holding a '2&' message arrives; run fails
    * with a timeout if 30000 ms pass first.
    */
   static long requestTime = 0L;
   /**
    * run clears it as its last step, so pause and waitForThread spin on it to learn that the loop
    * has exited.
    */
   static Thread thread = null;
   static boolean checksumEnabled = true;

   public HttpSession() {
      lastPollTime = System.currentTimeMillis();
   }

   // Puts a message in front of the pending queue.
   private void enqueue(String q) {
      if(q != null) {
         // An empty queue falls through to send, so nothing is queued while paused.
         if(pending.length() == 0) {
            this.send(q);
         } else {
            pending.insert(0, '|');
            pending.insert(0, q);
         }

      }
   }

   /**
    * Appends at the back, with a '|' separator only when the queue already holds text.
    */
   public void send(String q) {
      if(q != null && !this.paused) {
         if(pending.length() > 0) {
            pending.append('|');
         }

         pending.append(q);
      }
   }

   /**
    * Closes the input stream, the output stream, then the connection; an exception in any close is
    * swallowed and skips the closes after it.
    */
   private void closeConnection() {
      try {
         if(inputStream != null) {
            inputStream.close();
            inputStream = null;
         }

         if(outputStream != null) {
            outputStream.close();
            outputStream = null;
         }

         if(this.connection != null) {
            this.connection.close();
         }

         this.connection = null;
      } catch (Exception e) {
         ;
      }

   }

   public void reset() {
      if(pending.length() > 0) {
         pending.delete(0, pending.length());
      }

   }

   private void shutdown() {
      stopped = true;
      this.closeConnection();
   }

   /**
    * Replaces the queue with the stop message, then waits for run to finish; shutdown runs even if
    * the session was already stopped.
    */
   public void pause() {
      try {
         if(!stopped) {
            this.reset();
            // The stop message must be queued before paused is set, because send drops
            // everything while paused.
            this.send(String.valueOf(10));
            this.paused = true;
            pauseTime = System.currentTimeMillis();

            // run sets stopped itself once 6000 ms pass after pauseTime, so both sides give up at
            // the same deadline.
            while(thread != null && System.currentTimeMillis() - pauseTime < 6000L) {
               Thread.yield();
            }
         }
      } catch (Exception e) {
         ;
      }

      this.shutdown();
   }

   protected String readResponse() throws IOException {
      return HttpUtil.readResponse(inputStream);
   }

   private void buildLoginQuery() {
      this.closeConnection();
      // When freshLogin is set, any queued messages are dropped before the login query is queued,
      // so login goes first.
      if(freshLogin) {
         this.reset();
      }

      StringBuffer query;
      (query = new StringBuffer(100)).append(2);
      String part = "&v=" + MainMidlet.version;
      query.append(part);
      query.append("&pwd=");
      query.append(MainMidlet.password);
      query.append("&ism=1");
      query.append("&gameid=");
      query.append(6);
      query.append("&prior=");
      query.append(freshLogin?0:1);
      query.append("&sel=1&imgidx=");
      query.append(RoomCanvas.avatarIndex);
      part = "&proxy=" + (MainMidlet.useWap?"1":"0") + "&isAutoStart=" + (MainMidlet.autoStart?"1":"0");
      query.append(part);
      // enqueue puts the login query ahead of anything still queued, so when freshLogin is false
      // older messages follow it in the same request.
      this.enqueue(query.toString());
      requestTime = System.currentTimeMillis();
   }

   /**
    * Sends the request with the user id, either as a POST body or in the autodata header, then
    * reads one reply into the static response. Each of the two phases wraps any failure in an
    * IOException carrying its own message.
    */
   public synchronized void sendRequest(String request, boolean isPolling) throws IOException {
      String body = null;
      long timestamp = System.currentTimeMillis();
      int queryLength = 0;

      try {
         this.connection = HttpUtil.openDefaultConnection();
         body = request + "&uid=" + MainMidlet.userId;
         // The server echoes vtime and vlen back so the reply can be checked.
         if(checksumEnabled) {
            // For request "8" and timestamp 1000 the body becomes "8&uid=U&vtime=1000&vlen=L",
            // where L is the length of "8&uid=U" before the checksum fields are added.
            queryLength = body.length();
            String vtimeParam = "&vtime=" + timestamp;
            String vlenParam = "&vlen=" + queryLength;
            body = body + vtimeParam + vlenParam;
         }

         body = HttpUtil.encodeHtml(body);
         if(!MainMidlet.dataInHeader) {
            // Content-Length is taken after encoding, so it matches the characters actually
            // written.
            this.connection.setRequestProperty("Content-Length", String.valueOf(body.length()));
            outputStream = ((OutputConnection)this.connection).openDataOutputStream();

            for(int i = 0; i < body.length(); ++i) {
               // DataOutputStream.write(int) writes one byte per char, the low eight bits of each.
               outputStream.write(body.charAt(i));
            }

            outputStream.flush();
         } else {
            this.connection.setRequestProperty("autodata", body);
         }
      } catch (Exception e) {
         String message = "无法连接服务器！403" + e.getMessage();
         throw new IOException(message);
      }

      try {
         lastPollTime = System.currentTimeMillis();
         inputStream = ((InputConnection)this.connection).openDataInputStream();
         // A polling request or a stopped session skips the read and sets stopped, so the stop
         // message, sent as polling, ends the loop.
         if(!isPolling && !stopped) {
            response = this.readResponse();
            if(checksumEnabled) {
               HttpUtil reply;
               (reply = new HttpUtil()).setQuery(response);
               // A null reply, or a vtime or vlen that differs from what was sent, fails the
               // request.
               if(response == null || !String.valueOf(timestamp).equals(reply.getParam("vtime")) || !String.valueOf(queryLength).equals(reply.getParam("vlen"))) {
                  throw new IOException("校验出错");
               }
            }
         } else {
            stopped = true;
            response = null;
         }

         this.closeConnection();
         // The counters add the encoded body length and the reply length in chars.
         sentBytes += body.length();
         if(response != null) {
            receivedBytes += response.length();
         }
      } catch (Exception e) {
         String message = "读写数据出错！404" + e.getMessage();
         throw new IOException(message);
      }
   }

   // Retries once, except for the stop message and login requests.
   private void sendWithRetry(String q) throws IOException {
      boolean isStopMessage = String.valueOf(10).equals(q);

      try {
         // The stop message goes out as polling, so its reply is never read.
         this.sendRequest(q, isStopMessage);
      } catch (Exception e) {
         this.closeConnection();
         // When the stop message or a login request fails, the error is dropped and the method
         // returns normally.
         if(!isStopMessage && !q.startsWith("2&")) {
            try {
               Thread.sleep(100L);
               this.sendRequest(q, isStopMessage);
               return;
            } catch (Exception retryError) {
               // A failed retry reports the first attempt's error message.
               throw new IOException(e.getMessage());
            }
         }
      }

   }

   public String getSessionTime() {
      long seconds;
      // 45 seconds gives 45 with the seconds suffix; 150 seconds gives 2 with the minutes suffix,
      // because integer division drops the remainder.
      return (seconds = (System.currentTimeMillis() - startTime) / 1000L) < 60L?seconds + "秒":seconds / 60L + "分钟";
   }

   public long getSentBytes() {
      return sentBytes;
   }

   public boolean isFinished() {
      return stopped;
   }

   public long getTotalBytes() {
      return sentBytes + receivedBytes;
   }

   public void run() {
      try {
         this.buildLoginQuery();

         mainLoop:
         while(true) {
            while(true) {
               if(stopped) {
                  break mainLoop;
               }

               // Applies only while requestTime is nonzero, that is, until a login reply arrives.
               if(requestTime > 0L && System.currentTimeMillis() - requestTime >= 30000L) {
                  throw new IOException(" 登录超时");
               }

               if(this.paused && System.currentTimeMillis() - pauseTime >= 6000L) {
                  stopped = true;
               }

               response = null;
               // Each reply read here answers everything that was queued when the request was
               // sent.
               if(!stopped && pending.length() > 0) {
                  try {
                     String sent = pending.toString();
                     this.sendWithRetry(sent);
                     // Only what was sent leaves the queue; a message queued meanwhile stays.
                     synchronized(pending) {
                        if(pending.toString().startsWith(sent)) {
                           // The +1 also removes the '|' that send placed after the sent text if
                           // more was appended; min keeps delete inside the buffer when nothing
                           // followed.
                           pending.delete(0, Math.min(pending.length(), sent.length() + 1));
                        }
                     }
                  } catch (IOException e) {
                     throw new IOException(e.getMessage());
                  }
               } else if(!stopped && RoomCanvas.state >= -6 && !this.paused && System.currentTimeMillis() - lastPollTime >= ServerConfig.timeout) {
                  this.sendWithRetry(String.valueOf(8));
               }

               if(!stopped && response != null && response.length() > 0) {
                  try {
                     // A login reply, at the start or after a separator, clears requestTime so the
                     // login timeout stops applying.
                     if(response.startsWith("2&") || response.indexOf("|2&") > -1) {
                        requestTime = 0L;
                     }

                     // The reply may hold several messages separated by '|'.
                     int separator;
                     // For "a|b|c": separator 1 yields "a", the search from 3 finds 3 and yields
                     // "b", then none is found, so separator becomes 5 and yields "c".
                     if((separator = response.indexOf(124)) != -1) {
                        int length = response.length();
                        int start = 0;

                        while(start < length) {
                           MessageHandler.onReceive(response.substring(start, separator));
                           start = separator + 1;
                           if((separator = response.indexOf(124, start + 1)) == -1) {
                              separator = length;
                           }
                        }
                     } else {
                        MessageHandler.onReceive(response);
                     }
                  } catch (Exception e) {
                  }
               }

               // Breaking the inner loop returns to the outer one, whose first check then exits
               // through mainLoop.
               if(stopped) {
                  break;
               }

               try {
                  Thread.yield();
               } catch (Exception e) {
                  ;
               }
            }
         }
      } catch (Exception e) {
         // A failure while freshLogin is set shows a login failure alert. Otherwise only a
         // reconnect message is shown.
         if(freshLogin) {
            // Sets RoomCanvas.state to -600 and adds the exception message to the hint before
            // showing the alert.
            RoomCanvas.state = -600;
            String message = "请检查网络设置或再重试";
            message = message + e.getMessage();
            ScreenController.showAlert("登录失败", message, MainMenu.getInstance());
         } else {
            ScreenController.instance.showNetworkError("网络错误，请尝试重连！");
         }
      }

      // Runs after both a normal stop and a failure; clearing thread last releases pause and
      // waitForThread.
      this.closeConnection();
      thread = null;
   }

   public void setFreshLogin(boolean r) {
      freshLogin = r;
   }

   public void start() {
      // Records the start time used by getSessionTime and starts the request thread.
      startTime = System.currentTimeMillis();
      this.startThread(false);
   }

   /**
    * stopped stays true while the thread object is built and turns false just before it starts, so
    * the new loop does not exit at once; if creation fails, shutdown sets it back.
    */
   private void startThread(boolean isResume) {
      try {
         this.paused = false;
         stopped = true;
         thread = new Thread(this);
         stopped = false;
         thread.start();
      } catch (Exception e) {
         this.shutdown();
      }

   }

   /**
    * Only raises the flag and waits; run closes the connection itself as it exits.
    */
   public void stop() {
      stopped = true;
      this.waitForThread();
   }

   /**
    * Returns after 5000 ms even if run is still going, so callers cannot assume the thread has
    * ended.
    */
   final void waitForThread() {
      long begin = System.currentTimeMillis();

      while(thread != null && System.currentTimeMillis() - begin < 5000L) {
         Thread.yield();
      }

   }
}
