// Stand-in for the MSA device-identifier SDK, which no registry serves: a device that supports
// OAID, a random UUID made once per process.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

import java.util.UUID;

public class MdidSdkHelper {
    private static final String OAID = UUID.randomUUID().toString();

    public static void InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        // The listener runs inside InitSdk, before it returns, and context and isLogOn are
        // ignored, so oaid is already set when onCreate ends.
        listener.OnSupport(true, () -> OAID);
    }
}
