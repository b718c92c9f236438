/*
 * Gson adapter that turns a JSON string in the form yyyy-MM-dd'T'HH:mm:ss, read as UTC, into a
 * Date, and reports unparsable text as a JsonParseException.
 */
package de.talnetec.payment;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class BackendJavaDateDeserializer implements JsonDeserializer<Date> {

    private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    static {
        // The pattern carries no zone, so without this the text would be read in the device's
        // default time zone.
        FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public Date deserialize(final JsonElement json, final Type type, final JsonDeserializationContext context) {
        final String dateAsString = json.getAsString();
        try {
            // SimpleDateFormat is not thread-safe, and this static instance is shared by every
            // deserializer object, so parsing is serialized on it.
            synchronized (FORMATTER) {
                return FORMATTER.parse(dateAsString);
            }
        } catch (final ParseException parseException) {
            throw new JsonParseException("Invalid date format", parseException);
        }
    }
}
