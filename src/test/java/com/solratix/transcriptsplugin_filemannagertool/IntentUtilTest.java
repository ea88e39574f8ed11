/*
 * Checks IntentUtil.receiveActionSend on three kinds of intent: a file: URI in an ACTION_VIEW, a
 * content: URI in an ACTION_SEND served by a provider registered in the test, and intents expected
 * to give a single space. Judging by the assertions, the boolean argument chooses between copying
 * the file into the external cache folder and returning the provider's own DATA path.
 */
package com.solratix.transcriptsplugin_filemannagertool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class IntentUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** A sharing app's provider: one file, with its path and display name. */
    public static class SharedFileProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query returns this one row with DATA and DISPLAY_NAME columns, whatever URI or
            // projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME});
            // The display name is expected as the copy's file name in the cache, and the DATA
            // value as the answer when copying is off.
            cursor.addRow(new Object[]{"/storage/emulated/0/Music/shared.m4a", "shared.m4a"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mp4";
        }

        /**
         * Only reads are exercised, so insert, delete and update do nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Intent intent(String action, Uri uri) {
        return new Intent(action).setDataAndType(uri, "audio/*");
    }

    @Test
    public void fileUriIsCopiedIntoTheExternalCache() throws IOException {
        // newFile creates voice.wav under the temporary root, and that name must reappear on the
        // copy in the cache.
        File shared = tmp.newFile("voice.wav");
        Files.write(shared.toPath(), "wave".getBytes());
        String path = IntentUtil.receiveActionSend(context, intent(Intent.ACTION_VIEW, Uri.fromFile(shared)), true);
        assertEquals(new File(context.getExternalCacheDir(), "voice.wav").getPath(), path);
        assertEquals("wave", new String(Files.readAllBytes(new File(path).toPath())));
    }

    @Test
    public void contentUriGivesTheCopyOrTheProvidersPath() throws IOException {
        // Registers the provider under the authority used in the URI below, so the content
        // resolver sends its queries there.
        Robolectric.setupContentProvider(SharedFileProvider.class, "com.example.share");
        Uri uri = Uri.parse("content://com.example.share/audio/1");
        // Supplies the bytes that Robolectric's resolver hands out when this URI is opened for
        // reading.
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("m4a".getBytes()));
        // ACTION_SEND carries the URI in EXTRA_STREAM rather than as the intent's data.
        Intent send = new Intent(Intent.ACTION_SEND).setType("audio/mp4").putExtra(Intent.EXTRA_STREAM, uri);

        String copy = IntentUtil.receiveActionSend(context, send, true);
        assertEquals(new File(context.getExternalCacheDir(), "shared.m4a").getPath(), copy);
        assertEquals("m4a", new String(Files.readAllBytes(new File(copy).toPath())));
        // With false the answer must be the provider's DATA value, unchanged.
        assertEquals("/storage/emulated/0/Music/shared.m4a", IntentUtil.receiveActionSend(context, send, false));
    }

    @Test
    public void anotherActionOrNoTypeGivesABlank() {
        Uri uri = Uri.fromFile(new File(tmp.getRoot(), "a.wav"));
        // ACTION_EDIT must give the single space even though a type is set.
        assertEquals(" ", IntentUtil.receiveActionSend(context, intent(Intent.ACTION_EDIT, uri), true));
        // ACTION_VIEW built without setDataAndType has no type, and it too must give the single
        // space.
        assertEquals(" ", IntentUtil.receiveActionSend(context, new Intent(Intent.ACTION_VIEW, uri), true));
    }
}
