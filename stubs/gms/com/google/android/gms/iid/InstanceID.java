// Stand-in for Google's instance ID service (not served here): a token of the app's own.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final String id;

	private InstanceID(Context context) {
		id = context.getPackageName();
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
		return id + ":" + scope + ":" + UUID.randomUUID();
	}
}
