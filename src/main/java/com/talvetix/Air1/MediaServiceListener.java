/*
 * Callbacks through which the service sets a stream player's display states and track titles.
 */
package com.talvetix.Air1;

// listener interface
public interface MediaServiceListener {
	public void showBuffering();
	public void showPlaying();
	public void showError();
	public void showNoConnection();
	public void showStopped();
	public void metadataReceived(String str);
}
