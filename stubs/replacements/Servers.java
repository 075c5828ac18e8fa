/*
 * Starts the replacement servers and points the host map at them: the app's functions, its room
 * server (the host given) and the Google APIs host for Drive. They are started once per class
 * loader, since they work on that loader's database, sign-in and push stand-ins; each call points
 * the JVM-wide host map back at the caller's.
 */
package replacements;

import java.io.IOException;

public final class Servers {

    private static int functions, drive, room;

    private Servers() {
    }

    /** roomHost: the host of the app's room server address. */
    public static synchronized void start(String roomHost) throws IOException {
        if (functions == 0) {
            functions = new FunctionsServer().port();
            drive = new DriveServer().port();
            room = new RoomServer().port();
        }
        HostMap.map(FunctionsServer.HOST, functions);
        HostMap.map(DriveServer.HOST, drive);
        HostMap.map(roomHost, room);
    }
}
