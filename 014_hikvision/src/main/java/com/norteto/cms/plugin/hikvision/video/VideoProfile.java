package com.norteto.cms.plugin.hikvision.video;

/**
 * Video profile enumeration, defined as:
 * <ul>
 * 	<li>MAIN represents the main video feed with high resolution</li>
 *  <li>SUB represents the substream video feed with low resolution</li>
 * </ul>  
 */
public enum VideoProfile {
	
	MAIN {
		@Override
		public String getType() {
			// This is appended right after the channel in the URL. For example, channel "1" gives
			// "101".
			return "01";
		}
	},
	SUB {
		@Override
		public String getType() {
			return "02";
		}
	};
	
	/**
	 * Gets URL-syntax profile identification.
	 * 
	 * @return 2-digits identifier of profile.
	 */
	public abstract String getType();
	
	/**
	 * Gets the appropriate profile depending on the resolution
	 * 
	 * @param resolution The resolution to evaluate,
	 * @return MAIN if the resolution is high, SUB otherwise.
	 */
	public static VideoProfile fromResolution(int resolution) {
		// Exactly 640 already counts as MAIN.
		return resolution >= 640 ? MAIN : SUB;
	}
}
