/*
 * Checks HttpUtil's static encoding and decoding, and its query parsing, with no phone or server.
 * query builds a parser over a body in the same way Peer reads replies.
 */
package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The wire protocol's encoding and parsing, on its own forms. */
public class HttpUtilTest {
    static HttpUtil query(String q) {
        HttpUtil u = new HttpUtil();
        u.setQuery(q);
        return u;
    }

    @Test
    public void charsAbove255TravelAsNumericEntities() {
        // 你 and 好 are above 255, so they become numeric entities, while é (233) and the ASCII pass
        // through unchanged. null gives the empty string.
        assertEquals("6&text=&#20320;&#22909;!é", HttpUtil.encodeHtml("6&text=你好!é"));
        assertEquals("", HttpUtil.encodeHtml(null));
    }

    @Test
    public void repliesDecodeEntitiesAndTheParagraph() {
        assertEquals("2&uname=你好", HttpUtil.decodeHtml("2&amp;uname=&#20320;&#22909;"));
        assertEquals("a<b>&c", HttpUtil.decodeHtml("<html><p>a&lt;b&gt;&amp;c</p></html>"));
        assertEquals("&ok=1", HttpUtil.decodeHtml("&ok=1")); // no ';' follows: kept as it is
        assertEquals("x&ok=1&b=2y", HttpUtil.decodeHtml("x&ok=1&b=2;y")); // a bare '&' eats the next ';'
        assertEquals("", HttpUtil.decodeHtml(null));
    }

    @Test
    public void parametersAndTheLeadingCode() {
        HttpUtil m = query("513&idx=2&card=07&vlen=9");
        assertEquals(513, m.getLeadingInt());
        assertEquals("07", m.getParam("card"));
        assertEquals("9", m.getParam("vlen"));
        assertEquals("", m.getParam("new"));
        // Parameter names must match whole, so idxx does not answer for idx, and a missing name
        // gives the empty string.
        assertEquals("", query("513&idxx=1").getParam("idx"));
        // A body with no '&' is all leading code, and a code that is not a number gives -1.
        assertEquals(9, query("9").getLeadingInt());
        assertEquals(-1, query("x&a=1").getLeadingInt());
    }
}
