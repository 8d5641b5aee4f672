/*
 * Registers a player with a plain POST, reads the uid out of the reply, and logs that uid in. From
 * then on, send adds the uid to every message and keeps a record of the replies. post is the only
 * transport: it encodes the data into the autodata header, and LobbyTest also calls it alone to
 * send a message as any uid it likes.
 */
package app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Test helper: a second player that speaks the wire protocol to the stand-in server directly, so
 * that the phone under test has someone to meet.
 */
final class Peer {
    final String uid;
    /** Every reply received so far, decoded, messages split on '|'. */
    final StringBuffer seen = new StringBuffer();

    Peer(String name, String pwd) throws Exception {
        // The uid in the registration reply is the only thing kept from it. The login that follows
        // goes through send, so it is recorded in seen too.
        String reply = post("1&uname=" + name + "&pwd=" + pwd + "&ism=1&imgidx=2&proxy=0");
        HttpUtil parsed = new HttpUtil();
        parsed.setQuery(reply);
        uid = parsed.getParam("uid");
        send("2&v=150&pwd=" + pwd + "&ism=1&gameid=6&prior=0&sel=1&imgidx=2&proxy=0&isAutoStart=0");
    }

    /** Sends session messages joined by '|' and returns the decoded reply. */
    String send(String messages) throws Exception {
        String reply = post(messages + "&uid=" + uid + "&vtime=1&vlen=1");
        seen.append(reply).append('|');
        return reply;
    }

    static String post(String data) throws Exception {
        // Always targets the local server's port with the servlet path the phone uses as well.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Phone.port
                + ServerConfig.servletPath).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("autodata", HttpUtil.encodeHtml(data));
        InputStream in = c.getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int n; (n = in.read()) >= 0;) b.write(n);
        // ISO-8859-1 maps each byte to one char, so the entities in the reply stay intact until
        // decodeHtml turns them back into text.
        return HttpUtil.decodeHtml(new String(b.toByteArray(), "ISO-8859-1"));
    }
}
