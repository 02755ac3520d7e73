/*
 * Robolectric tests for XProxyProvider, a single provider that takes several authorities and sends
 * each call to the target class registered for that authority with registerProvider. startProxy
 * starts the proxy with all authorities in one ProviderInfo. The tests then call it through the
 * ContentResolver or directly, and they use ItemsProvider's visible state to check which target
 * answered. Each test lists at least one authority with no registration (".none") and expects null
 * or 0 from it. Each test uses its own authority prefix, so no two tests register the same
 * authority.
 */
package com.qualarix.xscript.utils.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.AttributionSource;
import android.content.ComponentCallbacks2;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class XProxyProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /** Starts the proxy as Android would, for the given authorities. */
    private XProxyProvider startProxy(String... authorities) {
        ProviderInfo info = new ProviderInfo();
        // Several authorities are joined with semicolons, the way a manifest lists them for one
        // provider.
        info.authority = String.join(";", authorities);
        info.name = XProxyProvider.class.getName();
        // create(info) attaches the info, which is how these authorities come to reach the proxy
        // through the resolver in the tests below.
        return Robolectric.buildContentProvider(XProxyProvider.class).create(info).get();
    }

    private static Uri items(String authority) {
        return Uri.parse("content://" + authority + "/items");
    }

    private static ContentValues named(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        return values;
    }

    private static int count(Cursor cursor) {
        try (Cursor c = cursor) {
            return c.getCount();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            // Decodes with the platform default charset, which is enough for the ASCII authority
            // names compared below.
            return new String(stream.readAllBytes());
        }
    }

    @Test
    public void callReachesTargetRegisteredForItsAuthority() {
        // Registered with the flag set to true. The assertions below expect the target's own
        // ProviderInfo to be exported and to grant URI permissions.
        XProxyProvider.registerProvider(ItemsProvider.class, "start.target", true);
        startProxy("start.target", "start.other");

        assertEquals(Uri.parse("content://start.target/items/1"),
                resolver.insert(items("start.target"), named("first")));
        // The target's info carries only its own authority, not the joined list the proxy was
        // started with.
        ProviderInfo info = ItemsProvider.lastCalled.info;
        assertEquals("start.target", info.authority);
        assertTrue(info.exported);
        assertTrue(info.grantUriPermissions);
    }

    @Test
    public void dataCallsReachTheTargetOfEachAuthority() {
        XProxyProvider.registerProvider(ItemsProvider.class, "data.a", false);
        XProxyProvider.registerProvider(ItemsProvider.class, "data.b", false);
        startProxy("data.a", "data.b", "data.none");
        Uri a = items("data.a");
        Uri b = items("data.b");

        resolver.insert(a, named("1"));
        // Returns /2 because the target counts its rows and "1" was inserted first.
        assertEquals(Uri.parse("content://data.a/items/2"), resolver.insert(a, named("2")));
        // ItemsProvider does not override bulkInsert, so the default one calls insert once per
        // value and returns 2.
        assertEquals(2, resolver.bulkInsert(b, new ContentValues[]{named("x"), named("y")}));
        // Three query overloads are tried, and each must reach the same target and see its two
        // rows.
        assertEquals(2, count(resolver.query(a, null, null, null, null)));
        assertEquals(2, count(resolver.query(b, null, null, null, null, null)));
        assertEquals(2, count(resolver.query(a, null, new Bundle(), null)));
        // Both rows of a get the new name, so the count is 2.
        assertEquals(2, resolver.update(a, named("z"), null, null));
        assertEquals(2, resolver.delete(b, null, null));
        assertEquals(0, count(resolver.query(b, null, null, null, null)));
        // The type comes from the target's authority, which shows that b's own target answered.
        assertEquals("vnd.android.cursor.dir/data.b", resolver.getType(b));

        Uri none = items("data.none");
        assertNull(resolver.insert(none, named("1")));
        assertNull(resolver.query(none, null, null, null, null));
        assertEquals(0, resolver.update(none, named("1"), null, null));
        assertEquals(0, resolver.delete(none, null, null));
        assertEquals(0, resolver.bulkInsert(none, new ContentValues[]{named("1")}));
        assertNull(resolver.getType(none));
    }

    @Test
    public void filesAndStreamsComeFromTheTarget() throws Exception {
        XProxyProvider.registerProvider(ItemsProvider.class, "files.a", false);
        XProxyProvider proxy = startProxy("files.a", "files.none");
        Uri a = items("files.a");

        // The target's openFile writes its authority into the file, so reading "files.a" shows the
        // data came from that target.
        assertEquals("files.a", read(resolver.openInputStream(a)));
        assertEquals("files.a", read(new AssetFileDescriptor.AutoCloseInputStream(
                resolver.openTypedAssetFileDescriptor(a, "*/*", null))));
        assertEquals("files.a", read(new ParcelFileDescriptor.AutoCloseInputStream(proxy.openFile(a, "r"))));
        assertEquals("files.a", read(new AssetFileDescriptor.AutoCloseInputStream(proxy.openAssetFile(a, "r"))));
        assertEquals("files.a", read(new AssetFileDescriptor.AutoCloseInputStream(
                proxy.openTypedAssetFile(a, "*/*", null))));
        assertArrayEquals(new String[]{"text/plain"}, proxy.getStreamTypes(a, "*/*"));

        // The pipe writer may run on another thread. The latch makes the test wait, for at most 10
        // seconds, until the text is written before it reads the pipe.
        CountDownLatch written = new CountDownLatch(1);
        ParcelFileDescriptor pipe = proxy.openPipeHelper(a, "text/plain", null, "piped",
                (output, uri, mimeType, opts, text) -> {
                    try (FileOutputStream out = new FileOutputStream(output.getFileDescriptor())) {
                        out.write(text.getBytes());
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    written.countDown();
                });
        assertTrue(written.await(10, TimeUnit.SECONDS));
        // Reads the other end of the pipe that openPipeHelper returned.
        assertEquals("piped", read(new FileInputStream(pipe.getFileDescriptor())));

        Uri none = items("files.none");
        assertNull(proxy.openFile(none, "r"));
        assertNull(proxy.openAssetFile(none, "r"));
        assertNull(proxy.openTypedAssetFile(none, "*/*", null));
        assertNull(proxy.getStreamTypes(none, "*/*"));
        // Unlike the other file calls, which give null for an unregistered authority, the pipe
        // call must throw FileNotFoundException.
        try {
            proxy.openPipeHelper(none, "text/plain", null, "piped", (output, uri, mimeType, opts, text) -> { });
            fail("an unregistered authority has no pipe");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void canonicalizeUncanonicalizeAndRefreshAreForwarded() {
        XProxyProvider.registerProvider(ItemsProvider.class, "canon.a", false);
        startProxy("canon.a");
        Uri a = items("canon.a");

        Uri canonical = resolver.canonicalize(a);
        // The target adds canonical=1, and the resolver returns that URI unchanged.
        assertEquals(Uri.parse("content://canon.a/items?canonical=1"), canonical);
        assertEquals(a, resolver.uncanonicalize(canonical));
        assertTrue(resolver.refresh(a, null, null));
    }

    @Test
    public void applyBatchAnswersEachOperationInOrder() throws Exception {
        XProxyProvider.registerProvider(ItemsProvider.class, "batch.a", false);
        XProxyProvider.registerProvider(ItemsProvider.class, "batch.b", false);
        startProxy("batch.a", "batch.b", "batch.none");
        // Before the batch, b holds one row, so the delete in the batch counts 1.
        resolver.insert(items("batch.b"), named("old"));

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(items("batch.a")).withValues(named("new")).build());
        operations.add(ContentProviderOperation.newInsert(items("batch.none")).withValues(named("lost")).build());
        operations.add(ContentProviderOperation.newDelete(items("batch.b")).build());
        operations.add(ContentProviderOperation.newUpdate(items("batch.a")).withValueBackReference("name", 0).build());
        // The batch is sent to "batch.a", but each operation names its own authority and must be
        // routed by its own URI.
        ContentProviderResult[] results = resolver.applyBatch("batch.a", operations);

        // The first insert into an empty a gives /1.
        assertEquals(Uri.parse("content://batch.a/items/1"), results[0].uri);
        // The insert to the unregistered authority does not stop the batch. Its result carries the
        // operation's own URI.
        assertEquals(items("batch.none"), results[1].uri);
        assertEquals(Integer.valueOf(1), results[2].count);
        // The back reference puts into "name" the id parsed from result 0's URI, here 1. The
        // update then changes the single row in a.
        assertEquals(Integer.valueOf(1), results[3].count);
        assertEquals(1, count(resolver.query(items("batch.a"), null, null, null, null)));
    }

    @Test
    public void lifecycleReachesEveryServingTargetDespiteFailures() {
        // The failing target is listed first among the authorities, ahead of the two that record
        // events.
        XProxyProvider.registerProvider(ItemsProvider.Failing.class, "life.failing", false);
        XProxyProvider.registerProvider(ItemsProvider.class, "life.a", false);
        XProxyProvider.registerProvider(ItemsProvider.class, "life.b", false);
        XProxyProvider proxy = startProxy("life.failing", "life.a", "life.b");

        proxy.onConfigurationChanged(new Configuration());
        proxy.onLowMemory();
        proxy.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        proxy.shutdown();

        // Four calls give four event rows. Counting them in both a and b shows that the Failing
        // target's exception did not keep the others from being called.
        assertEquals(4, count(resolver.query(items("life.a"), null, null, null, null)));
        assertEquals(4, count(resolver.query(items("life.b"), null, null, null, null)));
    }

    @Test
    public void targetSeesTheCallingPackageOnlyDuringTheCall() throws Exception {
        XProxyProvider.registerProvider(ItemsProvider.class, "caller.a", false);
        XProxyProvider proxy = startProxy("caller.a");
        // Uses the test process's own uid and package, so the caller the target records can be
        // checked against a known package name.
        AttributionSource source = new AttributionSource.Builder(Process.myUid())
                .setPackageName(context.getPackageName()).build();

        // Calls the transport directly with an explicit AttributionSource, so the calling package
        // comes from the source.
        proxy.getIContentProvider().insert(source, items("caller.a"), named("1"), null);

        try (Cursor cursor = resolver.query(items("caller.a"), null, null, null, null)) {
            cursor.moveToFirst();
            // Column 1 is the "caller" value that the target stored during insert.
            assertEquals(context.getPackageName(), cursor.getString(1));
        }
        // Once the insert has returned, the same target gets null for its calling package.
        assertNull(XProxyProvider.getCallingPackageFor(ItemsProvider.lastCalled));
    }

    @Test
    public void callIsNotForwarded() {
        XProxyProvider.registerProvider(ItemsProvider.class, "call.a", false);
        XProxyProvider proxy = startProxy("call.a");

        // ItemsProvider.call would return an empty, non-null Bundle, so a null result shows that
        // the proxy answers call itself.
        assertNull(proxy.call("method", null, null));
    }
}
