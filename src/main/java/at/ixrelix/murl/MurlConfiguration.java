/*
 * Collects device, locale, screen, identity and file-path settings into public fields for other
 * code to read. Init must run first: it caches the application context, resource configuration,
 * default display and its metrics, and the private Init helpers read those cached objects. Init
 * then sets fixed defaults and applies name=value overrides from the manifest meta-data entry
 * "murl.configdata". SetViewSize, WindowFocusChanged and WaitForViewSize share this object's
 * monitor and the mViewSizeSet flag, so one thread can block until a view size is known and the
 * window has focus.
 */
package at.ixrelix.murl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;
import java.util.UUID;

public class MurlConfiguration
{
	public boolean mHideNavigationBarImmersiveStickyEnabled;
	public boolean mLowProfileNavigationBarEnabled;
	public boolean mAsyncLoadingAllowed;
	public boolean mAsyncLoadingEnabled;
	public boolean mAccelerometerActive;
	public int mAccelerometerFrequency;
	public String mAppProductName;
	public String mAppStoreName;
	public String mAppVersionName;
	public String mAudioApi;
	public String mCountryCode;
	public String mCurrencyCode;
	public String mCurrencySymbol;
	public String mDeactivatedAppRunState;
	public String mDecimalSeparator;
	public String mGroupingSeparator;
	/**
	 * Init never assigns the bit depths, so they stay 0 unless the manifest config data sets them
	 * by field name.
	 */
	public int mDisplaySurfaceAlphaBits;
	public int mDisplaySurfaceBlueBits;
	public int mDisplaySurfaceDepthBits;
	public int mDisplaySurfaceGreenBits;
	public int mDisplaySurfaceHeight;
	public int mDisplaySurfaceRedBits;
	public int mDisplaySurfaceStencilBits;
	public int mDisplaySurfaceWidth;
	public String mFileCategoryPathApplication;
	public String mFileCategoryPathCache;
	public String mFileCategoryPathCurrent;
	public String mFileCategoryPathLibrary;
	public String mFileCategoryPathPrivate;
	public String mFileCategoryPathResource;
	public String mFileCategoryPathRoot;
	public String mFileCategoryPathShared;
	public String mFileCategoryPathTemporary;
	public boolean mFullscreenEnabled;
	public boolean mGyroscopeActive;
	public int mGyroscopeFrequency;
	public boolean mIsLandscapeNatural;
	public String mLanguage;
	public String mLockWindowAspect;
	/**
	 * Init never assigns the tick limits, aspect, refresh, unit or pixel-format strings, so they
	 * stay null unless the manifest config data sets them.
	 */
	public String mMaxLogicTickDuration;
	public String mMaxLogicTicksPerFrame;
	public String mMinLogicTickDuration;
	public String mMinLogicTicksPerFrame;
	public boolean mMultiTouchActive;
	public int mNumberOfAntialiasSamples;
	public String mOperatingSystem;
	/**
	 * Filled by InitScreen as Float.toString text: millimetres per pixel here and whole-screen
	 * millimetres in the two fields below.
	 */
	public String mPhysicalPixelHeight;
	public String mPhysicalPixelWidth;
	public String mPhysicalScreenHeight;
	public String mPhysicalScreenWidth;
	public String mScreenSize;
	public boolean mSyncToVBlankEnabled;
	public String mSystemVersionName;
	public String mTargetClass;
	public String mTargetDevice;
	public String mTargetDeviceName;
	public String mTargetManufacturerName;
	public String mTargetModelName;
	public String mTargetProductName;
	/**
	 * Holds the hex digest from GetDeviceId, or a stored or install-id fallback; see
	 * InitUniqueIds.
	 */
	public String mUniqueDeviceId;
	public String mUniqueInstallId;
	public String mVideoApi;
	public String mWindowAspectRatio;
	public String mWindowTitle;
	public String mDisplayRefreshFrequency;

	public String mUnitHeight;
	public String mUnitWidth;
	public String mGpu;
	public String mDefaultRgbaPixelFormat;
	public String mDefaultRgbPixelFormat;

	/**
	 * These four are set only in Init, and every Init helper reads them, so none of the helpers
	 * can run before Init.
	 */
	private Configuration mConfiguration;
	private Context mContext;
	private DisplayMetrics mDisplayMetrics;
	private Display mDefaultDisplay;

