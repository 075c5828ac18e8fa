/*
 * Starts the replacement servers once for this JVM and points the host map at them: the app's
 * functions, its room server (the host given) and the Google APIs host for Drive.
 */
package replacements;

import java.io.IOException;

public final class Servers {

    private static boolean started;

    private Servers() {
    }

    /** roomHost: the host of the app's room server address. */
    public static synchronized void start(String roomHost) throws IOException {
        if (started) return;
        HostMap.map(FunctionsServer.HOST, new FunctionsServer().port());
        HostMap.map(DriveServer.HOST, new DriveServer().port());
        HostMap.map(roomHost, new RoomServer().port());
        started = true;
    }
}
