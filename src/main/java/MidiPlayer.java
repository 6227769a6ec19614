/*
 * Plays a MIDI resource in an endless loop through the javax.microedition.media API. The
 * constructor creates, realizes and prefetches the player once; play starts it only when
 * GameData.flags[0] is nonzero, rewind stops it and seeks to time 0, and close releases it and
 * sets player to null. Every method catches its own exceptions, so while player is null, play and
 * rewind do nothing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer
{ 
    /** 
     * 此类用于播放资源包中的的音乐文件 
     */ 

    /** 
     * 音乐播放管理器 
     */ 
    public Player player; 
    private Thread playThread;

   /**构造方法，实例化Player*/ 
    public MidiPlayer(String fileName)
    { 
    
    	try
    	{ 
    	// Resolved against this class, so fileName needs a leading "/". Any failure is swallowed
    	// and leaves player null.
    	InputStream is = MidiPlayer.class.getResourceAsStream(fileName);

        player = Manager.createPlayer(is,"audio/midi"); 
        player.realize();
        //设置无限循环
        player.setLoopCount(-1);
        player.prefetch();
        } 

        catch(Exception ex) 
        {
            
        } 
    } 
    
   
    /**播放*/ 
    public void play()
    {
    	if (GameData.flags[0] == 0) return;
    	
    	try
    	{ 
    	player.start();
    	} 
        catch(Exception ex) 
        {
            
        } 
    } 


    /**将文件重新设回初始位置*/ 
    public void rewind()
    { 
    	try 
    	{
			if(player.getState()==Player.STARTED) 
			{ 
				player.stop(); //停止文件 
			}
        
        // Seeks even when the player was not started, so a paused player also begins from the
        // start on the next play.
        player.setMediaTime(0L);

        } 
		catch(Exception ex) {

        } 
    }

    /**关闭播放器*/ 
    public void close()
    { 
       try
       { 
        
    	   if (player.getState()==Player.STARTED)
    	   { 
    		   player.stop(); //停止文件 
    	   } 
    	   player.deallocate();
           player.close();
           player = null;
       } 
       
       catch(Exception ex) 
       {  
          ex.printStackTrace();
       } 
    }

}
