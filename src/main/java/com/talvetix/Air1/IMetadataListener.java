/*
 * Callback contract for stream metadata, delivered both as raw text and as a key-to-value map.
 */
package com.talvetix.Air1;

import java.util.Map;

public interface IMetadataListener {
	void metadataReceived(String metaData, Map<String, String> mapMetaData);
}
