/*
 * Collects, per recipient, the result codes reported for its sends. Each answer notifies one
 * optional Observer, passing the recipient as the argument, and calls notifyAll to wake threads
 * waiting on the buffer's monitor. Readers such as SendStatus read a recipient's latest code, its
 * number of codes, or the latest code of every recipient.
 */
package com.melravel.rdsmsmms.sms.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

class ReceiveBuffer  {
	/**
	 * Sentinel returned by getResultCode for a recipient with no result yet; SendStatus maps it to
	 * Unknown.
	 */
	public static final int UNKNOWN = -1009457832;
	private Map<String, List<Integer>> mRecipientAnswerMap = Collections.synchronizedMap(new HashMap<String, List<Integer>>());
	private Observer mObserver;
	public void addObserver(Observer observer){
		mObserver = observer;
	}
	public void removeObserver(Observer receiveObserver) {
		// Clears the single observer, whichever one is passed.
		mObserver = null;
	}
	/**
	 * Must stay synchronized on this, because notifyAll requires holding the object's monitor. The
	 * log shows the count before this answer is added, so a recipient's first answer logs #0.
	 */
	public synchronized void onAnswere(String recipient,int resultCode)
	{
		Log.d("smsmms", String.format("[ReceiveBuffer] onAnswere from %s the #%s time",recipient, getNrOfResults(recipient)) );
		synchronized(mRecipientAnswerMap){
			List<Integer> listOfResults;
			if(mRecipientAnswerMap.containsKey(recipient)){
				listOfResults = mRecipientAnswerMap.get(recipient);
			}
			else{
				listOfResults = new ArrayList<Integer>();
			}
			listOfResults.add(resultCode);
			mRecipientAnswerMap.put(recipient,listOfResults);
		}
		Observer observer = mObserver;
		if(observer!=null){
			observer.update(null,recipient);
		}
		this.notifyAll();
		Log.d("smsmms","[ReceiveBuffer] onAnswere return");
	}	
	public int getResultCode(String recipient){
		synchronized(mRecipientAnswerMap){
			if(!mRecipientAnswerMap.containsKey(recipient)){
				return UNKNOWN;
			}
			// The latest code is the last one appended.
			return mRecipientAnswerMap.get(recipient).get(mRecipientAnswerMap.get(recipient).size()-1).intValue();
		}
	}	
	public int getNrOfResults(String recipient){
		synchronized(mRecipientAnswerMap){
			if(!mRecipientAnswerMap.containsKey(recipient)){
				return 0;
			}
			return mRecipientAnswerMap.get(recipient).size();
		}
	}
	
	/**
	 * Array order follows the map's iteration order, not the order in which answers arrived.
	 */
	public int[] getLatestResultForAll() {
		synchronized(mRecipientAnswerMap){
			int results[]  = new int[mRecipientAnswerMap.keySet().size()];
			int i = 0 ;
			for(List<Integer> list:mRecipientAnswerMap.values()){
				results[i++] = list.get(list.size()-1).intValue();
			}
			return results;
		}
	}
}
