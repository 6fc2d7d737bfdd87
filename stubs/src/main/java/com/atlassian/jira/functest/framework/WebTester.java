/*
 * Replacement, written for this suite, of the func-test framework's page tester (outside code that
 * no registry serves): fetches the host's pages over HTTP as one user (basic authentication, with
 * the session cookies the host sets), reads their links and forms, and submits forms. An answer
 * that is not 2xx reads as "HTTPError<code>" followed by the page. Only the members the suite calls.
 */
package com.atlassian.jira.functest.framework;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class WebTester
{
    private final JIRAEnvironmentData environmentData;
    private final HttpClient client;
    private final Dialog dialog = new Dialog();
    private String authorization;
    private URI currentUri;
    private String responseText = "";
    private Page page = new Page();
    private Form workingForm;

    public WebTester(JIRAEnvironmentData environmentData)
    {
        this.environmentData = environmentData;
        this.client = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    /** Every later page is fetched as this user. */
    public void login(String username, String password)
    {
        authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Opens a page by its path under the base URL, such as "/browse/PRO-1". */
    public void gotoPage(String path)
    {
        final String base = environmentData.getBaseUrl().toExternalForm();
        send(HttpRequest.newBuilder(URI.create(base + (path.startsWith("/") ? path : "/" + path))).GET());
    }

    public void clickLink(String linkId)
    {
        final String href = page.linksById.get(linkId);
        if (href == null)
        {
            fail("No link with id '" + linkId + "' on " + currentUri);
        }
        send(HttpRequest.newBuilder(currentUri.resolve(href.trim())).GET());
    }

    public void setFormElement(String name, String value)
    {
        final Form form = workingForm != null && workingForm.values.containsKey(name) ? workingForm
                : page.forms.stream().filter(f -> f.values.containsKey(name)).findFirst().orElse(null);
        if (form == null)
        {
            fail("No form element named '" + name + "' on " + currentUri);
        }
        form.values.put(name, value);
        workingForm = form;
    }

    /** Submits the working form (or the page's only form) with its default submit button. */
    public void submit()
    {
        final Form form = workingForm != null ? workingForm : page.forms.size() == 1 ? page.forms.get(0) : null;
        if (form == null)
        {
            fail("No working form to submit on " + currentUri);
        }
        final Map<String, String> values = new LinkedHashMap<>(form.values);
        if (form.submitName != null)
        {
            values.put(form.submitName, form.submitValue == null ? "" : form.submitValue);
        }
        final String encoded = values.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        final URI action = currentUri.resolve(form.action == null || form.action.isEmpty() ? currentUri.toString() : form.action.trim());
        if ("get".equalsIgnoreCase(form.method))
        {
            final String query = action.getRawQuery() == null ? encoded : action.getRawQuery() + "&" + encoded;
            send(HttpRequest.newBuilder(URI.create(action.toString().split("\\?")[0] + "?" + query)).GET());
        }
        else
        {
            // The body is always URL-encoded and the form's enctype is never read, so a
            // multipart/form-data form is not posted as multipart here, as a browser would post
            // it.
            send(HttpRequest.newBuilder(action).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(encoded)));
        }
    }

    public void assertTextPresent(String text)
    {
        assertTrue("Expected text '" + text + "' on " + currentUri, responseText.contains(text));
    }

    public void assertElementPresent(String elementId)
    {
        assertTrue("Expected an element with id '" + elementId + "' on " + currentUri, page.ids.contains(elementId));
    }

    public Dialog getDialog()
    {
        return dialog;
    }

    private void send(HttpRequest.Builder request)
    {
        if (authorization != null)
        {
            request.header("Authorization", authorization);
        }
        final HttpResponse<String> response;
        try
        {
            response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        currentUri = response.uri();
        final int status = response.statusCode();
        responseText = status >= 200 && status < 300 ? response.body() : "HTTPError" + status + "\n" + response.body();
        page = Page.parse(response.body());
        workingForm = null;
    }

    /** The current page as a whole. */
    public class Dialog
    {
        public String getResponseText()
        {
            return responseText;
        }

        /** The form, by id or name, that setFormElement and submit work on. */
        public void setWorkingForm(String formIdOrName)
        {
            workingForm = page.forms.stream().filter(f -> formIdOrName.equals(f.id) || formIdOrName.equals(f.name)).findFirst()
                    .orElseThrow(() -> new AssertionError("No form '" + formIdOrName + "' on " + currentUri));
        }
    }

    static class Form
    {
        String id;
        String name;
        String action;
        String method;
        String submitName;
        String submitValue;
        /**
         * Values are keyed by name, so a name that appears on several fields keeps only its last
         * value, whereas a browser submits every such field.
         */
        final Map<String, String> values = new LinkedHashMap<>();
    }

    /** What the tester reads from a page: element ids, links by id, and forms with their current values. */
    static class Page
    {
        final List<String> ids = new ArrayList<>();
        final Map<String, String> linksById = new HashMap<>();
        final List<Form> forms = new ArrayList<>();

        static Page parse(String html)
        {
            final Page page = new Page();
            try
            {
                new ParserDelegator().parse(new StringReader(html), page.new Reader(), true);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
            return page;
        }

        private class Reader extends HTMLEditorKit.ParserCallback
        {
            private Form form;
            private String selectName;
            private boolean selectHasValue;
            private boolean selectFirstSeen;
            private String optionValue;
            private boolean optionSelected;
            private StringBuilder optionText;
            private String textareaName;
            private StringBuilder textareaText;

            @Override
            public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int pos)
            {
                element(tag, attributes);
                if (tag == HTML.Tag.FORM)
                {
                    form = new Form();
                    form.id = attribute(attributes, HTML.Attribute.ID);
                    form.name = attribute(attributes, HTML.Attribute.NAME);
                    form.action = attribute(attributes, HTML.Attribute.ACTION);
                    form.method = attribute(attributes, HTML.Attribute.METHOD);
                    forms.add(form);
                }
                else if (tag == HTML.Tag.A && attribute(attributes, HTML.Attribute.ID) != null && attribute(attributes, HTML.Attribute.HREF) != null)
                {
                    linksById.put(attribute(attributes, HTML.Attribute.ID), attribute(attributes, HTML.Attribute.HREF));
                }
                else if (tag == HTML.Tag.SELECT && form != null)
                {
                    selectName = attribute(attributes, HTML.Attribute.NAME);
                    selectHasValue = false;
                    selectFirstSeen = false;
                }
                else if (tag == HTML.Tag.OPTION && selectName != null)
                {
                    optionValue = attribute(attributes, HTML.Attribute.VALUE);
                    optionSelected = attributes.isDefined(HTML.Attribute.SELECTED);
                    optionText = new StringBuilder();
                }
                else if (tag == HTML.Tag.TEXTAREA && form != null)
                {
                    textareaName = attribute(attributes, HTML.Attribute.NAME);
                    textareaText = new StringBuilder();
                }
            }

            @Override
            public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos)
            {
                element(tag, attributes);
                if (tag == HTML.Tag.INPUT && form != null)
                {
                    final String name = attribute(attributes, HTML.Attribute.NAME);
                    final String type = String.valueOf(attribute(attributes, HTML.Attribute.TYPE)).toLowerCase();
                    final String value = attribute(attributes, HTML.Attribute.VALUE);
                    if (name == null)
                    {
                        return;
                    }
                    if (type.equals("submit") || type.equals("image"))
                    {
                        if (form.submitName == null)
                        {
                            form.submitName = name;
                            form.submitValue = value;
                        }
                    }
                    else if (type.equals("checkbox") || type.equals("radio"))
                    {
                        if (attributes.isDefined(HTML.Attribute.CHECKED))
                        {
                            form.values.put(name, value == null ? "on" : value);
                        }
                    }
                    else if (!type.equals("button") && !type.equals("reset") && !type.equals("file"))
                    {
                        // The disabled attribute is not read, so a disabled field is still
                        // submitted, though a browser leaves disabled controls out of a form's
                        // data.
                        form.values.put(name, value == null ? "" : value);
                    }
                }
            }

            @Override
            public void handleText(char[] data, int pos)
            {
                if (optionText != null)
                {
                    optionText.append(data);
                }
                if (textareaText != null)
                {
                    textareaText.append(data);
                }
            }

            @Override
            public void handleEndTag(HTML.Tag tag, int pos)
            {
                if (tag == HTML.Tag.FORM)
                {
                    form = null;
                }
                else if (tag == HTML.Tag.OPTION && optionText != null)
                {
                    endOption();
                }
                else if (tag == HTML.Tag.SELECT)
                {
                    if (optionText != null)
                    {
                        endOption();
                    }
                    selectName = null;
                }
                else if (tag == HTML.Tag.TEXTAREA && textareaText != null)
                {
                    if (textareaName != null && form != null)
                    {
                        form.values.put(textareaName, textareaText.toString());
                    }
                    textareaName = null;
                    textareaText = null;
                }
            }

            // The first option counts until a selected one comes.
            private void endOption()
            {
                final String value = optionValue != null ? optionValue : optionText.toString().trim();
                if (selectName != null && form != null && !selectHasValue && (optionSelected || !selectFirstSeen))
                {
                    // Only one value is kept per select, so a select with the multiple attribute
                    // submits just its first selected option, where a browser sends every selected
                    // one.
                    form.values.put(selectName, value);
                    selectHasValue = optionSelected;
                }
                selectFirstSeen = true;
                optionText = null;
            }

            private void element(HTML.Tag tag, MutableAttributeSet attributes)
            {
                final String id = attribute(attributes, HTML.Attribute.ID);
                if (id != null)
                {
                    ids.add(id);
                }
            }

            private String attribute(MutableAttributeSet attributes, HTML.Attribute name)
            {
                final Object value = attributes.getAttribute(name);
                return value == null ? null : value.toString();
            }
        }
    }
}
