package cn.jpush.android.api;

import android.content.Context;

/**
 * A stand-in for the push SDK's client, which no registry serves: it keeps what the app hands it
 * and pushes nothing.
 */
public class JPushInterface {
	/** The context last passed to onResume or onPause. */
	public static Context lastContext = null;
	/** onResume calls less onPause calls: the activities resumed now. */
	public static int resumedCount = 0;
	private static String _alias = null;

	public static void onResume(Context context) {
		lastContext = context;
		resumedCount++;
	}

	public static void onPause(Context context) {
		lastContext = context;
		resumedCount--;
	}

	/**
	 * Keeps alias for getAlias; callback is never called.
	 */
	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		_alias = alias;
	}

	public static String getAlias() {
		return _alias;
	}
}
