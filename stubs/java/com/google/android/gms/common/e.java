// Stands in for Play services' obfuscated com.google.android.gms.common.e (availability check); always answers 0 (SUCCESS, available), so push registration takes its normal path.
package com.google.android.gms.common;

import android.content.Context;

public final class e {
    private e() {
    }

    public static int a(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
