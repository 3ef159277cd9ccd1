// Stand-in for the Unity engine's UnityPlayerActivity (the engine is not rebuilt here): it takes the command
// line that the app was launched with (the intent's "unity" extra), passes it through
// updateUnityCommandLineArguments and keeps the result as the command line the engine starts with.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    public String commandLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        commandLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
    }

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}
