/*
 * Connects a Java platform object to a native engine instance through JNI and carries calls both
 * ways between them. An instance builds an argument array, has native code create a platform
 * handle in Init, and records the handle and platform in two static maps until DeInit removes them
 * and destroys the native side. The static native methods pass engine lifecycle, input, sensor,
 * network and store events into native code. The static Java methods take a handle, look up its
 * MurlPlatform in the maps, and act on that platform's activity, views, dialog manager, URL
 * requests, store hooks, font canvas and asset descriptors. They dereference the result of that
 * lookup without checking it, so each needs a handle that is still registered.
 */
package at.ixrelix.murl;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import app.murl.ActivityHooks;
import app.murl.DialogManager;
import app.murl.DismissDialogTask;
import app.murl.ShowDialogTask;
import app.murl.TextLayout;
import app.murl.UrlRequestManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGL10;

/**
 * One instance owns one native platform handle at a time. The static maps let any handle be turned
 * back into the Java platform it was registered with.
 */
public class MurlJniBridge {
    /**
     * Handle returned by CreateNativePlatform. It is 0 before Init, after an Init that failed, and
     * after DeInit.
     */
    public long nativePlatform;
    /**
     * Argument array passed to CreateNativePlatform. The one-argument constructor always puts the
     * class path string at index 0. The no-argument constructor leaves this field unset.
     */
    public String[] args;
    public MurlPlatform platform;
    /**
     * Both maps are updated together, only by AddPlatform and RemovePlatform, and all the static
     * accessors are synchronized on the class. Code that reads or writes these public fields
     * directly does not take that lock.
     */
    public static HashMap<Long, MurlPlatform> platformsByHandle = new HashMap<Long, MurlPlatform>();
    public static HashMap<MurlPlatform, Long> handlesByPlatform = new HashMap<MurlPlatform, Long>();
    public MurlJniBridge()
    {
        this.platform = null;
        this.nativePlatform = 0;

    }

    /**
     * Copies the caller's arguments one place to the right, behind a fixed first entry. For
     * example {"-x", "-y"} becomes {"at/ixrelix/murl/MurlJniBridge", "-x", "-y"}, and null becomes
     * the one-element array holding only that first entry.
     */
    public MurlJniBridge(String[] args)
    {
        this.platform = null;
        this.nativePlatform = 0;
        if (args == null)
        {
            this.args = new String[1];
            this.args[0] = "at/ixrelix/murl/MurlJniBridge";
        }
        else
        {
            this.args = new String[args.length+1];
            this.args[0] = "at/ixrelix/murl/MurlJniBridge";
            for (int i = 0; i<args.length; ++i)
            {
                this.args[i+1] = args[i];
            }
        }
    }

    /**
     * Stores the platform, then asks native code to create a platform from args. A zero handle
     * means failure: the method returns false and registers nothing, although the platform field
     * stays set. On success the pair is registered, so the static methods can resolve this handle.
     */
    public boolean Init(MurlPlatform platform)
    {
        this.platform = platform;
        for (int i = 0; i<this.args.length; ++i)
        {

            String arg = this.args[i];

        }
        nativePlatform = CreateNativePlatform(args);
        if (nativePlatform == 0)
        {
            return false;
        }

        AddPlatform(this.platform, nativePlatform); // add platform->handle mapping

        return true;
    }
    /**
     * Unregisters the pair before destroying the native platform, so GetJavaPlatform(handle)
     * already returns null once the native side is gone. The field is cleared afterwards and true
     * is returned in every case. When nativePlatform is already 0, the value 0 is still passed to
     * DestroyNativePlatform.
     */
    public boolean DeInit()
    {
        RemovePlatform(this.platform, nativePlatform); // removes the platform->handle mapping

        DestroyNativePlatform(nativePlatform);
        nativePlatform = 0;
        platform = null;

        return true;
    }

    public MurlPlatform GetJavaPlatform()
    {
        return platform;
    }

    public long GetNativePlatform()
    {
        return nativePlatform;
    }

    /**
     * Init treats a return value of 0 as failure. Every native method below takes the handle
     * returned here as its first argument.
     */
    public static native long CreateNativePlatform(String[] args);


    public static native int DeInitNativePlatform(long handle);
    public static native int InitNativePlatform(long handle, MurlConfiguration config);
    public static native void DestroyNativePlatform(long handle);

    public static native int GetNativePlatformConfig(long handle, MurlConfiguration config);

    public static native int SetNativePlatformConfig(long handle, MurlConfiguration config);

    public static native int SetNativeBackBufferConfig(long handle, MurlConfiguration config);