	/**
	 * True once a size is known, either passed to the constructor or set by SetViewSize;
	 * WaitForViewSize blocks while it is false.
	 */
	private boolean mViewSizeSet;

	
    /**
     * Reads the "murl.configdata" meta-data string, splits it on ';', then splits each entry on
     * '='. An entry such as "mWindowTitle=Game" or "mAccelerometerActive=true" sets the declared
     * field with that exact name. Entries that do not split into exactly two parts are skipped, so
     * a value cannot contain '=' or ';'. Init calls this after its defaults, so these values
     * override them.
     */
    private void GetManifestConfigParam(MurlPlatform platform)
    {
        String configData = null;
        
        try 
    	{
            PackageManager pm = platform.activity.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(platform.activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // Any exception here, such as a null metaData bundle or a failed package lookup, is
            // swallowed and leaves configData null, so the method returns without changes.
            if (bundle.containsKey("murl.configdata"))
            {
            	// Using toString lets numeric or boolean meta-data values arrive as text that the
            	// parsers below accept.
            	configData = bundle.get("murl.configdata").toString();
            }
        }
        catch (Exception e)
        {
        
		}

        if (configData == null)
        {
            return;
        }
        
        String[] configLines = configData.split(";");

        for (String line : configLines)
        {
            String[] values = line.split("=");
            if (values.length == 2)
            {
                try
                {
                    // Set the field named by the key, converted to the field's type
                    Field field = this.getClass().getDeclaredField(values[0]);
                    // Class.toString yields "class java.lang.String" for String fields and the
                    // bare name, such as "int", for primitives. A field of any other type matches
                    // no branch and is left unchanged.
                    String type = field.getType().toString();
                    if ("class java.lang.String".equals(type))
                    {
                        field.set(this, values[1]);
                    }
                    else if ("boolean".equals(type))
                    {
                        // parseBoolean gives true only for "true" in any letter case, so any other
                        // text, such as "yes", sets false without error.
                        field.setBoolean(this, Boolean.parseBoolean(values[1]));
                    }
                    else if ("int".equals(type))
                    {
                        // A value such as "abc" makes parseInt throw. The catch below logs it and
                        // leaves the field unchanged, and the loop goes on with the next entry.
                        field.setInt(this, Integer.parseInt(values[1]));
                    }
                    else if ("float".equals(type))
                    {
                        field.setFloat(this, Float.parseFloat(values[1]));
                    }
                }
                catch (Throwable e)
                {
                    Log.w("Murl", "MurlConfiguration::GetManifestConfigParam() Error" + e.getMessage());
                }
            }
        }
    }

	/**
	 * Passing true means a view size is already known, so WaitForViewSize does not block on the
	 * flag.
	 */
	public MurlConfiguration(boolean viewSizeSet)
	{
		mLowProfileNavigationBarEnabled = false;
		mHideNavigationBarImmersiveStickyEnabled = false;
		mViewSizeSet = viewSizeSet;
		
	}

    /**
     * Order matters: the cached context, configuration and display must exist before the Init
     * helpers run. InitFileCategories and the manifest overrides come after the hard-coded
     * defaults, so overrides win. The dumps run last, on the final values. Always returns true.
     */
    public boolean Init(final Activity activity, final MurlPlatform platform)
	{
		/*
		 * Save references for later use
		 */
		mContext = activity.getApplicationContext();
		mConfiguration = mContext.getResources().getConfiguration();
		mDefaultDisplay = activity.getWindowManager().getDefaultDisplay();
		mDisplayMetrics = new DisplayMetrics();
		mDefaultDisplay.getMetrics(mDisplayMetrics);
		mAppStoreName = platform.murlActivity.getAppStoreName();
		/*
		 * Gather data
		 */
		InitUniqueIds();
		InitLanguageAndCountryCode();
		InitTarget();
		InitOperatingSystem();
		InitScreen();
		/*
		 * Set values
		 */
		mAudioApi = "AL11";
		mVideoApi = "DEFAULT";
		mDeactivatedAppRunState = "DEFAULT";
		mMultiTouchActive = true;
		mAccelerometerActive = false;
		mAccelerometerFrequency = 1;
		mGyroscopeActive = false;
		mGyroscopeFrequency = 1;
		mWindowTitle = "Murl";
		mAsyncLoadingAllowed = false;
		mAsyncLoadingEnabled = false;
		mFullscreenEnabled = true;
		mSyncToVBlankEnabled = true;
		mNumberOfAntialiasSamples = 0;
		InitFileCategories();
		GetManifestConfigParam(platform);
		DumpOsInfo();
		DumpConfig();
		return true;
	}

	/**
	 * The int and boolean overloads convert their value to text and delegate to the String
	 * overload.
	 */
	private void DumpLine(String key, int value)
	{
		DumpLine(key, Integer.toString(value));
	}

	private void DumpLine(String key, String value)
	{
		// The formatted line is not written anywhere
		String.format("%-28s", key);
	}
	

	private void DumpLine(String key, boolean value)
	{
		DumpLine(key, Boolean.toString(value));
	}

	/**
	 * Joins the telephony device id, the "ro.serialno" system property and ANDROID_ID with ':',
	 * then hashes the result with MD5 into 32 lowercase hex characters. A source that throws is
	 * skipped: if telephony fails, the string starts with ':'. A null id from any source is
	 * appended as the text "null". Returns "" only when hashing fails.
	 */
	private String GetDeviceId()
	{
	
		String deviceId = "";
		
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId += telephonyManager.getDeviceId();
		}
		catch(Exception ex)
		{
		    ex.getMessage();
		}

		try
		{
		    // SystemProperties is reached through reflection. Its get(key, default) returns
		    // "unknown" when the property is unset. Because the method is static, the receiver
		    // passed to invoke is ignored.
		    Class<?> c = Class.forName("android.os.SystemProperties");
		    Method get = c.getMethod("get", String.class, String.class);
		    String serial = (String) (get.invoke(c, "ro.serialno", "unknown"));
		    deviceId += ":" + serial;
		}
		catch (Exception ignored)
		{
		    ignored.getMessage();
		}
		
		deviceId += ":" + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

		try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            digest.update(deviceId.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
            {
                // Masking with 0xFF makes negative bytes positive, so -1 becomes 255 and "ff". The
                // loop pads single digits, so 0x0A gives "a" and then "0a", and each byte yields
                // exactly two characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                {
                	h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }
		
		return "";
	}

	/**
	 * The cache and temporary categories share the cache directory, while current and resource are
	 * empty strings. The application path starts as the parent of the files directory and is
	 * replaced by the package's dataDir when the package lookup succeeds.
	 */
	private void InitFileCategories()
	{
		mFileCategoryPathRoot = "/";
		mFileCategoryPathApplication = mContext.getFilesDir().getParent();
		mFileCategoryPathCurrent = "";
		mFileCategoryPathResource = "";
		mFileCategoryPathShared = Environment.getExternalStorageDirectory().getPath();
		mFileCategoryPathPrivate = mContext.getFilesDir().getPath();
		mFileCategoryPathCache = mContext.getCacheDir().getPath();
		mFileCategoryPathTemporary = mContext.getCacheDir().getPath();
		mFileCategoryPathLibrary = mContext.getApplicationInfo().nativeLibraryDir;
		try
		{
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			mFileCategoryPathApplication = packageInfo.applicationInfo.dataDir;
	
		}
		catch(Exception ignored){}

	}

	/**
	 * The country comes from the SIM if it gives two letters, otherwise from the default locale's
	 * country, otherwise "US", and is then upper-cased. For example, a SIM reporting "at" gives
	 * "AT", and no SIM plus a locale without a country gives "US".
	 */
	private void InitLanguageAndCountryCode()
	{
		mLanguage = "ENGLISH";
		Locale defaultLocale = Locale.getDefault();
		try
		{
			TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			mCountryCode = manager.getSimCountryIso();
		}
		catch (Throwable e) {}
		
		try
		{
			boolean validLocale = false;
			if (mCountryCode != null && mCountryCode.length() == 2)
			{
				validLocale = true;
			}

			if (!validLocale)
			{
				mCountryCode = defaultLocale.getCountry();
			}
		}
		catch (Throwable e) {}

		if (mCountryCode == null || mCountryCode.length() != 2)
		{
			mCountryCode = "US";
		}

		mCountryCode = mCountryCode.toUpperCase(Locale.US);

		Currency currency;
		try
		{
			// Currency.getInstance throws for a locale whose country is not a supported ISO
			// country. The fallback then replaces defaultLocale with Locale.US, and that also
			// drives the symbol, the separators and the language. For example, a plain "de" locale
			// with no country ends up as ENGLISH with '.' and ','.
			currency = Currency.getInstance(defaultLocale);
		}
		catch (Exception e)
		{
			defaultLocale = Locale.US;
			currency = Currency.getInstance(defaultLocale);
		}

		mCurrencySymbol = currency.getSymbol(defaultLocale);
		mCurrencyCode = currency.getCurrencyCode();

		DecimalFormatSymbols currentFormatSymbol = DecimalFormatSymbols.getInstance(defaultLocale);
		// Only the language code is compared; any language not listed keeps the ENGLISH default
		// set at the top.
		String systemLanguage = defaultLocale.getLanguage();
		if(systemLanguage.compareTo("de") == 0)
		{
			mLanguage = "GERMAN";
		}
		else if(systemLanguage.compareTo("fr") == 0)
		{
			mLanguage = "FRENCH";
		}
		else if(systemLanguage.compareTo("es") == 0)
		{
			mLanguage = "SPANISH";
		}
		else if(systemLanguage.compareTo("it") == 0)
		{
			mLanguage = "ITALIAN";
		}
		else if(systemLanguage.compareTo("zh") == 0)
		{
			mLanguage = "CHINESE";
		}
		else if(systemLanguage.compareTo("ko") == 0)
		{
			mLanguage = "KOREAN";
		}
		else if(systemLanguage.compareTo("ja") == 0)
		{
			mLanguage = "JAPANESE";
		}
		else if(systemLanguage.compareTo("pt") == 0)
		{
			mLanguage = "PORTUGUESE";
		}
		else if(systemLanguage.compareTo("ru") == 0)
		{
			mLanguage = "RUSSIAN";
		}

		// Each separator is a single char turned into a one-character string; a German locale, for
		// example, gives "," for decimals and "." for grouping.
		char[] decimalSeparator = {currentFormatSymbol.getDecimalSeparator()};
		mDecimalSeparator = new String(decimalSeparator);
		char[] groupingSeparator = {currentFormatSymbol.getGroupingSeparator()};
		mGroupingSeparator = new String(groupingSeparator);
	}

	private void InitOperatingSystem()
	{
		int sdkVersion = Build.VERSION.SDK_INT;
		// For example, SDK level 29 gives "ANDROID_API_29".
		mOperatingSystem = "ANDROID_API_" + Integer.toString(sdkVersion);
	}

	/**
	 * Rotation 0 or 2 means the current metrics are in the natural orientation, so width greater
	 * than height means natural landscape. At rotation 1 or 3 the axes are swapped. For example,
	 * 1920x1080 at rotation 1 means the natural orientation is portrait, so the flag is false.
	 */
	private void InitScreen()
	{

		int rotation = mDefaultDisplay.getRotation();

		if (rotation == 0 || rotation == 2)
		{
			if (mDisplayMetrics.widthPixels > mDisplayMetrics.heightPixels)
			{
				mIsLandscapeNatural = true;
			}
			else
			{
				mIsLandscapeNatural = false;
			}

		}
		else
		{
			if (mDisplayMetrics.widthPixels > mDisplayMetrics.heightPixels)
			{
				mIsLandscapeNatural = false;
			}
			else
			{
				mIsLandscapeNatural = true;
			}
		}

		
		// These are the starting values only; SetViewSize overwrites them later with the real view
		// size.
		mDisplaySurfaceWidth = mDisplayMetrics.widthPixels;
		mDisplaySurfaceHeight = mDisplayMetrics.heightPixels;

		// 25.4 mm per inch divided by dpi gives millimetres per pixel. For example, an xdpi of 254
		// gives 0.1 mm, and a width of 1080 px then gives 108 mm. A dpi of 0 would make these
		// Infinity.
		float physicalSurfacePixelWidth = 1.0f / (mDisplayMetrics.xdpi / 25.4f);
		float physicalSurfacePixelHeight = 1.0f / (mDisplayMetrics.ydpi / 25.4f);

		mPhysicalPixelWidth = Float.toString(physicalSurfacePixelWidth);
		mPhysicalPixelHeight = Float.toString(physicalSurfacePixelHeight);
		mPhysicalScreenWidth = Float.toString(mDisplaySurfaceWidth * physicalSurfacePixelWidth);
		mPhysicalScreenHeight = Float.toString(mDisplaySurfaceHeight * physicalSurfacePixelHeight);
	}

	private void InitTarget()
	{
		// Masking keeps only the size bits of screenLayout. An undefined size is treated like
		// normal, and XLARGE or any unrecognised value falls to the XLARGE tablet case.
		int screenSizeFlags = mConfiguration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (screenSizeFlags)
		{
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
			{
				mScreenSize = "SMALL";
				mTargetClass = "HANDHELD_SMARTPHONE";
				break;
			}
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
			{
				mScreenSize = "MEDIUM";
				mTargetClass = "HANDHELD_SMARTPHONE";
				break;
			}
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
			{
				mScreenSize = "LARGE";
				mTargetClass = "HANDHELD_TABLET";
				break;
			}
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			default:
			{
				mScreenSize = "XLARGE";
				mTargetClass = "HANDHELD_TABLET";
				break;
			}
		}

		mTargetManufacturerName = Build.MANUFACTURER;
		mTargetDeviceName = Build.DEVICE;
		mTargetModelName = Build.MODEL;
		mTargetProductName = Build.PRODUCT;
		mSystemVersionName = Build.VERSION.RELEASE;
		
		try
		{
			// The label and the version have separate try blocks, so a failure reading one still
			// lets the other be set; on failure the field stays null.
			PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			mAppProductName = pinfo.applicationInfo.loadLabel(mContext.getPackageManager()).toString();
		}
		catch(Exception ignored) {}

		try
		{
			PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			mAppVersionName = pinfo.versionName;
		}
		catch(Exception ignored) {}
		
		mTargetDevice = "DEFAULT";

		mGpu = "GENERIC";
	}

	/**
	 * The install id is a random UUID stored under "install" in the private "murlUUID" preferences
	 * on first run and reused afterwards. A non-empty device hash is stored under "device". If the
	 * hash is empty, the stored value is used, and if there is none, the install id. commit writes
	 * synchronously before Init continues.
	 */
	private void InitUniqueIds()
	{
		final SharedPreferences prefs = mContext.getSharedPreferences("murlUUID", Context.MODE_PRIVATE);

		mUniqueInstallId = prefs.getString("install", null);

		if (mUniqueInstallId == null)
		{
			mUniqueInstallId = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("install", mUniqueInstallId);
			editor.commit();
		}
		
		mUniqueDeviceId = GetDeviceId();
		if(mUniqueDeviceId.isEmpty())
		{
			mUniqueDeviceId = prefs.getString("device", null);
			if (mUniqueDeviceId  == null)
			{
				mUniqueDeviceId = mUniqueInstallId;
			}
		}
		else
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("device", mUniqueDeviceId);
			editor.commit();
		}
		
	}

