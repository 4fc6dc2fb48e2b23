/*
 * Sends a summary of the city to a web server as one HTTP POST on its own thread. run gathers the
 * city name, mayor name, population, encoded map, current date, map size and funds from the
 * CityScreen into a form body, encoding the text fields with encode. postForm sends that body
 * while showing progress through screenState 50 and waitMessage. It then stores the reply body in
 * uploadReply and moves the screen to state 51, even after a failed connection.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class UploadThread extends Thread implements Runnable
{
    public CityScreen game;
    public int progress;
    public String note;

    public UploadThread(CityScreen caller)
    {
        progress = 0;
        note = "";
        game = caller;
    }

    public void run()
    {
        String url = "http://upload.example/" + "put.php";

        String data = "";
        data = data + "city=" + encode(game.cityName) + "&";
        data = data + "player=" + encode(game.mayorName) + "&";
        data = data + "population=" + Long.toString(game.population) + "&";
        data = data + "map=" + encode(game.encodeCityMap()) + "&";
        // The date is startTime advanced by currentDay times dayMillis.
        data = data + "date=" + encode(game.formatDate(game.startTime + game.currentDay * game.dayMillis)) + "&";
        data = data + "width=" + Integer.toString(game.mapWidth) + "&";
        data = data + "height=" + Integer.toString(game.mapHeight) + "&";
        // funds is the last field and is followed by CRLF instead of &; those two bytes are posted
        // and counted in Content-Length.
        data = data + "funds=" + Long.toString(game.funds) + "\r\n";

        postForm(url, data);
    }

    /** Form-encodes a value: letters, digits and . stay, every other byte becomes %XX */
    private String encode(String text)
    {
        StringBuffer result = new StringBuffer();
        byte[] bytes = text.getBytes();
        for(int i = 0; i < bytes.length; i++)
        {
            // Masking gives 0 to 255, so a non-ASCII byte such as 0xE9 becomes %E9. A space
            // becomes %20, and a newline becomes %0A, with the short branch adding the leading
            // zero.
            int ch = bytes[i] & 0xff;
            if((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '.')
                result.append((char)ch);
            else
                result.append(ch < 16 ? "%0" : "%").append(Integer.toHexString(ch).toUpperCase());
        }
        return result.toString();
    }
    

    private void postForm(String url, String data)
    {
        HttpConnection hc = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        StringBuffer result = new StringBuffer();
        byte [] postData;

        game.screenState = 50;
        game.waitMessage = "Connecting...";
        game.midlet.repaint();

        try
        {
            postData = data.getBytes();

            hc = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            hc.setRequestMethod(HttpConnection.POST);      
            hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length is taken from the same byte array that is written below.
            hc.setRequestProperty("Content-Length", Integer.toString(postData.length));
            hc.setRequestProperty("Accept", "text/html");
            hc.setRequestProperty("Connection", "close");
            
            dos = hc.openDataOutputStream();
            
            for(int i =0; i < postData.length; i++)
            {
                dos.writeByte(postData[i]);
                // Progress is refreshed on every 100th byte, starting with byte 0. For example, at
                // i = 500 of a 1000-byte body it shows 50%.
                if(i%100==0)
                {
                    game.waitMessage = Integer.toString(i * 100 / postData.length) + "%...";
                    game.midlet.repaint();
                }
            }
            dos.close();
            
            dis = new DataInputStream(hc.openInputStream());

            long length =  hc.getLength();

            int ch;
            // getLength returns -1 when the server sends no length, and then the reply is read
            // until end of stream. Otherwise at most length bytes are read, each byte appended as
            // one char.
            if(length != -1)
            {
                for(int i = 0; (i<length); i++)
                {
                    if((ch = dis.read())!=-1)
                    {
                        result.append((char)ch);
                    }
                }
            }
            else
            {
                while ((ch = dis.read()) !=-1)
                {
                    result.append((char)ch);
                }
            }
            dis.close();
        }
        catch (IOException e)
        {
            // Only the failure message is set here. The code below still closes the streams,
            // stores whatever reply was read so far (possibly empty) in uploadReply and shows
            // state 51.
            game.setMessage("City", "not uploaded");
        }

        try
        { 
            if (hc != null)
            {
                hc.close();
            }
        }
        catch (IOException e)
        {
        }
        
        try
        {
            if (dis != null)
            {
                dis.close();
            }
        }
        catch (IOException e)
        {
        }
        
        try
        {
            if (dos != null)
            {
                dos.close();
            }
        }
        catch (IOException e)
        {
        }

        game.uploadReply = result.toString();
        game.screenState = 51;
        game.midlet.repaint();
    }
}
