/*
 * Keeps no state: the constructor accepts a context and ignores it.
 */
package com.ralveza.commands;

import android.content.Context;

public class DeviceAPI {

    public DeviceAPI(Context context) {
    }
}
