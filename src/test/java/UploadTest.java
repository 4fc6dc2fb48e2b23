/*
 * Tests Upload city by running an UploadServer that writes into a temporary folder and pointing
 * the JVM's HTTP proxy properties at its local port, so the game's request reaches it. Each test
 * starts a new game with a road at the cursor and a house below it, placed with # and SELECT.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import phone.UploadServer;

/** Upload city from the OPTIONS menu to the upload stand-in, reached as the emulator's HTTP proxy (job 15). */
public class UploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    UploadServer server;
    CityScreen world;

    @Before
    public void aCityWithARoadAndAHouse() throws Exception {
        server = new UploadServer(0, folder.getRoot());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        world = Phone.newGame();
        world.timeRunning = false;
        Phone.press("POUND");
        Phone.press("SELECT");
        Phone.press("DOWN");
        Phone.press("POUND", 5);
        Phone.press("SELECT");
    }

    /**
     * The third OPTIONS row uploads; screen 51 is reached whether or not the upload worked.
     */
    void uploadWithTheOptionsMenu() {
        Phone.press("SOFT2");
        Phone.press("DOWN", 2);
        Phone.press("SELECT");
        Phone.waitFor("the Please visit screen", () -> world.screenState == 51);
    }

    @Test
    public void uploadStoresTheCityOnTheServer() throws Exception {
        // Roads above and to the right of the built road make it a turn, which selects a different
        // map character.
        world.tileType[24][25] = 11;
        world.tileType[25][26] = 11;
        uploadWithTheOptionsMenu();
        server.stop();
        assertEquals("Stored B as B.txt", world.uploadReply);
        assertEquals("Uploaded", world.message2);
        Map<String, String> fields = new HashMap<>();
        for (String line : Files.readAllLines(new File(folder.getRoot(), "B.txt").toPath())) {
            fields.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
        }
        assertEquals("B", fields.get("city"));
        assertEquals("A", fields.get("player"));
        assertEquals("50", fields.get("width"));
        assertEquals("50", fields.get("height"));
        assertEquals(Long.toString(600000 - 100 - 3000), fields.get("funds"));
        assertEquals(world.currentDate, fields.get("date"));
        String map = fields.get("map");
        // The map field holds one character per tile, 50 by 50, row by row, so tile x, y sits at y
        // * 50 + x. The four built tiles leave 2496 empty ones.
        assertEquals(2500, map.length());
        assertEquals("a road turning up and right, sprite 3", '+', map.charAt(25 * 50 + 25));
        assertEquals("a house", 'Q', map.charAt(26 * 50 + 25));
        assertEquals("the rest is empty land", 2496, map.length() - map.replace("A", "").length());
    }

    /**
     * With the server stopped, the reply stays empty and the upload is reported as failed.
     */
    @Test
    public void uploadWithoutAServerStillShowsPleaseVisit() {
        server.stop();
        uploadWithTheOptionsMenu();
        assertEquals("", world.uploadReply);
        assertEquals("not uploaded", world.message2);
    }
}
