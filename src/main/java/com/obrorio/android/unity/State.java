/*
 * Gives Unity access to the SDK's player state through static methods that forward to
 * UnityObrorio.state. Getters convert their results to plain types: maps become pipe-delimited
 * strings, enums become their int values, and a low-balance event is registered and returned as
 * its Unity index. Each method catches any exception, prints its stack trace and falls back to
 * null, -1 or the UNKNOWN enum value, so a -1 return may be either a stored value or a failure.
 */
package com.obrorio.android.unity;

import com.obrorio.android.State.Gender;
import com.obrorio.android.State.PayerProfile;

public class State {
	private static final String TAG = "UnityObrorio.State";

	public static String staticBalances() {
		try {
			return UnityObrorio.formatUnityMessage(UnityObrorio.state.allBalances());
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}

	public static String staticCustomParams() {
		try {
			return UnityObrorio.formatUnityMessage(UnityObrorio.state.allCustomParams());
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}

	/**
	 * registerEvent reuses the index if the returned event object is already registered and
	 * otherwise assigns the next one; -1 means the call threw.
	 */
	public static int staticEventLowBalance(String currency, int minTargetBalance, int paymentId) {
		try {
			return UnityObrorio.registerEvent(UnityObrorio.state.eventLowBalance(currency, minTargetBalance, paymentId));
		} catch (Exception x) {
			x.printStackTrace();
		}
		return -1;
	}

	public static int staticGetAge() {
		try {
			return UnityObrorio.state.getAge();
		} catch (Exception x) {
			x.printStackTrace();
		}
		return -1;
	}

	public static int staticGetGender() {
		try {
			return UnityObrorio.state.getGender().getIntValue();
		} catch (Exception x) {
			x.printStackTrace();
		}
		return Gender.UNKNOWN.getIntValue();
	}

	public static int staticGetLevel() {
		try {
			return UnityObrorio.state.getLevel();
		} catch (Exception x) {
			x.printStackTrace();
		}
		return -1;
	}

	public static int staticGetPayerProfile() {
		try {
			return UnityObrorio.state.getPayerProfile().getIntValue();
		} catch (Exception x) {
			x.printStackTrace();
		}
		return PayerProfile.UNKNOWN.getIntValue();
	}

	public static void staticSetAge(int age) {
		try {
			UnityObrorio.state.setAge(age);
		} catch (Exception x) {
			x.printStackTrace();
		}
		return;
	}

	/**
	 * Unity passes the value first, but setBalance takes the currency first, so the arguments are
	 * swapped here.
	 */
	public static void staticSetBalance(int value, String currency) {
		try {
			UnityObrorio.state.setBalance(currency, value);
		} catch (Exception x) {
			x.printStackTrace();
		}
		return;
	}

	public static void staticSetCustomParamValue(String paramName, String paramValue) {
		try {
			UnityObrorio.state.setCustomParam(paramName, paramValue);
		} catch (Exception x) {
			x.printStackTrace();
		}
		return;
	}

	/**
	 * Gender.resolve turns the int from Unity into a Gender; staticGetGender does the reverse
	 * mapping with getIntValue.
	 */
	public static void staticSetGender(int gender) {
		try {
			UnityObrorio.state.setGender(Gender.resolve(gender));
		} catch (Exception x) {
			x.printStackTrace();
		}
		return;
	}

	public static void staticSetLevel(int value) {
		try {
			UnityObrorio.state.setLevel(value);
		} catch (Exception x) {
			x.printStackTrace();
		}
		return;
	}

	public static void staticSetPayerProfile(int payerProfile) {
		try {
			UnityObrorio.state.setPayerProfile(PayerProfile.resolve(payerProfile));
		} catch (Exception x) {
			x.printStackTrace();
		}
		return;
	}
}
