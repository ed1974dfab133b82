package com.fenvinor.android.sdk.wall;

/** A host app's own wall activity, as show(Class) takes it. */
public class CustomWallAdActivity extends WallAdActivity {
}
