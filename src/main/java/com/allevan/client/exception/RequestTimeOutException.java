/*
 * Thrown by Client when a request's send fails or its response wait times out.
 */
package com.allevan.client.exception;

public class RequestTimeOutException extends Exception{
	public RequestTimeOutException(){}
	public RequestTimeOutException(String msg){super(msg);}
}
