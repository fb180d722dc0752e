/*
 * Callback for drawer clicks, passing the open state; HomeFragment implements it.
 */
package com.privelin.cartes;

public interface OnDrawerClickListener {
	
	public void onClick(boolean isOpen);
}
