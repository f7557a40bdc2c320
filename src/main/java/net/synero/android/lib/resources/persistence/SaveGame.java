/*
 * Base class for small save slots kept as private app files named savePrefix_name. Subclasses
 * supply the byte layout through readFrom and writeTo. save and load wrap these in data streams
 * and log any failure instead of throwing.
 */
package net.synero.android.lib.resources.persistence;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import net.synero.android.lib.sys.Application;

public abstract class SaveGame
{
	private String fileName;
	private Context context;

	public SaveGame(final Context context, final String name)
	{
		fileName = Application.savePrefix + "_" + name;
		this.context = context;
		fileExists(fileName);
	}

	private boolean fileExists(String filename)
	{
		boolean found = false;
		String[] fileList = context.fileList();
		for (String file : fileList)
		{
			if (file.equals(filename))
			{
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Replaces this slot's file with freshly written data.
	 */
	public final void save()
	{
		try
		{
			// Deleting before opening leaves no bytes behind from an older file.
			Application.context.deleteFile(fileName);
			FileOutputStream fileOutputStream = Application.context.openFileOutput(fileName, Context.MODE_PRIVATE);
			DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream);
			writeTo(dataOutputStream);
			dataOutputStream.close();
			fileOutputStream.close();
		}
		catch (final Exception ex)
		{
			Log.e("SaveGame", "cannot save " + fileName + " to file" + ex.toString());
		}
	}

	/**
	 * Must read fields in the same order that writeTo writes them.
	 */
	protected abstract void readFrom(DataInputStream dis);

	protected abstract void writeTo(DataOutputStream dos);

	/**
	 * Reads this slot's data from its file; failures are only logged.
	 */
	public final void load()
	{
		try
		{
			// A missing file throws here, so readFrom is not called and the subclass keeps its
			// current state.
			FileInputStream fileInputStream = Application.context.openFileInput(fileName);
			DataInputStream dataInputStream = new DataInputStream(fileInputStream);
			readFrom(dataInputStream);
			dataInputStream.close();
			fileInputStream.close();
		}
		catch (final Exception ex)
		{
			Log.e("SaveGame", "cannot load " + fileName + " to file" + ex.toString());
		}
	}

	public final void delete()
	{
		// Uses the context passed to the constructor, while save and load use Application.context.
		context.deleteFile(fileName);
	}
}
