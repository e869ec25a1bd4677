package com.belsatro.util;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.AWSMobileClient$19;
import com.amazonaws.mobile.client.internal.InternalCallback;

import java.util.Map;

/**
 * A separate thread because await blocks until AWSMobileClient answers.
 */
public class Utils$1 extends Thread {

	@Override
	public void run() {
		try {
			AWSMobileClient instance = AWSMobileClient.getInstance();
			InternalCallback callback = new InternalCallback<>(null);
			Map attributes = (Map) callback.await(new AWSMobileClient$19(instance, callback));
		} catch (Exception e) {
			// Failures are only printed, and the thread then ends.
			e.printStackTrace();
		}

	}
}
