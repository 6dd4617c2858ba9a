/*
 * Application that lazily creates and keeps one account repository and one game host, plus at most
 * one live profile host; every getter synchronizes on the application.
 */
package gg.almerel.android;

import android.app.Application;

import java.io.IOException;

public final class KoloApplication extends Application {
	private AccountRepository accounts;
	private AndroidGameHost host;
	private ProfileGameHost profileHost;

	@Override
	public void onCreate() {
		super.onCreate();
		LocalServerOverride.install(getFilesDir());
	}

	synchronized ProfileGameHost profileHost() {
		// A host with no owner counts as absent, which lets openProfile replace it.
		return profileHost != null && profileHost.hasOwner() ? profileHost : null;
	}

	synchronized void openProfile(ProfileLaunchGrant grant) throws IOException {
		if (profileHost() != null) {
			throw new IOException("Resume and save the current profile before changing profiles.");
		}
		// The grant is consumed at the current transport time before the new host replaces the old
		// one.
		profileHost = new ProfileGameHost(this, grant.consume(AccountTransport.now()));
	}

	synchronized AccountRepository accounts() throws IOException {
		if (accounts == null) {
			accounts = new AccountRepository(this);
		}
		return accounts;
	}

	synchronized AndroidGameHost host() throws IOException {
		if (host == null) {
			host = new AndroidGameHost(this);
		}
		return host;
	}
}
