/*
 * Holds one message's text, date and expiration date, and orders messages by date alone.
 */
package com.elbevio.tossboss;

import java.util.Date;

public class Message implements Comparable<Message> {
	private String message;
	private Date date;
	private Date expirationDate;
	
	public Message(String message, Date date, Date expirationDate) {
		this.message = message;
		this.date = date;
		this.expirationDate = expirationDate;
	}
	
	public String getMessage() {
		return message;
	}

	public Date getDate() {
		return date;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	// Implementation of the interface to compare based on date
	@Override
	public int compareTo(Message o) {
		// Earlier dates sort first; text and expiration take no part, and a null date on either
		// side throws NullPointerException.
		return this.date.compareTo(o.date);
	}

	@Override
	public String toString() {
		return "Message [message=" + message + ", date=" + date + ", expirationDate=" + expirationDate + "]";
	}
}
