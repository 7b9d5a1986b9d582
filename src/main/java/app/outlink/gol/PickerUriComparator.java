/*
 * Orders content URIs by the "DATA" timestamp that Utility._getInfoExtra reads from each one's
 * stream, earliest first. A URI that cannot be read or has no "DATA" entry counts as the moment
 * compare started, so two such URIs compare as equal.
 */
package app.outlink.gol;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;

public class PickerUriComparator implements Comparator<Uri> {


    private final Context context;
    PickerUriComparator(Context c) {
        context = c;
    }

    @Override
    public int compare(Uri uri1, Uri uri2) {
        Calendar data1 = Calendar.getInstance();
        // The second default is a clone, so both defaults hold exactly the same instant instead of
        // two getInstance calls that could differ by a millisecond.
        Calendar data2 = (Calendar) data1.clone();

        InputStream is = null;
        HashMap<String, String> informazioni = new HashMap<>();
        try {
            is = context.getContentResolver().openInputStream(uri1);
            informazioni = Utility._getInfoExtra(is);
            is.close();
            if (informazioni.containsKey("DATA")) {
                data1 = Utility.numberToDataOraCalendar(Utility.dataOraToNumber(informazioni.get("DATA")));
            }
        } catch (Exception e) {
            // A URI that cannot be opened or read counts as the current time.
        } finally {
            closeQuietly(is);
        }

        is = null;
        try {
            is = context.getContentResolver().openInputStream(uri2);
            informazioni.clear();
            informazioni = Utility._getInfoExtra(is);
            is.close();
            if (informazioni.containsKey("DATA")) {
                data2 = Utility.numberToDataOraCalendar(Utility.dataOraToNumber(informazioni.get("DATA")));
            }



        } catch (Exception e) {
            // A URI that cannot be opened or read counts as the current time.
        } finally {
            closeQuietly(is);
        }

        // Negative when the first URI's date is earlier, which sorts in ascending time order.
        return data1.compareTo(data2);
    }

    @Override
    public boolean equals(Object o) {
        return false;
    }

    /**
     * Used from finally so a stream opened before a failure is still released; errors on close are
     * ignored.
     */
    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (Exception ignored) {
            }
        }
    }

}
