/*
 * Uploads generated test files as issue attachments. TestFile names each file and rebuilds its
 * bytes on every call to content(): the PDF and PNG are made in memory, the text is a fixed line,
 * and the zip packs fresh copies of the other three. addAttachment wraps one file's bytes in a
 * hand-built multipart body with a random boundary and posts it. It throws unless the host answers
 * 200.
 */
package com.atlassian.functest.greenhopper.rest.internal.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.util.TestKitLocalEnvironmentData;
import com.sun.jersey.api.client.ClientResponse;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.inject.Inject;
import javax.ws.rs.core.MediaType;

/**
 * Attaches generated files to issues through the host's core API:
 * POST {base}/rest/api/2/issue/{key}/attachments, as multipart form data.
 */
public class AttachmentUploadClient extends GreenHopperRestClient<AttachmentUploadClient>
{
    /** The files the tests attach; their contents are made here, the zip holding the other three. */
    public enum TestFile
    {
        PDF("attachment-test.pdf", "application/pdf"),
        TXT("attachment-test.txt", "text/plain"),
        IMAGE("attachment-test.png", "image/png"),
        ZIP("attachment-test.zip", "application/zip");

        public final String fileName;
        public final String contentType;

        TestFile(String fileName, String contentType)
        {
            this.fileName = fileName;
            this.contentType = contentType;
        }

        public byte[] content()
        {
            // Contents are rebuilt on each call and nothing is cached; the default branch serves
            // ZIP, the one constant not named in a case.
            switch (this)
            {
                case PDF:
                    return pdf();
                case TXT:
                    return "A plain text attachment.\n".getBytes(StandardCharsets.UTF_8);
                case IMAGE:
                    return png();
                default:
                    return zip(PDF, TXT, IMAGE);
            }
        }
    }

    @Inject
    public AttachmentUploadClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData);
    }

    /**
     * Logs in at once, so the client can post as that user without an injected environment.
     */
    public AttachmentUploadClient(String baseUrl, String username, String password)
    {
        super(new TestKitLocalEnvironmentData(baseUrl));
        loginAs(username, password);
    }

    public Response<Void> addAttachment(String issueKey, TestFile file)
    {
        // A random boundary per request makes it unlikely that the marker occurs inside the binary
        // content, where it would cut the part short.
        final String boundary = "----attachment" + UUID.randomUUID();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Multipart layout: two dashes and the boundary, the part headers, an empty line, then the
        // raw bytes; the attachments resource reads the part named file.
        write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.fileName
                + "\"\r\nContent-Type: " + file.contentType + "\r\n\r\n");
        final byte[] content = file.content();
        body.write(content, 0, content.length);
        // The closing delimiter ends with two extra dashes, which marks the last part.
        write(body, "\r\n--" + boundary + "--\r\n");
        // X-Atlassian-Token: no-check is sent so that the host's XSRF check does not turn the form
        // post away.
        final Response<Void> response = toResponse(() -> createResource().path("issue").path(issueKey).path("attachments")
                .type(MediaType.valueOf("multipart/form-data; boundary=" + boundary))
                .header("X-Atlassian-Token", "no-check")
                .post(ClientResponse.class, body.toByteArray()));
        // Only 200 counts as success; any other status, including other 2xx codes, throws with the
        // response in the message.
        if (response.statusCode != 200)
        {
            throw new IllegalStateException("Could not attach " + file.fileName + " to " + issueKey + ": " + response);
        }
        return response;
    }

    private static void write(ByteArrayOutputStream out, String text)
    {
        // Header text is encoded as UTF-8, so a file name with non-ASCII letters goes out as UTF-8
        // bytes.
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    /** A one-page PDF with a line of text, its cross-reference offsets computed. */
    private static byte[] pdf()
    {
        // The text is ASCII, so text.length() equals its byte count and can serve as the stream's
        // /Length.
        final String text = "BT /F1 18 Tf 20 70 Td (A PDF attachment) Tj ET";
        final String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 144] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
        final StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        final int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++)
        {
            // Each offset is taken before its object is appended; the header "%PDF-1.4\n" is 9
            // characters, so object 1 sits at 9. Character positions equal byte positions because
            // every character is ASCII and the result is encoded as ISO-8859-1.
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        final int xref = pdf.length();
        // The cross-reference section starts at object 0, the free-list head, so its count is
        // objects.length + 1, here 6.
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
        {
            // Each entry is a ten-digit offset, a five-digit generation, n, a space and a newline,
            // 20 bytes in all as the PDF format fixes; offset 9 gives "0000000009 00000 n ".
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        // startxref gives the byte position of the xref keyword, recorded before the table was
        // written, and /Root points at object 1, the catalog.
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] png()
    {
        // A 32 by 32 image filled with one colour; the Graphics2D is disposed before encoding.
        final BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.ORANGE);
        graphics.fillRect(0, 0, 32, 32);
        graphics.dispose();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            ImageIO.write(image, "png", out);
        }
        catch (IOException e)
        {
            // ImageIO declares IOException, so it is rethrown unchecked and content() need not
            // declare it.
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static byte[] zip(TestFile... files)
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the zip stream at the end of the try writes the central directory, and
        // toByteArray runs only after that, so the archive is complete.
        try (ZipOutputStream zip = new ZipOutputStream(out))
        {
            for (TestFile file : files)
            {
                zip.putNextEntry(new ZipEntry(file.fileName));
                // Each entry's bytes come from content(), so the zip holds freshly built copies of
                // the PDF, the text and the image.
                zip.write(file.content());
                zip.closeEntry();
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
