package com.norteto.cms.device.util;

import com.norteto.cms.device.api.PluginValidator;

/**
 * The Interface ParamValidator.
 */
public interface ParamValidator
{

	/**
	 * Validate.
	 * 
	 * @param paramName
	 *            the param name
	 * @param value
	 *            the value
	 * @return the result
	 */
	public PluginValidator.Result validate(String paramName, Object value);
}
