package com.oracle.determinations.util.localization;

import com.oracle.determinations.util.text.StringUtils;

import java.util.ArrayList;

/**
 * Localization dependency for localization-enabled classes.<br>
 * Learn more at {@link Localizable} javadoc.
 */
public interface Localizer {

	/**
	 * Localizes a {@link Localizable}.
	 *
	 * @param message Message to be localized, localized if necessary, and formatted with parameters, if available.
	 * @return Translated and formatted message.
	 */
	String localize(final Localizable message);

	/**
	 * May be used as an inline implementation of localizer which does no translation, but formats arguments if available.
	 */
	Localizer DEFAULT = new Localizer() {

		@Override
		public String localize(Localizable message) {
			// Text that is already final, or has no arguments, is returned as is, so a placeholder
			// such as "{0}" in it stays untouched.
			if (message.isLocalizedAndFormatted() || message.getMessageArgs() == null || message.getMessageArgs().length == 0) {
				return message.getMessageUnformatted();
			} else {
				// Convert all Localizable arguments to Strings, recursively, before formatting.
				ArrayList<Object> localizedArgs = new ArrayList<>(message.getMessageArgs().length);
				for (Object obj : message.getMessageArgs()) {
					// Nested Localizable arguments go through this same localizer recursively; the
					// rest pass to format unchanged.
					localizedArgs.add(obj instanceof Localizable ? localize((Localizable) obj) : obj);
				}
				return StringUtils.format(message.getMessageUnformatted(), localizedArgs.toArray());
			}
		}
	};

}
