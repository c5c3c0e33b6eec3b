package io.boogie.boogie;

import com.facebook.react.ReactActivity;

/**
 * The app's React Native screen; the recording notification opens it.
 */
public class MainActivity extends ReactActivity {
}
