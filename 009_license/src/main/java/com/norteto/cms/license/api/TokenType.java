/*
 * Kinds of license resource counted by TokenStore.
 */
package com.norteto.cms.license.api;

public enum TokenType {
	DEVICE,
	CHANNEL,
	CONTROL_PANEL,
	COOL_DEVICE,
	VIDEO_PANEL
}
