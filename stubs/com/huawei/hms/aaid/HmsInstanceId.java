/*
 * Stand-in for Huawei Push Kit's HmsInstanceId (HMS Core), which no registry here serves; only the
 * members that LightNote calls. Like the push service, it issues one token per app id and scope,
 * keeps it in the app's private preferences and hands out the same one until the app's data is
 * cleared. It reaches no server.
 */
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class HmsInstanceId {
    private final SharedPreferences tokens;

    private HmsInstanceId(Context context) {
        tokens = context.getApplicationContext().getSharedPreferences("hms_instance_id", Context.MODE_PRIVATE);
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) {
        synchronized (HmsInstanceId.class) {
            String name = scope + ":" + appId;
            String token = tokens.getString(name, "");
            if (token.isEmpty()) {
                token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
                tokens.edit().putString(name, token).commit();
            }
            return token;
        }
    }
}
