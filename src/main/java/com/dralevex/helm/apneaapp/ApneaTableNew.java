/*
 * Expands a table description into an explicit list of loops, each with its own breath and hold
 * times. The description can be a bracketed string, a start/increment set, a ready list, or
 * another table to copy. Loop i gets start + increment*i, so changing times come from a signed
 * increment.
 */
package com.dralevex.helm.apneaapp;

import android.util.Log;

import com.dralevex.helm.apneaapp.loop.LoopInfo;

import java.util.ArrayList;

public class ApneaTableNew
{
	private String name;
	private ArrayList<LoopInfo> loops;
	
	/**
	 * Uses the same "[name][breath][hold][breathInc][holdInc][loops]" format as ApneaTable. For
	 * example, breath 120, breathInc -15 and 3 loops give breath values 120, 105 and 90. A loop
	 * count of zero or less yields an empty list.
	 */
	public ApneaTableNew(String tableString)
	{
		Log.i("\t\tApneaTable",tableString);
		String[] valuesString = tableString.split("]");
		
		this.name = valuesString[0].substring(1, valuesString[0].length());
		
		int startBreathDuration = Integer.parseInt(valuesString[1].substring(1, valuesString[1].length()));
		int startHoldDuration = Integer.parseInt(valuesString[2].substring(1, valuesString[2].length()));
		int breathIncrement = Integer.parseInt(valuesString[3].substring(1, valuesString[3].length()));
		int holdIncrement = Integer.parseInt(valuesString[4].substring(1, valuesString[4].length()));
		int loopsNum = Integer.parseInt(valuesString[5].substring(1, valuesString[5].length()));
		
		loops = new ArrayList<LoopInfo>();
		for (int i = 0; i<loopsNum; i++)
		{
			LoopInfo loop = new LoopInfo(i,(startBreathDuration + breathIncrement*i),startHoldDuration + holdIncrement*i);
			this.loops.add(loop);
		}				
	}
	
	/**
	 * The second LoopInfo argument is the breath value and the third is the hold value. Units are
	 * whatever the caller passes; RunningActivity passes the raw preference numbers.
	 */
	public ApneaTableNew(String name, int loopsNum, int startBreathSec, int startHoldSec, 
			int breathIncrement, int holdIncrement)
	{
		this.name = name;
		
		this.loops = new ArrayList<LoopInfo>();
		for (int i = 0; i<loopsNum; i++)
		{
			LoopInfo loop = new LoopInfo(i,(startBreathSec + breathIncrement*i),startHoldSec + holdIncrement*i);
			this.loops.add(loop);
		}		
	}
	
	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show up in this
	 * table.
	 */
	public ApneaTableNew(String name, ArrayList<LoopInfo> loops)
	{
		this.name = name;
		
		this.loops = loops;			
	}
	
	/**
	 * Builds a new list with a new LoopInfo for each source loop, so adding or removing loops on
	 * one table leaves the other's list unchanged.
	 */
	public ApneaTableNew(ApneaTableNew table)
	{
		this.name = table.name;
		
		this.loops = new ArrayList<LoopInfo>();
		for (int i = 0; i<table.loops.size(); i++)
		{
			LoopInfo loop = new LoopInfo(table.loops.get(i)); 
			this.loops.add(loop);
		}	
	}
	
	public LoopInfo getLoop(int index)
	{
		return loops.get(index);
	}
	
	public int getLoopsNumber()
	{
		return loops.size();
	}
	
	public String getName() 
	{
		return name;
	}
	
	/**
	 * Loops are numbered from 1 here, while loop indices start at 0.
	 */
	@Override
	public String toString()
	{
		String allValues = "";
		allValues += "loops num: " + loops.size() + "\n";
		for (int i = 0; i<loops.size(); i++)
		{
			allValues += (i + 1) + ") recovery: " + loops.get(i).getRecoveryTime() + 
					" hold: " + loops.get(i).getHoldTime() + "\n";
		}					
		
		return allValues;
	}
}
