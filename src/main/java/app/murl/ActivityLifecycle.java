/*
 * Callbacks matching the stages of an Android activity's life, plus saving state and receiving
 * activity results.
 */
package app.murl;

import android.content.Intent;
import android.os.Bundle;

public interface ActivityLifecycle {
    void onStart();
    void onStop();
    void onSaveState(Bundle savedInstanceState);
    void onDestroy();
    void onRestart();
    void onCreate(Bundle savedInstanceState);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onPause();
    void onResume();
}
