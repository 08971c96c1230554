/*
 * Accumulates a named table column by column and writes it in a nested brace syntax. Caption,
 * unit, type and data are kept in four parallel lists. addColumn keeps them the same length, and
 * columnCount always equals that length.
 */
package com.lanberio.util;

import java.util.ArrayList;
import java.util.List;

public class GTable
{
	public final String name;

	private final int dimension;
	private int columnCount;
	private final List<String> captions;
	private final List<String> units;
	private final List<String> types;
	private final List<String> data;

	public GTable(String name, int dimension)
	{
		this.name = name;
		this.dimension = dimension;
		this.columnCount = 0;

		this.captions = new ArrayList<String>();
		this.units = new ArrayList<String>();
		this.types = new ArrayList<String>();
		this.data = new ArrayList<String>();
	}

	public void addColumn(String caption, String unit, String type, String data)
	{
		this.columnCount++;
		this.captions.add(caption);
		this.units.add(unit);
		this.types.add(type);
		this.data.add(data);
	}

	public void appendTo(StringBuilder builder)
	{
		builder.append("gtable{");
		// Example: name "t", dimension 1, one column ("c", "u", "x", "d") gives
		// "gtable{v{1}name{t}dim{1,1}col0{caption{c}unit{u}type{x}data{d}}}". Values are inserted
		// as they are.
		builder.append("v{1}name{" + name + "}dim{" + dimension + "," + columnCount + "}");
		for (int i = 0; i < columnCount; i++)
		{
			builder.append("col" + i + "{caption{" + captions.get(i) + "}unit{" + units.get(i) + "}type{" + types.get(i) + "}data{"
					+ data.get(i) + "}}");
		}
		builder.append("}");
	}
}