	public void DumpConfig()
	{
		DumpLine("Unique DeviceID", mUniqueDeviceId);
		DumpLine("Unique InstallID", mUniqueInstallId);
		DumpLine("Country Code", mCountryCode);
		DumpLine("Language", mLanguage);
		DumpLine("Currency Symbol", mCurrencySymbol);
		DumpLine("Currency Code", mCurrencyCode);
		DumpLine("Decimal Separator", mDecimalSeparator);
		DumpLine("Grouping Separator", mGroupingSeparator);
		DumpLine("Target Manufacturer Name", mTargetManufacturerName);
		DumpLine("Target Device Name", mTargetDeviceName);
		DumpLine("Target Model Name", mTargetModelName);
		DumpLine("Target Product Name", mTargetProductName);
		DumpLine("System Version Name", mSystemVersionName);
		DumpLine("App Product Name", mAppProductName);
		DumpLine("App Version Name", mAppVersionName);
		DumpLine("LP Navigation Bar Enabled", mLowProfileNavigationBarEnabled);
		DumpLine("Hide Navigation Bar Enabled", mHideNavigationBarImmersiveStickyEnabled);
		DumpLine("App Store Identifier", mAppStoreName);
		DumpLine("Target Class", mTargetClass);
		DumpLine("Target Device", mTargetDevice);
		DumpLine("Operating System", mOperatingSystem);
		DumpLine("GPU", mGpu);
		DumpLine("Screen Size", mScreenSize);
		DumpLine("Audio API", mAudioApi);
		DumpLine("Video API", mVideoApi);
		DumpLine("Deactivated run state", mDeactivatedAppRunState);
		DumpLine("Multi Touch Active", mMultiTouchActive);
		DumpLine("Accelerometer Active", mAccelerometerActive);
		DumpLine("Accelerometer Frequency", mAccelerometerFrequency);
		DumpLine("Gyroscope Active", mGyroscopeActive);
		DumpLine("Gyroscope Frequency", mGyroscopeFrequency);
		DumpLine("Window Title", mWindowTitle);
		DumpLine("Display Surface Width", mDisplaySurfaceWidth);
		DumpLine("Display Surface Height", mDisplaySurfaceHeight);
		DumpLine("Physical Screen Width", mPhysicalScreenWidth);
		DumpLine("Physical Screen Height", mPhysicalScreenHeight);
		DumpLine("Physical Pixel Width", mPhysicalPixelWidth);
		DumpLine("Physical Pixel Height", mPhysicalPixelHeight);
		DumpLine("Async Loading Allowed", mAsyncLoadingAllowed);
		DumpLine("Async Loading Enabled", mAsyncLoadingEnabled);
		DumpLine("Fullscreen Enabled", mFullscreenEnabled);
		DumpLine("Sync To VBlank Enabled", mSyncToVBlankEnabled);
		DumpLine("Root Path", mFileCategoryPathRoot);
		DumpLine("Application Path", mFileCategoryPathApplication);
		DumpLine("Current Path", mFileCategoryPathCurrent);
		DumpLine("Resource Path", mFileCategoryPathResource);
		DumpLine("Shared Path", mFileCategoryPathShared);
		DumpLine("Private Path", mFileCategoryPathPrivate);
		DumpLine("Cache Path", mFileCategoryPathCache);
		DumpLine("Temp Path", mFileCategoryPathTemporary);
		DumpLine("Library Path", mFileCategoryPathLibrary);
	}

