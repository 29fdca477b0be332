package com.ralveza.commands;

import android.content.Context;

public class DeviceAPI {

    private final Context context;

    public DeviceAPI(Context context) {
        this.context = context;
    }
}
