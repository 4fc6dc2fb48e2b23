/*
 * Loads or saves a city held in a CityScreen through six RMS record stores, on its own thread.
 * Mode 0 reads the stores data, world, pw, completed, points and creation in that order into the
 * screen's fields; mode 1 deletes and rewrites them in the same order from those fields. run first
 * marks the screen busy, stops its clock and switches it to screenState 50, and each step writes
 * progress text to waitMessage and repaints. A RecordStoreException in any step only sets failed,
 * and the remaining steps still run. finish, reached through the creation step or a refused save,
 * reports the outcome and hands the screen back.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class StorageThread extends Thread implements Runnable
{
    public CityScreen game;
    /**
     * 0 loads and 1 saves. Any other value leaves run doing nothing beyond marking the screen busy
     * and setting state 50, and finish is then never called.
     */
    public int mode;
    /**
     * Cleared by run when the midlet's skipIntro is true and currentDay exceeds 3000. A save then
     * writes nothing, and finish shows "Version limited".
     */
    public boolean canSave;
    /**
     * Set by any step whose record store access throws and never reset, so one failure makes
     * finish report the whole load or save as failed.
     */
    public boolean failed;

    public StorageThread(CityScreen caller, int sourceMode)
    {
        game = caller;
        canSave = true;
        mode = sourceMode;
    }
    

    public final void run()
    {
        // isBusy and timeRunning stay as set here until finish restores them.
        game.screenState = 50;
        game.isBusy = true;
        game.timeRunning = false;

        if(mode == 0) //load
        {
            game.waitMessage = "Preparing to load...";
            game.screenState = 50;
            game.midlet.repaint();

            loadData();
            // screenState is set back to 50 after each step, and System.gc is requested between
            // steps so each step's record buffer can be reclaimed before the next store is read.
            game.screenState = 50;
            System.gc();

            loadWorld();
            game.screenState = 50;
            System.gc();

            loadPower();
            game.screenState = 50;
            System.gc();

            loadCompleted();
            game.screenState = 50;
            System.gc();

            loadPoints();
            game.screenState = 50;
            System.gc();

            loadCreation();
            System.gc();
        }

        if(mode == 1) //save
        {
            if((game.midlet.skipIntro==true) && (game.currentDay>3000))
                canSave = false;

            if(canSave)
            {
                game.waitMessage = "Preparing to save...";
                game.midlet.repaint();

                game.screenState = 50;
                saveData();
                game.screenState = 50;
                saveWorld();
                game.screenState = 50;
                savePower();
                game.screenState = 50;
                saveCompleted();
                game.screenState = 50;
                savePoints();
                game.screenState = 50;
                saveCreation();
            }
            else
            {
                // With canSave false no store is touched, so finish is called here directly;
                // otherwise the save path reaches it from saveCreation.
                finish();
            }
        }
    }

    /**
     * failed is checked before mode. For example, a load where only the points store was missing
     * still shows "Game not loaded".
     */
    private void finish()
    {
        if(failed)
        {
            if(mode==0)
                game.setMessage("Game","not loaded");
            else
                game.setMessage("Game","not saved");
        }
        else if(mode==0)
            game.setMessage("Game","loaded");
        else
        {
            if(canSave)
                game.setMessage("Game","Saved");
            else
                game.setMessage("Version","limited");
        }

        game.screenState = 0;
        // screenState returns to 0 unless endState is non-zero, in which case that state is shown
        // instead.
        if (game.endState != 0)
        {
            game.screenState = game.endState;
        }
        game.midlet.repaint();

        // The busy flag is released and the clock restarted only after the screen state and
        // message are set.
        game.isBusy = false;
        game.timeRunning = true;
    }


    private void loadData()
    {
        byte[] data;
        String text;
        RecordStore rs;

        try
        {
            // Opened with false, so a missing store throws instead of creating an empty one, and
            // that counts as a failed load.
            rs = RecordStore.openRecordStore("data", false);
            RecordEnumeration re = rs.enumerateRecords(null, null,false);
            while (re.hasNextElement())
            {
                data = rs.getRecord(re.nextRecordId());
                // Each record is one text written by saveState; trim drops surrounding whitespace
                // before the text is handed to loadState. saveData writes a single record, so
                // loadState normally runs once.
                text = new String(data).trim();
                game.loadState(text);
            }
            re.destroy();
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            failed = true;
        }
    }


    private void saveData()
    {
        byte[] data;
        String text;

        RecordStore rs;

        try
        {
            // Deleting first, and ignoring the error for a store that doesn't exist, leaves the
            // new store holding only the record added below.
            RecordStore.deleteRecordStore("data");
        }
        catch (RecordStoreException e)
        {
        }

        try
        {
            rs = RecordStore.openRecordStore("data", true);
            text = game.saveState();
            data = text.getBytes();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            failed = true;
        }
    }

    private void loadWorld()
    {    
        byte[] data;
        RecordStore rs;

        try
        {
            rs = RecordStore.openRecordStore("world", false);

            // -1 marks that no cursor position has been found yet.
            game.cursorX = -1;
            game.cursorY = -1;

            RecordEnumeration re = rs.enumerateRecords(null, null,false);

            while (re.hasNextElement())
            {
                data = rs.getRecord(re.nextRecordId());
                int size = data.length;

                int n = 0;

                for (int y=0; y<game.mapHeight; y++)
                {
                    // The progress text counts tiles read so far against the record's byte length,
                    // refreshed once per row.
                    game.waitMessage = "World " + Integer.toString(n) + " / " + Integer.toString(size) + "...";
                    game.midlet.repaint();

                    for (int x=0; x<game.mapWidth; x++)
                    {
                        // Tiles are read row by row at index y * mapWidth + x, the same order
                        // saveWorld writes them.
                        game.tileType[y][x] = data[y * game.mapWidth + x];

                        // The cursor goes to the first tile whose type exceeds 10, scanning rows
                        // top to bottom and each row left to right. For example, if the first such
                        // tile is at x=5 in row 2, the cursor becomes (5, 2).
                        if((game.tileType[y][x]>10) && (game.cursorX==-1) && (game.cursorY==-1))
                        {
                            game.cursorX = (byte)x;
                            game.cursorY = (byte)y;
                        }

                        n++;
                    }
                }                        
            }

            // If no tile exceeds 10, both coordinates are still -1 and are clamped to the top-left
            // corner (0, 0).
            game.cursorX = (byte)Math.max(0,game.cursorX);
            game.cursorY = (byte)Math.max(0,game.cursorY);

            re.destroy();
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            failed = true;
        }
    }

    private void saveWorld()
    {
        byte[] data;
        RecordStore rs;

        try
        {
            RecordStore.deleteRecordStore("world");
        }
        catch (RecordStoreException e)
        {
        }

        try
        {
            rs = RecordStore.openRecordStore("world", true);

            game.midlet.repaint();

            // One byte per tile, so a 64 by 64 map gives a 4096-byte record.
            int size = game.mapWidth * game.mapHeight;
            int n = 0;

            data = new byte[size];

            for (int y=0; y<game.mapHeight; y++)
            {
                // Progress is updated once per row; n is the number of tiles copied before this
                // row.
                game.waitMessage = "World " + Integer.toString(n) + " / " + Integer.toString(size) + "...";
                game.midlet.repaint();

                for (int x=0; x<game.mapWidth; x++)
                {
                    data[n] = game.tileType[y][x];
                    n++;
                }
            }

            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            failed = true;
        }
    }

    private void loadPower()
    {    
        byte[] data;
        RecordStore rs;

        try
        {
            rs = RecordStore.openRecordStore("pw", false);

            RecordEnumeration re = rs.enumerateRecords(null, null,false);

            while (re.hasNextElement())
            {
                data = rs.getRecord(re.nextRecordId());
                int size = data.length;

                int n = 0;

                for (int y=0; y<game.mapHeight; y++)
                {
                    game.waitMessage = "Power " + Integer.toString(n) + " / " + Integer.toString(size) + "...";
                    game.midlet.repaint();

                    for (int x=0; x<game.mapWidth; x++)
                    {
                        // Power flags use the same row-major layout as the world store, read here
                        // with a running index.
                        game.tileFlags[y][x] = data[n];
                        n++;
                    }
                }                        
            }

            re.destroy();
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            failed = true;
        }
    }


    private void savePower()
    {
        byte[] data;
        RecordStore rs;

        try
        {
            RecordStore.deleteRecordStore("pw");
        }
        catch (RecordStoreException e)
        {
        }

        try
        {
            rs = RecordStore.openRecordStore("pw", true);

            game.midlet.repaint();

            int size = game.mapWidth * game.mapHeight;
            int n = 0;

            data = new byte[size];

            for (int y=0; y<game.mapHeight; y++)
            {
                game.waitMessage = "Power " + Integer.toString(n) + " / " + Integer.toString(size) + "...";
                game.midlet.repaint();

                for (int x=0; x<game.mapWidth; x++)
                {
                    data[n] = game.tileFlags[y][x];
                    n++;
                }
            }

            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            failed = true;
        }
    }

    private void loadCompleted()
    {    
        byte[] data;
        RecordStore rs;

        try
        {
            rs = RecordStore.openRecordStore("completed", false);

            RecordEnumeration re = rs.enumerateRecords(null, null,false);

            while (re.hasNextElement())
            {
                data = rs.getRecord(re.nextRecordId());
                int size = data.length;

                int n = 0;

                for (int y=0; y<game.mapHeight; y++)
                {
                    game.waitMessage = "Completed " + Integer.toString(n) + " / " + Integer.toString(size) + "...";
                    game.midlet.repaint();

                    for (int x=0; x<game.mapWidth; x++)
                    {
                        // Uses the same y * mapWidth + x layout that saveCompleted writes.
                        game.buildProgress[y][x] = data[y * game.mapWidth + x];
                    }
                }                        
            }

            re.destroy();
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            failed = true;
        }
    }

    private void saveCompleted()
    {
        byte[] data;
        RecordStore rs;

        try
        {
            RecordStore.deleteRecordStore("completed");
        }
        catch (RecordStoreException e)
        {
        }

        try
        {
            rs = RecordStore.openRecordStore("completed", true);

            game.midlet.repaint();

            int size = game.mapWidth * game.mapHeight;
            int n = 0;

            data = new byte[size];

            for (int y=0; y<game.mapHeight; y++)
            {
                game.waitMessage = "Completed " + Integer.toString(n) + " / " + Integer.toString(size) + "...";
                game.midlet.repaint();

                for (int x=0; x<game.mapWidth; x++)
                {
                    data[n] = game.buildProgress[y][x];
                    n++;
                }
            }

            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            failed = true;
        }
    }

    private void loadPoints()
    {    
        byte[] data;
        RecordStore rs;

        try
        {
            rs = RecordStore.openRecordStore("points", false);

            RecordEnumeration re = rs.enumerateRecords(null, null,false);

            while (re.hasNextElement())
            {
                data = rs.getRecord(re.nextRecordId());
                int size = data.length;

                int n = 0;

                for (int y=0; y<game.mapHeight; y++)
                {
                    game.waitMessage = "Points " + Integer.toString(n) + " / " + Integer.toString(size) + "...";
                    game.midlet.repaint();

                    for (int x=0; x<game.mapWidth; x++)
                    {
                        // Each bonus is two bytes, high then low. The high byte is taken signed
                        // and the low byte unsigned, so bytes 1 and 44 give 1 * 256 + 44 = 300.
                        int p = 0;
                        p = p + (data[n] * 256);
                        n++;
                        p = p + (data[n] & 0xff);
                        game.buildBonus[y][x] = (short)p;
                        n++;
                    }
                }                        
            }

            re.destroy();
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            failed = true;
        }
    }

    private void savePoints()
    {
        byte[] data;
        RecordStore rs;

        try
        {
            RecordStore.deleteRecordStore("points");
        }
        catch (RecordStoreException e)
        {
        }

        try
        {
            rs = RecordStore.openRecordStore("points", true);
            game.midlet.repaint();

            int size = game.mapWidth * game.mapHeight;
            int n = 0;

            // Two bytes per tile, so the record is twice the tile count.
            data = new byte[size*2];

            for (int y=0; y<game.mapHeight; y++)
            {
                game.waitMessage = "Points " + Integer.toString(n) + " / " + Integer.toString(size) + "...";
                game.midlet.repaint();

                for (int x=0; x<game.mapWidth; x++)
                {
                    // The high byte is value / 256 and the low byte is value % 256 cast to a byte.
                    // For example, 300 gives 1 and 44, which loadPoints reads back as 300.
                    data[n] = (byte)(game.buildBonus[y][x] / 256);
                    n++;
                    data[n] = (byte)(game.buildBonus[y][x] % 256);
                    n++;
                }
            }

            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            failed = true;
        }
    }

    private void loadCreation() //split 32 bit to 2 x2 bytes
    {    
        byte[] data;
        RecordStore rs;

        try
        {
            rs = RecordStore.openRecordStore("creation", false);

            RecordEnumeration re = rs.enumerateRecords(null, null,false);

            while (re.hasNextElement())
            {
                data = rs.getRecord(re.nextRecordId());
                int size = data.length;

                int n = 0;

                for (int y=0; y<game.mapHeight; y++)
                {
                    game.waitMessage = "Creation " + Integer.toString(n) + " / " + Integer.toString(size) + "...";
                    game.midlet.repaint();

                    for (int x=0; x<game.mapWidth; x++)
                    {
                        // Each day value is four bytes: two unsigned bytes form the high half p0,
                        // two more form the low half p1, and the value is p0 * 65536 + p1. For
                        // example, bytes 0, 1, 17, 112 give p0 = 1, p1 = 17 * 256 + 112 = 4464 and
                        // a day of 70000.
                        int p0 = 0;
                        p0 = p0 + (data[n] & 0xff) * 256;
                        n++;
                        p0 = p0 + (data[n] & 0xff);
                        n++;

                        int p1 = 0;
                        p1 = p1 + (data[n] & 0xff) * 256;
                        n++;
                        p1 = p1 + (data[n] & 0xff);
                        n++;

                        game.buildDay[y][x] = (p0 * 65536) + p1;
                    }
                }                        
            }

            re.destroy();
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            failed = true;
        }

        // finish runs here after the last load step whether or not this step failed, so the
        // message covers all six stores.
        finish();
    }

    private void saveCreation() //split 32 bit to 2 x2 bytes
    {
        byte[] data;
        RecordStore rs;

        try
        {
            RecordStore.deleteRecordStore("creation");
        }
        catch (RecordStoreException e)
        {
        }

        try
        {
            rs = RecordStore.openRecordStore("creation", true);
            game.midlet.repaint();

            int size = game.mapWidth * game.mapHeight;
            int n = 0;

            // Four bytes per tile.
            data = new byte[size*4];

            for (int y=0; y<game.mapHeight; y++)
            {
                game.waitMessage = "Creation " + Integer.toString(n) + " / " + Integer.toString(size) + "...";
                game.midlet.repaint();

                for (int x=0; x<game.mapWidth; x++)
                {
                    // For example, 70000 splits into p0 = 1 and p1 = 4464, written as 0, 1 then
                    // 17, 112, the order loadCreation reads back.
                    int p0 = game.buildDay[y][x] / 65536;
                    data[n] = (byte)(p0 / 256);
                    n++;
                    data[n] = (byte)(p0 % 256);
                    n++;

                    int p1 = game.buildDay[y][x] % 65536;
                    data[n] = (byte)(p1 / 256);
                    n++;
                    data[n] = (byte)(p1 % 256);
                    n++;
                }
            }

            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            failed = true;
        }

        // This is the last save step, so finish reports the combined result of all six writes.
        finish();
    }

}
