package app.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Reads comma-separated records the way opencsv's CSVReader does with its defaults: fields may be
 * quoted with '"', a quoted field may hold commas and line breaks, and "" inside quotes is one
 * quote character.
 */
public class CsvReader implements Closeable {

    private static final char SEPARATOR = ',';
    private static final char QUOTE = '"';

    private final BufferedReader reader;

    public CsvReader(Reader reader) {
        this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
    }

    /**
     * Returns the fields of the next record, or null at the end of the input.
     */
    public String[] readNext() throws IOException {
        String line = reader.readLine();
        if (line == null) {
            return null;
        }
        ArrayList<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        while (true) {
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (inQuotes) {
                    if (c == QUOTE) {
                        if (i + 1 < line.length() && line.charAt(i + 1) == QUOTE) {
                            field.append(QUOTE);
                            i++;
                        } else {
                            inQuotes = false;
                        }
                    } else {
                        field.append(c);
                    }
                } else if (c == QUOTE) {
                    inQuotes = true;
                } else if (c == SEPARATOR) {
                    fields.add(field.toString());
                    field.setLength(0);
                } else {
                    field.append(c);
                }
            }
            if (!inQuotes) {
                break;
            }
            // A quoted field goes on over the line break.
            line = reader.readLine();
            if (line == null) {
                break;
            }
            field.append('\n');
        }
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
