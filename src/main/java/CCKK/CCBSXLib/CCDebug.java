/*
 * Masks card numbers for logging and appends timestamped lines to one log file. A single shared
 * instance is built on the first getInstance call from DEBUG_FILE and DEBUG_LEVEL. write opens,
 * appends to and closes the file on every call, and silently drops failures.
 */
package CCKK.CCBSXLib;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Appends timestamped log lines to a file, filtered by level. **/

public class CCDebug {
    /**
     * Created once; later getInstance calls ignore the config they are given.
     */
    private static CCDebug instance = null;
    /**
     * Highest message level that gets written; 0 when DEBUG_LEVEL is not an integer, which
     * suppresses every write with level 1 or more.
     */
    private int level = 0;
    private String name = null;
    private Date date = null;
    private FileOutputStream fos = null;
    private BufferedWriter bw = null;

    protected CCDebug(String filename, int level){
        this.level = level;
        this.name = filename;
    }

    public static String blindCardNumber(String card_number){
        String result;
        int len = card_number.length();
        if( len <= 6 ){
            /** values of six characters or fewer are returned unmasked,
                   as a guard against short values entered in the card-number field
            **/
            result = card_number;
        }else{
            // Keeps the first two and last four characters, e.g. "4111111111111111" becomes
            // "41*1111".
            result = card_number.substring(0, 2)+"*"+card_number.substring(len-4, len);
        }
    return result;
    }

    /**
     * Copies str, replacing each value after "card-number=", up to the next "&" or the end, with
     * its masked form: "a=1&card-number=4111111111111111&b=2" becomes
     * "a=1&card-number=41*1111&b=2".
     */
    public static String blindCardNumberRaw(String str){
        String str1;
        String result = "";
        int pos = 0;
        int n = 0;
        String card_number = "card-number=";
        while((n = str.indexOf(card_number,pos )) != -1 ){
            str1 = str.substring(pos,n+card_number.length());
            result += str1;
            pos = n+card_number.length();

            String str2;
            if ((n = str.indexOf("&",pos) )!= -1) {
                str2 = str.substring(pos,n);
                str2 = blindCardNumber(str2);
                result += str2;
                pos = n;
            }
            else {
                str2 = str.substring(pos);
                str2 = blindCardNumber(str2);
                result += str2;
                pos = str.length();
            }
        }
        // Appends whatever follows the last masked value unchanged.
        if(pos != str.length()) result += str.substring(pos);
        return result;
    }

    public static synchronized CCDebug getInstance(CCConfig config) {
        if (instance == null) {
            String name = config.get("DEBUG_FILE");
            int level = 0;
            try{
                level = Integer.parseInt(config.get("DEBUG_LEVEL"));
            }catch(Exception ex){};
            instance = new CCDebug(name,level);
        }
        return instance;
    }

    public synchronized void write(int level, String str){
        // Higher numbers mean more detail; a message is written only if its level is at most the
        // configured one.
        if(this.level < level){
            return;
        }
        DateFormat df = new SimpleDateFormat ("EEE MMM dd HH:mm:ss yyyy", Locale.US);
        date = new Date();
        String str1 = df.format (date) + "\t" + str;
        try{
            // Append mode with a fresh stream each call keeps nothing open between calls;
            // synchronized stops lines from interleaving within this process.
            fos = new FileOutputStream(name, true);
            bw = new BufferedWriter (new OutputStreamWriter (fos));
            bw.write(str1);
            bw.close();
        }catch(Exception ex){
        }

    }
}