	public void DumpOsInfo()
	{
		DumpLine("BRAND", Build.BRAND);
		DumpLine("CPU_ABI", Build.CPU_ABI);
		DumpLine("CPU_ABI2", Build.CPU_ABI2);
		DumpLine("DEVICE", Build.DEVICE);
		DumpLine("DISPLAY", Build.DISPLAY);
		DumpLine("FINGERPRINT", Build.FINGERPRINT);
		DumpLine("HARDWARE", Build.HARDWARE);
		DumpLine("HOST", Build.HOST);
		DumpLine("ID", Build.ID);
		DumpLine("MANUFACTURER", Build.MANUFACTURER);
		DumpLine("MODEL", Build.MODEL);
		DumpLine("PRODUCT", Build.PRODUCT);
		// Formats screenLayout as eight hex digits so each flag group can be read directly.
		DumpLine("SCREEN LAYOUT", String.format("%08x", mConfiguration.screenLayout));
		// The long flag is reported as "No" only when the LONG bits equal SCREENLAYOUT_LONG_NO;
		// any other value, including undefined, reports "Yes".
		DumpLine("ORIENTATION LONG", (mConfiguration.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_NO ? "No" : "Yes");
		DumpLine("DISPLAY ROTATION", Integer.toString(mDefaultDisplay.getRotation()));
		DumpLine("DISPLAY WIDTH", Integer.toString(mDisplayMetrics.widthPixels));
		DumpLine("DISPLAY HEIGHT", Integer.toString(mDisplayMetrics.heightPixels));
		DumpLine("DISPLAY XDPI", Float.toString(mDisplayMetrics.xdpi));
		DumpLine("DISPLAY YDPI", Float.toString(mDisplayMetrics.ydpi));
	}

	/**
	 * Synchronized so the new size and the flag are visible to a thread in WaitForViewSize.
	 * Waiting threads are woken by notifyAll in WindowFocusChanged, not here.
	 */
	public synchronized void SetViewSize(int width, int height)
	{
		mDisplaySurfaceWidth = width;
		mDisplaySurfaceHeight = height;
		if (!mViewSizeSet)
		{
			mViewSizeSet = true;
		}
	}

	/**
	 * Waits on this object's monitor and re-checks the flag after every wake-up. An interrupt ends
	 * the wait even if the flag is still false. The 2000 ms sleep happens after the lock is
	 * released, so SetViewSize and WindowFocusChanged are not blocked during it.
	 */
	public void WaitForViewSize()
	{
		synchronized(this)
		{
			try
			{
				while(!mViewSizeSet)
				{
					wait();
				}
			}
			catch (InterruptedException ignore){}
		}

		try
		{
			Thread.sleep(2000);
		}
		catch(InterruptedException ignore){}
	}

	/**
	 * Wakes waiters only when the window has focus and a size is already known. If focus arrives
	 * before a size, no one is woken, and a later focus change is needed to release
	 * WaitForViewSize.
	 */
	public synchronized void WindowFocusChanged(boolean hasFocus)
	{
		if (hasFocus && mViewSizeSet)
		{
			notifyAll();
		}
	}
}