    public static native int GetDisplaySurfaceWidth(long handle);
    public static native int GetDisplaySurfaceHeight(long handle);
    public static native int CreateEngine(long handle, int width, int height);
    public static native int DestroyEngine(long handle);
    public static native int GetGlEsVersion(long handle);
    public static native int GetNumberOfAntialiasSamples(long handle);
    public static native float GetRequestedLocationAccuracy(long handle);
    public static native float GetRequestedLocationDistanceFilter(long handle);
    public static native boolean IsAccelerometerRequested(long handle);
    public static native boolean IsGyroscopeRequested(long handle);
    public static native boolean IsHeadingRequested(long handle);
    public static native boolean IsLocationRequested(long handle);
    public static native int InitEngine(long handle);
    public static native int DeInitEngine(long handle);
    public static native int StartEngine(long handle);
    public static native int StopEngine(long handle);
    public static native int PauseEngine(long handle);
    public static native int ResumeEngine(long handle);
    public static native int SuspendEngine(long handle);
    public static native int BeginFrame(long handle);
    public static native int Resize(long handle, int width, int height);
    public static native int ContinueEngine(long handle);
    public static native int EndFrame(long handle);
    public static native void RawButtonDown(long handle, int id);
    public static native void RawButtonUp(long handle, int id);
    public static native void TouchDown(long handle, int id, float x, float y);
    public static native void TouchMove(long handle, int id, float x, float y);
    public static native void TouchUp(long handle, int id, float x, float y);
    public static native void TouchCancel(long handle, int id);
    public static native void WindowCutoutChanged(long handle, int left, int top, int width, int height);
    public static native void OrientationChanged(long handle, int orientation, int angle);
    public static native void KeyboardInputCode(long handle, int code);
    public static native void KeyboardInputStr(long handle, String str);
    public static native void KeyboardInputUTF32(long handle, int code);
    public static native void SetAccelerometerAvailable(long handle, boolean available);
    public static native void AccelerometerChanged(long handle, float x, float y, float z);
    public static native void SetGyroscopeAvailable(long handle, boolean available);
    public static native void GyroscopeChanged(long handle, float x, float y, float z);
    public static native void SetHeadingAvailable(long handle, boolean available);
    public static native void HeadingChanged(long handle, float x, float y, float z, float magneticHeading, float magneticHeadingAccuracy);
    public static native void SetLocationAvailable(long handle, boolean available);
    public static native void LocationChanged(long handle, double latitude, double longitude, double altitude,
                                               float horizontalAccuracy, float verticalAccuracy, float speed);
    public static native void LocationStatusChanged(long handle, int status);
    public static native void StartedShaking(long handle);
    public static native void StoppedShaking(long handle);
    public static native void UrlRequestRejected(long handle, int id);
    public static native void UrlRequestCancelled(long handle, int id);
    public static native void UrlRequestFinished(long handle, int id);
    public static native void UrlRequestNotifyResponseStatusCode(long handle, int id, int statusCode);
    public static native void UrlRequestNotifyResponseHeader(long handle, int id, String header, String value);
    /**
     * The byte count travels alongside the array instead of being taken from data.length.
     */
    public static native void UrlRequestNotifyResponseData(long handle, int id, byte[] data, long numOfBytes);
    public static native void AppStoreConnected(long handle);
    public static native void AppStoreProductUpdate(long handle, String appstoreId, String productName, String description, String priceHint,
                                                     String currencyCode, String localeNumericPrice, int ownedFlag, byte[] receipt, byte[] signature);
    public static native void AppStoreProductInvalid(long handle, String appstoreId);
    public static native void AppStoreError(long handle, String error);
    public static native void AppStoreUpdateStatus(long handle, int status, String error);
    public static native void AppStoreProductUpdateStatus(long handle, String appstoreId, int ownedFlag);
    public static native void AppStoreProductPurchaseError(long handle, String appstoreId, String errorMessage);
    public static native void AppStoreProductUpdateStatusReceipt(long handle, String appstoreId, int status, byte[] receipt, byte[] signature);
    public static native void SystemDialogClosed(long handle, int dialogId, int result);
    public static native void SetMemoryWarning(long handle, boolean status);

    /**
     * Writes both directions. Registering the same handle or platform again overwrites the earlier
     * entry in the matching map.
     */
    private static synchronized void AddPlatform(MurlPlatform platform, long handle)
    {
        platformsByHandle.put(handle, platform);
        handlesByPlatform.put(platform, handle);
    }

    /**
     * Returns null for a handle that was never registered or was already removed.
     */
    public static synchronized MurlPlatform GetJavaPlatform(long handle)
    {
        return platformsByHandle.get(handle);
    }

    /**
     * For a platform that is not registered, get returns null, and unboxing that null to long
     * throws NullPointerException. Callers must therefore pass a registered platform.
     */
    public static synchronized long GetNativePlatform(MurlPlatform platform)
    {
        return handlesByPlatform.get(platform);
    }

