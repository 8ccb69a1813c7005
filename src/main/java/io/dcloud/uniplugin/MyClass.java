/*
 * Holds nothing; its constructor takes a Context and ignores it.
 */
package io.dcloud.uniplugin;

import android.content.Context;

public class MyClass {
    public MyClass(Context context) {
    }
}
