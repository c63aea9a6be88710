/*
 * Turns the result codes held in a ReceiveBuffer into SendState values, for one recipient or for
 * all of them, and reports how many results a recipient has received.
 */
package com.melravel.rdsmsmms.sms.util;

import android.app.Activity;

public class SendStatus {
	public enum SendState{Unknown,Error,Success}
	private ReceiveBuffer mReceiveBuffer;
	public SendStatus(ReceiveBuffer receiveBuffer) {
		mReceiveBuffer = receiveBuffer;
	}
	public SendState getState(String recipient){
		int resultCode = mReceiveBuffer.getResultCode(recipient);
		return resultToState(resultCode);
	}
	public SendState[] getStateForAll() {
		int resultCodes[] = mReceiveBuffer.getLatestResultForAll();
		SendState states[] = new SendState[resultCodes.length];
		for(int i =0;i<resultCodes.length;i++){
			states[i] = resultToState(resultCodes[i]);
		}
		return states;
	}
	/**
	 * UNKNOWN maps to Unknown, Activity.RESULT_OK (-1) maps to Success, and any other code, such
	 * as RESULT_FIRST_USER, maps to Error.
	 */
	private static SendState resultToState(int resultCode) {
		switch(resultCode){
		case (ReceiveBuffer.UNKNOWN):return SendState.Unknown;
		case (Activity.RESULT_OK):return SendState.Success;
		}
		return SendState.Error;
	}
	public int getTimesSend(String recipient) {
		return mReceiveBuffer.getNrOfResults(recipient);
	}
}
