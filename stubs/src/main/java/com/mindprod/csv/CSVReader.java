/*
 * Replacement, written for this suite, of the CSV reader of a library that no registry serves:
 * reads comma-separated records with quoted fields ("a ""b"", c" is one field; quoted fields may
 * hold commas and line breaks). Only the members the suite calls.
 */
package com.mindprod.csv;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class CSVReader
{
    private final BufferedReader reader;

    public CSVReader(Reader reader)
    {
        this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
    }

    /** The fields of the next record; throws EOFException when no record is left. */
    public String[] getAllFieldsInLine() throws IOException
    {
        int c = reader.read();
        if (c == -1)
        {
            throw new EOFException();
        }
        final List<String> fields = new ArrayList<>();
        final StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean fieldWasQuoted = false;
        while (true)
        {
            if (quoted)
            {
                if (c == -1)
                {
                    throw new IOException("Quoted field not closed at the end of the input");
                }
                if (c == '"')
                {
                    reader.mark(1);
                    final int next = reader.read();
                    if (next == '"')
                    {
                        field.append('"');
                    }
                    else
                    {
                        quoted = false;
                        reader.reset();
                    }
                }
                else
                {
                    field.append((char) c);
                }
            }
            else if (c == '"' && field.length() == 0 && !fieldWasQuoted)
            {
                quoted = true;
                fieldWasQuoted = true;
            }
            else if (c == ',')
            {
                fields.add(field.toString());
                field.setLength(0);
                fieldWasQuoted = false;
            }
            else if (c == '\r' || c == '\n' || c == -1)
            {
                if (c == '\r')
                {
                    reader.mark(1);
                    if (reader.read() != '\n')
                    {
                        reader.reset();
                    }
                }
                fields.add(field.toString());
                return fields.toArray(new String[0]);
            }
            else
            {
                field.append((char) c);
            }
            c = reader.read();
        }
    }
}
