/*
 * Builds one JUnit suite by scanning the class path for top-level classes under the api package
 * and keeping those TestClassUtils::isJunit4TestClas accepts, minus a few excluded by name. The
 * AllTests runner calls suite() to get it.
 */
package it.com.tormevex.greenhopper;

import com.atlassian.jira.functest.framework.FuncTestSuite;
import com.atlassian.jira.webtests.util.TestClassUtils;
import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.ClassPath;

import java.io.IOException;
import java.util.List;

import junit.framework.TestSuite;

import org.junit.runner.RunWith;
import org.junit.runners.AllTests;

import static java.util.Comparator.comparing;
import static java.util.stream.Collectors.toList;

/**
 * Aggregates the JUnit 4 test classes found under the it.com.tormevex.greenhopper.api package
 * into a single suite.
 */
@RunWith(AllTests.class)
public class AcceptanceTestHarness {

	public static TestSuite suite() throws IOException {
        final FuncTestSuite testSuite = new FuncTestSuite();
        final ClassPath classPath = ClassPath.from(AcceptanceTestHarness.class.getClassLoader());

        // Recursive scan includes subpackages such as api.internal, but nested classes are not
        // listed on their own.
        final ImmutableSet<ClassPath.ClassInfo> testClasses = classPath.getTopLevelClassesRecursive("it.com.tormevex.greenhopper.api");
        // The VelocityChartResourceTest filter is a prefix match on the full name, so any class
        // whose name starts with it is dropped too. Sorting by name gives a run order that does
        // not depend on class path scan order.
        final List<Class<?>> filteredTestClasses = testClasses.stream()
                .map(ClassPath.ClassInfo::load)
                .filter(TestClassUtils::isJunit4TestClas)
                .filter(c -> !c.getSimpleName().startsWith("Abstract"))
                .filter(c -> !c.getName().startsWith("it.com.tormevex.greenhopper.api.internal.VelocityChartResourceTest"))
                .filter(c -> !c.getSimpleName().endsWith("Unautomated"))
                .sorted(comparing(Class::getName))
                .collect(toList());

        testSuite.addTests(filteredTestClasses);

        return testSuite.createTest();
	}
}
