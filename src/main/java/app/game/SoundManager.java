/*
 * Keeps up to twelve preloaded media players in a static table and plays one of them at a time.
 * load reads a resource's bytes, builds a player that is realized and prefetched with the current
 * volume, and returns its slot number. play stops any sound that is still running, then starts
 * that slot. releaseAll closes every slot handed out so far. All state is static and the
 * constructor allocates the table that load fills, so getInstance must be called before the first
 * load.
 */
package app.game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager 
{
	/**
	 * Slot of the player last started, or -1; getCurrentPlayer resets it to -1 once that player is
	 * no longer STARTED.
	 */
	private static int currentPlayer; 
	private static Player[] players;
	/**
	 * Highest slot handed out by load, or -1 when none; releaseAll closes slots 0 through this
	 * value.
	 */
	private static int loadedCount; 
        public static int defaultVolume = 100;
	
	/**
	 * Level applied to each player's VolumeControl at load time only; players already loaded keep
	 * their level when this changes.
	 */
	public static int volume; 
	private static SoundManager m_instance;
	
	private SoundManager()
	{
		players = new Player[12];

		currentPlayer = -1;
		
		loadedCount = -1;
                volume=defaultVolume;
			
	}
	
	public static SoundManager getInstance()
	{
		if (m_instance == null)
		{
			m_instance = new SoundManager();
		}
		
		return m_instance;
	}
	
        
	public final void play(int index) 
	{
		playIndex(index);
	}

 private void playIndex(int index) 
 {
  if ((index < 0) || (index >= 12)) 
   return;
		
  // Only one sound plays at a time, so a player that is still running is stopped before the new
  // one starts.
  if (getCurrentPlayer() != -1) 
   stop(currentPlayer); 
   boolean success = false;
   int retries = 0;
  // Starting is tried at most five times; if all five attempts throw, currentPlayer stays -1.
  while (!success && retries < 5) 
  {
    try 
    {
     players[index].start();
     currentPlayer = index;
     success = true;
    }
    catch (MediaException e) 
      {
      e.printStackTrace();
      retries++;
      }
  } 
 }

	public static int getCurrentPlayer()
	{
		if (currentPlayer != -1)
		{
			// A sound that finished on its own is no longer STARTED, so this check frees the slot
			// without a stop call.
			if (players[currentPlayer].getState() != Player.STARTED)
				currentPlayer = -1;
		}
		
		return currentPlayer;
	}

        
  public static void stop(final int index) 
  {
	if ((index < 0) || (index >= 12)) 
          return;
	
	boolean success = false;
		
	while (!success) 
        {
		try 
                {
			players[index].stop();
			success = true;
		}
               catch (Exception exception) 
               {
			exception.printStackTrace();
		}
	}
	
	currentPlayer = -1;
  }
  
        
  public static int load(final String fileName) 
  {
   // The counter is advanced before the checks, so a rejected file still uses up a slot and leaves
   // that entry null. Once the 12 slots are handed out it stays at the last one.
   loadedCount++;
			
   if (loadedCount >= 12) 
   {
    loadedCount = 11;
    return (-1);
   }
   
   if (fileName == null) 
    return (-1);
			
   // The extension keeps its dot and is lowercased, so "Hit.WAV" gives ".wav".
   final String extension = fileName.substring(fileName.lastIndexOf('.')).toLowerCase();
   if (!extension.equals(".wav") && !extension.equals(".amr") && !extension.equals(".mid")) 
    return -1; 

   final byte[] data = ResourceLoader.getInstance().loadBytes(fileName);
			
   if (data == null) 
    return (-1); 	
   Player player = null;
   try 
   {
    final ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
    // ".amr" becomes "audio/amr" and ".wav" becomes "audio/wav", while MIDI uses "audio/midi".
    final String type = extension.equals(".mid") ? "audio/midi" : ("audio/" + extension.substring(1));
				
    player = Manager.createPlayer(inputStream, type);
    // Realizing and prefetching here acquires the player's resources up front, so start in
    // playIndex does not have to.
    player.realize();
    player.prefetch();
				
    VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
				
    if (volumeControl != null) 
    volumeControl.setLevel(volume);
				
    players[loadedCount] = player;
				
    return loadedCount;
   } 
   catch (Exception e) 
   {
    e.printStackTrace(); 
    // On failure the partly built player is closed and its slot stays null, although the counter
    // has already moved past it.
    if (player != null) 
     player.close();
    return -1;
   }
  }
	
	public final void releaseAll()
	{
		for (int i=0; i <= loadedCount; i++)
			closePlayer(i); 
	
		// The next load starts again at slot 0; the closed players stay in the array until they
		// are overwritten.
		loadedCount = -1;
	}
	
	private static void closePlayer(final int index)
	{
		if (players[index] != null)
			players[index].close();
	}
}
