/*
 * Contract for one unit of work that DatabaseSerializer writes to the database.
 */
package com.lanberio.util;

public abstract interface IDBSerialization
{
	public abstract void serialize(DataHelper dataHelper);

	public abstract boolean isReady();

	public abstract void cancel();
}
