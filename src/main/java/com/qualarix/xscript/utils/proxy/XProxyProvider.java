/*
 * Routes each content request to an inner ContentProvider picked by the URI's authority.
 * registerProvider records a ProviderInfo per authority in a static map. getProvider builds the
 * named class by reflection on first use, attaches it with this provider's context, and caches it.
 * Around each forwarded call the real caller's package is placed in a per-provider ThreadLocal and
 * restored afterwards, so inner code can read it through getCallingPackageFor. Lifecycle callbacks
 * fan out to every registered provider, and an authority must be registered before its requests
 * arrive, or they get null, 0, false or an exception.
 */
package com.qualarix.xscript.utils.proxy;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class XProxyProvider extends ContentProvider {

    public static final String TAG = XProxyProvider.class.getName();

    /**
     * Inner providers of this instance, keyed by authority. The key stored is info.authority, the
     * same String object that providerInfos holds as its key, so a weak entry stays reachable as
     * long as that registration remains.
     */
    private Map<String, ContentProvider> providers = new WeakHashMap<>();

    /**
     * Registrations shared by every instance of this class. registerProvider writes it without a
     * lock, while getProvider and getAllProviders read it.
     */
    private static Map<String, ProviderInfo> providerInfos = new HashMap<>();

    /**
     * One ThreadLocal per inner provider, holding the caller package for the forwarded call
     * running on each thread. Weak keys let an entry go once its provider is no longer referenced,
     * and the synchronized wrapper guards single gets and puts.
     */
    private static final Map<ContentProvider, ThreadLocal<String>> callingPackages =
            Collections.synchronizedMap(new WeakHashMap<>());

    @Nullable
    private synchronized ContentProvider getProvider(Context context, String authority) {
        // reuse a cached instance if one is present
        ContentProvider provider = providers.get(authority);
        if (provider != null) {
            return provider;
        }
        // No cached instance: the registration decides which class to build, and without one the
        // authority is treated as unknown.
        ProviderInfo info = providerInfos.get(authority);
        if (info == null) {
            Log.e(TAG, "Provider:" + authority + " not register yet!");
            return null;
        }
        try {
            // The target class needs a public no-argument constructor. If loading, constructing or
            // attaching it fails, the error is logged and null comes back, so the caller treats the
            // authority as unregistered.
            Class<?> clazz = Class.forName(info.name);
            provider = (ContentProvider) clazz.newInstance();
            provider.attachInfo(context, info);
            // Cached under info.authority, which is the same key registerProvider used, so later
            // lookups by that authority find it.
            providers.put(info.authority, provider);
        } catch (Exception e) {
            Log.e(TAG, " ", e);
            provider = null;
        }
        return provider;
    }

    /**
     * ContentProvider.getCallingPackage is only available from API 19; on older releases inner
     * providers see a null caller package.
     */
    private String getCallingPackageName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getCallingPackage();
        }
        return null;
    }


    /**
     * For use by inner providers while handling a forwarded call: returns the package set by the
     * wrapper on the current thread, or null outside a call, on an older API, or for a provider
     * never called through this class. It creates an empty ThreadLocal if none exists yet.
     */
    public static String getCallingPackageFor(ContentProvider cp) {
        ThreadLocal<String> local = getCallingPackageLocal(cp);
        return local.get();
    }

    /**
     * Returns the value it replaces so callers can put it back in a finally block. Example: a
     * thread already inside a call as "a" makes a nested call as "b"; the nested call returns "a"
     * and restores it, so the outer call still reads "a" afterwards.
     */
    private static String swapCallingPackage(ContentProvider cp, String pkg) {
        ThreadLocal<String> local = getCallingPackageLocal(cp);
        String origin = local.get();
        local.set(pkg);
        return origin;
    }

    @NonNull
    private List<ContentProvider> getAllProviders(Context context) {
        List<ContentProvider> providerList = new ArrayList<>();
        // Walks a copy of the registrations, so a registration made while providers are being
        // created does not change the set being looped over.
        for (Map.Entry<String, ProviderInfo> entry : new HashMap<>(providerInfos).entrySet()) {
            ContentProvider provider = this.getProvider(context, entry.getKey());
            if (provider != null) {
                providerList.add(provider);
            }
        }
        return providerList;
    }

    /**
     * Check, lock, check again: the synchronized map makes single operations atomic, but the class
     * lock makes the get-then-put step atomic, so two threads never end up with different
     * ThreadLocals for the same provider.
     */
    private static ThreadLocal<String> getCallingPackageLocal(ContentProvider cp) {
        ThreadLocal<String> local = callingPackages.get(cp);
        if (local == null) {
            synchronized (XProxyProvider.class) {
                local = callingPackages.get(cp);
                if (local == null) {
                    local = new ThreadLocal<>();
                    callingPackages.put(cp, local);
                }
            }
        }
        return local;
    }

    /**
     * Registering an authority again replaces its ProviderInfo, but an instance already cached in
     * providers keeps being returned because getProvider checks the cache first.
     * grantUriPermissions is set true for every registration.
     */
    public static void registerProvider(Class<? extends ContentProvider> clazz, String authority, boolean exported) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.name = clazz.getName();
        info.exported = exported;
        info.grantUriPermissions = true;
        providerInfos.put(authority, info);
    }

    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // Each operation is routed on its own authority, so one batch may span several inner
        // providers.
        int numOperations = operations.size();
        ContentProviderResult[] results = new ContentProviderResult[numOperations];
        for (int i = 0; i < numOperations; i++) {
            try {
                ContentProviderOperation operation = operations.get(i);

                ContentProvider provider = getProvider(getContext(), operation.getUri().getAuthority());
                // An unregistered authority does not fail the batch: its slot gets a result
                // carrying the operation's URI.
                if (provider == null) {
                    Uri uri = operation.getUri();
                    if (uri == null) {
                        results[i] = new ContentProviderResult(0);
                    } else {
                        results[i] = new ContentProviderResult(uri);
                    }
                    continue;
                }
                // The caller package stays in place only for this one operation and is put back in
                // finally even if apply throws.
                String prevCallingPkg = swapCallingPackage(provider, getCallingPackageName());
                try {
                    // Passing the shared results array and index lets an operation resolve
                    // back-references to results of earlier operations in this batch.
                    results[i] = operation.apply(provider, results, i);
                } finally {
                    swapCallingPackage(provider, prevCallingPkg);
                }
            } catch (Exception e) {
                throw new OperationApplicationException(e);
            }
        }
        return results;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return 0;
        }
        String prevCallingPkg = swapCallingPackage(provider, getCallingPackageName());
        try {
            return provider.bulkInsert(uri, values);
        } finally {
            swapCallingPackage(provider, prevCallingPkg);
        }
    }

    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        return super.call(method, arg, extras);
    }


    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Nullable
    @Override
    public Uri canonicalize(@NonNull Uri url) {
        ContentProvider provider = getProvider(getContext(), url.getAuthority());
        if (provider == null) {
            return null;
        }
        String prevCallingPkg = swapCallingPackage(provider, getCallingPackageName());
        try {
            return provider.canonicalize(url);
        } finally {
            swapCallingPackage(provider, prevCallingPkg);
        }
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return 0;
        }
        String prevCallingPkg = swapCallingPackage(provider, getCallingPackageName());
        try {
            return provider.delete(uri, selection,
                    selectionArgs);
        } finally {
            swapCallingPackage(provider, prevCallingPkg);
        }
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(fd, writer, args);
    }

    @Nullable
    @Override
    public String[] getStreamTypes(@NonNull Uri uri, @NonNull String mimeTypeFilter) {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return null;
        }
        String prevCallingPkg = swapCallingPackage(provider, getCallingPackageName());
        try {
            return provider.getStreamTypes(uri, mimeTypeFilter);
        } finally {
            swapCallingPackage(provider, prevCallingPkg);
        }
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return null;
        }
        String prevCallingPkg = swapCallingPackage(provider, getCallingPackageName());
        try {
            return provider.getType(uri);
        } finally {
            swapCallingPackage(provider, prevCallingPkg);
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null) {
            return null;
        }
        String prevCallingPkg = swapCallingPackage(provider, getCallingPackageName());
        try {
            return provider.insert(uri, values);
        } finally {
            swapCallingPackage(provider, prevCallingPkg);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        List<ContentProvider> providerList = getAllProviders(getContext());
        for (ContentProvider provider : providerList) {
            try {
                provider.onConfigurationChanged(newConfig);
            } catch (Exception e) {
                Log.d(TAG, "", e);
            }
        }
    }

    @Override
    public boolean onCreate() {
        List<ContentProvider> providerList = getAllProviders(getContext());
        for (ContentProvider provider : providerList) {
            try {
                provider.onCreate();
            } catch (Exception e) {
                Log.d(TAG, "", e);
            }
        }
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        List<ContentProvider> providerList = getAllProviders(getContext());
        for (ContentProvider provider : providerList) {
            try {
                provider.onLowMemory();
            } catch (Exception e) {
                Log.d(TAG, "", e);
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        List<ContentProvider> providerList = getAllProviders(getContext());
        for (ContentProvider provider : providerList) {
            try {
                provider.onTrimMemory(level);
            } catch (Exception e) {
                Log.d(TAG, "", e);
            }
        }
    }

    @Nullable
    @Override
    public AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null)
            return null;
        String prevCallingPkg = swapCallingPackage(provider, getCallingPackageName());
        try {
            return provider.openAssetFile(uri, mode);
        } finally {
            swapCallingPackage(provider, prevCallingPkg);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Nullable
    @Override
    public AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String mode, @Nullable CancellationSignal signal) throws FileNotFoundException {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null)
            return null;
        String prevCallingPkg = swapCallingPackage(provider, getCallingPackageName());
        try {
            return provider.openAssetFile(uri, mode, signal);
        } finally {
            swapCallingPackage(provider, prevCallingPkg);
        }
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null)
            return null;
        String prevCallingPkg = swapCallingPackage(provider, getCallingPackageName());
        try {
            return provider.openFile(uri, mode);
        } finally {
            swapCallingPackage(provider, prevCallingPkg);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode, @Nullable CancellationSignal signal) throws FileNotFoundException {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null)
            return null;
        String prevCallingPkg = swapCallingPackage(provider, getCallingPackageName());
        try {
            return provider.openFile(uri, mode, signal);
        } finally {
            swapCallingPackage(provider, prevCallingPkg);
        }
    }

    @NonNull
    @Override
    public <T> ParcelFileDescriptor openPipeHelper(@NonNull Uri uri, @NonNull String mimeType, @Nullable Bundle opts, @Nullable T args, @NonNull PipeDataWriter<T> func) throws FileNotFoundException {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null)
            throw new FileNotFoundException("provider not register yet!");
        String prevCallingPkg = swapCallingPackage(provider, getCallingPackageName());
        try {
            return provider.openPipeHelper(uri, mimeType, opts, args, func);
        } finally {
            swapCallingPackage(provider, prevCallingPkg);
        }
    }

    @Nullable
    @Override
    public AssetFileDescriptor openTypedAssetFile(@NonNull Uri uri, @NonNull String mimeTypeFilter, @Nullable Bundle opts) throws FileNotFoundException {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null)
            return null;
        String prevCallingPkg = swapCallingPackage(provider, getCallingPackageName());
        try {
            return provider.openTypedAssetFile(uri, mimeTypeFilter, opts);
        } finally {
            swapCallingPackage(provider, prevCallingPkg);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Nullable
    @Override
    public AssetFileDescriptor openTypedAssetFile(@NonNull Uri uri, @NonNull String mimeTypeFilter, @Nullable Bundle opts, @Nullable CancellationSignal signal) throws FileNotFoundException {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null)
            return null;
        String prevCallingPkg = swapCallingPackage(provider, getCallingPackageName());
        try {
            return provider.openTypedAssetFile(uri, mimeTypeFilter, opts, signal);
        } finally {
            swapCallingPackage(provider, prevCallingPkg);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable Bundle queryArgs, @Nullable CancellationSignal cancellationSignal) {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null)
            return null;
        String prevCallingPkg = swapCallingPackage(provider, getCallingPackageName());
        try {
            return provider.query(uri, projection, queryArgs, cancellationSignal);
        } finally {
            swapCallingPackage(provider, prevCallingPkg);
        }
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null)
            return null;
        String prevCallingPkg = swapCallingPackage(provider, getCallingPackageName());
        try {
            return provider.query(uri, projection, selection, selectionArgs, sortOrder);
        } finally {
            swapCallingPackage(provider, prevCallingPkg);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder, @Nullable CancellationSignal cancellationSignal) {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null)
            return null;
        String prevCallingPkg = swapCallingPackage(provider, getCallingPackageName());
        try {
            return provider.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
        } finally {
            swapCallingPackage(provider, prevCallingPkg);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public boolean refresh(Uri uri, @Nullable Bundle args, @Nullable CancellationSignal cancellationSignal) {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null)
            return false;
        String prevCallingPkg = swapCallingPackage(provider, getCallingPackageName());
        try {
            return provider.refresh(uri, args, cancellationSignal);
        } finally {
            swapCallingPackage(provider, prevCallingPkg);
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        List<ContentProvider> providerList = getAllProviders(getContext());
        for (ContentProvider provider : providerList) {
            try {
                provider.shutdown();
            } catch (Exception e) {
                Log.d(TAG, "", e);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Nullable
    @Override
    public Uri uncanonicalize(@NonNull Uri url) {
        ContentProvider provider = getProvider(getContext(), url.getAuthority());
        if (provider == null)
            return null;
        String prevCallingPkg = swapCallingPackage(provider, getCallingPackageName());
        try {
            return provider.uncanonicalize(url);
        } finally {
            swapCallingPackage(provider, prevCallingPkg);
        }
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        ContentProvider provider = getProvider(getContext(), uri.getAuthority());
        if (provider == null)
            return 0;
        String prevCallingPkg = swapCallingPackage(provider, getCallingPackageName());
        try {
            return provider.update(uri, values, selection, selectionArgs);
        } finally {
            swapCallingPackage(provider, prevCallingPkg);
        }
    }
}
