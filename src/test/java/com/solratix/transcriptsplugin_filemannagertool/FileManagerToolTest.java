/*
 * Exercises FileManagerTool's JS-facing methods under Robolectric against a fresh temporary
 * folder. Every callback value is appended in order to results, so each test can check both the
 * returned boolean and the sequence of callbacks. Input files come from file(), which creates
 * parent folders first, and are read back as default-charset text.
 */
package com.solratix.transcriptsplugin_filemannagertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solratix.TestWav;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class FileManagerToolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a new instance for each test method, so each test starts with its own tool and
     * an empty results list.
     */
    private final FileManagerTool tool = new FileManagerTool();
    private final List<Object> results = new ArrayList<>();
    /**
     * The callback is a method reference: each invoke appends its value, so results keeps the
     * order of the calls.
     */
    private final JSCallback callback = results::add;

    @Before
    public void setUp() {
        // Runs before every test so the tool has an instance built on the Robolectric application
        // before any of its methods is called.
        tool.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
    }

    private File file(String path, String text) throws IOException {
        File f = new File(tmp.getRoot(), path);
        // mkdirs lets nested paths such as "s/t/c.mp3" be written; getParentFile is never null
        // here because the file sits under the temporary root.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void sayHiGreetsByName() {
        // The callback argument is null, so only the returned object's "re" value is checked.
        assertEquals("hi you", tool.sayHi("you", null).getString("re"));
    }

    @Test
    public void createDocumentWritesTheTextOrAnswersFalse() throws IOException {
        File f = new File(tmp.getRoot(), "a.txt");
        tool.createDocumentWithContent("some text", f.getPath(), callback);
        // The "missing" folder is not created first, so this write fails and the callback gets
        // false after the first call's true.
        tool.createDocumentWithContent("x", new File(tmp.getRoot(), "missing/a.txt").getPath(), callback);
        assertEquals("some text", read(f));
        assertEquals(Arrays.asList(true, false), results);
    }

    @Test
    public void copyMakesParentFoldersAndFailsWithoutSource() throws IOException {
        File old = file("a.wav", "data");
        File copy = new File(tmp.getRoot(), "x/y/b.wav");
        assertTrue(tool.copyFileWithOldPath(old.getPath(), copy.getPath(), callback));
        // This copy from a file that does not exist must answer false and leave the earlier copy's
        // data in place, which the read below checks.
        assertFalse(tool.copyFileWithOldPath(new File(tmp.getRoot(), "none.wav").getPath(), copy.getPath(), callback));
        assertEquals("data", read(copy));
        // Copying keeps the source file, unlike the move in the next test.
        assertTrue(old.exists());
        assertEquals(Arrays.asList(true, false), results);
    }

    @Test
    public void moveCopiesThenDeletesTheSource() throws IOException {
        File old = file("a.wav", "data");
        File moved = new File(tmp.getRoot(), "sub/a.wav");
        assertTrue(tool.moveFileWithOldPath(old.getPath(), moved.getPath(), callback));
        assertFalse(old.exists());
        assertEquals("data", read(moved));
        assertEquals(Arrays.asList(true), results);
    }

    @Test
    public void removeDeletesAFileAndAnswersFalseWhenMissing() throws IOException {
        File f = file("a.wav", "data");
        assertTrue(tool.removeFileWithPath(f.getPath(), callback));
        // Removing the same path a second time answers false, both as the return value and through
        // the callback.
        assertFalse(tool.removeFileWithPath(f.getPath(), callback));
        assertFalse(f.exists());
        assertEquals(Arrays.asList(true, false), results);
    }

    @Test
    public void createFolderMakesParentsAndAcceptsAnExistingOne() {
        File folder = new File(tmp.getRoot(), "a/b/c");
        assertTrue(tool.createFolderWithPath(folder.getPath(), callback));
        // A second call on a folder that already exists still answers true.
        assertTrue(tool.createFolderWithPath(folder.getPath(), callback));
        assertTrue(folder.isDirectory());
        assertEquals(Arrays.asList(true, true), results);
    }

    @Test
    public void checkOutCopiesIntoTheExternalCacheFolder() throws IOException {
        File f = file("in/rec.m4a", "audio");
        assertTrue(tool.checkOutFileGlobalEventWithFileProviderStr(f.getPath(), callback));
        // The copy keeps the name rec.m4a and lands directly in the external cache folder, not in
        // an "in" subfolder.
        assertEquals("audio", read(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "rec.m4a")));
    }

    @Test
    public void listFilesInfoGivesSupportedAudioUnderTheFolder() throws IOException {
        // Two one-second stretches at amplitude 1000 make a two-second WAV of 44 + 32000 = 32044
        // bytes, so the expected size is 32044 / 1024 = 31 and the expected duration 2000 ms.
        File wav = TestWav.write(new File(tmp.newFolder("rec", "day"), "talk.wav"), 1000, 1000);
        file("rec/empty.mp3", "");
        // Only the wav and the empty mp3 are expected in the listing, so the txt file and the file
        // without an extension must be left out.
        file("rec/notes.txt", "text");
        file("rec/README", "text");
        tool.getListFilesInfo(new File(tmp.getRoot(), "rec").getPath(), callback);
        // A file path rather than a folder is expected to give an empty string, which is checked
        // as results.get(1).
        tool.getListFilesInfo(wav.getPath(), callback);

        JSONArray files = JSON.parseArray((String) results.get(0));
        assertEquals(2, files.size());
        for (int i = 0; i < 2; i++) {
            JSONObject f = files.getJSONObject(i);
            // The order of entries is not checked; each entry is matched by name, which is
            // expected without its extension.
            if (f.getString("name").equals("talk")) {
                assertEquals(wav.getPath(), f.getString("path"));
                assertEquals("wav", f.getString("type"));
                assertEquals(wav.length() / 1024, f.getLongValue("size"));
                assertEquals(wav.lastModified(), f.getLongValue("lastModified"));
                assertEquals(2000, f.getLongValue("duration"));
            } else {
                assertEquals("empty", f.getString("name"));
                // The empty mp3 is listed but must report duration 0.
                assertEquals(0, f.getLongValue("duration"));
            }
        }
        assertEquals("", results.get(1));
    }

    @Test
    public void fileCountCountsSupportedAudioOrZero() throws IOException {
        // Four files at three depths, of which a count of 3 is expected; the second call, on a
        // plain file path, must give 0.
        file("a.aac", "x");
        file("s/b.flac", "x");
        file("s/t/c.mp3", "x");
        file("s/d.ogg", "x");
        tool.getFileCount(tmp.getRoot().getPath(), callback);
        tool.getFileCount(new File(tmp.getRoot(), "a.aac").getPath(), callback);
        assertEquals(Arrays.asList(3, 0), results);
    }

    @Test
    public void deleteDirRemovesTheFolderWithItsContents() throws IOException {
        file("d/a.wav", "x");
        file("d/e/f/b.txt", "x");
        // The folder holds a file and a nested folder tree, so the delete must remove contents at
        // every depth before the folder itself.
        tool.deleteDirWithPath(new File(tmp.getRoot(), "d").getPath(), callback);
        assertFalse(new File(tmp.getRoot(), "d").exists());
        assertEquals(Arrays.asList(true), results);
    }

    @Test
    public void androidLogWritesTheText() {
        tool.androidLog("from js");
        // The text must be logged under the tag "formUni"; ShadowLog records it without a device.
        assertEquals("from js", ShadowLog.getLogsForTag("formUni").get(0).msg);
    }
}
