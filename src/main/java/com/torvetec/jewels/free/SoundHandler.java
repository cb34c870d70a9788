package com.torvetec.jewels.free;

import android.content.Context;

import com.torvetec.lib.GameView;

import java.util.HashMap;

//===============================================================================================//
public final class SoundHandler extends GameView
{
	public static HashMap cache = new HashMap();
	public SoundHandler(Context context)
	{
		super(context);
	}
	
  //===============================================================================================
  /**
   * Handle command from thread
   * 
   * @param commandCode
   * @param commandParam
   * @return true if the command is handled otherwise false
   */
  @Override
  public final boolean handleCommand(int commandCode, int commandParam)
  {
	  boolean flag = true;
	  // The base class sees each command first; only codes it rejects reach this switch, and
	  // unmatched codes return false.
	  if(!super.handleCommand(commandCode, commandParam))
	  {
		  switch (commandCode)
          {
			// load the game sounds in the background
			case 5:
				// Each code 5 starts a new thread, so repeating it preloads again.
				SoundThread st = new SoundThread((this));
				st.start();
				break;
			default:
				flag = false;
			break;
	    }
	  }
	  return flag;
  }
}
