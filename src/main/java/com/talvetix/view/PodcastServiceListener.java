/*
 * Callback interface for podcast playback that adds a seek-finished notification to
 * MediaServiceListener.
 */
package com.talvetix.view;

import com.talvetix.Air1.MediaServiceListener;

public interface PodcastServiceListener extends MediaServiceListener {
	public void seekDone();
}
