/*
 * Maps a departures reply, XML through Simple or JSON through Gson, onto a list of trains with
 * their passage times.
 */
package app.xml;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "passages", strict = false)
public class Passages {
    /**
     * Shared static formatter in French day-first form, day/month/year then hours:minutes.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE);

    /**
     * Inline list, so repeated train elements sit directly under passages; if none are present,
     * trains stays null, which saveTrains handles.
     */
    @ElementList(name = "train", inline = true, required = false)
    public List<XmlTrain> trains;


    @Root(name = "train", strict = false)
    public static class XmlTrain {
        /**
         * Has no SerializedName, so Gson expects a JSON key named date; required in XML.
         */
        @Element(name = "date")
        public PassageTime date;

        @SerializedName("term")
        @Element(name = "term")
        public String terminus;

        @SerializedName("miss")
        @Element(name = "miss")
        public String mission;

        @SerializedName("etat")
        @Element(name = "etat", required = false)
        public String status;

        @SerializedName("num")
        @Element(name = "num")
        public String number;
    }

    public static class PassageTime {
        @Attribute(name = "mode")
        public String mode;

        @Text(required = false)
        public String text;

        /**
         * Simple XML builds the object through this constructor, matching the annotated parameters
         * to the mode attribute and the element text.
         */
        public PassageTime(@Attribute(name = "mode") String mode, @Text() String text) {
            this.mode = mode;
            this.text = text;
        }

        /**
         * Returns null when the text is null or does not match the pattern; the exception is only
         * printed.
         */
        public Date parseDate() {
            try {
                return dateFormat.parse(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
