/*
 * Shows the tables' names as a single-choice list with the row at the given index checked, and
 * each tap stores the tapped row in selection. OK calls back the hosting activity, which must
 * implement NoticeDialogListener and reads the index through getSelection(). Cancel has no
 * listener, so it only closes the dialog.
 */
package com.dralevex.helm.apneaapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.List;

/**
 * Lets the user pick one of the tables. OK hands the dialog to the activity, which reads the
 * choice with getSelection(); Cancel changes nothing.
 */
public class TablesDialog extends DialogFragment
{
	public interface NoticeDialogListener
	{
		void onDialogPositiveClick(DialogFragment dialog);
	}
	
	private List<ApneaTableNew> tables;
	private int selection;
	
	public TablesDialog(List<ApneaTableNew> tables, int selectedTableIndex)
	{
		this.tables = tables;
		this.selection = selectedTableIndex;
	}
	
	public int getSelection()
	{
		return selection;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String[] names = new String[tables.size()];
		for (int i = 0; i < names.length; i++)
		{
			// Names follow list order, so the row index a tap reports is also an index into
			// tables.
			names[i] = tables.get(i).getName();
		}
		
		return new AlertDialog.Builder(getActivity())
		.setSingleChoiceItems(names, selection, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				selection = which;
			}
		})
		.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				((NoticeDialogListener) getActivity()).onDialogPositiveClick(TablesDialog.this);
			}
		})
		.setNegativeButton("Cancel", null)
		.create();
	}
}
