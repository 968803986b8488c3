package com.oracle.determinations.util.localization;

import java.io.Serializable;

public class LocalizableMessage implements Localizable, Serializable {
	private static final long serialVersionUID = 1L;
	
	private final String messageUnformatted;
	private final Object[] messageArgs;
	private final boolean localizedAndFormatted;
	
	/**
	 * Constructs a new LocalizableMessage with the supplied message
	 * @param message The declared message
	 */
	public LocalizableMessage(String message) {
		this(message, false);
	}
	
	/**
	 * Constructs a new LocalizableMessage with the supplied message
	 * @param message The declared message
	 * @param localizedAndFormatted Whether the message is already localized and formatted
	 */
	public LocalizableMessage(String message, boolean localizedAndFormatted) {
		// Arguments stay null, so the default localizer returns this text without formatting.
		this.messageUnformatted = message;
		// make sure we enforce the rules..
		this.messageArgs = null;
		this.localizedAndFormatted = localizedAndFormatted;
	}

	/**
	 * Constructs a new LocalizableMessage with the supplied message and arguments
	 * @param messageUnformatted The message to be localized
	 * @param messageArgs The localizable message arguments
	 */
	public LocalizableMessage(String messageUnformatted, Object... messageArgs){
		this.messageUnformatted = messageUnformatted;
		// The array is copied, so later edits to the caller's array do not change this message. A
		// message built with arguments is never marked as localized and formatted.
		this.messageArgs = messageArgs.clone();
		// make sure we enforce the rules..
		this.localizedAndFormatted = false;
	}

	/* (non-Javadoc)
	 * @see com.oracle.determinations.util.localization.Localizable#isLocalizedAndFormatted()
	 */
	public boolean isLocalizedAndFormatted() {
		return localizedAndFormatted;
	}

	/* (non-Javadoc)
	 * @see com.oracle.determinations.util.localization.Localizable#getMessageUnformatted()
	 */
	public String getMessageUnformatted() {
		return messageUnformatted;
	}

	/* (non-Javadoc)
	 * @see com.oracle.determinations.util.localization.Localizable#getMessageArgs()
	 */
	public Object[] getMessageArgs() {
		return messageArgs;
	}

}
