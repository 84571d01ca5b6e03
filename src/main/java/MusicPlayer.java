/*
 * Plays one MIDI track at a time from the resource list. Callers first call queueTrack to record a
 * request, then playPending to act on it; a track is only queued when it is in range, enabled and
 * sound is on. Players are created lazily, except the one the constructor prefetches, and are
 * closed and nulled on every switch or stop, so playPending rebuilds them as needed. currentTrack
 * is -1 while nothing plays.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements UnitTable
{
	private static final String[] trackNames = new String[] {
		"/tankTune1.mid", "/tankTune2.mid", "/tankTune3.mid", "/menu.mid", "/sale.mid",
	};

	private static final boolean[] trackEnabled = new boolean[] {
		true, true, true, true, true,
	};

	private int					trackCount	= trackNames.length;
	private int					currentTrack		= -1;
	private int					pendingTrack		= -1;
	private boolean             loop;
	/**
	 * True when any trackEnabled entry is false; with every entry true as listed, it stays false.
	 */
	private boolean     anyDisabled              = false;
	private Player[]	players                  = new Player[trackCount];


	public MusicPlayer()
	{
	    for (int i = 0; i < trackNames.length; i++) 
	        anyDisabled |= !trackEnabled[i];
	        
	   	try {	           
    	    // Failures here are swallowed, leaving the slot null for playPending to fill later.
    	    players[3] = Manager.createPlayer(getClass().getResourceAsStream(trackNames[3]), "audio/midi");	    
    	    players[3].prefetch();    	       		    			        
    	    ((VolumeControl)players[3].getControl("VolumeControl")).setLevel(67);
		} catch (Exception ex) {			    
		}	       	   	
	}	


    private boolean isPlayable(int track) { return track < trackCount && trackEnabled[track] && GameStore.soundOn; }

	public void stopMusic(boolean startMenu)
	{
		// players are always released; the rewind branch is never taken
		int release = 1;
		pendingTrack = -1;

		if (currentTrack != -1) {
		    if (release == 0) {  
		        try {
		            players[currentTrack].stop();
		            if (players[currentTrack].getState() != Player.UNREALIZED)
		                players[currentTrack].setMediaTime(0);	
		        } catch (Exception ex) {}     		                		            
		    } else {
        		for (int i = 0; i < players.length; i++) 
        		    releasePlayer(i);                       
		    }
    
			// Reset so that a later playPending for the same track is not skipped by its equality
			// check.
			currentTrack = -1;
		}
	}

    private void releasePlayer(int track)
    {
        if (players[track] != null) {
            // Locking the array keeps stop, close and nulling of one slot together, so two
            // releases cannot interleave on the same player.
            synchronized(players) {
                if (players[track].getState() == Player.STARTED) {                  
                    try { 
                        players[track].stop();                        
                    } catch (Exception ex) {				    			
                    }
                }					    
                
                try {
                    players[track].close();                    
                } catch (Exception ex) {				    			
                }
                                
                // Nulling the slot makes playPending create a fresh player next time.
                players[track] = null;
            }
        }    		                
    }

	public void queueTrack(int track, boolean looping)
	{
		if (!isPlayable(track))
			return;

		pendingTrack = track;
		loop = looping;
	}

	public void playPending()
	{
		// Queueing the track already playing does nothing, so it is not restarted.
		if (pendingTrack == -1 || pendingTrack == currentTrack)			
			return;	    	
		
		int track = pendingTrack;
		
		for (int i = 0; i < players.length; i++) 
		    if (players[i] != null && i != track)
		        releasePlayer(i);
		
		// When something was playing, this closes every player, including the target track's, so
		// it is rebuilt below.
		stopMusic(false);
		
		currentTrack = track;

		// Any failure while creating or starting falls back to stopMusic, which releases the
		// players and resets currentTrack.
		try
		{   
		    if (players[currentTrack] == null)
                players[currentTrack] = Manager.createPlayer(getClass().getResourceAsStream(trackNames[currentTrack]), "audio/midi");	    			    
			                           			    
			if (players[currentTrack].getState() != Player.PREFETCHED)
			    players[currentTrack].prefetch();
		    				                            														
			((VolumeControl)players[currentTrack].getControl("VolumeControl")).setLevel(69);            												    			    						   			
			// A loop count of -1 repeats without end; 1 plays once.
			players[currentTrack].setLoopCount(loop ? -1 : 1);        			    
			try { players[currentTrack].setMediaTime(0);	} catch (Exception ex2) {}
			players[currentTrack].start();			                  				    						    		
		}		    			
		catch (Exception ex) { stopMusic(false); }
	}
}
