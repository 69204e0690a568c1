/*
 * Classifies an application model name into one of four product types, or UNKNOWN. The type
 * selects the serial table in ApplicationLevel and the token table in TokenTable.
 */
package com.norteto.cms.license.light.core;

public enum ApplicationType {

	CMS_PRO,
	CMS_LIGHT,
	PANELCONTROL,
	PARK,
	UNKNOWN;

	public static ApplicationType fromModel( String model ) {
		// matches() must match the whole string, so "cmslight" does not hit the
		// "(norteto|parkeon|comelit)?cms" pattern and falls through to CMS_LIGHT. A null model
		// throws NullPointerException.
		if ( model.matches( "provision" ) || model.equals( "provisionserver" ) || model.matches( "(norteto|parkeon|comelit)?cms" ) || model.equals( "aylookvms" ) ) {
			return CMS_PRO;
		} else if ( model.matches( "provisionlight" ) || model.matches( "(norteto|parkeon|comelit)?cmslight" ) || model.equals( "aylookvmslight" ) ) {
			return CMS_LIGHT;
		} else if ( model.equals( "panelcontrol" ) ) {
			return PANELCONTROL;
		} else if ( model.matches( "(readit|pv)park" ) ) {
			return PARK;
		} else {
			return UNKNOWN;
		}
	}

}
