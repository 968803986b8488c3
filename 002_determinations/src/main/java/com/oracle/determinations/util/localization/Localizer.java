package com.oracle.determinations.util.localization;

import com.oracle.determinations.util.text.StringUtils;

public interface Localizer {

	/**
	 * Simple Localizer that checks for 'isLocalizedAndFormatted' and if false, applies the supplied message arguments to the message to generate a formatted string
	 */
	public static final Localizer DEFAULT = new Localizer() {

		/* (non-Javadoc)
		 * @see com.oracle.determinations.util.localization.Localizer#localize(com.oracle.determinations.util.localization.Localizable)
		 */
		@Override
		public String localize(Localizable message) {
			// Text that is already localized is returned unchanged, whatever arguments it holds.
			if (message.isLocalizedAndFormatted()) {
				return message.getMessageUnformatted();
			} else {
				// Arguments are applied only when present; a null array returns the raw text.
				return message.getMessageArgs() != null ? StringUtils.format(message.getMessageUnformatted(), message.getMessageArgs()) : message.getMessageUnformatted();
			}
		}
	};
	
	/**
	 * Provide the localized message
	 * 
	 * @param message The message to process
	 * 
	 * @return The formatted and localized message
	 */
	public String localize(Localizable message);

}
