/*
 * Serialises a REST response body to JSON with Gson and writes it as a JavaScript file that
 * assigns the JSON to GH.AjaxTest.Data under the given name, in a subdirectory of target/jsdata.
 * storeResponse is the entry point; directory and write failures are logged instead of failing the
 * calling test.
 */
package com.atlassian.rest.response;

import com.atlassian.jira.testkit.client.restclient.Response;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;

import it.com.tormevex.greenhopper.AbstractGreenHopperRestTest;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public abstract class AbstractRestResponseGenerator extends AbstractGreenHopperRestTest
{
    /**
     * The two placeholders are filled in order with the object name and the raw JSON; the
     * namespaces are created only when absent, so several generated files can load together.
     */
    private String jsTemplate = "/* JavaScript Test Data auto generated */ \n" +
            "GH.AjaxTest = GH.AjaxTest || {}; GH.AjaxTest.Data = GH.AjaxTest.Data || {};\n" +
            " GH.AjaxTest.Data.%s = %s;";

    protected void storeResponse(String objectName, Response response, String subDirName)
    {
        Gson gson = new Gson();
        String jsonResponse = gson.toJson(response.body);
        writeResponse(objectName, jsonResponse, subDirName );
    }

    private void writeResponse(String objectName, String response, String subDirName)
    {
        // The file name is lower-cased but the property keeps its case, e.g.
        // "EpicReportWithNoStories" goes to epicreportwithnostories.js.
        String fileName = String.format("%s.js",objectName.toLowerCase());
        String fileContents = String.format(jsTemplate,objectName, response);

        try
        {
            File dir = getTargetDir(subDirName);
            if (! dir.exists())
            {
                // A failed mkdirs throws IllegalStateException, which the catch below only logs,
                // so no file is written.
                Preconditions.checkState(dir.mkdirs(),
                        "Unable to create JS output directory "+  dir.getAbsolutePath());
            }

            File file = new File(dir.getPath() , fileName);
            writeContentsTo(file, fileContents);
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
    }

    private File getTargetDir(String subDirName)
    {
        return new File("target/jsdata/"+subDirName);
    }

    private void writeContentsTo(File file, String fileContents)
    {
        FileWriter fileWriter = null;
        try
        {
            fileWriter = new FileWriter(file);
            IOUtils.write(fileContents, fileWriter);
        }
        catch (IOException e)
        {
            log.info("Error writing JS to file: " + file + " : " + e.getMessage());
        }
        finally
        {
            // Also runs when the FileWriter constructor threw and fileWriter is still null.
            IOUtils.closeQuietly(fileWriter);
        }
    }
}
