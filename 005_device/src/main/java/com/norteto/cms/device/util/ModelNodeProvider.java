package com.norteto.cms.device.util;

import com.norteto.cms.device.api.ChangeEventSource;

import org.openide.nodes.Node;

/**
 * Interface that represents a factory for model nodes.
 */
public interface ModelNodeProvider
{

	/**
	 * Gets the node.
	 * 
	 * @param model
	 *            the model
	 * @param writable
	 *            the writable flag
	 * @return the node
	 */
	Node getNode(ChangeEventSource model, boolean writable);

}
