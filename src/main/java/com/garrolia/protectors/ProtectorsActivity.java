/*
 * Activity that extends the Unity player activity and adds a graphics-API flag to the player's
 * command line at startup. SetForceApi turns an API name into a flag and stores it in private
 * shared preferences. On a later launch, updateUnityCommandLineArguments reads that stored flag
 * and appends it; it consults preferVulkan only when no flag is stored.
 */
package com.garrolia.protectors;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class ProtectorsActivity extends UnityPlayerActivity {

	private final String TAG = "Protectors";
	private final String SHARED = "ProtectorsShared";
	private final String FORCE_API = "ForceGraphicsApi";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "==================================================================");
		Log.i(TAG, ",~'`'~,.,~'`'~,.,~' --====[ Protectors ]====-- '~,.,~'`'~,.,~'`'~,");
		Log.i(TAG, "==================================================================");
		super.onCreate(savedInstanceState);
	}

	/**
	 * Joins the two with a single space, and drops the separator when either side is null or
	 * empty; ("-a", "-b") gives "-a -b", and (null, "-b") gives "-b".
	 */
	private String appendCommandLineArgument(String currentCommandLineArguments, String argument)
	{
		if (argument == null || argument.isEmpty())
		{
			return currentCommandLineArguments;
		}
		if (currentCommandLineArguments == null || currentCommandLineArguments.isEmpty())
		{
			return argument;
		}
		return currentCommandLineArguments + " " + argument;
	}

	private boolean preferVulkan() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		Log.i(TAG, "manufacturer='" + manufacturer + "' model='" + model + "'");

		return false;
	}

	@Override protected String updateUnityCommandLineArguments(String cmdLine) {

		// The empty default means no flag is cached; SetForceApi also writes an empty string for
		// names it does not recognise, which clears the cache.
		String forcedApi = getSharedPreferences(SHARED, MODE_PRIVATE).getString(FORCE_API, "");
		if (!forcedApi.isEmpty()) {
			cmdLine = appendCommandLineArgument(cmdLine, forcedApi);
		} else if (preferVulkan()) {
			cmdLine = appendCommandLineArgument(cmdLine, "-force-vulkan");
		}

		Log.i(TAG, "cmd: " + cmdLine);

		return cmdLine;
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Only names that begin with vulkan or gles map to a flag, and any other name stores an empty
	 * string. The value is read only when the command line is next built, so it takes effect on
	 * the next start.
	 */
	public void SetForceApi(String api) {
		String forceApiArgument = "";
		if (api.startsWith("vulkan"))
			forceApiArgument = "-force-vulkan";
		else if (api.startsWith("gles")) {
			forceApiArgument = "-force-gles";
		}

		Log.i(TAG, "cache force api: " + forceApiArgument);

		SaveSharedPrefs(FORCE_API, forceApiArgument);
	}

	private void SaveSharedPrefs(String key, String val) {
		SharedPreferences.Editor editor = getSharedPreferences(SHARED, MODE_PRIVATE).edit();
		editor.putString(key, val);
		editor.commit();
	}
}
