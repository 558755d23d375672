/*
 * Holds one breath-hold training table: a name, a start breath time, a start hold time, an
 * increment for each, and a loop count. The values come from a bracketed string parsed in the
 * constructor, or from the CO2/O2 setters, which convert seconds to milliseconds.
 */
package com.dralevex.helm.apneaapp;

import android.util.Log;

public class ApneaTable 
{
	private String name;
	//Durations of breathing and holding
	private int startBreathDuration;
	private int startHoldDuration;
	
	//Increment after each loop
	private int breathIncrement;
	private int holdIncrement;
	
	private int loopsNum;
	
	public ApneaTable()
	{
	}
	
	/**
	 * Expects six bracketed fields, e.g. "[CO2][120][90][-15][0][8]". Splitting on "]" gives
	 * "[CO2", "[120" and so on, and substring(1) drops each leading "[". Fewer than six fields
	 * throws ArrayIndexOutOfBoundsException, and a non-numeric field throws NumberFormatException.
	 * Numbers are stored as written, without unit conversion.
	 */
	public ApneaTable(String tableString)
	{
		Log.i("\t\tApneaTable",tableString);
		String[] valuesString = tableString.split("]");
		
		this.name = valuesString[0].substring(1, valuesString[0].length());
		
		this.startBreathDuration = Integer.parseInt(valuesString[1].substring(1, valuesString[1].length()));
		this.startHoldDuration = Integer.parseInt(valuesString[2].substring(1, valuesString[2].length()));
		this.breathIncrement = Integer.parseInt(valuesString[3].substring(1, valuesString[3].length()));
		this.holdIncrement = Integer.parseInt(valuesString[4].substring(1, valuesString[4].length()));
		this.loopsNum = Integer.parseInt(valuesString[5].substring(1, valuesString[5].length()));
	}
	
	/**
	 * In a CO2 table the breath time shrinks each loop and the hold stays fixed, so the increment
	 * is negated: 15 becomes -15000. The name is not set.
	 */
	public void setC02Table(int startBreathSec, int startHoldSec, 
			int increment, int loopsNumVal)
	{
		//Set values with transform to milliseconds
		this.startBreathDuration = startBreathSec*1000;
		this.startHoldDuration = startHoldSec*1000;
		this.breathIncrement = increment*-1*1000;
		this.holdIncrement = 0;
		this.loopsNum = loopsNumVal;
	}
	/**
	 * In an O2 table the breath time is fixed and the hold grows by increment*1000 ms per loop.
	 */
	public void set02Table(int startBreathSec, int startHoldSec,  
			int increment, int loopsNumVal)
	{
		this.startBreathDuration = startBreathSec*1000;
		this.startHoldDuration = startHoldSec*1000;
		this.breathIncrement = 0;
		this.holdIncrement = increment*1000;
		this.loopsNum = loopsNumVal;
	}
	
	@Override
	public String toString()
	{
		String allValues = "";
		allValues += "Name  : " + name + " \n";
		allValues += "Breath: " + startBreathDuration + "\n";
		allValues += "Hold  : " + startHoldDuration + "\n";
		allValues += "BrInc : " + breathIncrement + "\n";
		allValues += "HlInc : " + holdIncrement + "\n";
		allValues += "Loops : " + loopsNum + "\n";
		
		return allValues;
	}
	
	public String getName() 
	{
		return name;
	}

	public int getStartBreathDuration() 
	{
		return startBreathDuration;
	}

	public int getStartHoldDuration() 
	{
		return startHoldDuration;
	}

	public int getBreathIncrement() 
	{
		return breathIncrement;
	}

	public int getHoldIncrement() 
	{
		return holdIncrement;
	}

	public int getLoopsNum() 
	{
		return loopsNum;
	}
	
}