    /**
     * Removes each key independently, so the call is harmless when either entry is already gone.
     */
    private static synchronized void RemovePlatform(MurlPlatform platform, long handle)
    {
        platformsByHandle.remove(handle);
        handlesByPlatform.remove(platform);
    }



    /**
     * The SIM operator string is the 3-digit mobile country code followed by the network code.
     * This method returns everything after the first three characters: "310260" gives "260", and
     * exactly "310" gives "". A null result or one shorter than three characters yields "".
     */
    public static String GetTelephonyNetworkCode(long handle)
    {
        MurlPlatform javaPlatform = GetJavaPlatform(handle);
        TelephonyManager manager = (TelephonyManager)javaPlatform.contextHolder.context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = manager.getSimOperator();
        if (code == null)
            return "";
        if (code.length() < 3)
            return "";
        return code.substring(3);
    }

    /**
     * Returns the first three characters of the SIM operator string, so "310260" gives "310". A
     * null string or one shorter than three characters yields "".
     */
    public static String GetTelephonyCountryCode(long handle)
    {
        MurlPlatform javaPlatform = GetJavaPlatform(handle);
        TelephonyManager manager = (TelephonyManager)javaPlatform.contextHolder.context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = manager.getSimOperator();
        if (code == null)
            return "";
        if (code.length() < 3)
            return "";
        return code.substring(0, 3);
    }

    /**
     * Uses the network operator name rather than the SIM operator, and maps null to "".
     */
    public static String GetTelephonyCarrierName(long handle)
    {
        MurlPlatform javaPlatform = GetJavaPlatform(handle);

        TelephonyManager manager = (TelephonyManager)javaPlatform.contextHolder.context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = manager.getNetworkOperatorName();
        if (carrier == null)
            return "";
        return carrier;

    }

    /**
     * Converts the store's boolean into the 1 or 0 that the native side expects.
     */
    public static int CanPurchaseAppStoreProducts(long handle)
    {
        MurlPlatform platform = GetJavaPlatform(handle);

        return platform.appStore.isSupported() ? 1 : 0;
    }

    /**
     * Boot time is the wall clock minus the time elapsed since boot, converted to whole seconds as
     * a decimal string. For example, 5,000,000 ms wall time and 2,000,000 ms elapsed give "3000".
     * If the wall clock is changed, the result shifts with it.
     */
    public static String GetBootTimeSeconds()
    {
        return Long.toString((System.currentTimeMillis() - SystemClock.elapsedRealtime())/1000);
    }


