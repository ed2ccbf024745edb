import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Takes care of sound playback: sounds are registered as byte data and
 * players are created on demand, keeping at most maxPlayers of them loaded.
 */
public class SoundDevice implements GameScreen, PlayerListener
{
    /**
     * Ids of loaded players, most recently played first. The last element is evicted first.
     */
    private Vector loadedIds = new Vector();
    private Hashtable dataTypes = new Hashtable();
    private int maxPlayers = 2;
    /**
     * Player slots, indexed by sound id. A slot holds null until the sound is first played.
     */
    private Player[] players = new Player[0];
    private byte[][] sounds = new byte[0][];
    private int lastIndex = -1;
    private Game game;

    public static int BUFFER_SIZE = 1024;

    public SoundDevice(Game game)
    {
        this.game = game;
    }

    public void reset()
    {
    }

    /**
     * Registers the whole array as a sound
     */
    public int loadSound(byte[] array, int type)
    {
        try
        {
            return loadRange(array, 0, array.length, type);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return -1;
        }
    }


    /**
     * Registers a copy of a range of the data as a sound. Only types 1
     * (MIDI) and 4 (WAV) are stored.
     * <br/><br/>
     * @return the id of the sound, -1 for an unsupported type or -2 on error.
     */
    public int loadRange(byte[] data, int offset, int length, int type)
    {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        in.skip(offset);
        try
        {
            byte[] tmp = null;
            // Types other than 1, 3, 4 and 5 leave tmp null. Hashtable rejects a null key, so
            // registration throws and -2 is returned.
            switch (type)
            {
                case 1:
                case 4:
                    tmp = new byte[length];
                    // The sound gets its own copy, so later changes to the caller's array do not
                    // affect it. A bad offset or length throws and gives -2.
                    System.arraycopy(data, offset, tmp, 0, length);
                break;
                case 3:
                    return -1;
                case 5:
                    return -1;
            }
            return registerData(tmp, type);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return -2;
        }
    }

    private int registerData(byte[] data, int type) throws Exception
    {
        byte[][] tmp2 = new byte[sounds.length + 1][];
        System.arraycopy(sounds, 0, tmp2, 0, sounds.length);
        tmp2[sounds.length] = data;
        sounds = tmp2;
        // The players array is replaced, so players created earlier are no longer tracked here.
        // Register every sound before any sound is played.
        players = new Player[sounds.length];
        // Arrays use identity hashing, so a type can only be found through this exact array
        // object.
        dataTypes.put(data, new Integer(type));

        // The id is the sound's index in sounds.
        return (sounds.length - 1);
    }

    /**
     * Plays a sound with the given loop count. If a 0 is given as loop
     * parameter, the sound will play infinitely.
     */
    public void play(int id, int loops)
    {
        // Vector compares with equals, so a new Integer still matches the stored id.
        Integer lastId = new Integer(id); // unique id
        if (!Game.soundOn || id < 0)
            return; // sound is disabled
        try
        {
            // In MMAPI, a loop count of -1 means endless play and 0 is rejected, so 0 is mapped to
            // -1.
            if (loops == 0)
                loops = -1;
            Player player;
            if (Game.debug)
            {
                game.debugLog = "";
            }
            // An id at or past players.length throws here, and the catch below handles it.
            if (players[id] == null)
            {
                if (Game.debug)
                {
                    game.debugLog += "size=" + loadedIds.size() + ", ";
                }
                // when all player slots are taken, close the least recently played one
                if (loadedIds.size() == maxPlayers && loadedIds.indexOf(lastId) == -1)
                {
                    // When every slot is in use, the least recently played player is closed.
                    // Example: maxPlayers 2 and plays of 0 then 1 leave [1,0]. Playing 2 closes 0
                    // and leaves [2,1].
                    int trashId = ((Integer) loadedIds.elementAt(maxPlayers - 1)).intValue();
                    // trash old player
                    players[trashId].close();
                    players[trashId] = null;
                    loadedIds.removeElementAt(maxPlayers - 1);
                    if (Game.debug)
                    {
                        game.debugLog += "trash=" + trashId + ", ";
                    }
                }

                // load sound player
                java.io.InputStream in = new ByteArrayInputStream(sounds[id]);

                int type = ((Integer) dataTypes.get(sounds[id])).intValue();

                if (type == 1)
                    player = Manager.createPlayer(in, "audio/midi");
                else if (type == 4)
                    player = Manager.createPlayer(in, "audio/x-wav");
                else
                    return;
                player.addPlayerListener(this);
                players[id] = player;

                if (Game.debug)
                {
                    game.debugLog += "load=" + id + ", ";
                }
            }
            else
                player = players[id];
            // put the current id to position 0, so the last played will be trashed last
            loadedIds.removeElement(lastId);
            // The id moves to the front, so the next eviction closes it last.
            loadedIds.insertElementAt(lastId, 0);
            // play
            if (player.getState() == Player.STARTED && game.getPlatform() != 38)
                player.stop();

            // MMAPI allows setLoopCount only while the player is not STARTED.
            player.setLoopCount(loops);
            player.start();
        }
        catch (Exception ex)
        {
            if (Game.debug)
            {
                game.debugLog += " buf=";

                Enumeration en = loadedIds.elements();
                while(en.hasMoreElements())
                    game.debugLog += en.nextElement() + ", ";

                game.debugLog += ex.toString() + " id=" + id;
            }
            ex.printStackTrace();
        }
    }

    public void stop(int id)
    {
        // Failures to stop are ignored.
        if (id < 0 || players[id] == null)
            return;
        try
        {
            players[id].stop();
        }
        catch (Exception ex)
        {
        }
    }


    /** Stops/unloads all sound handlers */
    public void stop()
    {
        //trash all old players
        for (int i = 0; i < players.length; i++)
        {
            if (players[i] != null)
            {
                stop(i);
                players[i].close();
                players[i] = null;
            }
        }
        // The list is emptied to match the closed players, so eviction starts over.
        loadedIds.removeAllElements();
    }

    public void initCanvas(Canvas canvas, boolean showLoading)
    {
        canvas.setFullScreenMode(true);
    }

    public void playerUpdate(Player player, String evt, Object data)
    {
        // get id
        int id = -1;
        for (int i = 0; i < players.length; i++)
        {
            if (players[i] == player)
            {
                id = i;
                break;
            }
        }
        if (id != -1)
        {
            // Each event is matched both by its MMAPI constant value and by its upper-case
            // spelling.
            if (evt.equals("END_OF_MEDIA") || evt.equals("endOfMedia"))
                game.onPlayerEvent(id, 2);
            else if (evt.equals("STOPPED") || evt.equals("stopped"))
                game.onPlayerEvent(id, 1);
            else if (evt.equals("STARTED") || evt.equals("started"))
                game.onPlayerEvent(id, 6);
        }
    }

    public void setMaxPlayers(int maxPlayers)
    {
        this.maxPlayers = maxPlayers;
    }
}
