/*
 * Value object for one APN record made of name, address and an integer type. Equality and hashing
 * use all three fields, and appendTo writes a brace-delimited text form.
 */
package com.lanberio.util;

class ApnEntry
{
	private String name = "";
	private String address = "";
	/**
	 * Type defaults to 2 until setType is called.
	 */
	private int type = 2;

	void setName(String name)
	{
		this.name = name;
	}

	void setAddress(String address)
	{
		this.address = address;
	}

	void setType(int type)
	{
		this.type = type;
	}

	@Override
	public int hashCode()
	{
		int hashCode = name.hashCode();
		// Name and address are dereferenced here and in equals, so neither setter may be given
		// null.
		hashCode = 31 * (17 + hashCode) + address.hashCode();
		hashCode = 13 * hashCode + type;
		return hashCode;
	}

	@Override
	public boolean equals(Object other)
	{
		boolean isEqual = true;
		if (this == other)
		{
			isEqual = true;
		}
		else if (other instanceof ApnEntry == false)
		{
			isEqual = false;
		}
		else
		{
			ApnEntry otherEntry = (ApnEntry) other;
			isEqual = isEqual && name.equals(otherEntry.name);
			isEqual = isEqual && address.equals(otherEntry.address);
			isEqual = isEqual && type == otherEntry.type;
		}

		return isEqual;
	}

	/**
	 * Example: idx 3, name "a", address "b", type 2 appends "APN3{a|b|2}".
	 */
	void appendTo(StringBuilder builder, int idx)
	{
		builder.append("APN" + idx + "{" + name + "|" + address + "|" + type + "}");
	}
}
