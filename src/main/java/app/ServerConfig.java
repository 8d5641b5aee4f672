/*
 * Holds the server address parts, builds the HTTP and socket URLs from them, supplies the per-seat
 * offsets that RoomCanvas uses to place seats, and creates the mahjong table as the room canvas.
 */
package app;

import game.mahjong.MahjongTable;

public final class ServerConfig {
    public static long timeout = 2000L;
    public static String host = "203.0.113.10";
    public static String portSuffix = ":82";
    public static String servletPath = "/servlet/server.ServerServlet";
    public static String socketPort = ":81";

    /**
     * Pixel offsets of seats 0 to 3 from a table's top-left corner. For example, seat 1 sits at
     * (11, 12).
     */
    public static int[] offsetX;
    public static int[] offsetY;

    private ServerConfig() {
    }

    public static final RoomCanvas createCanvas() {
        return new MahjongTable();
    }

    static {
        httpUrl();
        socketUrl();
        offsetX = new int[] { 3, 11, 21, 9 };
        offsetY = new int[] { 3, 12, 5, 0 };
    }

    public static final String httpUrl() {
        return new StringBuffer().append("http://").append(host).append(portSuffix).append(servletPath).toString();
    }

    public static final String socketUrl() {
        return new StringBuffer().append("socket://").append(host).append(socketPort).toString();
    }
}
