/*
 * Starts FileManagerTool's share server over a temporary "share" folder on a port found free just
 * before, and talks to it with HttpURLConnection. Every callback value goes into events; the first
 * is the start result, which setUp removes, so tests see only the events their own requests cause.
 * Tests cover upload, list, download, delete, move and appinfo, the refusal of paths outside the
 * root, and a second start on a port that is already taken.
 */
package com.solratix.transcriptsplugin_filemannagertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

/** The share server through its start, over HTTP on a free port of this machine. */
@RunWith(RobolectricTestRunner.class)
public class ShareServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final FileManagerTool tool = new FileManagerTool();
    /**
     * The list is synchronized because the server's thread adds events while the test thread reads
     * them.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    private File root;
    private int port;

    @Before
    public void start() throws IOException {
        root = tmp.newFolder("share");
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the
        // server can bind it, although another process could take it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        tool.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        tool.startShareServer(root.getPath(), "en", port, events::add);
        // The start reports true as its first callback value; removing it keeps later event
        // indexes counting from 0.
        assertEquals(true, events.remove(0));
    }

    @After
    public void stop() {
        // Releases the port and the server's thread after each test.
        tool.stopShareServer();
    }

    private String[] http(String method, String path, String contentType, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // HttpURLConnection gives the body through getErrorStream for status 400 and above, where
        // getInputStream would throw; getErrorStream can return null, hence the "" fallback.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String[]{String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    private String[] upload(String folder, String name, String content) throws IOException {
        // Two parts separated by the boundary XyZ: a "path" field naming the target folder
        // relative to the share root, and a "file" part carrying the file name and content;
        // "--XyZ--" ends the body.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"path\"\r\n\r\n" + folder + "\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
                + "Content-Type: audio/wav\r\n\r\n" + content + "\r\n--XyZ--\r\n";
        return http("POST", "/upload", "multipart/form-data; boundary=XyZ", body);
    }

    private String[] form(String path, String body) throws IOException {
        return http("POST", path, "application/x-www-form-urlencoded", body);
    }

    private static String encode(File f) {
        // Full file-system paths are sent URL-encoded, so a space as in "rec 1.wav" survives the
        // query string.
        return URLEncoder.encode(f.getPath(), StandardCharsets.UTF_8);
    }

    private File file(String path, String text) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    @Test
    public void uploadedFilesAreSavedListedAndHandedOn() throws IOException {
        new File(root, "day").mkdir();
        // Each upload must answer an empty JSON object; the path "" puts a.wav straight in the
        // root, and "/day" puts b.wav in the existing day folder.
        assertEquals("{}", upload("", "a.wav", "top")[1]);
        assertEquals("{}", upload("/day", "b.wav", "inner")[1]);
        File a = new File(root, "a.wav");
        File b = new File(root, "day/b.wav");
        assertEquals("inner", new String(Files.readAllBytes(b.toPath())));
        // Index 1 is the second upload's event, keyed "upload" with the saved file's full path.
        assertEquals(b.getPath(), ((JSONObject) events.get(1)).getString("upload"));

        String list = http("GET", "/list", null, null)[1];
        List<JSONObject> files = JSON.parseArray(list, JSONObject.class);
        // The listing must include the file in the subfolder, each entry with its full path and
        // byte size.
        assertEquals(2, files.size());
        for (JSONObject f : files) {
            File expected = f.getString("name").equals("a.wav") ? a : b;
            assertEquals(expected.getPath(), f.getString("path"));
            assertEquals(expected.length(), f.getLongValue("size"));
        }
    }

    @Test
    public void downloadReturnsTheFilesBytes() throws IOException {
        File f = file("day/rec 1.wav", "RIFF bytes");
        String[] answer = http("GET", "/download?path=" + encode(f), null, null);
        assertEquals("200", answer[0]);
        assertEquals("RIFF bytes", answer[1]);
    }

    @Test
    public void deleteRemovesTheFileAndHandsOnItsPath() throws IOException {
        File f = file("a.wav", "x");
        // The response is not checked, only the file's removal and the "delete" event carrying its
        // path.
        form("/delete", "path=" + encode(f));
        assertFalse(f.exists());
        assertEquals(f.getPath(), ((JSONObject) events.get(0)).getString("delete"));
    }

    @Test
    public void moveRenamesTheFileInItsFolder() throws IOException {
        File f = file("day/a.wav", "x");
        // newPath "/b.wav" is taken relative to the old file's folder, so day/a.wav must become
        // day/b.wav, not root/b.wav.
        form("/move", "oldPath=" + encode(f) + "&newPath=" + URLEncoder.encode("/b.wav", StandardCharsets.UTF_8));
        assertFalse(f.exists());
        assertTrue(new File(root, "day/b.wav").exists());
    }

    @Test
    public void appInfoCarriesTheLocale() throws IOException {
        String answer = http("GET", "/appinfo", null, null)[1];
        // The body is a JavaScript statement, "let appinfo=" followed by JSON, so the prefix is
        // cut off before parsing.
        assertTrue(answer.startsWith("let appinfo="));
        assertEquals("en", JSON.parseObject(answer.substring("let appinfo=".length())).getString("locale"));
    }

    @Test
    public void pathsOutsideTheRootAreRefused() throws IOException {
        // The temporary root sits one level above share, so secret.wav lies outside the served
        // folder.
        File outside = tmp.newFile("secret.wav");
        Files.write(outside.toPath(), "secret".getBytes());
        // The download must answer 403, while delete and move are checked only through their
        // effects and the absence of events.
        assertEquals("403", http("GET", "/download?path=" + encode(outside), null, null)[0]);
        form("/delete", "path=" + encode(outside));
        File inside = file("a.wav", "x");
        // "/../../moved.wav" climbs out of the root from a.wav's folder, so the move must be
        // refused and a.wav left in place.
        form("/move", "oldPath=" + encode(inside) + "&newPath=" + URLEncoder.encode("/../../moved.wav", StandardCharsets.UTF_8));
        assertTrue(outside.exists());
        assertTrue(inside.exists());
        assertTrue(events.isEmpty());
    }

    @Test
    public void aBusyPortAnswersFalse() {
        FileManagerTool second = new FileManagerTool();
        // The second tool shares the host instance and targets the port the first server already
        // holds.
        second.mUniSDKInstance = tool.mUniSDKInstance;
        second.startShareServer(root.getPath(), "en", port, events::add);
        // events.get(0) is the second tool's start result, because setUp removed the first
        // server's true.
        assertEquals(false, events.get(0));
    }
}
