/*
 * Exposes a message template, its arguments, and whether it is final.
 */
package com.oracle.determinations.util.localization;

public interface Localizable {
	public String getMessageUnformatted();
	public Object[] getMessageArgs();
	public boolean isLocalizedAndFormatted();
}
