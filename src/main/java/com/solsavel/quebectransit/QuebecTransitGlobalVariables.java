/*
 * Plain mutable holder: MessagesRoutesWrapper refills the instance fields of whichever object it
 * is given, and the static InitializeMessage is visible to every thread and instance.
 */
package com.solsavel.quebectransit;

import java.util.ArrayList;

/* Values shared between the screens and the feed utilities: the state of the message board and
 * the bulletin of the route last asked for. */
public class QuebecTransitGlobalVariables {
	/* Message board state, shared by every instance: 0 routes loading, 1 cycling, 2 stop */
	public static volatile int InitializeMessage = 0;
	/* Message text of the route last asked for, "" when it has none */
	public String MessageText = "";
	/* Titles of the stops that the route's messages name, and their number */
	public ArrayList<String> messagestopslist = new ArrayList<String>();
	public int MessagesStopsListCount = 0;
}
