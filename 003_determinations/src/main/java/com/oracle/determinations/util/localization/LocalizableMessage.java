package com.oracle.determinations.util.localization;

import java.io.Serializable;

/**
 * A general implementation of a log message.
 */
public class LocalizableMessage implements Localizable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Log message string, unformatted.
	 */
	private final String messageUnformatted;

	/**
	 * Log message arguments.
	 */
	private final Object[] messageArgs;

	/**
	 * See {@link Localizable#isLocalizedAndFormatted()}.
	 */
	private final boolean localizedAndFormatted;

	/**
	 * Public constructor...
	 *
	 * @param message Unformatted log message to be localized.
	 */
	public LocalizableMessage(final String message) {
		// The stored arguments are null, so Localizer.DEFAULT returns this text verbatim, whatever
		// the flag says.
		this(message, false);
	}

	/**
	 * Public constructor...
	 *
	 * @param message Unformatted log message to be localized.
	 * @param localizedAndFormatted See {@link Localizable#isLocalizedAndFormatted()}.
	 */
	public LocalizableMessage(final String message, final boolean localizedAndFormatted) {
		this.messageUnformatted = message;
		// Null rather than an empty array; Localizer.DEFAULT treats both as having no arguments.
		this.messageArgs = null;
		this.localizedAndFormatted = localizedAndFormatted;
	}

	/**
	 * Public constructor...
	 *
	 * @param messageUnformatted Unformatted log message to be localized.
	 * @param messageArgs Log message arguments; the array is copied. Arguments implementing {@link Localizable}
	 * are stored as they are and localized when the message is localized.
	 */
	public LocalizableMessage(final String messageUnformatted, final Object... messageArgs) {
		this.messageUnformatted = messageUnformatted;
		// Copied so later writes to the caller's array do not change this message. An explicit
		// null array throws NullPointerException here.
		this.messageArgs = messageArgs.clone();
		this.localizedAndFormatted = false;
	}

	/**
	 * Creates (untranslated) clone of given {@link Localizable} with another set of parameters.
	 *
	 * @param template A log message template, for example, "Folder {0} does not exist."
	 * @param messageArgs New parameters for the template, for example, "/tmp/home".
	 * @return Clone, to be localized, in our example containing &lt;"Folder {0} does not exist.", "/tmp/home"&gt;.
	 */
	public static LocalizableMessage reuse(final LocalizableMessage template, final Object... messageArgs) {
		// Only the unformatted text is taken from the template; its arguments and flag are not, so
		// the result is always formatted.
		return new LocalizableMessage(template.getMessageUnformatted(), messageArgs);
	}

	@Override
	public boolean isLocalizedAndFormatted() {
		return this.localizedAndFormatted;
	}

	@Override
	public String getMessageUnformatted() {
		return this.messageUnformatted;
	}

	@Override
	public Object[] getMessageArgs() {
		// Returns the internal array itself, not a copy.
		return this.messageArgs;
	}
}
