/*
 * Resolves dotted paths against a parsed JSON object and returns the value as a string. A leading
 * "media" and "metadata" are skipped, each segment before the last steps into a nested object, and
 * the last one is read as a string.
 */
package com.akamai.media;

import org.json.JSONObject;

public class MediaMetadata {

	private String sourceName;
	
	private String metadataJson;
	private JSONObject metadataObject;

	public String getMetadataJson() {
		return metadataJson;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
	
	public String getMetadataValue(String param) {
		if (metadataObject == null) {
			return null;
		}
		
		String ret = null;
		String[] realParam = param.split("\\.");
		JSONObject actMetadata = metadataObject; 
		// Only position 0 may skip "media" and only position 1 may skip "metadata", so
		// "media.metadata" alone leaves ret null.
		for (int i = 0; i < realParam.length; i++) {
 			if (i == 0 && realParam[i].equals("media"))
				continue;
			
 			if (i == 1 && realParam[i].equals("metadata"))
 				continue;
 				
 			// Example: "media.metadata.title" looks up "title" on the root object, and a missing
 			// or empty value gives "-".
 			if (i == realParam.length - 1) {
				if (actMetadata != null) {
					ret = actMetadata.optString(realParam[i]);
					if (ret == null || ret.length() == 0) {
						ret = "-";
					}
				}
			} else {
				// A null object met before the last step ends the lookup with "-".
				if (actMetadata == null) {
					return "-";
				}
				
				actMetadata = actMetadata.optJSONObject(realParam[i]);
			}
		}
		
		return ret;
	}
}
