// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient. connect() reports onConnected
// to the callbacks from the main Looper; nothing is connected to for real, and a connection never fails.
package com.google.android.gms.common.api;

import java.util.ArrayList;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private Context context;
		private ArrayList<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		/** Kept for the callers' sake: the stand-in never fails to connect. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks);
		}
	}

	private Context context;
	private ArrayList<ConnectionCallbacks> callbacks;
	private boolean connected = false;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable connectTask = new Runnable() {
		public void run() {
			connected = true;
			for (ConnectionCallbacks callback : callbacks) {
				callback.onConnected(null);
			}
		}
	};

	private GoogleApiClient(Context context, ArrayList<ConnectionCallbacks> callbacks) {
		this.context = context;
		this.callbacks = callbacks;
	}

	/** Becomes connected and calls onConnected on the main Looper; does nothing when already connected. */
	public void connect() {
		if (connected) {
			return;
		}
		handler.removeCallbacks(connectTask);
		handler.post(connectTask);
	}

	public void disconnect() {
		handler.removeCallbacks(connectTask);
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/** The context given to the Builder; LocationServices reads the LocationManager through it. */
	public Context getContext() {
		return context;
	}
}
