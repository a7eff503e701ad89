/*
 * Collects user, app and device details for the SDK, filled partly by public setters and partly by
 * setup. The string, age and gender setters keep the old value when input fails their checks, and
 * each setter returns this for chaining. setup loads screen size, package name, advertising ID and
 * version details in turn, then runs its continuation. getUserId lazily reads a stored ID or
 * creates and stores a random UUID.
 */
package ly.persona.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import ly.persona.sdk.util.UrlUtils;

final public class Config {
	private String appId;

	private int screenW;
	private int screenH;

	private String userId;
	private String packageName;

	private Integer age;
	private String dateOfBirth;
	private final String dateFormatPattern = "yyyy/MM/dd";
	private String gender;
	private int codeVersion = 0;
	private String appVersion = "";
	private String advertisingId = "";

	public Config() {

	}

	public String getAppId() {
		return appId;
	}

	Config setAppId(String appId) {
		this.appId = appId;
		return this;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	/**
	 * Stores the string as given only if it parses with yyyy/MM/dd; empty or unparseable input
	 * leaves the old value.
	 */
	public final Config setDateOfBirth(String dateOfBirth) {
		if (!TextUtils.isEmpty(dateOfBirth)) {
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern, Locale.getDefault());
				dateFormat.parse(dateOfBirth);
				this.dateOfBirth = dateOfBirth;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return this;
	}

	public final Config setAge(int age) {
		// Only 1 to 199 are kept; anything else is ignored, leaving age null if never set.
		if ((age > 0) && (age < 200)) {
			this.age = age;
		}
		return this;
	}

	public Integer getAge() {
		return age;
	}

	/**
	 * month follows Calendar's zero-based numbering, so (2000, 0, 15) stores 2000/01/15; Calendar
	 * is lenient by default, so out-of-range values roll over rather than throw.
	 */
	public Config setDateOfBirth(int year, int month, int day) {
		try {
			Calendar calendar = Calendar.getInstance();

			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DAY_OF_MONTH, day);

			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			// ASCII digits whatever the device locale, as the yyyy/MM/dd form requires.
			SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern, Locale.US);
			dateOfBirth = dateFormat.format(calendar.getTime());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * A value from setUserId wins and is not stored; otherwise the first call reuses the stored ID
	 * or saves a new UUID so later sessions get the same one. If the store throws first, null is
	 * returned.
	 */
	public String getUserId() {
		if (userId == null) {
			try {
				userId = PersonaManager.getInstance().getStore().getString("userId", null);
				if (TextUtils.isEmpty(userId)) {
					userId = UUID.randomUUID().toString();
					PersonaManager.getInstance().getStore().putString("userId", userId);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return userId;
	}

	public Config setUserId(String userId) {
		if (!TextUtils.isEmpty(userId)) {
			this.userId = userId;
		}
		return this;
	}

	String getPackageName() {
		return packageName;
	}

	private void loadPackageName(Context context) {
		try {
			packageName = context.getPackageName();
		} catch (Throwable t) {
			Logger.logException(t);
		}
	}

	String getAdvertisingId() {
		return advertisingId;
	}

	/**
	 * The Play services lookup blocks and must run off the main thread, so setup must too; on
	 * failure the ID stays empty. The ID is logged for registering test devices.
	 */
	private Config loadAdvertisingId(Context context) {
		try {
			final AdvertisingIdClient.Info result = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
			advertisingId = result.getId();
			Log.w("TEST_MODE_ID", "Add TEST_MODE_ID: " + advertisingId + " to admin panel in order to use TEST_MODE");
		} catch (Throwable t) {
			Logger.logExceptionTagged("retrieveAdvertising", t);
		}
		return this;
	}

	String getGender() {
		return gender;
	}

	public Config setGender(String gender) {
		// Only male or female, in any case, are accepted and kept as given.
		if (!TextUtils.isEmpty(gender) && (gender.equalsIgnoreCase("male") || gender.equalsIgnoreCase("female"))) {
			this.gender = gender;
		}
		return this;
	}

	int getScreenW() {
		return screenW;
	}

	int getScreenH() {
		return screenH;
	}

	private void loadScreenSize(Context context) {
		try {
			int screenSize[] = UrlUtils.getScreenSize(context);
			// Index 0 is width and 1 is height; on failure both stay 0.
			screenW = screenSize[0];
			screenH = screenSize[1];
		} catch (Throwable t) {
			Logger.logException(t);
		}
	}

	private void loadAppVersion(Context context) {
		try {
			final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = pInfo.versionName;
		} catch (Throwable e) {
			Logger.logExceptionTagged("No package info: ", e);
		}
	}

	int getCodeVersion() {
		return codeVersion;
	}

	private void loadCodeVersion(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			codeVersion = pInfo.versionCode;
		} catch (Throwable e) {
			Logger.logExceptionTagged("No package info: ", e);
		}
	}

	String getAppVersion() {
		return appVersion;
	}

	/**
	 * Each loader catches its own errors, so one failure leaves the others loaded and its default
	 * in place; the continuation runs in finally, so it runs once even when setup fails.
	 */
	void setup(Context context, Runnable continuation) {
		try {
			loadScreenSize(context);
			loadPackageName(context);
			loadAdvertisingId(context);
			loadAppVersion(context);
			loadCodeVersion(context);
		} catch (Throwable t) {
			Logger.logExceptionTagged("builder setup: ", t);
		} finally {
			continuation.run();
		}
	}
}
