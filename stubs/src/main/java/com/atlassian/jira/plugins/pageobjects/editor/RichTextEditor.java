/*
 * Replacement, written for this suite, of the host's rich-text editor page object (outside code
 * that no registry serves): the editor's text area (given, or the textarea inside the given
 * container); a pasted image reaches the host's page scripts as a paste event carrying a PNG
 * file, as a real clipboard paste does.
 */
package com.atlassian.jira.plugins.pageobjects.editor;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;

import org.hamcrest.Matchers;
import org.openqa.selenium.By;

public class RichTextEditor
{
    private static final String PASTE_IMAGE_SCRIPT = ""
            + "var field = arguments[0], name = arguments[1];"
            + "var canvas = document.createElement('canvas'); canvas.width = 16; canvas.height = 16;"
            + "var context = canvas.getContext('2d'); context.fillStyle = '#3572b0'; context.fillRect(0, 0, 16, 16);"
            + "var bytes = atob(canvas.toDataURL('image/png').split(',')[1]);"
            + "var data = new Uint8Array(bytes.length); for (var i = 0; i < bytes.length; i++) { data[i] = bytes.charCodeAt(i); }"
            + "var transfer = new DataTransfer(); transfer.items.add(new File([data], name, {type: 'image/png'}));"
            + "field.focus();"
            + "field.dispatchEvent(new ClipboardEvent('paste', {clipboardData: transfer, bubbles: true, cancelable: true}));";

    private final PageElement editor;

    public RichTextEditor(PageElement editor)
    {
        this.editor = editor;
    }

    private PageElement textArea()
    {
        return "textarea".equalsIgnoreCase(editor.getTagName()) ? editor : editor.find(By.tagName("textarea"));
    }

    public RichTextEditor type(String text)
    {
        textArea().type(text);
        return this;
    }

    /**
     * Pastes a small PNG image under the file name; when waitForMarkup is set, waits until the
     * host's scripts have put the image's markup (its file name) into the text.
     */
    public RichTextEditor pasteImage(String fileName, boolean waitForMarkup)
    {
        final PageElement textArea = textArea();
        textArea.javascript().execute(PASTE_IMAGE_SCRIPT, fileName);
        if (waitForMarkup)
        {
            Poller.waitUntilTrue("The pasted image is not in the text",
                    Conditions.forMatcher(textArea.timed().getValue(), Matchers.containsString(fileName)));
        }
        return this;
    }
}
