package com.melravel.rdsmsmms.mms.model;

import android.content.Context;

import java.io.Serializable;

/**
 * An abstract class for multimedia content part of MMS.
 */
public abstract class ContentPart implements Serializable {
	private static final long serialVersionUID = -3747654443914200956L;

	/**
	 * Returns this part's content bytes; the Context lets subclasses load stored content.
	 */
	public abstract byte[] getData(Context context);
}
