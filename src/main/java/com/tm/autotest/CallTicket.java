/*
 * Persists at most one pending call ticket (type, task id, init time) in preferences, writing
 * through PrefsEditor and reading through PrefStore. Saving null erases the ticket, and loading
 * returns null unless all three keys hold a value other than -1.
 */
package com.tm.autotest;

import com.tm.prefs.PrefStore;
import com.tm.prefs.PrefsEditor;

public class CallTicket
{	
	public TicketType type = TicketType.MANUAL;
	public long taskId = 0;
	public long initTime = 0;
	
	
	public enum TicketType
	{
		MANUAL, AUTOMATIC
	}

	
	public static void saveTicket(CallTicket t)
	{
		PrefsEditor ed = new PrefsEditor();
			
		if (t != null)
		{
			// The type is stored by ordinal, so loadTicket depends on the enum keeping its order.
			ed.putInt("CALL_TICKET_TYPE", t.type.ordinal());
			ed.putLong("CALL_TICKET_TASK_ID", t.taskId);
			ed.putLong("CALL_TICKET_TASK_INIT", t.initTime);
		}
		else
		{
			ed.remove("CALL_TICKET_TASK_ID");
			ed.remove("CALL_TICKET_TYPE");
			ed.remove("CALL_TICKET_TASK_INIT");
		}
			
		ed.commit();			
	}

	
	public static CallTicket loadTicket()
	{		
		CallTicket rt = null;			
		int type = PrefStore.getInt("CALL_TICKET_TYPE", -1);
		long tid = PrefStore.getLong("CALL_TICKET_TASK_ID", -1);
		long init = PrefStore.getLong("CALL_TICKET_TASK_INIT", -1);
			
		// -1 is the absence sentinel for every key, so a stored task id or init time of -1 also
		// reads as no ticket.
		if ((type != -1 ) && (tid != -1) && (init != -1))
		{
			rt = new CallTicket();
			rt.type = CallTicket.TicketType.values()[type];
			rt.taskId = tid;
			rt.initTime = init;
		}
	
		return rt;			
	}	
}
