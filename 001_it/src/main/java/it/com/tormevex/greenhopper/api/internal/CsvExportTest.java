/*
 * Fetches the all-fields CSV export for a JQL query through the issue-view URL, masks timestamps,
 * and checks the Sprint values of each exported row. The setup enables the export dark feature
 * before each test; the test then calls the export helpers and passes the text to extractFields.
 * extractFields reads the header once to find which column indexes carry each requested name, then
 * turns every later line into a map from name to that row's non-blank values.
 */
package it.com.tormevex.greenhopper.api.internal;

import com.atlassian.integrationtesting.runner.restore.RestoreOnce;
import com.atlassian.jira.functest.framework.BaseJiraFuncTest;
import com.atlassian.jira.functest.framework.LoginAs;
import com.mindprod.csv.CSVReader;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import static java.util.stream.Collectors.toList;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.collection.IsCollectionWithSize.hasSize;

@LoginAs(user = "admin")
@RestoreOnce("active-sprint-data.zip")
public class CsvExportTest extends BaseJiraFuncTest {

    @Before
    public void setUp() {
        // Turned on before each test so the export request runs with this dark feature enabled.
        backdoor.darkFeatures().enableForSite("jira.export.csv.enabled");
    }

    @Test
    public void testSprintFields() {
        // An empty JQL string is sent as an empty jqlQuery parameter, and only the Sprint column
        // is pulled out of each row.
        List<Map<String, List<String>>> lines = extractFields(getCsvExportAllFieldsForJql(""), "Sprint");

        // Twelve data rows are expected; the header line is consumed inside extractFields and is
        // not counted.
        assertThat(lines, hasSize(12));

        assertThat(lines.get(0).get("Sprint"), contains("Sprint 1", "Sprint 2", "Sprint 3"));
        assertThat(lines.get(1).get("Sprint"), contains("Sprint 1", "Sprint 2", "Sprint 3"));
        assertThat(lines.get(2).get("Sprint"), contains("Sprint 1", "Sprint 2", "Sprint 3"));
        assertThat(lines.get(3).get("Sprint"), contains("Sprint 1", "Sprint 2", "Sprint 3"));
        // An empty list means every Sprint column in this row was blank, because blank values are
        // filtered out.
        assertThat(lines.get(4).get("Sprint"), hasSize(0));
        assertThat(lines.get(5).get("Sprint"), hasSize(0));
        assertThat(lines.get(6).get("Sprint"), hasSize(0));
        assertThat(lines.get(7).get("Sprint"), hasSize(0));
        assertThat(lines.get(8).get("Sprint"), hasSize(0));
        assertThat(lines.get(9).get("Sprint"), contains("Sprint 1", "Sprint 2", "Sprint 3"));
        assertThat(lines.get(10).get("Sprint"), hasSize(0));
        assertThat(lines.get(11).get("Sprint"), hasSize(0));
    }

    private String getCsvExportAllFieldsForJql(String jql) {
        return getExportRequestForJql("searchrequest-csv-all-fields", jql);
    }

    private String getExportRequestForJql(String type, String jql) {
        // URLEncoder form-encodes a space as "+", so it is turned into %20 to keep spaces in the
        // query string.
        tester.gotoPage("/sr/jira.issueviews:" + type + "/temp/SearchRequest.csv?jqlQuery=" + URLEncoder.encode(jql).replace("+", "%20"));
        return replaceDates(tester.getDialog().getResponseText());
    }

    private String replaceDates(String text) {
        // Masks any text of the form digits/text/digits hh:mm AM or PM, so timestamps in the
        // output do not vary between runs.
        return text.replaceAll("\\d+/[^/]*/\\d+ \\d+:\\d+ (PM|AM)", "xx/Xxx/xx xx:xx XX");
    }

    private List<Map<String, List<String>>> extractFields(final String csv, String... givenFields) {
        try {
            final LinkedList<Map<String, List<String>>> ret = new LinkedList<>();
            // Sorted on a copy so the caller's varargs array keeps its order; binarySearch below
            // needs the sorted array.
            final String[] fields = Arrays.copyOf(givenFields, givenFields.length);
            Arrays.sort(fields);

            final CSVReader csvReader = new CSVReader(new StringReader(csv));
            final String[] header = csvReader.getAllFieldsInLine();

            //initialize column map
            final Map<String, List<Integer>> columnIndices = new HashMap<>();
            for (int i = 0; i < header.length; i++) {
                String fieldName = header[i];
                if (Arrays.binarySearch(fields, fieldName) >= 0) {
                    // A name that repeats in the header, as Sprint can, keeps all of its column
                    // indexes in left-to-right order.
                    List<Integer> indices = columnIndices.computeIfAbsent(fieldName, f -> new LinkedList<>());
                    indices.add(i);
                }
            }

            try {
                while (true) {
                    // The reader throws EOFException at the end of input, and that ends this loop;
                    // each line read before then adds one map.
                    final String[] data = csvReader.getAllFieldsInLine();
                    final Map<String, List<String>> map = new HashMap<>();
                    ret.add(map);

                    for (Map.Entry<String, List<Integer>> indices : columnIndices.entrySet()) {
                        // Each name maps to its cells in column order with blanks dropped, so
                        // Sprint cells "Sprint 1", "Sprint 2" and "" give [Sprint 1, Sprint 2].
                        map.put(indices.getKey(), indices.getValue().stream().map(i -> data[i]).filter(v -> isNotBlank(v)).collect(toList()));
                    }
                }
            } catch (EOFException e) {
                //no op
            }

            return ret;

        } catch (IOException e) {
            // Wrapped unchecked so the test methods need not declare IOException.
            throw new RuntimeException(e);
        }
    }
}
