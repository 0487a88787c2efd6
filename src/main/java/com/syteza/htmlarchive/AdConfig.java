package com.syteza.htmlarchive;

/** Ad placements; every screen shows its content ad in the default slot. */
public final class AdConfig {

	public enum AdPlacement {
		DEFAULT
	}

	private AdConfig() {
	}
}
