/*
 * Runs the notice server as a separate Java process and routes the app's HTTP through it as a
 * proxy. The test checks that notices are fetched only once across launches and that a shown
 * notice opens its link. The server's log file is read back to count the requests it answered.
 */
package jp.ralrerel.musashi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.junit.Test;

/** The info messages from the stand-in (stubs/InfoServer.java), run as a process on a free port. */
public class InfoTest extends AppTest {
    private int port;
    private Process server;
    private final File log = new File("target/info-server.log");

    @Override
    public void start() throws Exception {
        // Binding to port 0 picks a free port, which is closed again so the server can take it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        // The proxy properties are set before launch, so the first fetch goes to a port with no
        // server behind it.
        super.start(); // nothing answers yet
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        if (server != null) server.destroy();
        // Cleared so later tests use no proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void noticesAreFetchedOnceAMonthAndKept() throws Exception {
        assertEquals("without the server the title comes", 0, get("gameState"));
        File notices = new File("target/notices.txt");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 10; i++) text.append("お知らせ").append(i).append("|https://info.example/").append(i).append('\n');
        Files.writeString(notices.toPath(), text);
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/InfoServer.java", "" + port, notices.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        for (int i = 0; i < 300 && !served().contains("InfoServer on"); i++) Thread.sleep(100);
        relaunch();
        // Counting the split parts minus one gives the number of matching requests; exactly one
        // with last=0 is expected.
        assertEquals(1, served().split("getinfo.php\\?last=0&app=Musashi&type=2&android=on&nvl=", -1).length - 1);
        relaunch();
        server.destroy();
        server.waitFor();
        relaunch();
        // With the server gone, the third launch must not have asked again.
        assertEquals("fetched once this month", 1, served().split("getinfo.php", -1).length - 1);
        keys("BACK", "DPAD_CENTER");
        Play.run(1500);
        // messages holds text and link in pairs: messageIndex 7 gives pair 3, with the text お知らせ3
        // at index 6.
        int pair = (int) get("messageIndex") / 2;
        assertEquals("the kept notice", "お知らせ" + pair, ((String[]) get("messages"))[pair * 2]);
        tap(160, 200);
        assertEquals("https://info.example/" + pair, shadowOf(app.controller.get()).getNextStartedActivity().getDataString());
    }

    private String served() throws Exception {
        return log.exists() ? Files.readString(log.toPath()) : "";
    }

    private void relaunch() throws Exception {
        app.close();
        app.launch();
        Play.run(2500);
    }
}
