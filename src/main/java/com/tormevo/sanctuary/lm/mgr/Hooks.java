package com.tormevo.sanctuary.lm.mgr;

import java.io.File;

/**
 * Lets a product line change a product's attributes after its license file is loaded.
 */
public interface Hooks {

	/**
	 * Implementations change the given product's attributes in place; nothing is returned.
	 */
	public void overrideProductInfo(SlipManager slipManager, OrderedProductInfo productInfo);

	public void overrideProductInfo(File defaultDir, OrderedProductInfo productInfo);
}