    /**
     * Only allocates and stores a dialog spec; nothing appears on screen until OpenSystemDialog.
     * The id comes from post-incrementing nextDialogId, so with a counter of 7 this dialog gets id
     * 7 and the counter becomes 8.
     */
    public static int CreateSystemDialog(long handle, String title, String message)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        DialogManager dialogManager = platform.dialogManager;
        DialogManager.DialogSpec dialog = dialogManager.new DialogSpec(dialogManager.nextDialogId++, title, message);
        dialogManager.pendingDialogs.put(dialog.dialogId, dialog);
        return dialog.dialogId;
    }

    /**
     * Appends the label to the pending spec and makes that spec current. An unknown id leaves
     * currentDialog null and adds nothing. removeDialog then drops any dialog the activity already
     * built for this id, so the next show builds it again with the new button list. Any exception
     * from that call is ignored.
     */
    public static void AddSystemDialogButton(long handle, int dialogId, String label)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        DialogManager dialogManager = platform.dialogManager;
        dialogManager.currentDialog = dialogManager.pendingDialogs.get(dialogId);
        if (dialogManager.currentDialog != null)
            dialogManager.currentDialog.buttons.add(label);
        try {
            dialogManager.platform.activity.removeDialog(dialogId);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Posting to the GL view runs the dismissal later on the UI thread. The method returns 1
     * before the dismissal has happened. It reaches the view through the dialog manager's own
     * platform reference.
     */
    public static int CloseSystemDialog(long handle, int dialogId)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        DialogManager dialogManager = platform.dialogManager;
        MurlPlatform dmPlatform = dialogManager.platform;
        MurlGLView glView = dmPlatform.glView;
        glView.post(new DismissDialogTask(dmPlatform, dialogId));

        return 1;
    }

    /**
     * Removes the stored spec and the activity's cached dialog for the id. Exceptions from
     * removeDialog are ignored, as in AddSystemDialogButton.
     */
    public static void DestroySystemDialog(long handle, int dialogId)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        DialogManager dialogManager = platform.dialogManager;
        dialogManager.pendingDialogs.remove(dialogId);
        try {
            dialogManager.platform.activity.removeDialog(dialogId);
        }
        catch (Exception e)
        {

        }

    }

    /**
     * Sets the current dialog and id, and resets buttonResult to -1 so a value left by an earlier
     * dialog is cleared, before posting ShowDialogTask to the UI thread. For an unknown id,
     * currentDialog becomes null but the task is still posted. The return value is 1 in every
     * case.
     */
    public static int OpenSystemDialog(long handle, int dialogId)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        DialogManager dialogManager = platform.dialogManager;
        dialogManager.currentDialog = dialogManager.pendingDialogs.get(dialogId);
        dialogManager.currentDialogId = dialogId;
        dialogManager.buttonResult = -1;
        MurlPlatform dmPlatform = dialogManager.platform;
        MurlGLView glView = dmPlatform.glView;
        glView.post(new ShowDialogTask(dmPlatform, dialogId));

        return 1;
    }


    /**
     * The store methods below forward to the platform's current ActivityHooks.
     * SwitchAppStoreImplementation can replace that object, so each method reads it again on every
     * call.
     */
    public static void RegisterAppStoreProduct(long handle, String appstoreId)
    {
        MurlPlatform platform = GetJavaPlatform(handle);

        ActivityHooks store = platform.appStore;
        store.registerProduct(appstoreId);
    }

    /**
     * Returns the store's integer result unchanged.
     */
    public static int ConsumeAppStoreProduct(long handle, String appstoreId)
    {
        MurlPlatform platform = GetJavaPlatform(handle);

        ActivityHooks store = platform.appStore;
        return store.consumeProduct(appstoreId);
    }

    /**
     * Confirming a consumed product maps to clearing that product's pending purchase in the store
     * hooks.
     */
    public static int ConfirmConsumedAppStoreProduct(long handle, String appstoreId)
    {
        MurlPlatform platform = GetJavaPlatform(handle);

        ActivityHooks store = platform.appStore;
        return store.clearPendingPurchase(appstoreId);
    }

    public static int RestoreAppStoreTransactions(long handle)
    {
        MurlPlatform platform = GetJavaPlatform(handle);

        ActivityHooks store = platform.appStore;
        store.getStoreType();

        return 1;
    }

    /**
     * Converts the store's boolean disconnect result to 1 or 0.
     */
    public static int DisconnectFromAppStore(long handle)
    {
        MurlPlatform platform = GetJavaPlatform(handle);

        ActivityHooks store = platform.appStore;
        return store.disconnect() ? 1 : 0;

    }

    /**
     * Returns the store's integer result unchanged.
     */
    public static int PurchaseAppStoreProduct(long handle, String appstoreId)
    {
        MurlPlatform platform = GetJavaPlatform(handle);

        ActivityHooks store = platform.appStore;
        return store.purchaseProduct(appstoreId);


    }

    /**
     * Cancelling a product maps to finishPurchase on the store hooks, and that result is returned
     * unchanged.
     */
    public static int CancelAppStoreProduct(long handle, String appstoreId)
    {
        MurlPlatform platform = GetJavaPlatform(handle);

        ActivityHooks store = platform.appStore;
        return store.finishPurchase(appstoreId);
    }

    /**
     * Converts the store's boolean connect result to 1 or 0.
     */
    public static int ConnectToAppStore(long handle)
    {
        MurlPlatform platform = GetJavaPlatform(handle);

        ActivityHooks store = platform.appStore;
        return store.connect() ? 1 : 0;
    }

    /**
     * The preference methods are thin forwarders to the platform. Their string and int results are
     * returned unchanged.
     */
    public static String GetPreferenceValue(long handle, String key)
    {
        MurlPlatform platform = GetJavaPlatform(handle);

        return platform.getPreference(key);
    }

    public static int SetPreferenceValue(long handle, String key, String value)
    {
        MurlPlatform platform = GetJavaPlatform(handle);

        return platform.setPreference(key, value);
    }

    public static int PreferenceExists(long handle, String key)
    {
        MurlPlatform platform = GetJavaPlatform(handle);

        return platform.hasPreference(key);
    }

    public static int PreferenceRemove(long handle, String key)
    {
        MurlPlatform platform = GetJavaPlatform(handle);

        return platform.removePreference(key);
    }

    /**
     * Resolves a category name to a directory path using the same platform method that
     * MapFileOldVersion uses for non-resource categories.
     */
    public static String GetCategoryPath(long handle, String category)
    {
        MurlPlatform platform = GetJavaPlatform(handle);

        return platform.getFileCategoryPath(category);
    }

    /**
     * Cancels the request, then removes it, so its tag no longer resolves. An unknown tag is a
     * no-op. Compare CancelUrlRequest, which keeps the entry.
     */
    public static void DestroyUrlRequest(long handle, int tag)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        UrlRequestManager mgr = platform.urlRequestManager;

        UrlRequestManager.UrlRequestThread request = mgr.requests.get(tag);
        if (request == null)
            return;
        request.cancel();
        mgr.requests.remove(tag);
    }

    /**
     * Creates a request bound to the GL view and the tag, and stores it under that tag. Nothing is
     * sent until SendGetUrlRequest or SendPostUrlRequest is called for the same tag.
     */
    public static void CreateUrlRequest(long handle, int tag)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        UrlRequestManager mgr = platform.urlRequestManager;

        UrlRequestManager.UrlRequestThread request = mgr.new UrlRequestThread(platform.glView, tag);
        mgr.requests.put(tag, request);


    }

    /**
     * Silently ignores tags without a prior CreateUrlRequest. Method code 0 is used here and 1 in
     * the POST path. A new worker is created and started on each send.
     */
    public static void SendGetUrlRequest(long handle, int tag, String headers, String url, float timeout)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        UrlRequestManager mgr = platform.urlRequestManager;

        UrlRequestManager.UrlRequestThread request = mgr.requests.get(tag);
        if (request == null)
            return;
        request.configure(url, headers, timeout);
        request.method = 0;
        request.worker = request.new HttpRequestWorker();
        request.worker.start();
    }

    /**
     * ACTION_VIEW hands the URL to whatever app handles it. Any exception, such as no matching
     * activity, is swallowed and nothing is reported back.
     */
    public static void OpenUrlInSystemBrowser(long handle, String url)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            platform.activity.startActivity(i);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Builds an ACTION_SEND intent of type message/rfc2822 with address arrays and wraps it in a
     * chooser. A return of 1 only means the chooser activity started without throwing, not that
     * any mail was sent; a thrown exception gives 0.
     */
    public static int SendEmail(long handle, String subject, String text, String[] to, String[] cc, String[] bcc)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc2822");
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_CC, cc);
        intent.putExtra(Intent.EXTRA_BCC, bcc);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The flag is set on the inner send intent, not on the chooser intent created below.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            platform.activity.startActivity(Intent.createChooser(intent, "eMail"));
            return 1;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Same path as the GET send, plus the body bytes and content type stored on the request before
     * the worker starts.
     */
    public static void SendPostUrlRequest(long handle, int tag, String headers, String url, byte[] postData, String type, float timeout)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        UrlRequestManager mgr = platform.urlRequestManager;

        UrlRequestManager.UrlRequestThread request = mgr.requests.get(tag);
        if (request == null)
            return;
        request.configure(url, headers, timeout);
        request.method = 1;
        request.postBody = postData;
        request.contentType = type;
        request.worker = request.new HttpRequestWorker();
        request.worker.start();
    }

    /**
     * Cancels the request but keeps it in the map, so the tag stays valid until DestroyUrlRequest
     * removes it.
     */
    public static void CancelUrlRequest(long handle, int tag)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        UrlRequestManager mgr = platform.urlRequestManager;

        UrlRequestManager.UrlRequestThread request = mgr.requests.get(tag);
        if (request == null)
            return;
        request.cancel();
    }

    /**
     * An existing directory gives 1 without calling mkdirs. Otherwise the result is mkdirs'
     * result, which is false if the path exists as a file or cannot be created. For example, an
     * existing file at the path gives 0.
     */
    public static int CreateFolder(long handle, String path)
    {
        boolean dir = MurlPlatform.isDirectory(path) != 0;
        if (!dir)
            dir = new File(path).mkdirs();
        return dir ? 1 : 0;
    }

    /**
     * Returns the platform helper's integer result directly.
     */
    public static int FolderExists(long handle, String path)
    {
        return MurlPlatform.isDirectory(path);
    }

    /**
     * Counts only regular files, so a directory at the path gives 0.
     */
    public static int FileExists(long handle, String path)
    {
        File file = new File(path);
        return (file.exists() && file.isFile()) ? 1 : 0;
    }

    /**
     * The category "RESOURCE" (exact, case-sensitive match) reads from the app's assets. Any other
     * category is resolved to a directory through getFileCategoryPath, and the file is opened
     * inside it. The buffer is sized from available() and filled by a single read call. An
     * IOException gives null.
     */
    public static byte[] MapFileOldVersion(long handle, String file, String category)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        InputStream input = null;
        try {
            if (category.compareTo("RESOURCE") == 0) {

                input = platform.activity.getAssets().open(file);
            } else {
                String path = platform.getFileCategoryPath(category);
                File f = new File(path, file);
                input = new FileInputStream(f);

            }

            if (input == null)
                return null;

            int size = input.available();

            byte[] buffer = new byte[size];

            input.read(buffer);

            input.close();
            return buffer;
        }
        catch (IOException e)
        {

            return null;
        }

    }

    /**
     * Bit 0 of flags enables the low-profile bar and bit 1 enables the immersive-sticky bar: 3
     * sets both, 2 sets only the second. The stored configuration is updated regardless, but the
     * activity re-applies the flags only when a value changed and murlActivity exists.
     */
    public static void SetNavigationBarFlags(long handle, int flags)
    {
        MurlPlatform platform = GetJavaPlatform(handle);

        boolean lowProfile = (flags & 1) != 0;
        boolean immersiveSticky = (flags & 2) != 0;

        boolean flagsChanged = false;
        if (lowProfile != platform.configuration.mLowProfileNavigationBarEnabled) {
            flagsChanged = true;
            platform.configuration.mLowProfileNavigationBarEnabled = lowProfile;
        }
        if (immersiveSticky != platform.configuration.mHideNavigationBarImmersiveStickyEnabled) {
            flagsChanged = true;
            platform.configuration.mHideNavigationBarImmersiveStickyEnabled = immersiveSticky;
        }
        if (flagsChanged)
        {
            MurlActivity activity = platform.murlActivity;
            if (activity != null)
                activity.applyNavigationBarFlags();
        }
    }

    /**
     * Only sets a flag on the GL thread, under that thread object's monitor. The request is
     * dropped when the input view has no input connection. Both branches differ only in the value
     * written.
     */
    public static void PostKeyboardRequest(long handle, int show)
    {
        MurlPlatform platform = GetJavaPlatform(handle);

        if (show != 0) {
            MurlGLThread thread = platform.glView.glThread;
            synchronized (thread) {
                if (thread.inputView.inputConnection != null)
                    thread.keyboardVisible = true;
            }
        }
        else {
            MurlGLThread thread = platform.glView.glThread;
            synchronized (thread) {
                if (thread.inputView.inputConnection != null)
                    thread.keyboardVisible = false;
            }
        }
    }

    /**
     * moveTaskToBack(true) moves the whole task to the background even when this activity is not
     * the task's root, leaving the activity alive.
     */
    public static void PostSuspendRequest(long handle)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        platform.activity.moveTaskToBack(true);
    }

    /**
     * finish closes the activity; the native platform is not torn down here.
     */
    public static void PostTerminateRequest(long handle)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        platform.activity.finish();
    }

    /**
     * Written under the view's monitor, so any reader that synchronizes on the view sees a
     * consistent value. The orientation code is stored as given.
     */
    public static void SetDisplaySurfaceOrientation(long handle, int orientation)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        MurlGLView view = platform.glView;
        synchronized (view) {
            view.requestedOrientation = orientation;
        }
    }

    /**
     * Uses the same lock as SetDisplaySurfaceOrientation.
     */
    public static void SetOrientationActive(long handle, boolean active)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        MurlGLView view = platform.glView;
        synchronized (view) {
            view.orientationRequested = active;
        }
    }

    /**
     * The view is obtained through the activity's createGLView and cast to MurlGLView before the
     * text is passed on.
     */
    public static void SetKeyboardText(long handle, String text)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        MurlActivity activity = platform.murlActivity;
        MurlGLView view = (MurlGLView)activity.createGLView();
        view.setKeyboardText(text);
    }

    /**
     * Translates the engine's small option codes into Android constants. When type is 0, option
     * selects an InputType; when type is 1, it selects an IME action. Any other type changes
     * nothing. For example, type 0 with option 4 gives TYPE_CLASS_NUMBER.
     */
    public static void SetKeyboardConfig(long handle, int type, int option)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        MurlActivity activity = platform.murlActivity;
        MurlGLView view = (MurlGLView)activity.createGLView();

        if (type == 0) // 0 = keyboard input type
        {
            switch (option)
            {
                // default shares the body of case 0, so unlisted codes such as 3 give plain text
                // without suggestions.
                default:
                case 0: {
                    option = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                    break;
                }
                case 1: {
                    option = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                    break;
                }
                case 2: {
                    option = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                    break;
                }
                case 4: {
                    option = InputType.TYPE_CLASS_NUMBER;
                    break;
                }
                case 5: {
                    option = InputType.TYPE_CLASS_PHONE;
                    break;
                }
            }
            view.setKeyboardInputType(option);
        }
        else if (type == 1) { // 1 = type return key
            switch (option)
            {
                // Unlisted codes, such as 2 and 4, share case 0's body and give
                // IME_ACTION_UNSPECIFIED.
                default:
                case 0:
                {
                    option = EditorInfo.IME_ACTION_UNSPECIFIED;
                    break;
                }
                case 1:
                {
                    option = EditorInfo.IME_ACTION_GO;
                    break;
                }
                case 3:
                {
                    option = EditorInfo.IME_ACTION_NEXT;
                    break;
                }
                case 5:
                {
                    option = EditorInfo.IME_ACTION_SEARCH;
                    break;
                }
                case 6:
                {
                    option = EditorInfo.IME_ACTION_SEND;
                    break;
                }
                case 7:
                {
                    option = EditorInfo.IME_ACTION_DONE;
                    break;
                }
            }
            view.setKeyboardImeAction(option);
        }
    }

    /**
     * The pattern {0, duration} means no delay, then vibrate for duration_ms. A repeat index of -1
     * plays it once. Without a vibrator service, nothing happens.
     */
    public static void Rumble(long handle, long duration_ms)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        Vibrator v = (Vibrator) platform.activity.getSystemService(Context.VIBRATOR_SERVICE);

        if (v != null)
        {
            long[] pattern = new long[2];
            pattern[0] = 0;
            pattern[1] = duration_ms;
            v.vibrate(pattern, -1);
        }
    }

    /**
     * Registers a new style under its own id. The single shared bitmap is grown to the largest
     * width and height requested so far and never shrinks. For example, a 256x64 canvas with a
     * 128x128 request becomes 256x128. Growing replaces the bitmap and canvas, discarding their
     * previous contents.
     */
    public static int CreateSystemFontCanvas(long handle, int width, int height)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        TextLayout fontCanvas = platform.fontCanvas;
        TextLayout.TextStyle style = fontCanvas.new TextStyle(width, height);
        fontCanvas.styles.put(style.styleId, style);
        if ((fontCanvas.width < width) || (fontCanvas.height < height))
        {
            if (width > fontCanvas.width)
                fontCanvas.width = width;
            if (height > fontCanvas.height)
                fontCanvas.height = height;
            // ARGB_8888 uses 4 bytes per pixel, so a 256x128 canvas takes 131,072 bytes.
            fontCanvas.bitmap = android.graphics.Bitmap.createBitmap(fontCanvas.width, fontCanvas.height, android.graphics.Bitmap.Config.ARGB_8888);
            fontCanvas.canvas = new Canvas(fontCanvas.bitmap);
        }
        return style.styleId;
    }

    /**
     * Makes the GL thread's EGL context current on the calling thread. Without a surface, it
     * instead releases whatever is current. When EGL is not ready, it does nothing. An EGL context
     * can be current on only one thread at a time.
     */
    public static void ActivateLoaderVideoContext(long handle)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        MurlGLView view = platform.glView;
        MurlGLThread thread = view.glThread;

        if (!thread.eglReady)
            return;

        if (thread.eglSurface == EGL10.EGL_NO_SURFACE) {
            thread.egl.eglMakeCurrent(thread.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        }
        else {
            thread.egl.eglMakeCurrent(thread.eglDisplay, thread.eglSurface, thread.eglSurface, thread.eglContext);
        }

    }

    /**
     * Releases any context bound to the calling thread, so the context can be made current
     * elsewhere.
     */
    public static void DeactivateLoaderVideoContext(long handle)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        MurlGLView view = platform.glView;
        MurlGLThread thread = view.glThread;

        if (!thread.eglReady)
            return;

        thread.egl.eglMakeCurrent(thread.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

    }

    /**
     * Stores the point size as the text size and treats a weight above 600 as bold: 700 is bold,
     * 600 is normal. The typeface is then rebuilt from the family name and that style. An unknown
     * id is ignored.
     */
    public static void SetSystemFontCanvasStyle(long handle, int id, String familyName, float bold, float pointSize)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        TextLayout fontCanvas = platform.fontCanvas;
        TextLayout.TextStyle style = fontCanvas.styles.get(id);
        if (style == null)
            return;

        style.textSize = pointSize;
        style.bold = bold > 600;
        int typefaceStyle = style.bold ? Typeface.BOLD : Typeface.NORMAL;
        style.typeface = Typeface.create(familyName, typefaceStyle);

    }

    /**
     * Stores the metrics as given. An unknown id is ignored, as in every style setter here.
     */
    public static void SetSystemFontCanvasMetrics(long handle, int id, float ascent, float descent, float lineSpacing)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        TextLayout fontCanvas = platform.fontCanvas;
        TextLayout.TextStyle style = fontCanvas.styles.get(id);
        if (style == null)
            return;

        style.ascent = ascent;
        style.descent = descent;
        style.lineSpacing = lineSpacing;
    }

    /**
     * The float sizes are truncated toward zero, so 99.9 is stored as 99.
     */
    public static void SetSystemFontCanvasSize(long handle, int id, float width, float height)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        TextLayout fontCanvas = platform.fontCanvas;
        TextLayout.TextStyle style = fontCanvas.styles.get(id);
        if (style == null)
            return;

        style.textWidth = (int) width;
        style.textHeight = (int) height;
    }

    /**
     * Stores the alignment codes unchanged.
     */
    public static void SetSystemFontCanvasAlignment(long handle, int id, int x, int y)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        TextLayout fontCanvas = platform.fontCanvas;
        TextLayout.TextStyle style = fontCanvas.styles.get(id);
        if (style == null)
            return;

        style.alignX = x;
        style.alignY = y;
    }

    /**
     * Both colors are passed through swapRedBlue before they are stored, so the stored values are
     * not the integers the caller passed.
     */
    public static void SetSystemFontCanvasColors(long handle, int id, int textColor, int backgroundColor)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        TextLayout fontCanvas = platform.fontCanvas;
        TextLayout.TextStyle style = fontCanvas.styles.get(id);
        if (style == null)
            return;

        style.textColor = fontCanvas.swapRedBlue(textColor);
        style.backgroundColor = fontCanvas.swapRedBlue(backgroundColor);
    }

    /**
     * The position is stored as left and top padding, truncated to int.
     */
    public static void SetSystemFontCanvasPosition(long handle, int id, float x, float y)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        TextLayout fontCanvas = platform.fontCanvas;
        TextLayout.TextStyle style = fontCanvas.styles.get(id);
        if (style == null)
            return;

        style.paddingLeft = (int) x;
        style.paddingTop = (int) y;
    }

    /**
     * Only the style is removed; the shared bitmap keeps its size.
     */
    public static void DestroySystemFontCanvas(long handle, int id)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        TextLayout fontCanvas = platform.fontCanvas;
        fontCanvas.styles.remove(id);
    }

    /**
     * Measures without drawing. maxWidth is passed in the same argument slot that
     * RenderSystemFontCanvasText fills with posX, and 0 fills the next slot.
     */
    public static float[] QuerySystemFontCanvasTextSize(long handle, int styleId, String text, int maxWidth)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        TextLayout fontCanvas = platform.fontCanvas;

        return fontCanvas.measureOrDrawText(styleId, text, maxWidth, 0, false);
    }

    /**
     * Draws into the shared bitmap; the returned array is discarded.
     */
    public static void RenderSystemFontCanvasText(long handle, int styleId, String text, int posX, int posY)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        TextLayout fontCanvas = platform.fontCanvas;
        fontCanvas.measureOrDrawText(styleId, text, posX, posY, true);
    }

    /**
     * Returns the one bitmap shared by every style. CreateSystemFontCanvas replaces it whenever it
     * grows, so a reference kept from an earlier call can be stale.
     */
    public static Object GetSystemFontBitmap(long handle)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        TextLayout fontCanvas = platform.fontCanvas;
        return fontCanvas.bitmap;
    }

    public static int SwitchAppStoreImplementation(long handle, int id)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        ActivityHooks store = platform.murlActivity.createAppStoreOfType(platform.glView, id);
        // appStore is replaced only when the activity returns a store. Otherwise the current one
        // stays and 0 is returned.
        if (store != null)
        {
            platform.appStore = store;
            return 1;
        }
        return 0;
    }

    /**
     * Returns 0 when no descriptor is cached for the path. Otherwise it removes the descriptor
     * from the cache, closes it, ignores any close error, and returns 1.
     */
    public static int ReleaseResourceFileHandle(long handle, String assetPath)
    {
        MurlPlatform platform = GetJavaPlatform(handle);

        if (!platform.assetDescriptors.containsKey(assetPath))
            return 0;

        AssetFileDescriptor desc = platform.assetDescriptors.remove(assetPath);
        try {
            desc.close();
        }
        catch (Exception e)
        {

        }
        return 1;
    }

    /**
     * Caches one AssetFileDescriptor per path and reuses it on later calls. openFd fails for
     * compressed assets, and any failure gives null. The result is {fd number, start offset,
     * length}; for example {57, 4096, 1000} means 1000 bytes starting at byte 4096 of descriptor
     * 57. The descriptor stays open until ReleaseResourceFileHandle closes it.
     */
    public static long[] GetResourceFileHandle(long handle, String assetPath)
    {
        MurlPlatform platform = GetJavaPlatform(handle);
        long offset;
        long numBytes;
        AssetFileDescriptor desc;
        FileDescriptor fd = null;
        Integer fd_id = null;

        if (platform.assetDescriptors.containsKey(assetPath))
        {
            desc = platform.assetDescriptors.get(assetPath);
        }
        else
        {
            desc = null;
            try {
                desc = platform.activity.getAssets().openFd(assetPath);
            } catch (IOException e) {

            }


            if (desc == null)
                return null;
            platform.assetDescriptors.put(assetPath, desc);
        }


        offset = desc.getStartOffset();

        numBytes = desc.getLength();

        fd = desc.getFileDescriptor();

        // the numeric descriptor is only reachable through reflection
        try {
            Field f = fd.getClass().getDeclaredField("descriptor");
            f.setAccessible(true);
            fd_id = (Integer)f.get(fd);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        // If reflection fails, null is returned, but the descriptor stays cached until it is
        // released.
        if (fd_id == null)
            return null;
        long[] arr = new long[3];

        arr[0] = fd_id;
        arr[1] = offset;
        arr[2] = numBytes;

        return arr;
    }
}
