package com.qualara.work.spssb;

import com.qualara.cmor.MetaException;

/**
 * A self-contained MetaException that holds a fixed message instead of a
 * message key and returns it as it is.
 */
public class SpssSyntaxMetaException extends MetaException {

	/**
	 * Default constructor
	 */
	public SpssSyntaxMetaException() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param e
	 *            Exception
	 */
	public SpssSyntaxMetaException(Exception e) {
		super(e);
	}

	/**
	 * Constructor
	 * 
	 * @param msg
	 *            message
	 */
	public SpssSyntaxMetaException(String msg) {
		super();
		// data is already non-null here because field initializers run before the constructor
		// body.
		data.i_msg = msg;
	}

	/**
	 * Constructor
	 * 
	 * @param msg
	 *            message
	 * @param t
	 *            Throwable
	 */
	public SpssSyntaxMetaException(String msg, Throwable t) {
		super();
		data.i_msg = msg + " " + SpssSyntaxMetaException.getMessageSafe(t);
	}

	/**
	 * return the message for this exception
	 */
	@Override
	public String getMessage() {
		if (data.i_msg == null)
			return super.getMessage();
		else
			return data.i_msg;
	}

	/**
	 * Falls back to class name plus message when toString is empty. A null t throws
	 * NullPointerException.
	 */
	private static String getMessageSafe(Throwable t) {
		String msg = t.toString();
		if (msg == null || msg.length() == 0) {
			msg = t.getClass().getName();
			String text = t.getMessage();
			if (text != null && text.length() > 0)
				msg = msg + ": " + text;
		}

		return msg;
	}

	private SpssSyntaxMetaExceptionData data = new SpssSyntaxMetaExceptionData();
}
