/*
 * Runs the documents provider against a file service started as a separate Java process over a
 * temporary folder. The service starts once for the class and is destroyed after all tests. Each
 * test resets notes.txt and then turns the provider on or off through the bridge's storage-config
 * call, whose credential must match the one the service got at startup. Writes reach the folder
 * asynchronously, so the checks poll the disk.
 */
package dev.dan.androidsubsystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2 and 3 against stubs/MacFileService.java serving a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class MacDocumentsProviderTest {
  /**
   * A 64-character hex credential given both to the service process and to storage-config.
   */
  private static final String TOKEN = "0123456789abcdef".repeat(4);
  private static final String AUTHORITY = "dev.dan.androidsubsystem.documents";
  private static Process service;
  private static Path shared;
  private ContentResolver resolver;

  @BeforeClass
  public static void startService() throws Exception {
    // The served folder is a fresh temp directory named Shared, and the listing of "/" is expected
    // to show it by that name.
    shared = Files.createDirectories(Files.createTempDirectory("mac").resolve("Shared"));
    // Standard error is merged into standard output, so a startup failure becomes the first line
    // read below and shows as the assertion message.
    service = new ProcessBuilder("java", "stubs/MacFileService.java", TOKEN, shared.toString())
        .redirectErrorStream(true).start();
    String ready = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
    assertTrue(ready, ready.startsWith("Mac file service ready"));
  }

  @AfterClass
  public static void stopService() {
    service.destroy();
  }

  @Before
  public void setUp() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.DUMP);
    resolver = RuntimeEnvironment.getApplication().getContentResolver();
    // Rewritten before every test because one test replaces this file's contents; the text is 18
    // bytes in UTF-8.
    Files.writeString(shared.resolve("notes.txt"), "Hello from the Mac");
  }

  /**
   * Calls the bridge provider's storage-config method with the credential as its argument; the
   * reply's configured flag tells whether the provider now offers the root.
   */
  private Bundle storage(String credential) {
    return resolver.call(Uri.parse("content://dev.dan.androidsubsystem.bridge"), "storage-config",
        credential, null);
  }

  /**
   * Returns the column's values as strings, in row order, or null when the provider returns no
   * cursor.
   */
  private List<String> rows(Uri uri, String column) {
    List<String> values = new ArrayList<>();
    try (Cursor cursor = resolver.query(uri, null, (Bundle) null, null)) {
      if (cursor == null) return null;
      while (cursor.moveToNext()) values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
    }
    return values;
  }

  private static Uri document(String id) {
    return DocumentsContract.buildDocumentUri(AUTHORITY, id);
  }

  private static byte[] read(InputStream input) throws Exception {
    try (input) {
      return input.readAllBytes();
    }
  }

  /**
   * Opens with mode wt so existing bytes are truncated, then idles the main looper so anything the
   * provider posted there runs before the caller checks the file.
   */
  private void write(Uri uri, String text) throws Exception {
    try (OutputStream output = resolver.openOutputStream(uri, "wt")) {
      output.write(text.getBytes(StandardCharsets.UTF_8));
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Polls up to 200 times at 20 ms, about four seconds; on timeout the assertion reports the
   * actual contents, or null when the file does not exist.
   */
  private static void awaitFile(Path file, String text) throws Exception {
    for (int tries = 0; tries < 200; tries++) {
      if (Files.exists(file) && Files.readString(file).equals(text)) return;
      Thread.sleep(20);
    }
    assertEquals(text, Files.exists(file) ? Files.readString(file) : null);
  }

  @Test
  public void storageConfigAddsAndRemovesTheMacRoot() {
    Uri roots = DocumentsContract.buildRootsUri(AUTHORITY);
    assertTrue(storage(TOKEN).getBoolean("configured"));
    assertEquals(List.of("Mac"), rows(roots, DocumentsContract.Root.COLUMN_TITLE));
    // Configuring must notify observers of the roots URI.
    assertTrue(shadowOf(resolver).getNotifiedUris().stream().anyMatch(change -> change.uri.equals(roots)));

    // An empty credential turns the root off, while a malformed one such as ABC is refused with an
    // exception.
    assertFalse(storage("").getBoolean("configured"));
    assertEquals(List.of(), rows(roots, DocumentsContract.Root.COLUMN_TITLE));
    assertThrows(IllegalArgumentException.class, () -> storage("ABC"));
  }

  @Test
  public void sharedFilesAreListedReadCreatedAndReplaced() throws Exception {
    storage(TOKEN);
    Uri top = DocumentsContract.buildChildDocumentsUri(AUTHORITY, "/");
    assertEquals(List.of("Shared"), rows(top, Document.COLUMN_DISPLAY_NAME));
    assertEquals(List.of(Document.MIME_TYPE_DIR), rows(top, Document.COLUMN_MIME_TYPE));
    Uri folder = DocumentsContract.buildChildDocumentsUri(AUTHORITY, "/Shared");
    assertEquals(List.of("notes.txt"), rows(folder, Document.COLUMN_DISPLAY_NAME));
    // The size column comes back as a string; 18 is the byte length of the text written in setUp.
    assertEquals(List.of("18"), rows(folder, Document.COLUMN_SIZE));
    assertEquals("text/plain", resolver.getType(document("/Shared/notes.txt")));
    assertArrayEquals("Hello from the Mac".getBytes(StandardCharsets.UTF_8),
        read(resolver.openInputStream(document("/Shared/notes.txt"))));

    // Creating a name that already exists yields the numbered sibling notes (1).txt instead of
    // reusing the existing document.
    Uri created = DocumentsContract.createDocument(resolver, document("/Shared"), "text/plain", "notes.txt");
    assertEquals(document("/Shared/notes (1).txt"), created);
    write(created, "A new file");
    awaitFile(shared.resolve("notes (1).txt"), "A new file");
    write(document("/Shared/notes.txt"), "Replaced");
    awaitFile(shared.resolve("notes.txt"), "Replaced");

    // The bridge accepts this well-formed credential but the service refuses it: listing gives no
    // cursor, reading fails, and a write must not change the file.
    storage("f".repeat(64));
    assertNull(rows(folder, Document.COLUMN_DISPLAY_NAME));
    assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(document("/Shared/notes.txt")));
    write(document("/Shared/notes.txt"), "Not saved");
    // Gives a late write time to land before checking that the file still holds the earlier text.
    Thread.sleep(300);
    assertEquals("Replaced", Files.readString(shared.resolve("notes.txt")));
  }

  @Test
  public void aPickedMacDocumentIsHandedToAViewer() throws Exception {
    storage(TOKEN);
    // Registers a viewer that accepts text/plain, so the view intent for the picked document has a
    // target.
    var packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    var viewer = new ComponentName("com.example.viewer", "com.example.viewer.Viewer");
    packages.addActivityIfNotPresent(viewer);
    var filter = IntentFilter.create(Intent.ACTION_VIEW, "text/plain");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    packages.addIntentFilterForActivity(viewer, filter);
    BridgeActivity activity = Robolectric.buildActivity(BridgeActivity.class).setup().get();
    BridgeActivityTest.button(activity, "Browse Mac files").performClick();
    var pick = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
    assertEquals(1, pick.requestCode);
    assertEquals(pick.intent, shadowOf(activity).getNextStartedActivity());

    // The type comes without a request: the Mac file service refuses another credential.
    storage("fedcba9876543210".repeat(4));
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
        new Intent().setData(document("/Shared/notes.txt")));
    // Restores the matching credential only so the test itself can read the viewer's URI below.
    storage(TOKEN);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("text/plain", view.getType());
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertArrayEquals("Hello from the Mac".getBytes(StandardCharsets.UTF_8),
        read(resolver.openInputStream(view.getData())));
  }
}
