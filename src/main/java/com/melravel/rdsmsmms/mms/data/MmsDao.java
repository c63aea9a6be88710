package com.melravel.rdsmsmms.mms.data;

import android.content.Context;
import android.net.Uri;

import com.melravel.rdsmsmms.mms.model.MmsPduWrapper;

/**
 * Data Access Object (DAO) for MMS messages. Used to hide differences between
 * different version of Android for creating, accessing and deleting MMS messages.
 */
public interface MmsDao {
	
	/**
	 * Reads the stored header, parts and addresses of one MMS into a wrapper.
	 */
	MmsPduWrapper getMmsPduWithUri(Uri aMmsUri);
	/**
	 * Returns the URI of the newly inserted message row, or null if the provider refused it.
	 */
	Uri saveMmsToInbox(MmsPduWrapper aMmsPdu);
	Uri saveMmsToOutbox(MmsPduWrapper aMmsPdu);
		
	/**
	 * Before a MMS message is sent to the telephony subsystem that handles MMS, the
	 * state of the message must be set to unstarted.
	 * @param aMmsUri
	 */
	void setUnstartedState(Uri aMmsUri);
	
	/**
	 * Context whose content resolver all reads and writes go through.
	 */
	Context getContext();

	/**
	 * After a MMS message has been downloaded, the response status is set to the
	 * one that was received as a reponse to the get.req. 
	 * @param aMmsMessage
	 */
	void updateResponseStatus(Uri aMmsMessage, int aResponseStatus);

	/**
	 * Update the message ID of the MMS message
	 * @param aMmsMessage
	 * @param anId
	 */
	void updateMessageId(Uri aMmsMessage, int anId);
	
	/**
	 * Move a MMS message to the sent box.
	 * @param aMmsUri
	 * @return
	 */
	Uri moveToSent(Uri aMmsUri);
	
	/**
	 * Deletes whatever rows the URI matches; the row count is only logged.
	 */
	void deleteUri(Uri uri);
	
}
